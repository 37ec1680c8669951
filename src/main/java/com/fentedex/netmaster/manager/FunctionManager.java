/*
 * One instance per context holds the card's views and the latest CPU, speed, network and Wi-Fi
 * values that the lock screen pushes in. functionContainer must be set and initFunctionModule
 * called before refreshes show anything. Each refresh rereads the setting, fills the card and
 * tells the callback only when the card becomes available or unavailable. A click reports a code
 * to the callback and opens the matching screen when the context is an Activity. It then ends the
 * lock when that Activity is the lock screen.
 */
package com.fentedex.netmaster.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.activity.ActivityNavigator;
import com.fentedex.netmaster.activity.FireWallManagerActivity;
import com.fentedex.netmaster.activity.LockScreenActivity;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NetworkStateUtils;

/**
 * The lock screen's function card, in place of the ad: the function chosen by the setting
 * "smartlock_app_function" (1 network boost, 2 data usage, 3 network speed protection, 4 CPU and
 * network speed, 5 firewall, 6 Wi-Fi signal; the card type is one less), with live values and a
 * click into its screen.
 */
public class FunctionManager implements View.OnClickListener {
    public interface FunctionViewCallback {
        void clickAtion(int type);

        void loadedFunction(int type);

        void hideFunctionView();
    }

    /**
     * Replaced whenever a different context asks, which drops the old card and its values.
     */
    private static FunctionManager instance;

    /**
     * Must be a ViewGroup before initFunctionModule, or no card is made.
     */
    public View functionContainer;
    private final Context context;
    private FunctionViewCallback callback;
    private View card;
    private TextView titleText, valueText, actionText;
    /**
     * Card type 0..5 from the setting; -1 until the first refresh.
     */
    private int type = -1;
    /**
     * Whether loadedFunction was the last callback sent, so callbacks fire only on transitions.
     */
    private boolean shown;
    private int cpu;
    private long down, up;
    /**
     * -1 means no Wi-Fi signal is known, which makes the Wi-Fi card unavailable.
     */
    private int wifiLevel = -1;
    private String wifiName;
    /**
     * Last network state; the starting -1 makes the first update count as a change.
     */
    private int networkState = -1;

    private FunctionManager(Context context) {
        this.context = context;
    }

    public static FunctionManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new FunctionManager(context);
        }
        return instance;
    }

    public void addFunctionViewActionCallBack(FunctionViewCallback callback) {
        this.callback = callback;
    }

    public void initFunctionModule() {
        // Inflated only once; inflating with attachToRoot false and then calling addView places it
        // in the container.
        if (card == null && functionContainer instanceof ViewGroup) {
            card = LayoutInflater.from(context).inflate(R.layout.layout_function_card, (ViewGroup) functionContainer, false);
            ((ViewGroup) functionContainer).addView(card);
            titleText = (TextView) card.findViewById(R.id.tv_function_title);
            valueText = (TextView) card.findViewById(R.id.tv_function_value);
            actionText = (TextView) card.findViewById(R.id.tv_function_action);
            // Both texts are clickable; onClick tells them apart only for type 3.
            valueText.setOnClickListener(this);
            actionText.setOnClickListener(this);
        }
    }

    public void refreshFunctionModule() {
        // E.g. setting 4 gives type 3, the CPU and speed card; the default 0 gives -1, and nothing
        // is shown.
        type = SettingsManager.getSettingInstance(context).getInt("smartlock_app_function", 0) - 1;
        // Out-of-range types return before the views or the shown flag are touched.
        if (card == null || type < 0 || type > 5) {
            return;
        }
        // The titles array is indexed by type, so it needs six entries in setting order.
        titleText.setText(context.getResources().getStringArray(R.array.smartlock_function_titles)[type]);
        actionText.setText(type == 3 ? R.string.smartlock_function_speed : R.string.smartlock_function_open);
        showValues();
        // Only the Wi-Fi card depends on data: it is unavailable until a signal level of 0 or more
        // is known.
        boolean available = type != 5 || wifiLevel >= 0;
        if (available && !shown && callback != null) {
            shown = true;
            callback.loadedFunction(type);
        } else if (!available && shown && callback != null) {
            shown = false;
            callback.hideFunctionView();
        }
    }

    private void showValues() {
        String value = "";
        // Type 3 shows the CPU percent and the formatted download and upload sizes, type 5 the
        // network name and level, and every other type an empty value.
        if (type == 3) {
            value = context.getString(R.string.smartlock_function_cpu_speed, cpu,
                    FileSizeUtils.formatFileSize(context, down), FileSizeUtils.formatFileSize(context, up));
        } else if (type == 5 && wifiName != null) {
            value = context.getString(R.string.smartlock_function_wifi, wifiName, wifiLevel);
        }
        valueText.setText(value);
    }

    public void onResume() {
        refreshFunctionModule();
    }

    public void onStop() {
    }

    public void updataNetworkSpeed(long down, long up) {
        this.down = down;
        this.up = up;
        // Values are stored even while hidden, so the card is current as soon as type 3 is chosen.
        if (card != null && type == 3) {
            showValues();
        }
    }

    public void updateNetworkState(int state) {
        if (state != networkState) {
            networkState = state;
            // Losing the network forgets the Wi-Fi level, so the refresh below hides a Wi-Fi card.
            if (state == NetworkStateUtils.STATE_NONE) {
                wifiLevel = -1;
            }
            refreshFunctionModule();
        }
    }

    public void updateCpu(int cpuPercent) {
        cpu = cpuPercent;
        if (card != null && type == 3) {
            showValues();
        }
    }

    public void updateWifiSignals(int level, String signalsName) {
        wifiLevel = level;
        wifiName = signalsName;
        // Runs a full refresh, so a first signal can make the Wi-Fi card appear.
        refreshFunctionModule();
    }

    @Override
    public void onClick(View v) {
        // Type 3 splits by view: 31 for the value (process info) and 32 for the action (network
        // speed); other types pass through unchanged.
        int clicked = type == 3 ? (v == valueText ? 31 : 32) : type;
        if (callback != null) {
            // The callback hears the click even when no screen can be opened.
            callback.clickAtion(clicked);
        }
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        switch (clicked) {
            // Case 0 returns, so the boost screen opens without ending the lock screen; every
            // other case reaches onSlideFinishLock.
            case 0:
                ActivityNavigator.toSpeedBoost(activity, true);
                return;
            case 1:
                ActivityNavigator.toDataUsageReport(activity);
                break;
            case 2:
            case 32:
                ActivityNavigator.toNetworkSpeed(activity);
                break;
            case 31:
                ActivityNavigator.toProcessInfoActvivty(activity);
                break;
            case 4:
                activity.startActivity(new Intent(activity, FireWallManagerActivity.class).putExtra("enter_screen_lock", true));
                break;
            case 5:
                ActivityNavigator.toMain(activity, 2);
                break;
        }
        if (activity instanceof LockScreenActivity) {
            ((LockScreenActivity) activity).onSlideFinishLock();
        }
    }
}
