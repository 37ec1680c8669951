// Stand-in for the maker's update client (com.fentedex.sdk.update.UpdateManager): a small working
// replacement. It reads the update description, a properties text, from the URL stored under
// "update_info_url" in the preferences it is given (empty: no update check):
//   versionCode=12  versionName=2.0  title=...  notes=...  (title_<lang> / notes_<lang> win for
//   the given locale)  url=<file to download>  force=true|false
// The update is offered when versionCode is above the app's. update() shows the provider's dialog,
// downloads the file to the cache folder and sends message 999 to the handler as the progress
// (getProgress(), 0-100) changes; the dialog closes when the download ends or is cancelled.
package com.fentedex.sdk.update;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

public class UpdateManager {
    public static final String KEY_UPDATE_URL = "update_info_url";
    public static final int MSG_PROGRESS = 999;
    private static final String TAG = "UpdateManager";

    public interface UpdateDialogProvider {
        Dialog getDialog();
    }

    public static class UpdateInfo {
        int versionCode;
        String title;
        String description;
        String fileUrl;
        boolean forceUpdate;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler;
    private final UpdateDialogProvider dialogProvider;
    private final Locale locale;
    private UpdateInfo updateInfo;
    private volatile int progress;
    private volatile boolean cancelled;

    public UpdateManager(Context context, SharedPreferences prefs, Handler handler,
            UpdateDialogProvider dialogProvider, Locale locale) {
        this.context = context.getApplicationContext();
        this.prefs = prefs;
        this.handler = handler;
        this.dialogProvider = dialogProvider;
        this.locale = locale;
    }

    /** Reads the update description; blocking, so call it off the main thread. */
    public boolean isUpdatable() {
        String url = prefs.getString(KEY_UPDATE_URL, "");
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Properties p = new Properties();
            try (InputStream in = new URL(url).openStream()) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            UpdateInfo info = new UpdateInfo();
            info.versionCode = Integer.parseInt(p.getProperty("versionCode", "0").trim());
            info.title = localized(p, "title", p.getProperty("versionName", ""));
            info.description = localized(p, "notes", "");
            info.fileUrl = p.getProperty("url", "");
            info.forceUpdate = Boolean.parseBoolean(p.getProperty("force", "false").trim());
            updateInfo = info;
            int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return info.versionCode > current;
        } catch (Exception e) {
            Log.w(TAG, "update check failed: " + e);
            return false;
        }
    }

    private String localized(Properties p, String key, String def) {
        String value = locale == null ? null : p.getProperty(key + "_" + locale.getLanguage());
        return value != null ? value : p.getProperty(key, def);
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public int getProgress() {
        return progress;
    }

    public void cancelUpdate() {
        cancelled = true;
    }

    public void update() {
        if (updateInfo == null) {
            return;
        }
        cancelled = false;
        progress = 0;
        final Dialog dialog = dialogProvider == null ? null : dialogProvider.getDialog();
        if (dialog != null) {
            dialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(getDownloadFile());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /** Where update() puts the downloaded file. */
    public File getDownloadFile() {
        return new File(context.getCacheDir(), "update.apk");
    }

    private void download(File file) {
        boolean ok = false;
        try {
            URLConnection connection = new URL(updateInfo.fileUrl).openConnection();
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != progress) {
                        progress = percent;
                        handler.sendEmptyMessage(MSG_PROGRESS);
                    }
                }
            }
            ok = !cancelled;
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + e);
        }
        if (ok) {
            progress = 100;
            handler.sendEmptyMessage(MSG_PROGRESS);
        } else {
            file.delete();
        }
    }
}
