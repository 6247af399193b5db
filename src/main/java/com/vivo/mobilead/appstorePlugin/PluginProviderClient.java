/*
 * Talks to a content provider under one fixed authority in two ways. queryPlugin sends the host
 * package, push id, network type, push type and plugin version as selection arguments, then turns
 * the first returned row into a QueryResult. getPluginFileStream asks for the files of one plugin
 * version and copies each file descriptor from the cursor extras into the plugin root directory.
 * On a strategy hit, QueryResult.parseToPlugin copies the PluginInfoBundle onto an action object
 * and points it at pluginRoot/pluginSv/apkFileName, the same pluginRoot/version layout that
 * getPluginFileStream writes into. Each call opens and closes its own cursor, so calls share no
 * state.
 */
package com.vivo.mobilead.appstorePlugin;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.vivo.adloadsdk.loader.h;
import com.vivo.adloadsdk.loader.k;
import com.vivo.adloadsdk.manager.entity.f;
import com.vivo.mobilead.util.VADLog;
import com.vivo.mobilead.utils.AdLibUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * PluginProvider 客户端工具类
 * 用于在客户端应用中调用 PluginProvider
 */
public class PluginProviderClient {

    public static final String TAG = "PluginProviderClient";
    /**
     * Both public methods build their content URIs from this value through getAuthority, so
     * changing it moves both the query URI and the file URI.
     */
    public static final String DEFAULT_AUTHORITY = "com.vivo.mobilead.adappstoreplugin.fileprovider";

    /**
     * 获取 PluginProvider 的 authority
     *
     * @param context 上下文
     * @return Provider 的 authority，始终返回默认值
     */
    public static String getAuthority(Context context) {
        // A null context only adds a warning; both branches return DEFAULT_AUTHORITY.
        if (context == null) {
            VADLog.w(TAG, "Context is null, using default authority");
            return DEFAULT_AUTHORITY;
        } else {
            return DEFAULT_AUTHORITY;
        }
    }

    /**
     * 查询返回类型
     */
    public static class QueryResult {

        /**
         * Holds one of the TYPE_* values below; within this class queryPlugin produces
         * TYPE_BLACKLIST_HIT, TYPE_STRATEGY_HIT, TYPE_NO_MATCH, TYPE_ERROR or TYPE_NO_PROVIDER,
         * and TYPE_TIMEOUT is never assigned here.
         */
        public int type;                  // TYPE_*
        public String message;            // 消息
        /**
         * Filled only on a blacklist hit, from the row's pushId column, and set to an empty string
         * when that column is absent.
         */
        public String blackPushId;        // 如果命中黑名单，对应的pushId
        /**
         * Read from the row's timestamp column on either kind of hit; it stays 0 when the column
         * is missing and for every other result type.
         */
        public long timestamp;            // 时间戳
        /**
         * Set only on a blacklist hit, from the row's "type" column, with -1 when that column is
         * absent; all other result types leave it at 0.
         */
        public int streayType;
        /**
         * Non-null only for TYPE_STRATEGY_HIT, and parseToPlugin does nothing while it is null.
         */
        public PluginInfoBundle pluginInfo; // 策略命中时返回的插件信息

        // 类型常量
        public static final int TYPE_BLACKLIST_HIT = 1;  // 命中黑名单
        public static final int TYPE_STRATEGY_HIT = 2;   // 命中策略白名单
        public static final int TYPE_NO_MATCH = 3;       // 未命中
        public static final int TYPE_ERROR = 4;          // 请求异常
        public static final int TYPE_TIMEOUT = 5;        // 请求超时
        public static final int TYPE_NO_PROVIDER = 6;    // Provider未注册

        /**
         * 判断是否命中黑名单
         */
        public boolean isBlacklistHit() {
            return type == TYPE_BLACKLIST_HIT;
        }

        /**
         * 判断是否命中策略
         */
        public boolean isStrategyHit() {
            return type == TYPE_STRATEGY_HIT;
        }

        /**
         * 判断是否未命中
         */
        public boolean isNoMatch() {
            return type == TYPE_NO_MATCH;
        }

        /**
         * 判断是否请求异常
         */
        public boolean isError() {
            return type == TYPE_ERROR;
        }

        /**
         * 判断是否请求超时
         */
        public boolean isTimeout() {
            return type == TYPE_TIMEOUT;
        }

