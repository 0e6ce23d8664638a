/*
 * Checks for and installs a newer build of the app. checkUpdate runs on a worker thread: it
 * fetches version.json, compares its versionCode with the installed one, reports the result to the
 * listener on the main thread, and if the server's build is newer, downloads the package into
 * apkFile. installApk then runs on the main thread. Where installs from unknown sources are not
 * yet allowed, it leaves the activity to call installApkO after the permission screen returns.
 */
package com.solvario.droidusbsource.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server for the newest version. The server answers
 * {"versionCode": n, "apk": "path"} at version.json; a newer versionCode than the installed one
 * is downloaded into the app's storage and installed. The server address is the system property
 * "update.server".
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    // The same request codes as MainActivity, whose onActivityResult continues with installApkO().
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 10086;
    private static final int UNKNOWN_SOURCES_PERMISSION_REQUEST_CODE = 10087;

    public interface CheckUpdateListener {
        void CheckUpdateListener(Boolean needUpdate);
    }

    /**
     * The activity supplies the package manager, the storage directory, the main thread and the
     * startActivityForResult callbacks.
     */
    Activity mActivity;
    CheckUpdateListener listener;
    /**
     * This is app-specific external storage, and each download overwrites the same file.
     */
    File apkFile;

    public UpdateManager(Activity activity, CheckUpdateListener listener) {
        mActivity = activity;
        this.listener = listener;
        apkFile = new File(activity.getExternalFilesDir(null), "update.apk");
    }

    /**
     * Runs off the main thread; the listener hears the answer on the main thread. Any failure
     * counts as no update.
     */
    public void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean needUpdate = false;
                URL apkUrl = null;
                try {
                    // URL resolution replaces the last path segment: a server address ending in
                    // "/update/" gives version.json inside update, while one ending in "/update"
                    // gives version.json beside it.
                    URL versionUrl = new URL(new URL(System.getProperty("update.server",
                            "https://appvendor.example/update/")), "version.json");
                    JSONObject answer = new JSONObject(new String(get(versionUrl), "UTF-8"));
                    int installed = mActivity.getPackageManager()
                            .getPackageInfo(mActivity.getPackageName(), 0).versionCode;
                    // Only a strictly greater code counts as newer: with 11 installed, an answer
                    // of 12 updates, and 11 or 10 do not.
                    needUpdate = answer.getInt("versionCode") > installed;
                    // A relative apk path resolves next to version.json, and an absolute URL is
                    // used as given.
                    apkUrl = new URL(versionUrl, answer.getString("apk"));
                } catch (Exception e) {
                    Log.e(TAG, "checkUpdate", e);
                }
                // The listener hears the answer before the download starts, so a true result does
                // not mean the package is ready yet.
                notifyListener(needUpdate);
                if (!needUpdate) {
                    return;
                }
                try {
                    // If the download fails, the failure is only logged; the listener has already
                    // been told true, and nothing is installed.
                    OutputStream out = new FileOutputStream(apkFile);
                    out.write(get(apkUrl));
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "download", e);
                    return;
                }
                // installApk starts activities, so it is posted back to the main thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installApk();
                    }
                });
            }
        }).start();
    }

    private void notifyListener(final boolean needUpdate) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.CheckUpdateListener(needUpdate);
            }
        });
    }

    /**
     * The whole body is held in memory before it is returned, package downloads included.
     */
    private static byte[] get(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Each timeout is 5000 ms, covering the connect and each read wait.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            // A non-success HTTP status makes getInputStream throw, which the callers treat as a
            // failure.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; with a non-empty buffer it never returns
            // 0, so the loop stops only at that end.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            // disconnect runs on success and on failure alike.
            connection.disconnect();
        }
    }

    /**
     * Installs at once where installs from unknown sources are allowed; otherwise opens that
     * settings screen, and MainActivity calls installApkO() when the user comes back.
     */
    private void installApk() {
        // From O the permission is per app and checked with canRequestPackageInstalls; before O,
        // the single global setting INSTALL_NON_MARKET_APPS must equal 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!mActivity.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + mActivity.getPackageName()));
                mActivity.startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE);
                return;
            }
        } else if (Settings.Secure.getInt(mActivity.getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 1) {
            mActivity.startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS),
                    UNKNOWN_SOURCES_PERMISSION_REQUEST_CODE);
            return;
        }
        installApkO();
    }

    /**
     * Starts the system installer for the downloaded package.
     */
    public void installApkO() {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The installer gets read access only to this URI, through the grant flag.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(intent);
    }
}
