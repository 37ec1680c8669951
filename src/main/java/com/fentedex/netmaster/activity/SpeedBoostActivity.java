/*
 * Runs a network speed-boost screen: a background scan builds the list of apps to stop, the user
 * picks apps in a pinned-header list, and a boost then closes them either through an
 * accessibility-driven executor or with a per-app animation that calls the scanner's kill routine,
 * before moving to a result page. Worker threads hand their results to the UI through handler,
 * where message 1 ends the scan, 2 shrinks the header, 3 shows the system cache size and 4 marks
 * the cache scan finished. Shared state lives in fields: allItems holds the scanned apps and their
 * selected flags, boostPercent the summed gain, and systemCacheSize the cache total summed by
 * binder callbacks. Below Android M a cache size scan and a reflective storage free run alongside,
 * and a checked cache box adds a cleaning step that is shown after the apps are closed. onCreate
 * must bind views before initState and setListeners, since those use the buttons, list and header
 * that bindViews finds.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import aza.internet.connection.speed.test.R;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.ProcessCleanAdapter;
import com.fentedex.netmaster.adapter.SectionedAdapter;
import com.fentedex.netmaster.ads.AdManager;
import com.fentedex.netmaster.beans.AppBoostItem;
import com.fentedex.netmaster.dao.DaoMaster.TrafficDbHelper;
import com.fentedex.netmaster.database.BoostRecord;
import com.fentedex.netmaster.database.BoostRecordDao;
import com.fentedex.netmaster.database.DatabaseManager;
import com.fentedex.netmaster.database.IgnoredAppDao;
import com.fentedex.netmaster.database.IgnoredAppEntry;
import com.fentedex.netmaster.database.PackageNameItem;
import com.fentedex.netmaster.dialog.MiuiPopupDialog;
import com.fentedex.netmaster.dialog.RealTimeProtectDialog;
import com.fentedex.netmaster.dialog.SystemSettingDialog;
import com.fentedex.netmaster.domain.CleanItem;
import com.fentedex.netmaster.eventbus.message.EventBoostApps;
import com.fentedex.netmaster.eventbus.message.EventOnHomeClick;
import com.fentedex.netmaster.eventbus.message.EventPoster;
import com.fentedex.netmaster.manager.BoostExecutor;
import com.fentedex.netmaster.manager.DensityHelper;
import com.fentedex.netmaster.manager.GuideManager;
import com.fentedex.netmaster.manager.RedPointManager;
import com.fentedex.netmaster.manager.ResultManager;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.utils.AnimatorFactory;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.AppUtils;
import com.fentedex.netmaster.utils.BoostAppScanner;
import com.fentedex.netmaster.utils.CacheFolderNames;
import com.fentedex.netmaster.utils.CleanStatsHelper;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.FormatUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.MiuiUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.AccessibilityDialog;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.BatteryProgressBar;
import com.fentedex.netmaster.view.BigCircleView;
import com.fentedex.netmaster.view.PinnedHeaderListView;
import com.fentedex.netmaster.view.PullToScaleLayout;
import com.fentedex.netmaster.view.SpeedBoostCleanRote;
import com.fentedex.netmaster.view.SpeedBoostView;
import com.fentedex.netmaster.view.WifiWaveView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the click listener for its own buttons and as the MIUI popup listener, whose
 * openPopupWindow callback opens the app permission screen.
 */
public class SpeedBoostActivity extends BaseActivity implements View.OnClickListener, MiuiPopupDialog.PopupListener {

    private View emptyView;
    private ListView powerConsumptionList;
    private Button saveButton;
    private WifiWaveView waveView;
    private TextView boostIndexText;
    private TextView boostTotalText;
    private BigCircleView circleView;
    private ImageView iconImageView;
    private RelativeLayout imgLayout;
    private ActionBar actionBar;
    private View titleAddView;
    private View footerView;
    private LinearLayout batteryLayout;
    private LinearLayout listSource;
    private Button strongButton, normalButton, oneKeyButton;
    private SpeedBoostCleanRote cleanRote;
    private TextView infoText;
    private TextView promoText;
    private AQuery query;
    private RelativeLayout headerLayout;
    private PullToScaleLayout scaleLayout;
    private SpeedBoostView boostView;
    private View headerView;
    private CheckBox smartLockBox;
    private CheckBox realTimeBox;
    private View loadingLayout;

    private PackageManager packageManager;

    /**
     * Snapshot of allItems filtered to selected entries, rebuilt on every boost call; its size
     * becomes selectedCount, and the accessibility path reverses it before handing it to
     * BoostExecutor.
     */
    List<AppBoostItem> selectedApps;
    /**
     * Set when scanCacheSizes starts; cacheThread measures its 60 second limit from this time.
     */
    long scanStartTime = 0;
    /**
     * Once true, size callbacks stop posting message 3 and scanCacheSizes stops issuing new size
     * requests.
     */
    boolean scanTimedOut = false;
    /**
     * Checked by boost so that a second CacheFreeThread is not started while one is still inside
     * its invoke call.
     */
    boolean systemCacheCleaning = false;
    /**
     * Sum of cache bytes reported by CacheStatsObserver; a value above zero shows the junk row and
     * lets the cache box add to the boost percent and to the clean items.
     */
    long systemCacheSize = 0;
    /**
     * Count of finished size callbacks; volatile because binder threads write it while cacheThread
     * polls it without the lock.
     */
    volatile int cacheScanIndex = 0;

    private ListView cleanList;
    private ApplicationEx app;
    private ProcessCleanAdapter cleanAdapter = null;

    private List<CleanItem> cleanItems = new ArrayList<CleanItem>();
    private List<AppBoostItem> allItems = new ArrayList<AppBoostItem>();

    private int cleanedCount = 0;
    /**
     * Passed unchanged to BoostExecutor along with cleanedCount.
     */
    private double speedImprove = 0.0f;
    private TrafficDbHelper trafficDb;
    /**
     * True from startScan until showResultHeader lays out the finished list.
     */
    private boolean scanning = true;
    /**
     * Together with startBoost this picks the path in boost: false means the accessibility service
     * path, true the animated kill path.
     */
    private boolean skipAccessibility = false;
    private boolean startBoost = false;

    private CheckBox cacheCheckBox;
    private IgnoredAppDao ignoredAppDao;

    /**
     * True when the intent's PushToolsBar_type extra is 10; the list then comes from
     * loadIntentApps and the cache scan is skipped.
     */
    private boolean fromPushTool = false;
    private boolean enterSmartLock;

    /**
     * Set once the animated kill sequence starts; from then on onBackPressed does nothing.
     */
    private boolean boostDone = false;