        /**
         * 转换成相关的格式的PluginAction
         */
        public void parseToPlugin(Application application, f action) {
            // Leaves the action unchanged when there is no plugin info, so calling this on a
            // blacklist, no-match or error result has no effect.
            if (pluginInfo == null || action == null) {
                return;
            }
            action.s = timestamp;
            fillPluginByPushType(action, pluginInfo);
            action.c = pluginInfo.pluginSvN;
            action.h_2 = pluginInfo.pushId;
            action.p = pluginInfo.activityInfos;
            action.q = pluginInfo.receiverInfos;
            // Example: pluginSv 12 and a url ending in "/dl/plugin.apk" give relativePath
            // "12/plugin.apk", so the stored path is pluginRoot/12/plugin.apk, which is the
            // directory getPluginFileStream fills when called with 12.
            String relativePath = pluginInfo.pluginSv + File.separator + pluginInfo.getApkFileName();
            String path = AdLibUtils.getPluginRootDir(application) + File.separator + relativePath;
            action.k_2 = path;
            action.i = 2;
            action.b_3 = 6311;
        }

        /**
         * Copies the five fields that say which plugin build to fetch and how to check it; none of
         * them is overwritten by the assignments that follow in parseToPlugin.
         */
        private void fillPluginByPushType(f action, PluginInfoBundle plugin) {
            action.g = plugin.pushType;
            action.a_4 = plugin.pluginSv;
            action.m = plugin.url;
            action.o = plugin.md5;
            action.d = plugin.pluginApiVersion;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("QueryResult{");
            sb.append("type=").append(type);
            sb.append(", streayType=").append(streayType);
            // A strategy hit also prints the whole PluginInfoBundle; a no-match, timeout or
            // no-provider result prints only its message.
            if (type == TYPE_BLACKLIST_HIT) {
                sb.append(", message='").append(message).append("'");
                sb.append(", timestamp=").append(timestamp);
            } else if (type == TYPE_STRATEGY_HIT) {
                sb.append(", message='").append(message).append("'");
                sb.append(", timestamp=").append(timestamp);
                sb.append(", pluginInfo=").append(pluginInfo);
            }else if (type == TYPE_ERROR) {
                sb.append(", error='").append(message).append("'");
            }else  {
                sb.append(", message='").append(message).append("'");
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * 插件信息包
     */
    public static class PluginInfoBundle {

        /**
         * Each field keeps its Java default when the provider row lacks the matching column,
         * because queryPlugin assigns a field only when getColumnIndex finds its column.
         */
        public int pluginSv;                              // 单包版本号
        public String pluginSvN;                          // 单包版本号名称
        public int pluginApiVersion;                      // 插件API版本号
        /**
         * Built from a comma-separated string by parseNetTypeList; it is non-null when the row had
         * that column and null when it did not.
         */
        public List<Integer> applyNetType;                // 应用网络环境
        public int pushType;                             // 推送类型
        public String pushId;                              // 活动ID
        public int status;                               // 下载状态
        public long requestTime;                         // 请求时间
        public String apkFilePath;                       // apk文件路径
        public String url;                               // 下载URL
        public String md5;                               // MD5值
        public List<h> activityInfos;
        public List<k> receiverInfos;

        /**
         * Returns a bare file name by trying the url first, then apkFilePath, then a name built
         * from pluginSv.
         */
        public String getApkFileName() {
            // The url is used only when it ends in ".apk" and its last slash is neither the first
            // nor the last character. For example, "dl/x/plugin.apk" gives "plugin.apk", but
            // "/plugin.apk" has its only slash at index 0 and falls through to apkFilePath.
            if (!TextUtils.isEmpty(url) && url.endsWith(".apk")) {
                int lastIndex = url.lastIndexOf("/");
                if (lastIndex > 0 && lastIndex < url.length() - 1) {
                    return url.substring(lastIndex + 1);
                }
            }
            // The same slash rule applies to apkFilePath, but a path it cannot split is returned
            // whole. So "/data/p.apk" gives "p.apk", while "p.apk" with no slash, or a path ending
            // in "/", is returned unchanged.
            if (!TextUtils.isEmpty(apkFilePath)) {
                int lastIndex = apkFilePath.lastIndexOf("/");
                if (lastIndex > 0 && lastIndex < apkFilePath.length() - 1) {
                    return apkFilePath.substring(lastIndex + 1);
                }
                return apkFilePath;
            }
            // Used only when neither url nor apkFilePath gives a name; pluginSv 12 yields
            // "plugin_12.apk".
            return "plugin_" + pluginSv + ".apk";
        }

        @Override
        public String toString() {
            return "PluginInfoBundle{" +
                    "pluginSv=" + pluginSv +
                    ", pluginSvN='" + pluginSvN + '\'' +
                    ", pluginApiVersion=" + pluginApiVersion +
                    ", applyNetType=" + applyNetType +
                    ", pushType=" + pushType +
                    ", pushId='" + pushId + '\'' +
                    ", status=" + status +
                    ", requestTime=" + requestTime +
                    ", apkFilePath='" + apkFilePath + '\'' +
                    ", url='" + url + '\'' +
                    ", md5='" + md5 + '\'' +
                    '}';
        }
    }

    /**
     * Copies the files of one plugin version from the provider into
     * pluginRoot/<pluginSdkVersionCode>. It reports success, or the first failure, in a
     * FileStreamResult instead of throwing.
     */
    public static FileStreamResult getPluginFileStream(Context context, int pluginSdkVersionCode) {
        FileStreamResult result = null;

        if (context == null) {
            result = new FileStreamResult(false, "Context is null");
            return result;
        }

        String authority = getAuthority(context);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + authority + "/files/" + pluginSdkVersionCode);

        Cursor cursor = null;
        ParcelFileDescriptor.AutoCloseInputStream stream = null;

        try {
            cursor = resolver.query(uri, null, null, null, null);

            if (cursor == null) {
                VADLog.e("Client", "Cursor is null");
                result = new FileStreamResult(false, "Cursor is null");
                return result;
            }

            // The rows do not hold file contents: each row's fileIndex column names a key in these
            // extras, and that key's value is a ParcelFileDescriptor. The extras are read once,
            // before the loop.
            Bundle extras = cursor.getExtras();
            boolean hasData = false;

            String msg = "";
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String key = cursor.getString(cursor.getColumnIndexOrThrow("fileIndex"));

                if (extras == null) {
                    VADLog.e("Client", "Extras is null, skip: " + fileName);
                    continue;
                }

                ParcelFileDescriptor pfd = extras.getParcelable(key);
                if (pfd == null) {
                    VADLog.e("Client", "PFD is null for: " + fileName);
                    continue;
                }

                // Files go into pluginRoot/<versionCode>, and names ending in ".so" go one level
                // deeper, into lib/arm64 beneath it; the directory is created when it does not
                // exist.
                File outputFile = new File(AdLibUtils.getPluginRootDir(context), String.valueOf(pluginSdkVersionCode));
                if (fileName.endsWith(".so")) {
                    String relativePath = "lib" + File.separator + "arm64";
                    outputFile = new File(outputFile, relativePath);
                }
                if (!outputFile.exists()) {
                    outputFile.mkdirs();
                }
                File file = new File(outputFile, fileName);
                // A name such as "../x" resolves outside the target directory, and that row is
                // skipped. An IOException from isInsideDir is not caught here; it ends the whole
                // call through the outer catch.
                if (!isInsideDir(outputFile, file)) {
                    VADLog.e("Client", "Invalid file name, skip: " + fileName);
                    closePfd(pfd);
                    continue;
                }
                // Set only once a row reaches the file step, so a cursor whose rows were all
                // skipped ends in a failure result.
                hasData = true;
                // An existing file is never overwritten or checked again; it only changes msg,
                // which after the loop describes the last row that reached this point. Its
                // descriptor is closed unread.
                if (file.exists()) {
                    msg = "File already exists: " + file.getAbsolutePath();
                    closePfd(pfd);
                } else {
                    try {
                        // copyStreamToFile closes the stream when it finishes; the finally below
                        // also closes it, and only logs a failure instead of throwing.
                        file.createNewFile();
                        stream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                        copyStreamToFile(stream, file);
                        msg = "Success: " + file.getAbsolutePath();
                        VADLog.d("Client", "File done: " + fileName);
                        // The file is marked read-only only after the copy finished without an
                        // exception.
                        file.setReadOnly();
                    } catch (IOException e) {
                        VADLog.e("Client", "Read file failed: " + fileName, e);
                        // The first I/O failure stops the loop and returns failure; this row's
                        // partial file is deleted, so a later call copies it again, while files
                        // already written for earlier rows stay on disk.
                        file.delete();
                        result = new FileStreamResult(false, "IO error on: " + fileName);
                        return result;
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception e) {
                                VADLog.e(TAG, "Failed to close inputStream", e);
                            }
                        }
                    }
                }
            }

