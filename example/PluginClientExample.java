/*
 * Example host app for the library, run under Robolectric: it installs the app store provider's
 * stand-in, runs each job once and prints what it gets. The README gives the command.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import appstore.AppStorePluginProvider;
import com.vivo.ad.view.BaseAdView;
import com.vivo.adloadsdk.manager.entity.f;
import com.vivo.mobilead.appstorePlugin.FileStreamResult;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient.QueryResult;
import com.vivo.mobilead.unified.base.click.ClickActionView;
import com.vivo.mobilead.unified.base.click.InterstitialClickView;
import com.vivo.mobilead.unified.base.click.NativeClickView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginClientExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider is registered for DEFAULT_AUTHORITY with the package manager. Its instance
        // is kept for versionDir below.
        AppStorePluginProvider provider = AppStorePluginProvider.install(app, AppStorePluginProvider.class);
        String base = "content://" + PluginProviderClient.DEFAULT_AUTHORITY;
        // AppStorePluginProvider matches blacklist rows on push id alone, and before any strategy
        // row.
        ContentValues black = new ContentValues();
        black.put("pushId", "push-blocked");
        black.put("type", 3);
        black.put("timestamp", System.currentTimeMillis());
        app.getContentResolver().insert(Uri.parse(base + "/blacklist"), black);
        ContentValues strategy = new ContentValues();
        strategy.put("pushType", 1);
        strategy.put("pushId", "push-1");
        strategy.put("pluginSv", 12);
        strategy.put("pluginSvN", "1.2.0");
        strategy.put("pluginApiVersion", 3);
        // The value is split on commas, so network types 1 and 2 both match this row.
        strategy.put("applyNetType", "1,2");
        strategy.put("url", "http://cdn.test/dl/plugin.apk");
        strategy.put("md5", "0123abcd");
        strategy.put("timestamp", System.currentTimeMillis());
        app.getContentResolver().insert(Uri.parse(base + "/strategy"), strategy);

        // The arguments are package, push id, push type "1", network 2 and plugin version 12.
        // push-blocked is answered from the blacklist.
        System.out.println("blacklisted: " + PluginProviderClient.queryPlugin(app, app.getPackageName(), "push-blocked", "1", 2, 12));
        QueryResult hit = PluginProviderClient.queryPlugin(app, app.getPackageName(), "push-1", "1", 2, 12);
        System.out.println("matching:    " + hit);
        // Push type "7" matches no strategy row, so the answer is no_match.
        System.out.println("no match:    " + PluginProviderClient.queryPlugin(app, app.getPackageName(), "push-2", "7", 2, 12));

        f action = new f();
        // Only a strategy hit fills the action. The tests expect the apk path to be the plugin
        // root, then "12/", then the url's last segment.
        hit.parseToPlugin(app, action);
        System.out.println("plugin action: version " + action.a_4 + " (" + action.c + "), apk " + action.k_2 + ", url " + action.m);

        // /files/12 serves the files of this folder.
        File served = provider.versionDir(12);
        served.mkdirs();
        Files.write(new File(served, "plugin.apk").toPath(), "plugin apk".getBytes());
        Files.write(new File(served, "libplugin.so").toPath(), "plugin so".getBytes());
        // The files are copied under the AdLibUtils plugin root: the apk into 12/ and the .so into
        // 12/lib/arm64/. On a second run the tests expect "File already exists".
        FileStreamResult files = PluginProviderClient.getPluginFileStream(app, 12);
        System.out.println("plugin files: success " + files.success + ", " + files.message);

        // The activity is set up so the view can be attached and its click can be posted.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (BaseAdView view : new BaseAdView[]{new ClickActionView(activity),
                new InterstitialClickView(activity), new NativeClickView(activity)}) {
            activity.setContentView(view);
            view.setClickListener((v, a) -> System.out.println(v.getClass().getSimpleName() + " click: "
                    + a.type + " down (" + a.downX + ", " + a.downY + ") up (" + a.upX + ", " + a.upY + ")"));
            long now = SystemClock.uptimeMillis();
            // Down at (10, 20) and up at (14, 25) 80 ms later. BaseAdView records both points as
            // the events pass through.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 14, 25, 0));
            // The View posts the click from ACTION_UP to the main looper, so nothing prints until
            // the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