    /**
     * Measures the cache of every installed app below Android M. scanCacheSizes only fires
     * asynchronous requests, so this thread then waits until every callback has counted itself in
     * cacheScanIndex or until 60 seconds have passed. readyForCacheScan is false while it runs and
     * is set true again by message 4.
     */
    private Thread cacheThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                readyForCacheScan = false;
                installedApps = packageManager.getInstalledApplications(0);
                if (installedApps != null) {
                    scanCacheSizes();

                    // Polls every 50 ms; with 200 installed apps the loop ends once cacheScanIndex
                    // reaches 200, or at the latest when 60000 ms have passed since scanStartTime.
                    while (cacheScanIndex < installedApps.size()) {
                        if (System.currentTimeMillis() - scanStartTime > 60000) {
                            // Stops late callbacks from posting further size updates to the UI.
                            scanTimedOut = true;
                            return;
                        }

                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // Sent in every outcome, including the timeout return and exceptions, so
                // readyForCacheScan is always restored on the UI thread.
                handler.sendEmptyMessage(4);
            }
        }
    });
    /**
     * Passed to BoostExecutor; no code in this class changes it from 0.
     */
    private int boostMode = 0;

    /**
     * Added to boostPercent before the dial is sized so the arc is never empty, and used as the
     * minimum percent when a zero result goes to the guide result page.
     */
    private static final int PADDING = 3;

    /**
     * The accessibility path needs API 16 or later; below that the strong option is hidden and the
     * save button stays visible during the scan.
     */
    public boolean isSupportAccessibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Set by message 2 after the first automatic shrink; drag gestures only shrink the header once
     * this is true.
     */
    private boolean listHeaderReady = false;
    /**
     * headerScaled and headerNormal together track the header: scaled and not normal after an up
     * animation, normal again once a down animation starts, so each drag direction runs only from
     * the matching state.
     */
    private boolean headerScaled = false;
    private boolean headerNormal = true;
    private int pushType;
    private boolean enterGuide;

    /**
     * Order matters: bindViews fills the view fields that initState and setListeners use, and
     * showLoading must hide the list before startScan's result reveals it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RedPointManager.getInstance(this).tryDismissRedpointModBoost();
        // Default -1 here means no push type; the section header compares against -1 to decide
        // whether to show a push-specific title.
        pushType = getIntent().getIntExtra("PushToolsBar_type", -1);
        app = (ApplicationEx) getApplication();
        // Closed in onDestroy.
        trafficDb = new TrafficDbHelper(getApplicationContext(), "traffic.db", null);
        packageManager = getPackageManager();
        setContentView(R.layout.activity_speed_boost);

        StatusBarUtils.translucentStatusBar(this);

        bindViews();
        initState();
        setListeners();
        showLoading();
        startScan();
    }

    /**
     * Looks up the views used by the rest of the class; scaleLayout is given the header and the
     * list so its drag callbacks can reach setListeners.
     */
    private void bindViews() {
        boostIndexText = (TextView) findViewById(R.id.boost_int1);
        boostTotalText = (TextView) findViewById(R.id.boost_int2);
        circleView = (BigCircleView) findViewById(R.id.big_circle_view);
        iconImageView = (ImageView) findViewById(R.id.icon_image_view);
        imgLayout = (RelativeLayout) findViewById(R.id.img_layout);
        loadingLayout = findViewById(R.id.loading_layout);

        listSource = (LinearLayout) findViewById(R.id.ll_list_source);
        infoText = (TextView) findViewById(R.id.ll_text_info);
        powerConsumptionList = (ListView) findViewById(R.id.power_consumption_list);
        headerLayout = (RelativeLayout) findViewById(R.id.ll_speed_header);
        scaleLayout = (PullToScaleLayout) findViewById(R.id.pcl_scale_layout);
        scaleLayout.setmHeader(headerLayout);
        scaleLayout.setmListView(powerConsumptionList);
        boostView = (SpeedBoostView) findViewById(R.id.speed_boost);
        promoText = (TextView) findViewById(R.id.tv_network_promotion);
        saveButton = (Button) findViewById(R.id.bt_saver);
        normalButton = (Button) findViewById(R.id.bt_Normal);
        strongButton = (Button) findViewById(R.id.bt_Strong);
        oneKeyButton = (Button) findViewById(R.id.one_key_boost);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        titleAddView = findViewById(R.id.battery_saver_titleimg_add);
        waveView = (WifiWaveView) findViewById(R.id.wifiWaveView);
        // Circle radius of 64 dp converted to pixels for the current screen density.
        waveView.setCircleRadius(DensityHelper.dp2Px(64));

        cleanRote = (SpeedBoostCleanRote) findViewById(R.id.power_boost_clean_rote);
    }

    /**
     * Reads the entry source from the intent and builds the list decorations to match it. Guide
     * and smart lock entries get the one-key button and the header without a footer, push entries
     * get only the push footer, and every other entry gets the battery footer plus the header.
     */
    private void initState() {

        GuideManager.entries.add(0);

        settings = SettingsManager.getSettingInstance(this);
        scanner = BoostAppScanner.getInstance();

        // User comes from push notification?
        Intent intent = getIntent();
        // This local, read with default 0, shadows the pushType field read in onCreate with
        // default -1; only the value 10 matters here.
        int pushType = intent.getIntExtra("PushToolsBar_type", 0);
        fromPushTool = (pushType == 10);

        enterSmartLock = isEnterSmartLock();
        ignoredAppDao = new IgnoredAppDao();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        emptyView = findViewById(R.id.empty_view);
        batteryLayout = (LinearLayout) findViewById(R.id.LinearLayout_battery);
        query = new AQuery(this);

        enterGuide = getIntent().getBooleanExtra("enter_guide_page", false);
        // The result ad is shown when the stored setting equals 1, and always for a guide entry.
        showResultAd = SettingsManager.getSettingInstance(this).getInt("show_new_result_page", 0) == 1;
        if (enterGuide) {
            showResultAd = true;
        }

        // Normal and strong buttons are hidden here, so a guide or smart lock entry can only boost
        // through the one-key button or the automatic path.
        if (enterGuide || enterSmartLock) {
            if (enterGuide) {
                FlurryAgent.logEvent("网速优化-从引导检测页面进入时展示");
            }
            normalButton.setVisibility(View.GONE);
            strongButton.setVisibility(View.GONE);
            oneKeyButton.setVisibility(View.VISIBLE);
            addHeaders(inflater);
        } else if (fromPushTool) {
            // Push entries get a footer but no header, so headerView stays null and the cache and
            // toggle rows are absent.
            footerView = inflater.inflate(R.layout.footer_speed_boost, null);
            powerConsumptionList.addFooterView(footerView);
        } else {

            footerView = inflater.inflate(R.layout.battery_saver_footer, null);
            powerConsumptionList.addFooterView(footerView);

            addHeaders(inflater);
        }
    }

    /**
     * Adds the header with the system cache, smart lock and real-time protection rows, and hides
     * each row whose feature is unavailable or already on.
     */
    private void addHeaders(LayoutInflater inflater) {
        headerView = inflater.inflate(R.layout.battery_saver_header,
                null);
        powerConsumptionList.addHeaderView(headerView);

        // The cache row is only offered below Android M, matching the API level at which startScan
        // runs the cache scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            headerView.findViewById(R.id.cache_layout).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.system_boost_title).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.system_boost_gray_line).setVisibility(View.VISIBLE);
        }

        // smartLockBox is assigned only when the row is shown, so saveSmartLockState does nothing
        // when smart lock is already open.
        if (AppUtils.isSmartlockOpen(this)) {
            headerView.findViewById(R.id.fast_charge_layout).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.fast_charge_layout).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.system_boost_title).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.system_boost_gray_line).setVisibility(View.VISIBLE);
            FlurryAgent.logEvent("SmartLock-网速优化-展示");
            smartLockBox = (CheckBox) findViewById(R.id.fast_charge_box);
        }

        // realTimeBox stays null when protection is already on, which makes saveRealTimeProtect a
        // no-op.
        if (SettingsManager.getSettingInstance(this).getRealTimeProtect(false)) {
            headerView.findViewById(R.id.real_time_protect_layout).setVisibility(View.GONE);
        } else {
            FlurryAgent.logEvent("网速优化-实时保护选项-展示");
            realTimeBox = (CheckBox) headerView.findViewById(R.id.real_time_protect_box);
        }
    }

    /**
     * Shrinks the header over 500 ms: the dial scales down to 35 percent and moves to the top
     * left, the two texts slide beside it, and the list moves up by 160 dp. Start positions are
     * saved in fields so listHeadScaleAnimationDown can put every view back.
     */
    public void listHeadScaleAnimationUp() {
        scaleLayout.setIsUpAniRuning(true);
        headerScaled = true;
        final int circleViewWidth = boostView.getWidth(); //圆的W
        final int headerHeight = DensityHelper.dp2Px(160);//头部view的H
        final int scaleResTo = DensityHelper.dp2Px(72);//x轴缩放后的位置
        final int scaleResPx = DensityHelper.dp2Px(15);//y轴缩放后的位置
        final int scaleRes1 = DensityHelper.dp2Px(48);//y轴缩放后的位置
        final int scaleResW = DensityHelper.dp2Px(16);//文字右移H
        final int scaleResY = DensityHelper.dp2Px(6);//文字间距
        ValueAnimator anim = new ValueAnimator();
        anim.setDuration(500);
        // A single dummy object value lets the animator run; all work is done as a side effect in
        // the evaluator, which returns null.
        anim.setObjectValues(new Object());
        listParams = listSource.getLayoutParams();

        listHeight = listSource.getHeight();
        // The list is made 160 dp taller before it slides up by the same amount, so its bottom
        // edge stays on screen.
        listParams.height = listHeight + headerHeight;
        //圆
        circleX = (int) boostView.getX();
        circleY = (int) boostView.getY();
        //文字信息
        infoX = (int) infoText.getX();
        infoY = (int) infoText.getY();
        //网络提升
        promoX = (int) promoText.getX();
        promoY = (int) promoText.getY();
        listSource.setLayoutParams(listParams);
        // Captured only on the first run, so later up animations start from the list's resting
        // position rather than wherever it is now.
        if (listOriginY == 0)
            listOriginY = listSource.getY();
        anim.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // Scale runs from 1 at fraction 0 to 0.35 at fraction 1.
                float scale = 1.0f - 0.65f * fraction;
                boostView.setScaleX(scale);
                boostView.setScaleY(scale);
                // Half the width lost by scaling; for a 300 px dial at fraction 1 it is (300 -
                // 105) / 2 = 97.5 px, used to keep the shrunken dial's visible left edge at
                // scaleResTo.
                float xOffset = (circleViewWidth - scale * circleViewWidth) / 2;
                boostView.setX(circleX - (circleX - scaleResTo) * fraction - xOffset * fraction);
                // At fraction 1 the dial's y is scaleResPx - scaleRes1, 15 dp minus 48 dp, lifting
                // it above the top to offset the scaling around its centre.
                boostView.setY(circleY - (circleY - scaleResPx) * fraction - scaleRes1 * fraction);

                infoText.setX(infoX + (scaleResTo + xOffset + scaleResW - infoX) * fraction);
                infoText.setY(infoY - (infoY - scaleResPx - scaleResY) * fraction);

                promoText.setX(promoX + (xOffset + scaleResTo + scaleResW - promoX) * fraction);
                // The promo text ends one info-text height below the info text, both offset by the
                // 6 dp gap.
                promoText.setY(promoY - (promoY - scaleResPx - infoText.getHeight() - scaleResY) * fraction);

                listSource.setY(listOriginY - headerHeight * fraction);
                return null;
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The drag flags are cleared only when the animation ends, so a drag during the
                // 500 ms does not start another animation.
                scaleLayout.setIsDraggedUp(false);
                scaleLayout.setIsUpAniRuning(false);
                headerNormal = false;
            }
        });
        anim.start();
    }

    /**
     * Start positions written by listHeadScaleAnimationUp; the down animation returns the views to
     * them, so a down animation has to follow an up one.
     */
    private float listOriginY;
    int circleX, circleY, promoX, promoY, infoX, infoY, listHeight;
    ViewGroup.LayoutParams listParams;

    /**
     * Reverses the up animation over 500 ms, moving each view from where it is now back to the
     * positions saved by the up animation and growing the dial from 35 percent to full size.
     */
    public void listHeadScaleAnimationDown() {
        scaleLayout.setIsDownAniRuning(true);
        headerNormal = true;
        final int headerHeight = DensityHelper.dp2Px(160);//头部view的H

        ValueAnimator anim = new ValueAnimator();
        anim.setDuration(500);
        anim.setObjectValues(new Object());
        final int oldViewX = (int) boostView.getX();
        final int oldViewY = (int) boostView.getY();
        final int oldInfoX = (int) infoText.getX();
        final int oldInfoY = (int) infoText.getY();
        final int oldPromoX = (int) promoText.getX();
        final int oldPromoY = (int) promoText.getY();
        // Read at start so the list moves down exactly 160 dp from its current position.
        final float listOriginalY = listSource.getY();
        anim.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                float scale = 0.35f + 0.65f * fraction;
                boostView.setScaleX(scale);
                boostView.setScaleY(scale);
                boostView.setX(oldViewX + (circleX - oldViewX) * fraction);
                boostView.setY(oldViewY + (circleY - oldViewY) * fraction);
                infoText.setX(oldInfoX + (infoX - oldInfoX) * fraction);
                infoText.setY(oldInfoY + (infoY - oldInfoY) * fraction);
                promoText.setX(oldPromoX + (promoX - oldPromoX) * fraction);
                promoText.setY(oldPromoY + (promoY - oldPromoY) * fraction);
                listSource.setY(listOriginalY + headerHeight * fraction);
                return null;
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleLayout.setIsDraggedUp(true);
                scaleLayout.setIsDownAniRuning(false);
                headerScaled = false;
                // Only at the end is the list given back its original height, so it does not leave
                // a gap while sliding down.
                listParams.height = listHeight;
                listSource.setLayoutParams(listParams);
            }
        });
        anim.start();
    }

    /**
     * Wires drags, buttons and the cache box; registerEvent is called with false here, and
     * onDestroy unregisters.
     */
    private void setListeners() {
        registerEvent(false);

        scaleLayout.setOnDragListener(new PullToScaleLayout.DragListener() {
            @Override
            public void DragUp() {
                // Up drags only act when the header is fully expanded and the first automatic
                // shrink has finished; down drags only when it is shrunk.
                if (!headerScaled && headerNormal && listHeaderReady) {
                    listHeadScaleAnimationUp();
                }
            }

            @Override
            public void DragDown() {

                if (!headerNormal && headerScaled) {

                    listHeadScaleAnimationDown();
                }
            }
        });

        saveButton.setOnClickListener(this);
        normalButton.setOnClickListener(this);
        strongButton.setOnClickListener(this);

        oneKeyButton.setOnClickListener(this);
        titleAddView.setOnClickListener(this);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While busy, the action bar back arrow is ignored, matching onBackPressed.
                if (!busy) {
                    SpeedBoostActivity.this.onBackPressed();
                }
            }
        });

        // The cache box exists only in the header and is only used below Android M; toggling it
        // refreshes the shown percent.
        if (headerView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cacheCheckBox = (CheckBox) headerView.findViewById(R.id.cbSystemCache);
            cacheCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateBoostPercent();
                }
            });
        }

    }

    /**
     * Shows the selected apps' summed percent, plus the cache's percent when the cache box is
     * ticked. Example: boostPercent 12 and a cache worth 5 gives the text 17%; the %% in the
     * format prints the literal percent sign.
     */
    private void updateBoostPercent() {
        int percent = boostPercent;
        if (cacheCheckBox != null && cacheCheckBox.isChecked()) {
            percent += FormatUtils.getBoostPercent(systemCacheSize);
        }

        promoText.setText(String.format("%d%%", percent));
    }

    private boolean busy = false;

    @Override
    public void onClick(View v) {
        // Strong and normal differ only in skipAccessibility: strong goes through the
        // accessibility service, normal through the animated kill path. The one-key button goes
        // through autoBoost, which only acts for a guide entry.
        switch (v.getId()) {
            case R.id.bt_Strong:
                startBoost = true;
                skipAccessibility = false;
                runBoost();
                break;

            case R.id.bt_Normal:
                startBoost = true;
                skipAccessibility = true;
                runBoost();
                break;

            case R.id.one_key_boost:
                autoBoost();
                break;

            case R.id.battery_saver_titleimg_add:
                if (busy || enterGuide) return;
                // Request code 0 makes onActivityResult reload the ignore list when the user comes
                // back.
                ActivityNavigator.toAppIgnoreList(this, 0);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while busy, during a guide entry, and once the animated boost has
        // started, so the sequence cannot be left half done.
        if (busy || enterGuide || boostDone) {
            return;
        }
        // Tool bar and smart lock entries open the main screen first, so leaving does not drop the
        // user outside the app.
        if (isEnterToolsbar() || enterSmartLock) {
            ActivityNavigator.toMain(this, 0);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("网络加速页面");

        if (isEnterToolsbar()) {
            FlurryAgent.logEvent("网络加速页面--工具栏");
        }

        // Redraws the list on return so selection changes made elsewhere appear.
        if (sectionAdapter != null) {
            sectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {

        // The broadcast is sent before teardown in every case.
        sendBroadcast(new Intent("com.fentedex.powerwifi.update"));

        super.onDestroy();
        unregisterEvent();

        if (allItems != null)
            allItems.clear();

        if (cleanAdapter != null)
            cleanAdapter.recycle();

        trafficDb.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // Selection is rebuilt from scratch: an app is selected only if it is not on the
                // ignore list and is a user app, whatever its check state was before.
                HashMap<String, String> ignoreList = loadIgnoredPackages();
                for (AppBoostItem item : allItems) {
                    item.selected = !ignoreList.containsKey(item.packageName)
                            && AppUtils.isUserApp(item.packageName, this);
                }

                sectionAdapter.notifyDataSetChanged();
                break;
            case PowerAccessibilityService.REQUEST_ACCESSIBILITY:
                // Back from the accessibility settings, the strong-mode boost runs only if the service
                // is now enabled; otherwise nothing happens.
                if (PowerAccessibilityService.isEnabled(getApplicationContext())) {
                    // The session start and end wrap the events logged by the boost started here.
                    FlurryAgent.onStartSession(getBaseContext());
                    startBoost = true;
                    skipAccessibility = false;
                    runBoost();
                    saveSmartLockState();
                    saveRealTimeProtect();
                    settings.setLong("SPEED_BOOST_FLAG", System.currentTimeMillis());
                    FlurryAgent.onEndSession(getBaseContext());
                }
                break;

            default:
                break;
        }

    }

    private SettingsManager settings;
    private BoostAppScanner scanner;

    /**
     * Builds the list for a push entry from the intent's speed_boost_data map of package name to
     * connection count. Every entry becomes a selected item with that count as established
     * connections, its label, icon and received bytes. A package whose lookup throws is left out,
     * and the order follows the map's iteration order.
     */
    private List<AppBoostItem> loadIntentApps() {
        // Category 4 makes the section header show the background-connection title.
        AppBoostItem.category = 4;
        List<AppBoostItem> items = new ArrayList<AppBoostItem>();
        PackageManager packageManager = getPackageManager();
        HashMap<String, Long> connectionCounts = (HashMap<String, Long>) getIntent().getSerializableExtra("speed_boost_data");
        boolean support = settings.getBoolean("support", true);

        if (connectionCounts != null) {
            for (String packageName : connectionCounts.keySet()) {
                try {
                    AppBoostItem item = new AppBoostItem();
                    item.selected = true;
                    item.setTcpListenCount(0);
                    // The map holds Long values; unboxing then narrowing gives the int count.
                    item.setTcpEstablishedCount((int) (long) connectionCounts.get(packageName));
                    item.label = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES).loadLabel(packageManager) + "";
                    item.icon = packageManager.getApplicationIcon(packageName);
                    item.packageName = packageName;

                    int uid = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid;

                    item.rxBytes = FileSizeUtils.getRxBytesManual(uid, support);
                    // This static is overwritten for each package, so after the loop it holds the
                    // last item's received bytes.
                    AppBoostItem.totalRxBytes = item.rxBytes;
                    items.add(item);
                } catch (Exception e) {

                }
            }

        }

        return items;
    }

    /**
     * A guide entry closes itself as soon as the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (enterGuide) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs the app scan on a new thread and sends its result through handler, then starts the
     * cache scan when allowed. The list comes from loadIntentApps for push entries and from the
     * scanner otherwise.
     */
    public void startScan() {
        scanning = true;
        if (!isSupportAccessibility()) {
            saveButton.setVisibility(View.VISIBLE);
            batteryLayout.setVisibility(View.GONE);
        }
        saveButton.setText(R.string.scanning);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The scanner also receives the intent's speed_boost_data map and the get_all
                // flag, both read on this worker thread.
                final List<AppBoostItem> appList = fromPushTool
                        ? loadIntentApps()
                        : scanner.getBoostAppList(
                        SpeedBoostActivity.this,
                        ((ApplicationEx) getApplication()),
                        (HashMap<String, Long>) getIntent().getSerializableExtra("speed_boost_data"),
                        getIntent().getBooleanExtra("get_all", false));
                // allItems is only replaced on the UI thread; since this post is queued before
                // message 1, the list is filled by the time message 1 runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (appList != null) {
                            allItems.clear();
                            allItems.addAll(appList);
                        }

                    }
                });

                if (allItems != null) {
                    boostPercent = 0;

                    // The percent is summed from appList on the worker thread; for example two
                    // selected apps worth 4 and 7 give boostPercent 11.
                    for (AppBoostItem item : appList) {
                        if (item.selected) {
                            boostPercent += FormatUtils.getBoostPercent(item.rxBytes);
                        }

                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateBoostPercent();
                        }
                    });
                }
                handler.sendEmptyMessage(1);
                // A smart lock entry starts the one-key countdown as soon as the scan has been
                // handled.
                if (enterSmartLock) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startOneKeyAnimation();
                        }
                    });

                }
            }
        }).start();

        // The cache scan is only run below Android M, for non-push entries, and only when no
        // earlier cache scan is still running.
        if (readyForCacheScan && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !fromPushTool) {
            cacheThread.start();
        }

    }

    /**
     * A smart lock entry shows no loading view, since it goes straight into the one-key countdown.
     */
    private void showLoading() {
        findViewById(R.id.power_consumption_list).setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        if (!enterSmartLock) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the finished list and sizes the dial from the result. With items, the dial uses the
     * selected apps' percent, or for a push entry the first app's connection count; with no items
     * it uses the padded percent alone.
     */
    private void showResultHeader() {
        scanning = false;

        boolean hasItem = allItems != null && allItems.size() > 0;
        powerConsumptionList.setVisibility(View.VISIBLE);
        if (!hasItem) {
            query.id(R.id.splitter_apps).gone();
            // The cache box is ticked in both branches, so the cache counts toward the boost by
            // default.
            query.id(R.id.cbSystemCache).checked(true);
        } else {
            query.id(R.id.splitter_apps).visible();
            query.id(R.id.cbSystemCache).checked(true);
        }

        batteryLayout.setVisibility(View.VISIBLE);

        if (sectionAdapter != null && hasItem) {
            if (!fromPushTool) {

                updateBoostPercent();
                // The two dial angles always sum to 200; boostPercent 10 gives 2 * 13 = 26 and
                // 174.
                boostView.setDegrees(200 - 2 * (boostPercent + PADDING), 2 * (boostPercent + PADDING));
                boostView.initAnimation();
            } else {
                if (allItems != null && allItems.size() > 0) {
                    AppBoostItem head = allItems.get(0);
                    // The first item in map order decides the dial; 30 connections give angles 170
                    // and 30.
                    int connectCount = head.getTcpEstablishedCount();
                    infoText.setText(R.string.speed_boost_title2);
                    promoText.setText(String.format("%d", connectCount));
                    boostView.setDegrees(200 - connectCount, connectCount);
                    boostView.initAnimation();

                } else {
                    boostView.setDegrees(200 - 2 * (boostPercent + PADDING), 2 * (boostPercent + PADDING));
                    boostView.initAnimation();
                }
            }
            saveButton.setText(R.string.save_battery);
            saveButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            findViewById(R.id.empty_view).setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            listSource.setVisibility(View.VISIBLE);
            findViewById(R.id.view_white).setVisibility(View.VISIBLE);
            batteryLayout.setVisibility(View.VISIBLE);
            // Without accessibility support the strong button and its footer row are hidden,
            // leaving only the normal path.
            if (!isSupportAccessibility()) {
                strongButton.setVisibility(View.GONE);
                footerView.findViewById(R.id.Strong_layout).setVisibility(View.GONE);

            }

        } else {
            // With no items the button text is set to rescan, but the button itself stays hidden.
            saveButton.setText(R.string.rescan);
            saveButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.view_white).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_view).setVisibility(View.GONE);
            ((TextView) emptyView.findViewById(R.id.empty_text)).setText(R.string.app_not_found);
            boostView.setDegrees(200 - 2 * (boostPercent + PADDING), 2 * (boostPercent + PADDING));
            boostView.initAnimation();
        }
    }

    private List<String> boostedPackages = new ArrayList<String>();
    private int boostPercent;// speed improved.
    /**
     * Runs worker results on the UI thread: 1 finishes the scan, 2 shrinks the header and enables
     * drags, 3 shows the current cache total, 4 marks the cache thread finished.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Messages that arrive after finish are dropped so no view is touched on a closing
            // activity.
            if (isFinishing())
                return false;

            switch (msg.what) {
                // Attaches the adapter, stops the scan animation, logs the app count once per day,
                // then either shows the result, boosts at once, or shows the list.
                case 1:
                    powerConsumptionList.setAdapter(sectionAdapter);
                    cleanRote.stop();
                    cleanRote.setVisibility(View.GONE);

                    boolean hasApps = allItems != null && allItems.size() > 0;
                    Calendar calendar = Calendar.getInstance();
                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                    SharedPreferences pref = getSharedPreferences("com.powerwifi_pref", MODE_PRIVATE);
                    int boostDay = pref.getInt("push_boostapps_day", 1);

                    // Compares the day of the year with the stored one, so the count is logged at
                    // most once a day; the stored default of 1 means a first run on January 1 is
                    // not logged.
                    if (day != boostDay) {
                        logAppCount();
                        SharedPreferences settings = getSharedPreferences("com.powerwifi_pref", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("push_boostapps_day", day);
                        editor.commit();
                    }
                    // From Android M on there is no cache step, so an empty list goes straight to
                    // the result page as type 1.
                    if (!hasApps && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        saveButton.setVisibility(View.GONE);
                        showResult(1);
                        return false;
                    }

                    // The upgrade dialog is not shown for smart lock entries.
                    if (!enterSmartLock) {
                        showUpgradeDialog();
                    }
                    saveButton.setText(R.string.save_battery);
                    try {
                        // In auto-clean mode the list is not shown: the boost runs at once,
                        // through the accessibility service when it is enabled and through the
                        // animated path otherwise.
                        if (isSpeedBoostAutoClean()) {
                            listSource.setVisibility(View.INVISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            if (PowerAccessibilityService.isEnabled(SpeedBoostActivity.this)) {
                                startBoost = true;
                                skipAccessibility = false;
                            } else {
                                startBoost = true;
                                skipAccessibility = true;
                            }
                            runBoost();
                        } else {
                            showResultHeader();

                            // Waits for the layout pass after the loading view is gone before
                            // scheduling the header shrink, so the animation reads the views'
                            // final positions.
                            loadingLayout.getViewTreeObserver()
                                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                        @Override
                                        public void onGlobalLayout() {
                                            if (loadingLayout.getVisibility() == View.GONE) {
                                                // The shrink starts one second later, giving the
                                                // user a moment to see the full header.
                                                handler.sendEmptyMessageDelayed(2, 1000);
                                                // The listener removes itself after scheduling once,
                                                // so later layouts do not post more shrinks; the
                                                // older removal method is used at API 16 and below.
                                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                                    loadingLayout.getViewTreeObserver()
                                                            .removeOnGlobalLayoutListener(
                                                                    this);
                                                } else {
                                                    loadingLayout
                                                            .getViewTreeObserver()
                                                            .removeGlobalOnLayoutListener(
                                                                    this);
                                                }
                                            }
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    listHeadScaleAnimationUp();
                    listHeaderReady = true;
                    break;
                case 3:

                    // Called after each size callback, so the shown cache size grows as results
                    // arrive; the row is hidden while the total is zero.
                    if (systemCacheSize > 0) {
                        query.id(R.id.llJunkClean).visible();
                        query.id(R.id.txtSystemCacheSize).text(
                                FileSizeUtils.formatFileSize(SpeedBoostActivity.this, systemCacheSize));

                        updateBoostPercent();
                    } else {
                        query.id(R.id.llJunkClean).gone();
                    }
                    break;

                // Set on the UI thread so startScan sees the cache thread as finished.
                case 4:
                    readyForCacheScan = true;
                    break;
            }

            return false;
        }
    });
    /**
     * Presents allItems as one section, with a header showing the list's source and app count and
     * a row per app whose check box edits the app's selection.
     */
    private SectionedAdapter sectionAdapter = new SectionedAdapter() {
        // One listener shared by every row; it finds its item through the check box tag set in
        // getItemView.
        private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

                AppBoostItem item = (AppBoostItem) checkBox.getTag();
                // Only acts on a real change, so setChecked calls made while binding recycled
                // rows, where the box already matches the item, write nothing.
                if (item != null && item.selected != isChecked) {
                    item.selected = isChecked;
                    // Selection is stored as an ignore list: checking removes the package from it,
                    // unchecking saves it.
                    if (isChecked) {
                        PackageNameItem packageNameItem = new PackageNameItem();
                        packageNameItem.setPackagsname(item.packageName);
                        ignoredAppDao.deleteItem(packageNameItem);
                    } else {
                        IgnoredAppEntry ignoredAppEntry = new IgnoredAppEntry();
                        PackageNameItem packageNameItem = new PackageNameItem();
                        packageNameItem.setPackagsname(item.packageName);
                        ignoredAppEntry.setPackageinfo(packageNameItem);
                        ignoredAppDao.saveItem(ignoredAppEntry);
                    }
                    if (allItems != null) {
                        // The percent is summed again over all selected items rather than
                        // adjusted, so it always matches the current check states.
                        boostPercent = 0;

                        for (AppBoostItem item1 : allItems) {
                            if (item1.selected) {
                                boostPercent += FormatUtils.getBoostPercent(item1.rxBytes);
                            }
                        }

                        updateBoostPercent();
                    }
                }
            }
        };

        @Override
        public Object getItem(int section, int position) {
            // There is only one section, so the section argument is not used.
            return allItems == null ? null : allItems.get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            // No section is reported for an empty list, which keeps the section header from
            // showing.
            return (allItems != null
                    && allItems.size() > 0) ? 1 : 0;
        }

        @Override
        public int getCountForSection(int section) {
            return allItems.size();
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            AppViewHolder holder;

            if (itemView == null) {
                // A new row gets a holder and the shared listener once; recycled rows reuse both.
                itemView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.item_flowlist_speed, parent, false);

                holder = new AppViewHolder();
                holder.flowSize = (TextView) itemView.findViewById(R.id.flow_size);
                holder.icon = (ImageView) itemView.findViewById(R.id.process_icon);
                holder.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                holder.processName = (TextView) itemView.findViewById(R.id.tv_processname);
                holder.progressBar = (BatteryProgressBar) itemView.findViewById(R.id.ranking_battery_progress);
                // The icon's tag holds the row's check box.
                holder.icon.setTag(holder.checkBox);
                holder.checkBox.setOnCheckedChangeListener(checkedListener);
                holder.connectCount = (TextView) itemView.findViewById(R.id.connect_count);
                itemView.setTag(holder);
            } else {
                holder = (AppViewHolder) itemView.getTag();
            }

            AppBoostItem item = allItems.get(position);
            holder.flowSize.setText(FileSizeUtils.formatFileSize(SpeedBoostActivity.this, item.rxBytes));
            holder.icon.setImageDrawable(item.icon);
            holder.processName.setText(item.label);

            // The tag must be set before setChecked. On a recycled row setChecked can fire
            // checkedListener, which reads the tag to find its item; as the box then matches the
            // item's selection, the listener writes nothing.
            holder.checkBox.setTag(item);
            holder.checkBox.setChecked(item.selected);
            holder.progressBar.setProgress(item.getRate());
            // The connection column shows established plus listening connections.
            holder.connectCount.setText(FormatUtils.formatNumber(SpeedBoostActivity.this, item.getTcpEstablishedCount() + item.getTcpListenCount()));
            return itemView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // A fresh header view is inflated on each call rather than reusing convertView.
            View view = getLayoutInflater().inflate(R.layout.battery_saver_section, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.tv_runningProcessTxt);
            switch (AppBoostItem.category) {
                case 1:
                    textView.setText(R.string.recent_current_day);
                    break;
                case 2:
                    textView.setText(R.string.recent_restart_phone);
                    break;
                case 3:
                    textView.setText(R.string.running_apps);
                    break;
                case 4:
                    textView.setText(R.string.back_connect_network_app);
                    break;
            }
            // A push type passed to onCreate overrides the category title for entries not from the
            // push tool: 5 gives the half hour title, any other value the over-limit title.
            if (pushType != -1 && !fromPushTool) {
                textView.setText(pushType == 5 ? R.string.recent_halfhour : R.string.recent_overproof);
            }
            TextView countText = (TextView) view.findViewById(R.id.power_consuming_number);
            countText.setVisibility(View.VISIBLE);
            countText.setText(FormatUtils.formatNumber(SpeedBoostActivity.this, allItems.size()));
            TextView unitText = (TextView) view.findViewById(R.id.power_consuming_number2);
            // The unit is plural only for more than one app, so zero and one both show App.
            if (allItems.size() > 1) {
                unitText.setText("Apps");
            } else {
                unitText.setText("App");
            }
            return view;
        }

        @Override
        public int getClickSubViewResId() {
            return 0;
        }

        @Override
        public PinnedHeaderListView.SubViewClickListener getOnSubViewClickListener() {
            return null;
        }
    };

    int selectedCount = 0;
    int connectionCount = 0;

    /**
     * Runs a boost that is not a one-key boost, so an empty selection stops with a message instead
     * of going on.
     */
    private void runBoost() {

        boost(false);
    }

    /**
     * Collects the selected apps and totals, queues the system cache clean when ticked, then runs
     * the path set by startBoost and skipAccessibility. isOneKey lets the one-key and guide paths
     * go on even when nothing is selected.
     */
    private void boost(boolean isOneKey) {
        if (allItems != null) {

            selectedApps = new ArrayList<>();
            selectedApps.addAll(allItems);
            connectionCount = 0;
            // Drops unselected apps and sums connections of the rest; two selected apps with 3 + 1
            // and 2 + 0 connections give connectionCount 6 and selectedCount 2.
            for (Iterator<AppBoostItem> it = selectedApps.iterator(); it.hasNext(); ) {
                AppBoostItem item = it.next();
                if (!item.selected) {
                    it.remove();
                    continue;
                }
                connectionCount += item.getTcpEstablishedCount() + item.getTcpListenCount();
            }
            selectedCount = selectedApps.size();

            // boostedPackages is appended to and is posted with the result in toResultPage.
            for (AppBoostItem item : selectedApps) {
                boostedPackages.add(item.packageName);
            }

            cleanItems.clear();

            // The cache only counts when some cache was measured and the box is ticked.
            boolean cacheChecked = systemCacheSize > 0 && query.id(R.id.cbSystemCache).isChecked();
            // With nothing to do, a ticked smart lock box still saves the toggles and goes to the
            // result page as type 1; otherwise a toast is shown and nothing happens.
            if ((selectedApps == null || selectedApps.size() == 0) && !cacheChecked && !isOneKey) {
                if (smartLockBox != null && smartLockBox.isChecked()) {
                    saveSmartLockState();
                    saveRealTimeProtect();
                    ActivityNavigator.toSaveResultSpeedBoost(SpeedBoostActivity.this, false,
                            1, boostPercent, getIntent().getBooleanExtra("enter_tools_bar", false),
                            selectedCount,
                            connectionCount);
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.activity_savebattery_no_item), Toast.LENGTH_LONG).show();
                }

                return;
            }

            // The cache free runs at low priority on its own thread, and its clean item is placed
            // first so showOptimizeItems shows it first.
            if (cacheChecked && !systemCacheCleaning) {
                CacheFreeThread thread = new CacheFreeThread();
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();

                cleanItems.add(0, new CleanItem("system_cache",
                        getString(R.string.clean_system_cache)));
            }
            if (startBoost) {

                // Without the accessibility service enabled this path only opens a settings
                // dialog; the boost is run again from onActivityResult when the user comes back
                // with it enabled.
                if (!skipAccessibility) {
                    // do battery boost

                    if (PowerAccessibilityService.isEnabled(this)) {
                        requestInterstitialAds("SpeedBoost");
                        saveSmartLockState();
                        saveRealTimeProtect();
                        // The last boost time is only stored when every scanned app was selected
                        // and the entry is not from the push tool.
                        if (allItems.size() == selectedApps.size()) {
                            if (!fromPushTool) {
                                BoostAppScanner.lastBoostTime = System.currentTimeMillis();
                            }
                        }
                        // On MIUI without popup permission only the permission dialog is shown,
                        // sized to the full screen width; no boost runs on this call.
                        if (MiuiUtils.isMiui() && !MiuiUtils.isMiuiPopupAllowed(this)) {
                            MiuiPopupDialog miuiPopupDialog = new MiuiPopupDialog(this);
                            miuiPopupDialog.setListener(this);
                            miuiPopupDialog.show();
                            //set with
                            Display defaultDisplay = getWindowManager()
                                    .getDefaultDisplay();
                            WindowManager.LayoutParams layoutParams = miuiPopupDialog
                                    .getWindow().getAttributes();
                            layoutParams.width = defaultDisplay.getWidth();
                            miuiPopupDialog.getWindow().setAttributes(layoutParams);
                        } else {
                            // The result ad is loaded ahead of time so it is ready when the
                            // executor reaches the result page.
                            if (showResultAd) {
                                resultAd = new AdManager();
                                resultAd.initAd(this, "RESULT");
                                resultAd.loadAd(this, new AdManager.AdLoadListener() {
                                    @Override
                                    public void onFbLoaded() {
                                        LogUtils.js("onFbLoaded");
                                    }

                                    @Override
                                    public void onFbFailed(int code) {
                                        LogUtils.js("onFbFailed :" + code);
                                    }
                                });
                            }
                            try {
                                // The list is handed to BoostExecutor in reverse scan order.
                                Collections.reverse(selectedApps);
                                BoostExecutor boostExecutor = new BoostExecutor(SpeedBoostActivity.this,
                                        selectedApps, boostMode, cleanedCount, speedImprove, fromPushTool,
                                        FormatUtils.computeSpeedimprove(systemCacheSize), resultAd, showResultAd);
                                boostExecutor.init();
                                boostExecutor.setWirelessOptimizeList(cleanItems);
                                if (getIntent() != null) {
                                    boostExecutor.setbFromToolbar(isEnterToolsbar());
                                }
                                boostExecutor.doBoost();
                                recordCleanStats();
                            } catch (SecurityException e) {
                                // When the executor is refused with a SecurityException, the boost
                                // is run again through the animated path; runBoost rebuilds the
                                // selection first.
                                skipAccessibility = true;
                                runBoost();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // The dialog's button opens accessibility settings through
                        // openAccessibilitySettings.
                        final SystemSettingDialog systemSettingDialog = new SystemSettingDialog(SpeedBoostActivity.this);
                        systemSettingDialog.setListener(new SystemSettingDialog.Listener() {
                            @Override
                            public void opensystemsting() {
                                openAccessibilitySettings();
                            }
                        });
                        systemSettingDialog.show();
                        //set with
                        Display defaultDisplay = getWindowManager().getDefaultDisplay();
                        WindowManager.LayoutParams layoutParams = systemSettingDialog.getWindow().getAttributes();
                        layoutParams.width = defaultDisplay.getWidth();
                        systemSettingDialog.getWindow().setAttributes(layoutParams);
                    }
                } else {
                    // Same rule as the accessibility path: the last boost time is stored only for
                    // a full selection outside push entries.
                    if (allItems.size() == selectedApps.size()) {
                        if (!fromPushTool) {
                            BoostAppScanner.lastBoostTime = System.currentTimeMillis();
                        }
                    }
                    saveSmartLockState();
                    saveRealTimeProtect();
                    settings.setLong("SPEED_BOOST_FLAG", System.currentTimeMillis());
                    // Hides the list screens and shows the icon stage on which each selected app
                    // is animated as it is closed.
                    cleanList = (ListView) findViewById(R.id.clean_list);
                    cleanAdapter = new ProcessCleanAdapter(this, selectedApps);
                    headerLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    View view = findViewById(R.id.power_consumption_list);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                    findViewById(R.id.view_white).setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                    batteryLayout.setVisibility(View.GONE);
                    findViewById(R.id.rl_img_source).setVisibility(View.VISIBLE);
                    listSource.setVisibility(View.GONE);

                    if (selectedApps != null
                            && selectedApps.size() > 0) {

                        // One record per boost, with type 41 and a timestamp, lists every package
                        // closed in this run.
                        BoostRecordDao dao = (BoostRecordDao) DatabaseManager.getInstance().createItemDao(DatabaseManager.DAO_BOOST_RECORD);
                        BoostRecord record = new BoostRecord();
                        final List<PackageNameItem> list = new ArrayList<PackageNameItem>();
                        record.setType(41);
                        record.setDescription(getString(R.string.boost_record_normal));
                        record.setTimestamp(System.currentTimeMillis());
                        for (int i = 0; i < selectedApps.size(); i++) {

                            AppBoostItem item = selectedApps.get(i);

                            PackageNameItem packInfo = new PackageNameItem();
                            packInfo.setPackagsname(item.packageName);
                            list.add(packInfo);
                        }

                        record.setPackageinfo(list);
                        dao.saveItem(record);
                        recordCleanStats();

                        if (list.size() > 0) {
                            boostDone = true;
                            titleAddView.setVisibility(View.GONE);
                            // The interstitial is requested for more than one app from Android M
                            // on, and for any app below it.
                            if (list.size() > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    || list.size() > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                requestInterstitialAds("SpeedBoost_normal");
                            }
                            // One 2 second cycle per app: in the first 30 percent the icon fades
                            // and grows in while rising to the centre, nothing moves in the
                            // middle, and in the last 30 percent the circle progress runs while
                            // the icon fades out and doubles in size.
                            final ValueAnimator valueAnimator = AnimatorFactory.newValueAnimator(2 * 1000, new TypeEvaluator() {
                                @Override
                                public Object evaluate(float fraction, Object startValue, Object endValue) {
                                    if (fraction < 0.3) {
                                        float fractions = fraction / 0.3f;
                                        iconImageView.setAlpha(fractions);
                                        iconImageView.setScaleX(fractions);
                                        iconImageView.setScaleY(fractions);
                                        // At fractions 0 the icon sits at the stage's bottom edge;
                                        // at 1 its y is (h - iconH) / 2, so for a 400 px stage and
                                        // 100 px icon it stops at 150, centred.
                                        iconImageView.setY(imgLayout.getHeight() - fractions * (imgLayout.getHeight() + iconImageView.getHeight()) / 2f);

                                    } else if (fraction > 0.7) {
                                        float fractions = (fraction - 0.7f) / 0.3f;
                                        circleView.setProgress(fractions);
                                        iconImageView.setAlpha(1 - fractions);
                                        iconImageView.setScaleX(1 + fractions);
                                        iconImageView.setScaleY(1 + fractions);

                                    }
                                    return null;
                                }
                            });
                            // Repeating size - 1 times gives one cycle per app: 3 apps give 3
                            // cycles and 6 seconds in all.
                            valueAnimator.setRepeatCount(list.size() - 1);
                            valueAnimator.addListener(new Animator.AnimatorListener() {
                                // Index of the app shown in the current cycle; reset on start and
                                // advanced on each repeat.
                                int i = 0;

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    circleView.setProgress(1);
                                    i = 0;
                                    // The first app is closed as soon as the animation starts, the
                                    // rest on each repeat.
                                    scanner.killapp(SpeedBoostActivity.this, list.get(i).getPackagsname());
                                    circleView.setVisibility(View.VISIBLE);
                                    AppIconLoader.setImage(list.get(i).getPackagsname(), getPackageManager(), iconImageView);
                                    boostIndexText.setText((i + 1) + "");
                                    boostTotalText.setText("/" + list.size());
                                    // The result ad is preloaded here for non-guide entries so it
                                    // can be ready by the end of the sequence.
                                    if (showResultAd && !enterGuide) {
                                        resultAd = new AdManager();
                                        resultAd.initAd(SpeedBoostActivity.this, "RESULT");
                                        resultAd.loadAd(SpeedBoostActivity.this, new AdManager.AdLoadListener() {
                                            @Override
                                            public void onFbLoaded() {
                                                LogUtils.js("onFbLoaded");
                                            }

                                            @Override
                                            public void onFbFailed(int code) {
                                                LogUtils.js("onFbFailed :" + code);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // After the last cycle the queued clean items, if any, are
                                    // shown before the result page.
                                    showOptimizeOrResult();
                                    circleView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                    circleView.setProgress(1);
                                    // The bound check keeps the index within the list even if the
                                    // animator repeats once more than expected.
                                    i++;
                                    if (i < list.size()) {
                                        try {

                                            scanner.killapp(SpeedBoostActivity.this, list.get(i).getPackagsname());
                                            AppIconLoader.setImage(list.get(i).getPackagsname(), getPackageManager(), iconImageView);
                                            boostIndexText.setText((i + 1) + "");
                                            boostTotalText.setText("/" + list.size());

                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            });
                            valueAnimator.start();

                        } else {
                            showOptimizeOrResult();
                        }
                    } else {
                        showOptimizeOrResult();
                    }
                }

            }
        }
    }

    /**
     * Shows the queued clean items first when there are any, otherwise goes straight to the result
     * page as type 3.
     */
    private void showOptimizeOrResult() {
        if (cleanItems.size() != 0) {
            showOptimizeItems();
        } else {
            showResult(3);
        }
    }

    /**
     * Stores the smart lock box state whether on or off, but only when the box was shown.
     */
    private void saveSmartLockState() {
        if (smartLockBox != null) {
            AppUtils.setSmartlockOpen(this, smartLockBox.isChecked());
            if (smartLockBox.isChecked()) {
                FlurryAgent.logEvent("SmartLock-网速优化-开启");
            }
        }
    }

    /**
     * Only ever turns real-time protection on; an unticked box leaves the setting as it is.
     */
    private void saveRealTimeProtect() {
        if (realTimeBox != null && realTimeBox.isChecked()) {
            SettingsManager.getSettingInstance(this).setRealTimeProtect(true);
            FlurryAgent.logEvent("网速优化-实时保护选项-开启");
        }
    }

    /**
     * Shows each queued clean item's title in turn with the optimize animation, then goes to the
     * result page. Each title is removed from cleanItems when shown, and the end of each run shows
     * the next one, so with only the system cache item the title is shown once and the second end
     * goes to the result.
     */
    private void showOptimizeItems() {
        query.id(R.id.rl_img_source).gone();
        query.id(R.id.power_boost_clean_rote).gone();


        query.id(R.id.llOptimizeItem).visible();
        query.id(R.id.wifiWaveView).visible();
        waveView.setAlpha(1);
        waveView.duang();
        final Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.optimize_item);
        final TextView txtOptimizeItem = (TextView) findViewById(R.id.txtOptimizeItem);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation1) {
                // The same animation object is restarted for each item, so this listener drives
                // the whole chain.
                if (cleanItems.size() == 0) {
                    txtOptimizeItem.clearAnimation();
                    query.id(R.id.llOptimizeItem).gone();
                    showResult(3);
                } else {
                    txtOptimizeItem.setText(cleanItems.get(0).title);
                    txtOptimizeItem.startAnimation(animation1);
                    cleanItems.remove(0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The chain only starts when the first item has a title; otherwise no animation runs and
        // the result page is not reached from here.
        if (txtOptimizeItem != null && cleanItems != null
                && cleanItems.size() > 0
                && cleanItems.get(0) != null
                && cleanItems.get(0).title != null)
            try {
                txtOptimizeItem.setText(cleanItems.get(0).title);
                txtOptimizeItem.startAnimation(animation);
                cleanItems.remove(0);
            } catch (Exception e) {

            }
    }

    /**
     * A guide entry with a loaded result_page ad goes to that ad's result flow, with a zero
     * percent raised to PADDING; every other case uses the regular result page.
     */
    private void showResult(int type) {
        AdManager adManager = ((ApplicationEx)getApplication()).adManagers.get("result_page");
        if (adManager != null && adManager.isAdLoaded() && enterGuide) {
            if (boostPercent == 0) {
                boostPercent = PADDING;
            }
            ResultManager.boostToResult(this, adManager, boostPercent,
                    selectedCount, connectionCount, isEnterToolsbar());
        } else {
            toResultPage(type);
        }
    }

    /**
     * Posts the closed package names, updates the boost counters and time, then opens the result
     * page and finishes this screen.
     */
    private void toResultPage(int type) {
        EventPoster.postRemote(new EventBoostApps(boostedPackages), false);
        AppUtils.countBoostFrequency(this);
        AppUtils.saveBoostTime(this);

        ActivityNavigator.toSaveResultSpeedBoost(this, false,
                type, boostPercent, getIntent().getBooleanExtra("enter_tools_bar", false),
                selectedCount, connectionCount, isEnterSmartLock());
        finish();
    }

    private AdManager resultAd;
    private boolean showResultAd;

    /**
     * Called by the event bus on the main thread for home click events.
     */
    public void onEventMainThread(EventOnHomeClick home) {
        GuideManager.setIsShowNewbieGuideFirewallDialog(home.showGuide);
    }

    /**
     * Shows a three-second countdown on the one-key button, then runs a one-key boost on the UI
     * thread. Two rounds each add up to three dots at 500 ms steps, restarting from the bare
     * label, followed by a 100 ms pause.
     */
    private void startOneKeyAnimation() {

        final ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < 2; i++) {
                        String text = getString(R.string.one_key_boost);
                        for (int j = 0; j < 3; j++) {
                            text = text + ".";
                            Thread.sleep(500);
                            final String label = text;
                            // Button text changes are posted to the UI thread because this loop
                            // runs on a pool thread.
                            oneKeyButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    oneKeyButton.setText(label);
                                }
                            });
                        }
                    }
                    Thread.sleep(100);
                    oneKeyButton.post(new Runnable() {
                        @Override
                        public void run() {
                            // A one-key boost uses the animated path and goes on even with nothing
                            // selected.
                            startBoost = true;
                            skipAccessibility = true;
                            FlurryAgent.logEvent("网速优化-自动优化");
                            boost(true);
                        }
                    });

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Frees cached app data across the system through the package manager's hidden
     * freeStorageAndNotify, reached by reflection.
     */
    private class CacheFreeThread extends Thread {
        @Override
        public void run() {
            systemCacheCleaning = true;

            // The listed external cache folders are renamed to cache1 before the system-wide free,
            // so they are not under the cache name while storage is freed. They are renamed back
            // from onRemoveCompleted, or at once when the free call fails.
            renameCacheDirs();

            Class[] paramTypes = new Class[]{
                    Long.TYPE, IPackageDataObserver.class};
            Object[] freeCacheParams = new Object[2];
            // Requesting Long.MAX_VALUE bytes asks the system to free as much cache as it can.
            freeCacheParams[0] = Long.MAX_VALUE;

            try {
                final Method freeStorageMethod = packageManager.getClass().getMethod("freeStorageAndNotify", paramTypes);
                if (freeStorageMethod != null) {
                    // The observer restores the renamed folders when the system reports the free
                    // as complete.
                    freeStorageMethod.invoke(packageManager, freeCacheParams[0], new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted(String packageName, boolean succeeded)
                                throws RemoteException {
                            restoreCacheDirs();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                restoreCacheDirs();
            } finally {
                // The flag is cleared when the invoke call returns, which may be before
                // onRemoveCompleted runs.
                systemCacheCleaning = false;
            }

        }
    }

    boolean readyForCacheScan = true;
    List<ApplicationInfo> installedApps;

    /**
     * Resets the totals and starts the timer, then asks for each installed app's size; the
     * requests return at once and the results arrive later through CacheStatsObserver.
     */
    private void scanCacheSizes() {
        try {
            scanTimedOut = false;
            systemCacheSize = 0;
            cacheScanIndex = 0;
            scanStartTime = System.currentTimeMillis();
            if (installedApps == null)
                return;

            for (ApplicationInfo info : installedApps) {
                if (scanTimedOut) {
                    break;
                }

                getPackageCacheSize(info.packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each app's cache size to systemCacheSize, asks the UI to refresh the shown total, and
     * counts itself in cacheScanIndex.
     */
    class CacheStatsObserver extends IPackageStatsObserver.Stub {
        @SuppressLint("NewApi")
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            // Callbacks arrive on several binder threads at once, so the sums and the count are
            // updated under one lock.
            synchronized (SpeedBoostActivity.this) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        // From API 14 on the external cache size is added as well as the internal
                        // one.
                        systemCacheSize += pStats.cacheSize + pStats.externalCacheSize;
                    } else {
                        systemCacheSize += pStats.cacheSize;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The count is raised in finally, so a callback that fails still counts and
                    // cacheThread's wait can end.
                    if (!scanTimedOut)
                        handler.sendEmptyMessage(3);
                    cacheScanIndex++;
                }
            }
        }
    }

    /**
     * Asks for one package's size through the hidden getPackageSizeInfo, whose signature gained a
     * user id at API 17; failures are only logged, and a failed request never reports back.
     */
    protected void getPackageCacheSize(String pkgName) {
        if (pkgName == null)
            return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Method getPackageSizeInfoMethod = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, int.class, IPackageStatsObserver.class);
                // Android gives each user a range of 100000 uids, so uid 10123 gives user 0 and
                // uid 1010123 gives user 10.
                int userHandle = android.os.Process.myUid() / 100000;
                getPackageSizeInfoMethod.invoke(packageManager, pkgName, userHandle, new CacheStatsObserver());
            } else {
                Method getPackageSizeInfoMethod = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                getPackageSizeInfoMethod.invoke(packageManager, pkgName, new CacheStatsObserver());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames each listed folder's Android/data cache directory on external storage to cache1 when
     * it exists; nothing happens when storage is not mounted, and every error is swallowed.
     */
    private void renameCacheDirs() {
        try {
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);

            if (sdCardExist) {
                File sdDir = Environment.getExternalStorageDirectory();
                for (String name : CacheFolderNames.names) {
                    String path = sdDir.getAbsolutePath() + File.separator
                            + "Android/data" + File.separator + name
                            + "/cache";
                    File file = new File(path);

                    if (file != null && file.exists() && file.isDirectory()) {
                        File newFile = new File(sdDir.getAbsolutePath()
                                + File.separator + "Android/data"
                                + File.separator + name + "/cache1");
                        // The result of renameTo is not checked, so a folder that could not be
                        // renamed stays under its cache name.
                        file.renameTo(newFile);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reverses renameCacheDirs: every listed cache1 directory is renamed back to cache.
     */
    private void restoreCacheDirs() {
        try {
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);

            if (sdCardExist) {
                File sdDir = Environment.getExternalStorageDirectory();
                for (String name : CacheFolderNames.names) {
                    String path = sdDir.getAbsolutePath() + File.separator
                            + "Android/data" + File.separator + name
                            + "/cache1";
                    File file = new File(path);

                    if (file != null && file.exists() && file.isDirectory()) {
                        File newFile = new File(sdDir.getAbsolutePath()
                                + File.separator + "Android/data"
                                + File.separator + name + "/cache");
                        file.renameTo(newFile);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the MIUI app permission screen when the popup dialog asks for it.
     */
    @Override
    public void openPopupWindow() {
        MiuiUtils.openAppPremissionActivity(this);
    }

    /**
     * Holds the row views so recycled rows skip the lookups.
     */
    private static class AppViewHolder {
        CheckBox checkBox;
        TextView flowSize;
        TextView processName;
        TextView connectCount;
        ImageView icon;
        BatteryProgressBar progressBar;
    }

    /**
     * Returns the ignored package names as a map from each name to itself, used only for key
     * lookups.
     */
    private HashMap<String, String> loadIgnoredPackages() {
        IgnoredAppDao dao = new IgnoredAppDao();
        List<IgnoredAppEntry> items = dao.findAllItems();
        HashMap<String, String> ignoredList = new HashMap<String, String>();

        for (IgnoredAppEntry item : items) {
            // Duplicate entries collapse into one key.
            String pkg = item.getPackageinfo().getPackagsname();
            ignoredList.put(pkg, pkg);
        }

        return ignoredList;
    }

    /**
     * Raises both the total clean count and today's boost count by one and stores the current
     * time; a total of 5 and today's 2 become 6 and 3.
     */
    private void recordCleanStats() {
        int cleanTimes = CleanStatsHelper.getCleanTimes(getApplicationContext());
        cleanTimes++;
        CleanStatsHelper.setCleanTimes(getApplicationContext(), cleanTimes);

        int count = CleanStatsHelper.getTodayBoostTimes(getApplicationContext());
        count++;
        CleanStatsHelper.setTodayBoostTimes(getApplicationContext(), count);
        CleanStatsHelper.setLastBoostTime(getApplicationContext(), System.currentTimeMillis());
    }

    /**
     * The help dialog is only shown when the settings screen was opened; its failures are
     * swallowed.
     */
    private void openAccessibilitySettings() {
        if (PowerAccessibilityService.showAccessibilitySettings(this)) {
            try {
                AccessibilityDialog.newInstance(getApplication()).show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Logs the number of items shown, counting the system cache as one more when any was measured;
     * 4 apps plus cache logs 5.
     */
    private void logAppCount() {
        if (allItems != null) {
            Map<String, String> map = new HashMap<String, String>();
            int size = allItems.size();
            if (systemCacheSize > 0) {
                size += 1;
            }
            map.put("SpeedBoost", size + "");
            FlurryAgent.logEvent("网络加速页面--应用数量", map);
        }
    }

    // Shows the real-time protection dialog once after a version change.
    private void showUpgradeDialog() {
        // The dialog needs all three: the version differs from the stored one, real-time
        // protection is off, and the stored show time is not today. The new version is stored
        // after the dialog is shown, so the same version shows it only once.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String lastVersion = SettingsManager.getSettingInstance(this).getString("last_version", "");
            LogUtils.js(lastVersion);
            if (!lastVersion.equals(versionName)
                    && !SettingsManager.getSettingInstance(this).getRealTimeProtect(false)
                    && !FormatUtils.thisTimeIsToday(SettingsManager.getSettingInstance(this)
                    .getLong("show_real_time_protect_time", 0))) {
                new RealTimeProtectDialog(this, new RealTimeProtectDialog.Listener() {
                    @Override
                    public void onOpen() {
                        // Turning protection on from the dialog hides the header row that offers
                        // it.
                        if (headerView != null) {
                            View protectLayout = headerView.findViewById(R.id.real_time_protect_layout);
                            if (protectLayout != null) {
                                protectLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling during a guide entry goes on with the automatic one-key
                        // boost.
                        if (enterGuide) {
                            autoBoost();
                        }
                    }
                }).show();
                SettingsManager.getSettingInstance(this).setString("last_version", versionName);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing outside a guide entry; inside one it runs a one-key boost through the animated
     * path.
     */
    private void autoBoost() {
        if (enterGuide) {
            startBoost = true;
            skipAccessibility = true;
            FlurryAgent.logEvent("网速优化-自动优化");
            boost(true);
        }
    }

}