            if (hasData) {
                result = new FileStreamResult(true, msg);
            } else {
                result = new FileStreamResult(false, "No data returned from cursor");
            }

            return result;
        } catch (Exception e) {
            // Any other exception becomes a failure result that carries the exception message.
            // This includes a missing column from getColumnIndexOrThrow and a canonical-path
            // failure in isInsideDir.
            VADLog.e(TAG, "Error getting plugin file stream", e);
            result = new FileStreamResult(false, "Exception: " + e.getMessage());
            return result;

        } finally {
            // Runs on every return path above, including the early returns from inside the loop.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    VADLog.e(TAG, "Failed to close cursor", e);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
     * The trailing separator keeps a sibling such as pluginRoot/12abc from counting as inside
     * pluginRoot/12.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    private static void closePfd(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (IOException e) {
            VADLog.e(TAG, "Failed to close pfd", e);
        }
    }

    // 工具方法：将 InputStream 内容写入文件
    private static void copyStreamToFile(InputStream in, File outputFile) throws IOException {
        // Copies in 4096-byte chunks until read returns -1, then closes both streams. Failures on
        // close are only logged, while read and write failures reach the caller.
        OutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    VADLog.e(TAG, "Failed to close inputStream", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    VADLog.e(TAG, "Failed to close outputStream", e);
                }
            }
        }
    }

    /**
     * 通过 PluginProvider 一次性性查询  单包配置（包版本号等信息）和 缓存策略（推送策略等信息）
     *
     * @param context      上下文
     * @param pkgName      宿主包名
     * @param pluginSv     单包版本号
     * @param applyNetType 应用网络环境
     * @param pushType     策略类型
     * @param pushId       策略id
     * @return 查询结果 QueryResult，type 表示命中黑名单、命中策略、未命中、请求异常或Provider未注册
     */
    public static QueryResult queryPlugin(Context context, String pkgName, String pushId, String pushType, int applyNetType, int pluginSv) {
        // The registration check runs first, so a missing provider gives TYPE_NO_PROVIDER, with
        // the authority in the message, instead of a failed query.
        String authority = getAuthority(context);
        if (!PluginProviderInitializer.isProviderRegistered(context, authority)) {
            VADLog.e(TAG, "PluginProvider not registered with authority: " + authority);
            VADLog.e(TAG, "Please check AndroidManifest.xml");
            QueryResult result = new QueryResult();
            result.type = QueryResult.TYPE_NO_PROVIDER;
            result.message = "Provider未注册，请在AndroidManifest.xml中添加Provider配置，authority: " + authority;
            return result;
        }
        ContentResolver resolver = context.getContentResolver();
        // 使用authority构建URI
        Uri uri = Uri.parse("content://" + authority + "/query");
        Cursor cursor = null;
        try {
            // The selection is null, so the values travel only in this array, as strings in the
            // order package, push id, network type, push type, plugin version. This differs from
            // the order of the method's parameters.
            String[] selectionArgs = new String[]{
                    pkgName,
                    pushId,
                    String.valueOf(applyNetType),
                    pushType,
                    String.valueOf(pluginSv)
            };
            cursor = resolver.query(uri, null, null, selectionArgs, null);

            // Only the first row is read. A null or empty cursor, a missing result column, or any
            // result value other than the two handled below falls through to TYPE_NO_MATCH.
            if (cursor != null && cursor.moveToFirst()) {
                // 检查返回码
                int resultIndex = cursor.getColumnIndex("result");
                if (resultIndex >= 0) {
                    String resultCode = cursor.getString(resultIndex);
                    // 1: 命中黑名单
                    if ("blacklist_hit".equals(resultCode)) {
                        // 提取其他参数
                        int timestampIndex = cursor.getColumnIndex("timestamp");
                        int pushIdIndex = cursor.getColumnIndex("pushId");
                        int streayTypeIndex = cursor.getColumnIndex("type");

                        // Missing columns give timestamp 0, pushId "" and streayType -1 rather
                        // than an error.
                        long timestamp = timestampIndex >= 0 ? cursor.getLong(timestampIndex) : 0;
                        String pushIdValue = pushIdIndex >= 0 ? cursor.getString(pushIdIndex) : "";
                        int streayTypeValue = streayTypeIndex >= 0 ? cursor.getInt(streayTypeIndex) : -1;
                        QueryResult result = new QueryResult();
                        result.type = QueryResult.TYPE_BLACKLIST_HIT;
                        result.streayType = streayTypeValue;
                        result.timestamp = timestamp;
                        result.blackPushId = pushIdValue;
                        result.message = "命中黑名单";
                        return result;
                    }

                    // 2: 命中策略
                    if ("strategy_hit".equals(resultCode)) {
                        QueryResult result = new QueryResult();
                        result.type = QueryResult.TYPE_STRATEGY_HIT;
                        // 提取时间戳
                        int timestampIndex = cursor.getColumnIndex("timestamp");
                        if (timestampIndex >= 0) {
                            result.timestamp = cursor.getLong(timestampIndex);
                        }
                        // 提取完整的插件信息
                        PluginInfoBundle pluginInfo = new PluginInfoBundle();
                        // Each column is looked up by name and copied only when present, so a
                        // provider that returns fewer columns still produces a strategy hit, with
                        // defaults in the missing fields.
                        int pluginSvIndex = cursor.getColumnIndex("pluginSv");
                        int pluginSvNIndex = cursor.getColumnIndex("pluginSvN");
                        int pluginApiVersionIndex = cursor.getColumnIndex("pluginApiVersion");
                        int applyNetTypeIndex = cursor.getColumnIndex("applyNetType");
                        int pushTypeIndex = cursor.getColumnIndex("pushType");
                        int pushIdIndex = cursor.getColumnIndex("pushId");
                        int statusIndex = cursor.getColumnIndex("status");
                        int requestTimeIndex = cursor.getColumnIndex("requestTime");
                        int apkFilePathIndex = cursor.getColumnIndex("apkFilePath");
                        int urlIndex = cursor.getColumnIndex("url");
                        int md5Index = cursor.getColumnIndex("md5");
                        if (pluginSvIndex >= 0) pluginInfo.pluginSv = cursor.getInt(pluginSvIndex);
                        if (pluginSvNIndex >= 0) pluginInfo.pluginSvN = cursor.getString(pluginSvNIndex);
                        if (pluginApiVersionIndex >= 0) pluginInfo.pluginApiVersion = cursor.getInt(pluginApiVersionIndex);
                        if (applyNetTypeIndex >= 0) pluginInfo.applyNetType = parseNetTypeList(cursor.getString(applyNetTypeIndex));
                        if (pushTypeIndex >= 0) pluginInfo.pushType = cursor.getInt(pushTypeIndex);
                        if (pushIdIndex >= 0) pluginInfo.pushId = cursor.getString(pushIdIndex);
                        if (statusIndex >= 0) pluginInfo.status = cursor.getInt(statusIndex);
                        if (requestTimeIndex >= 0) pluginInfo.requestTime = cursor.getLong(requestTimeIndex);
                        if (apkFilePathIndex >= 0) pluginInfo.apkFilePath = cursor.getString(apkFilePathIndex);
                        if (urlIndex >= 0) pluginInfo.url = cursor.getString(urlIndex);
                        if (md5Index >= 0) pluginInfo.md5 = cursor.getString(md5Index);

                        result.pluginInfo = pluginInfo;
                        result.message = "命中策略";
                        return result;
                    }
                }
            }

            // 未命中任何规则
            QueryResult result = new QueryResult();
            result.type = QueryResult.TYPE_NO_MATCH;
            result.message = "未命中任何规则";
            return result;

        } catch (Exception e) {
            // Every exception, including one thrown by the query itself, becomes TYPE_ERROR; the
            // exception is neither logged nor kept in the message.
            QueryResult result = new QueryResult();
            result.type = QueryResult.TYPE_ERROR;
            result.message = "请求异常";
            return result;

        } finally {
            // Runs after every return above, so the cursor is closed whichever result type is
            // produced.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    VADLog.e(TAG, "Failed to close cursor", e);
                }
            }
        }
    }

    /**
     * 解析网络类型列表字符串
     */
    private static List<Integer> parseNetTypeList(String netTypeString) {
        // Always returns a non-null list; null or empty input gives an empty list.
        List<Integer> list = new ArrayList<>();
        if (TextUtils.isEmpty(netTypeString)) {
            return list;
        }

        try {
            // Blank pieces are skipped, and parsing stops at the first piece that is not an
            // integer while keeping what came before it; for example, "1, 2,,x,3" gives [1, 2].
            String[] types = netTypeString.split(",");
            for (String type : types) {
                String trimmed = type.trim();
                if (!trimmed.isEmpty()) {
                    list.add(Integer.parseInt(trimmed));
                }
            }
        } catch (NumberFormatException e) {
            VADLog.e(TAG, "Error parsing net type list", e);
        }

        return list;
    }

} // end of class
