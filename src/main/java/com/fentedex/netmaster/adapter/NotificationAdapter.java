/*
 * Fills the lock-screen notification list and can put a native ad row above the notifications. The
 * constructor reads the "smartlock_ads_switch" setting, and any nonzero value runs setupAd to
 * configure a NativeAdController. When an ad loads, hasAd turns true and notifyDataSetChanged
 * inserts the ad as row 0, shifting every notification down one row. Rows appear only while the
 * caller has set visible. Tapping a row fires the notification's PendingIntent, or launches its
 * app, and then broadcasts a delete request; the close button only broadcasts the delete.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.LockScreenActivity;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.ads.AdUnitConfig;
import com.fentedex.netmaster.ads.NativeAdController;
import com.fentedex.netmaster.beans.NotificationInfo;
import com.fentedex.netmaster.beans.NotificationRemoveInfo;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.view.FontIconView;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
    final Activity activity;
    final LayoutInflater inflater;
    /**
     * While false, getCount reports no rows and refreshAd does nothing, so the caller must set
     * this to show the list.
     */
    public boolean visible = false;
    private List<NotificationInfo> notifications;
    private View adView;
    private boolean hasAd = false;
    private NativeAdController adLoader;
    /**
     * A value of 0 disables ads, 2 selects Facebook only and 3 selects AdMob only; any other
     * nonzero value keeps the controller's own defaults.
     */
    private int adSwitch ;

    public NotificationAdapter(Activity activity, List<NotificationInfo> notifications) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.notifications = notifications;

        // Defaults to 1 when the setting is absent, so ads are set up unless it is stored as 0.
        adSwitch = SettingsManager.getSettingInstance(activity).getInt("smartlock_ads_switch", 1);
        if (adSwitch != 0) {
            setupAd();
        }
    }

    @Override
    public int getCount() {
        if (visible) {
            // For example, 3 notifications plus a loaded ad give 4 rows.
            return (notifications == null ? 0 : notifications.size()) + (hasAd ? 1 : 0);
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // the ad row, when loaded, comes before the notifications
        if (hasAd) {
            // With an ad loaded, list row 0 becomes -1 and returns the ad view, and row 1 maps to
            // notification index 0.
            position--;
        }
        if (position == -1) {
            // The ad view is returned as the same instance every time and convertView is ignored
            // for it.
            return adView;
        }

        NotificationViewHolder holder = null;
        // The id check keeps a recycled ad view from being cast as a notification row; any other
        // view leads to a fresh inflation.
        if (convertView != null && convertView.getId() == R.id.ll_item_notifi) {
            holder = (NotificationViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.item_screenlock_notification, null);
            // Because the row is inflated without a parent, list layout params are set here to
            // give a fixed height from the dp56 dimension.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.dp56)));
            holder = new NotificationViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.fillView(notifications.get(position));
        return convertView;
    }

    /**
     * Holds the notification last bound by fillView, so the click listeners, registered once in
     * the constructor, always act on the row's current data.
     */
    class NotificationViewHolder {
        NotificationInfo notification;
        View itemView;
        TextView titleView;
        TextView contentView;
        ImageView iconView;
        FontIconView closeButton;

        NotificationViewHolder(View view) {
            itemView = view;
            titleView = (TextView) view.findViewById(R.id.tv_title);
            contentView = (TextView) view.findViewById(R.id.tv_content);
            iconView = (ImageView) view.findViewById(R.id.iv_logo);
            closeButton = (FontIconView) view.findViewById(R.id.font_icon_close);
            // Opening comes before dismissing, so the PendingIntent is fired before the delete
            // broadcast goes out.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNotification();
                    dismissNotification();
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissNotification();
                }
            });
        }

        public void fillView(NotificationInfo data) {
            notification = data;
            // A null entry hides the row instead of binding empty text.
            if (notification == null) {
                itemView.setVisibility(View.GONE);
                return;
            }
            itemView.setVisibility(View.VISIBLE);
            Bitmap icon = notification.getNotificationIcon();

            // Uses the notification's own bitmap when there is one, and otherwise falls back to
            // the app icon looked up by package name.
            if (icon != null) {
                iconView.setImageBitmap(icon);
            } else {
                PackageManager pm = activity.getPackageManager();
                AppIconLoader.setImage(notification.getPackageName(), pm, iconView);
            }

            titleView.setText(notification.getNotificationTitle());

            String content = notification.getNotificationContent();
            if (content != null) {
                // Content is hidden when it is null or is the literal text "null" in any case,
                // such as "NULL".
                if (!"null".equals(content.toLowerCase())) {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.setText(content);
                } else {
                    contentView.setVisibility(View.GONE);
                }
            } else {
                contentView.setVisibility(View.GONE);
            }

            // Only clearable notifications show the close button.
            if (notification.isClearable()) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }

        private void dismissNotification() {
            if (notification == null) {
                return;
            }

            try {
                // Broadcasts the package, tag and id for any receiver of this action; from API 21
                // on, the notification key is added as well.
                Intent intent = new Intent("com.fentedex.netmaster.ACTION_DELETE_NOTIFICATION");
                NotificationRemoveInfo removeInfo = new NotificationRemoveInfo(notification.getPackageName(), notification.getTag(), notification.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    removeInfo.key = notification.getKey();
                }
                intent.putExtra("delete_notification", removeInfo);
                activity.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void openNotification() {
            if (notification == null) {
                return;
            }

            // Below API 18 nothing is opened, but the click listener still dismisses the
            // notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }

            try {
                PendingIntent pi = notification.getPendingIntent();
                // If the PendingIntent is null or sending it throws, the catch falls back to
                // starting the app's launcher activity.
                pi.send();
            } catch (Exception e) {
                startAppWithPackageName(activity, notification.getPackageName());
            }
            // After opening, a ScreenLockProtectActivity releases the lock and is then finished.
            if (activity != null && activity instanceof ScreenLockProtectActivity) {
                ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                activity.finish();
            }
        }
    }

    /**
     * Queries every launcher activity and starts the one in the given package in a new task. If
     * none matches, cls stays null and the failure is caught and printed.
     */
    public static void startAppWithPackageName(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

            String cls = null;
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo info = list.get(i);
                // When a package has several launcher activities, the last match in the list wins.
                cls = info.activityInfo.packageName.equals(pkg) ? info.activityInfo.name : cls;
            }
            Intent launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName(pkg, cls));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates the ad container and configures the controller's network choice, placement id,
     * layouts and root view before initAd starts loading.
     */
    private void setupAd() {
        adView = inflater.inflate(R.layout.layout_news_toast_ad, null);
        adLoader = new NativeAdController();

        if (adSwitch == 2) {
            adLoader.fbEnabled = true;
            adLoader.admobEnabled = false;
        } else if (adSwitch == 3) {
            adLoader.fbEnabled = false;
            adLoader.admobEnabled = true;
        }
        adLoader.activity = activity;
        adLoader.showBigImage = false;
        // Assigns the ad unit ids used for the "LOCK_SCREEN" placement.
        AdUnitConfig.setAdId(adLoader, "LOCK_SCREEN");
        adLoader.fbLayoutRes = R.layout.facebook_screenlock_notifi_native_ads;
        adLoader.admobContentLayoutRes = R.layout.admob_screenlock_notifi_ad_content;
        adLoader.admobInstallLayoutRes = R.layout.admob_screenlock_notifi_ad_install;
        // The controller renders the loaded ad into this view, which getView returns as row 0.
        adLoader.rootView = adView;

        adLoader.setCallback(new NativeAdController.AdCallback() {
            @Override
            public void onFbLoaded() {
                FlurryAgent.logEvent("锁屏消息页--FB加载");
                // A load clears the refresh guard and sets hasAd, and the notify call then adds
                // the ad row to the list.
                refreshing = false;
                hasAd = true;
                NotificationAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("锁屏消息页--FB点击");
                // Clicking the ad closes the lock screen unless it is already finishing; a
                // LockScreenActivity also logs the click and releases the lock.
                if (!NotificationAdapter.this.activity.isFinishing()) {
                    NotificationAdapter.this.activity.finish();
                    if (NotificationAdapter.this.activity instanceof LockScreenActivity) {
                        ((LockScreenActivity) NotificationAdapter.this.activity).fbAdLog();
                        ((LockScreenActivity) NotificationAdapter.this.activity).onSlideFinishLock();
                    }
                }
            }

            @Override
            public void onAdmobLoaded() {
                refreshing = false;
                hasAd = true;
                NotificationAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onAdmobOpened() {
                if (!NotificationAdapter.this.activity.isFinishing()) {
                    NotificationAdapter.this.activity.finish();
                    if (NotificationAdapter.this.activity instanceof LockScreenActivity) {
                        ((LockScreenActivity) NotificationAdapter.this.activity).onSlideFinishLock();
                    }
                }
            }

            @Override
            public void onRefreshFailed() {
                // A failure only clears the guard, so hasAd keeps its earlier value and any ad
                // already shown stays.
                refreshing = false;
            }
        });

        adLoader.initAd();
    }


    /**
     * Set by refreshAd and cleared by the load or failure callbacks, so at most one refresh runs
     * at a time.
     */
    boolean refreshing = false;

    public void refreshAd() {
        // Skips the refresh while one is already running, while the list is hidden, or when
        // adLoader is null because the ad switch was 0.
        if (refreshing || !visible || adLoader == null) {
            return;
        }
        refreshing = true;
        adLoader.refreshAd();
    }
}
