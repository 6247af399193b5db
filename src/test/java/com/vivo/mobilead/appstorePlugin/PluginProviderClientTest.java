/*
 * Tests PluginProviderClient against an AppStorePluginProvider that Robolectric registers for
 * DEFAULT_AUTHORITY. installWithRows seeds one blacklist row and one strategy row through
 * insert(), and query() runs queryPlugin against them with plugin version 12. The tests cover the
 * four result types of queryPlugin, how parseToPlugin fills an action, how the apk file name is
 * chosen, and how getPluginFileStream copies the served files. The Broken subclass supplies the
 * failure paths: a throwing /query, an escaping file name and an unreadable descriptor. Each test
 * installs its own provider, so a test that installs none finds no provider.
 */
package com.vivo.mobilead.appstorePlugin;

import static com.vivo.mobilead.appstorePlugin.PluginProviderClient.QueryResult.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import appstore.AppStorePluginProvider;
import com.vivo.adloadsdk.manager.entity.f;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient.PluginInfoBundle;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient.QueryResult;
import com.vivo.mobilead.utils.AdLibUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginProviderClientTest {
    /**
     * insert() picks its table from the last path segment, so rows go to BASE + "/blacklist" or
     * BASE + "/strategy".
     */
    private static final String BASE = "content://" + PluginProviderClient.DEFAULT_AUTHORITY;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Answers /query with an exception and /files with a row named "../x" and a row "y" whose
     * descriptor is already closed, so its copy fails.
     */
    public static class Broken extends AppStorePluginProvider {
        /**
         * A URI whose last segment is "query" throws, so queryPlugin meets an exception. Every
         * other URI, /files/<version> included, gets the same two bad rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if ("query".equals(uri.getLastPathSegment())) {
                throw new IllegalStateException("provider down");
            }
            // "source" is created empty in the provider's files dir, and both descriptors open it.
            File source = new File(getContext().getFilesDir(), "source");
            try {
                source.createNewFile();
                Bundle extras = new Bundle();
                // The extras keys "0" and "1" equal the fileIndex column values.
                // AppStorePluginProvider.files() pairs each row with its descriptor the same way.
                extras.putParcelable("0", ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY));
                ParcelFileDescriptor closed = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
                // The descriptor is closed before it is handed out, so copying row "y" fails with
                // an IO error.
                closed.close();
                extras.putParcelable("1", closed);
                MatrixCursor cursor = new MatrixCursor(new String[]{"fileName", "filePath", "fileIndex"});
                // The name "../x" would resolve outside the version folder. The test below expects
                // no file x to appear in the plugin root.
                cursor.addRow(new Object[]{"../x", source.getPath(), "0"});
                cursor.addRow(new Object[]{"y", source.getPath(), "1"});
                cursor.setExtras(extras);
                return cursor;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns the provider so that tests can reach versionDir. It seeds blacklist push id p-black
     * (type 3, time 1000) and strategy p-1 for push type 1 (version 12, time 3000).
     */
    private AppStorePluginProvider installWithRows() {
        AppStorePluginProvider provider = AppStorePluginProvider.install(app, AppStorePluginProvider.class);
        ContentValues black = new ContentValues();
        black.put("pushId", "p-black");
        black.put("type", 3);
        black.put("timestamp", 1000L);
        app.getContentResolver().insert(Uri.parse(BASE + "/blacklist"), black);
        ContentValues strategy = new ContentValues();
        strategy.put("pushType", 1);
        strategy.put("pushId", "p-1");
        strategy.put("pluginSv", 12);
        strategy.put("pluginSvN", "1.2");
        strategy.put("pluginApiVersion", 5);
        // AppStorePluginProvider splits this value on commas and the spaces around them, giving
        // "1", "2", "", "x" and "3", so network 2 matches. queryPlugin's own parse is expected to
        // yield only [1, 2].
        strategy.put("applyNetType", "1, 2,,x,3");
        strategy.put("url", "http://cdn.test/dl/plugin.apk");
        strategy.put("md5", "abc");
        strategy.put("timestamp", 3000L);
        app.getContentResolver().insert(Uri.parse(BASE + "/strategy"), strategy);
        return provider;
    }

    /**
     * The plugin version is fixed at 12, equal to the strategy row's pluginSv. The push type goes
     * in as a string and the network type as an int.
     */
    private QueryResult query(String pushId, String pushType, int netType) {
        return PluginProviderClient.queryPlugin(app, app.getPackageName(), pushId, pushType, netType, 12);
    }

    @Test
    public void queryPluginAnswersBlacklistStrategyAndNoMatch() {
        installWithRows();

        // Blacklist rows are checked first and on push id alone, so p-black hits whatever its type
        // or network. streayType carries the row's type, 3.
        QueryResult black = query("p-black", "1", 1);
        assertEquals(TYPE_BLACKLIST_HIT, black.type);
        assertEquals(3, black.streayType);
        assertEquals("p-black", black.blackPushId);
        assertEquals(1000L, black.timestamp);

        // p-1 is not blacklisted, and the strategy row matches push type "1" with network "2". The
        // timestamp 3000 comes from the strategy row.
        QueryResult hit = query("p-1", "1", 2);
        assertEquals(TYPE_STRATEGY_HIT, hit.type);
        assertEquals(3000L, hit.timestamp);
        assertEquals(12, hit.pluginInfo.pluginSv);
        assertEquals("p-1", hit.pluginInfo.pushId);
        assertEquals(Arrays.asList(1, 2), hit.pluginInfo.applyNetType);

        // Push type 7 matches no strategy row. Strategy rows are not compared on push id, so the
        // unknown id p-2 alone would not cause the miss.
        assertEquals(TYPE_NO_MATCH, query("p-2", "7", 2).type);
    }

    @Test
    public void queryPluginReportsMissingAndFailingProvider() {
        // Nothing is installed yet in this test, so the authority does not resolve. A null context
        // gives the same TYPE_NO_PROVIDER rather than an exception.
        assertEquals(TYPE_NO_PROVIDER, query("p-1", "1", 2).type);
        assertEquals(TYPE_NO_PROVIDER, PluginProviderClient.queryPlugin(null, "pkg", "p-1", "1", 2, 12).type);

        AppStorePluginProvider.install(app, Broken.class);
        // Broken throws on /query, and queryPlugin reports TYPE_ERROR instead of passing the
        // exception on.
        assertEquals(TYPE_ERROR, query("p-1", "1", 2).type);
    }

    @Test
    public void parseToPluginFillsTheActionOnlyOnAStrategyHit() {
        installWithRows();
        f action = new f();
        // A blacklist hit leaves the action untouched: k_2 stays null and s stays 0.
        query("p-black", "1", 1).parseToPlugin(app, action);
        assertNull(action.k_2);
        assertEquals(0, action.s);

        // The same action is reused and is now filled. Its apk path is the plugin root, then
        // "/12/", then the last segment of the url.
        query("p-1", "1", 2).parseToPlugin(app, action);
        assertEquals(AdLibUtils.getPluginRootDir(app) + "/12/plugin.apk", action.k_2);
        assertEquals(3000L, action.s);
        assertEquals("1.2", action.c);
        assertEquals("p-1", action.h_2);
        assertEquals(1, action.g);
        assertEquals(12, action.a_4);
        assertEquals("http://cdn.test/dl/plugin.apk", action.m);
        assertEquals("abc", action.o);
        assertEquals(5, action.d);
        assertEquals(2, action.i);
        assertEquals(6311, action.b_3);
    }

    @Test
    public void apkFileNameComesFromUrlThenPathThenVersion() {
        // With only pluginSv set, the name falls back to "plugin_" + 12 + ".apk".
        PluginInfoBundle info = new PluginInfoBundle();
        info.pluginSv = 12;
        assertEquals("plugin_12.apk", info.getApkFileName());
        // A url that is a bare path is passed over in favour of the file name of apkFilePath,
        // "p.apk".
        info.url = "/plugin.apk";
        info.apkFilePath = "/data/p.apk";
        assertEquals("p.apk", info.getApkFileName());
        // A full http url wins over apkFilePath, and its last segment is used.
        info.url = "http://cdn.test/dl/plugin.apk";
        assertEquals("plugin.apk", info.getApkFileName());
    }

    @Test
    public void getPluginFileStreamCopiesFilesReadOnlyAndKeepsExistingOnes() throws IOException {
        AppStorePluginProvider provider = installWithRows();
        // /files/12 serves this folder. The files are sorted, so libx.so gets index 0 and
        // plugin.apk gets index 1.
        File served = provider.versionDir(12);
        served.mkdirs();
        write(new File(served, "plugin.apk"), "apk v1");
        write(new File(served, "libx.so"), "so v1");

        FileStreamResult result = PluginProviderClient.getPluginFileStream(app, 12);
        File apk = new File(AdLibUtils.getPluginRootDir(app), "12/plugin.apk");
        // The .so file lands under 12/lib/arm64/, while the apk sits directly under 12/.
        File so = new File(AdLibUtils.getPluginRootDir(app), "12/lib/arm64/libx.so");
        assertEquals(true, result.success);
        assertEquals("Success: " + apk.getAbsolutePath(), result.message);
        assertEquals("apk v1", read(apk));
        assertEquals("so v1", read(so));
        // Both copies lose owner write permission. Reading that needs a file system with POSIX
        // permissions.
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertFalse(Files.getPosixFilePermissions(so.toPath()).contains(PosixFilePermission.OWNER_WRITE));

        // The served apk changes, but the second call finds the earlier copy. It reports "File
        // already exists" and keeps the v1 content.
        write(new File(served, "plugin.apk"), "apk v2");
        result = PluginProviderClient.getPluginFileStream(app, 12);
        assertEquals("File already exists: " + apk.getAbsolutePath(), result.message);
        assertEquals("apk v1", read(apk));
    }

    @Test
    public void getPluginFileStreamFailsWithoutFilesOrContextOrOnCopyAndSkipsEscapingNames() {
        installWithRows();
        // Version 99 has no folder, so listFiles gives null and the cursor comes back with no
        // rows.
        FileStreamResult none = PluginProviderClient.getPluginFileStream(app, 99);
        assertFalse(none.success);
        assertEquals("No data returned from cursor", none.message);
        assertFalse(PluginProviderClient.getPluginFileStream(null, 12).success);

        AppStorePluginProvider.install(app, Broken.class);
        // "../x" is skipped and "y" fails on its closed descriptor, so the message names y.
        assertEquals("IO error on: y", PluginProviderClient.getPluginFileStream(app, 12).message);
        // A repeat call gives the same error, which shows the failed copy left nothing behind that
        // would count as already existing.
        assertEquals("IO error on: y", PluginProviderClient.getPluginFileStream(app, 12).message);
        assertFalse(new File(AdLibUtils.getPluginRootDir(app), "x").exists());
        assertFalse(new File(AdLibUtils.getPluginRootDir(app), "12/y").exists());
    }

    /**
     * UTF-8 is used both ways, so the string comparisons match byte for byte.
     */
    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
