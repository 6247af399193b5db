/*
 * Stand-in for the app store app's plugin provider, which this project can't have. It serves
 * PluginProviderClient.DEFAULT_AUTHORITY on the test class path only: rows come in through
 * insert() on /blacklist and /strategy, /query answers from them, and /files/<version> hands out
 * the files of its own folder for that version as read-only ParcelFileDescriptors.
 */
package appstore;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.vivo.mobilead.appstorePlugin.PluginProviderClient;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppStorePluginProvider extends ContentProvider {
    private final List<ContentValues> blacklist = new ArrayList<>();
    private final List<ContentValues> strategies = new ArrayList<>();

    /** Installs a provider of this class for the authority, as the app store app's install would. */
    public static <T extends AppStorePluginProvider> T install(Context context, Class<T> type) {
        ProviderInfo info = new ProviderInfo();
        info.authority = PluginProviderClient.DEFAULT_AUTHORITY;
        info.packageName = context.getPackageName();
        info.name = type.getName();
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        return Robolectric.buildContentProvider(type).create(info).get();
    }

    /** The folder whose files /files/<version> serves. */
    public File versionDir(int version) {
        return new File(getContext().getFilesDir(), "appstore/plugins/" + version);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> table = "blacklist".equals(uri.getLastPathSegment()) ? blacklist : strategies;
        table.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(table.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("files".equals(uri.getPathSegments().get(0))) {
            return files(versionDir(Integer.parseInt(uri.getLastPathSegment())));
        }
        // selectionArgs: package, push id, network type, push type, plugin version
        for (ContentValues row : blacklist) {
            if (row.getAsString("pushId").equals(selectionArgs[1])) {
                return answer("blacklist_hit", row);
            }
        }
        for (ContentValues row : strategies) {
            List<String> netTypes = Arrays.asList(row.getAsString("applyNetType").split("\\s*,\\s*"));
            if (selectionArgs[3].equals(row.getAsString("pushType")) && netTypes.contains(selectionArgs[2])) {
                return answer("strategy_hit", row);
            }
        }
        return answer("no_match", new ContentValues());
    }

    private static Cursor answer(String result, ContentValues row) {
        List<String> columns = new ArrayList<>(row.keySet());
        List<Object> values = new ArrayList<>();
        for (String column : columns) {
            values.add(row.get(column));
        }
        columns.add("result");
        values.add(result);
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        cursor.addRow(values);
        return cursor;
    }

    private static Cursor files(File dir) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"fileName", "filePath", "fileIndex"});
        Bundle extras = new Bundle();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                try {
                    extras.putParcelable(String.valueOf(i), ParcelFileDescriptor.open(files[i], ParcelFileDescriptor.MODE_READ_ONLY));
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                cursor.addRow(new Object[]{files[i].getName(), files[i].getAbsolutePath(), String.valueOf(i)});
            }
        }
        cursor.setExtras(extras);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
