/*
 * Builds a title-less dialog from dialog_app_detail, fills its texts from an AppTrafficInfo and
 * wires two buttons. Ignore saves the shown app's package through IgnoredAppDao, closes the dialog
 * and then tells the listener. Close only dismisses. initData can be called again to show another
 * app in the same dialog.
 */
package com.fentedex.netmaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fentedex.netmaster.beans.AppTrafficInfo;
import com.fentedex.netmaster.database.IgnoredAppDao;
import com.fentedex.netmaster.database.IgnoredAppEntry;
import com.fentedex.netmaster.database.PackageNameItem;

import java.util.Date;

import aza.internet.connection.speed.test.R;

/** An app's details; its ignore button puts the app on the ignore list. */
public class AppDetailDialog extends Dialog {
    public interface OnIgnoreButtonClickListener {
        void onIgnoreButtonClick();
    }

    private AppTrafficInfo app;
    private OnIgnoreButtonClickListener listener;
    private final TextView ignoreButton;

    public AppDetailDialog(Context context, AppTrafficInfo app) {
        super(context);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app_detail);
        // Kept in a field so initData can enable it and change its label.
        ignoreButton = (TextView) findViewById(R.id.btn_detail_ignore);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageNameItem item = new PackageNameItem();
                // Reads the app field at click time, so after a later initData the most recent app
                // is the one ignored.
                item.setPackagsname(AppDetailDialog.this.app.getpName());
                IgnoredAppEntry entry = new IgnoredAppEntry();
                entry.setPackageinfo(item);
                // Saved before the listener runs, so the listener sees the app already in the
                // table. A repeat save of the same package leaves the table unchanged.
                new IgnoredAppDao().saveItem(entry);
                dismiss();
                if (listener != null) {
                    listener.onIgnoreButtonClick();
                }
            }
        });
        findViewById(R.id.btn_detail_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        initData(app);
    }

    public void setIgnoreButtonClickListener(OnIgnoreButtonClickListener listener) {
        this.listener = listener;
    }

    public void initData(AppTrafficInfo app) {
        this.app = app;
        // The format arguments fill app_detail_info in order: the package, the version (or "" when
        // null), and getDate() as milliseconds in the locale's date format. Then come a system or
        // user label, down and up speed, and the established and listening TCP counts.
        Context context = getContext();
        ((TextView) findViewById(R.id.tv_detail_name)).setText(app.getName());
        ((TextView) findViewById(R.id.tv_detail_info)).setText(context.getString(R.string.app_detail_info,
                app.getpName(), app.getVresion() == null ? "" : app.getVresion(),
                DateFormat.getDateFormat(context).format(new Date(app.getDate())),
                context.getString(app.isSystemApp() ? R.string.app_detail_system : R.string.app_detail_user),
                app.getDownSpeed(), app.getUpSpeed(), app.getTcpEstablishedCount(), app.getTcpListenCount()));
        // An app already ignored gets a disabled button labelled as ignored, so it cannot be added
        // again from here.
        ignoreButton.setEnabled(!app.isIgnoreApp());
        ignoreButton.setText(app.isIgnoreApp() ? R.string.app_detail_ignored : R.string.app_detail_ignore);
    }
}
