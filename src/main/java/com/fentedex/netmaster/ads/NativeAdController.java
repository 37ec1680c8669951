/*
 * Shows one native ad inside a host screen, picking among Google Mobile Ads units (the
 * admob_ecpm_floor, admob and adx entries) and a Facebook Audience Network placement by walking a
 * per-placement priority list. refreshAd starts at index 0, and selectAd loads the network named
 * at that index; a failure callback advances currentIndex and calls selectAd again, so control
 * moves down the list until an ad loads, the list runs out, or a time gate stops it. A loaded ad
 * is inflated into the Google container or the Facebook container found under rootView, and the
 * other container is hidden. An optional light sweep animates across the ad's button. The host
 * learns the outcome through an AdCallback. The host must set activity and rootView, then call
 * initAd once, before it calls refreshAd.
 */
package com.fentedex.netmaster.ads;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.AdContent;
import com.fentedex.netmaster.manager.DensityHelper;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.utils.FormatUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.view.FlashView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one chain of state per instance: the priority list, the current position in it, the index
 * each network was last started at, and a failed flag per network. Because this state is shared,
 * run one refresh chain at a time on the same controller.
 */
public class NativeAdController extends BaseAdController {
    /**
     * Pixel size of the default display, filled by initScreenSize. These stay 0 until initAd runs.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Upper bound in pixels for any scaled ad image or media view height; it is screenHeight
     * divided by heightDivisor.
     */
    int maxImageHeight;
    private AdCallback callback;
    private LinearLayout fbContainer;
    private ViewGroup fbAdView;
    private com.facebook.ads.NativeAd fbNativeAd;
    /**
     * Network names in the order they are tried, as returned for this adName. A position in this
     * list is what currentIndex and the per-network index fields refer to.
     */
    private List<String> priorityList;
    /**
     * Position in priorityList of the network whose result is awaited. Only the failure callbacks
     * and refreshAd change it.
     */
    private int currentIndex;
    /**
     * Taken from whichever ad layout was inflated last. Layouts without a flash_view leave it
     * null, and the animation is then skipped.
     */
    private FlashView flashView;
    private ValueAnimator flashAnimator;
    /**
     * Must be set before initAd. It supplies the screen size, the layout inflater, the ad loaders
     * and the isActivityAlive check.
     */
    public Activity activity;
    /**
     * Parent view in which admobContainerId and fbContainerId are looked up each time an ad is
     * shown.
     */
    public View rootView;
    FrameLayout admobContainer;
    public int admobContentLayoutRes;
    public int admobInstallLayoutRes;
    public int fbLayoutRes;
    /**
     * When true, the first image of a Google ad, or the Facebook cover image, is sized to the
     * width and capped by maxImageHeight.
     */
    public boolean showBigImage;
    public AdChoicesView adChoicesView;
    /**
     * Times in milliseconds of the last load started per network. selectAd compares them with the
     * refresh intervals to throttle reloads, and 0 means a load is allowed at once.
     */
    private long lastFbLoadTime = 0;
    private long lastAdmobLoadTime = 0;
    private long lastAdmobHighLoadTime = 0;
    private long lastAdxLoadTime = 0;
    /**
     * When true, loaded ads are placed into their container without making it visible, so the host
     * decides when to show it.
     */
    public boolean hideContainerOnLoad = false;
    /**
     * Enables the AdContentCache path: a fresh Facebook ad is stored under adName, and later loads
     * reuse it while the cache reports it valid.
     */
    public boolean saveAdContent = false;
    public boolean showSocialLink = false;
    /**
     * Controls whether the big image is registered as the Google ad's image view. An adx load
     * overwrites it from the server_adx_bigpicture_clickable setting, and the new value then
     * applies to later Google ads too.
     */
    public boolean bigPictureClickable = true;
    public boolean admobEnabled = true;
    public boolean fbEnabled = true;
    public int horizontalPadding = 0;
    public int fixedWidth = 0;
    public int bottomMargin = 0;
    /**
     * Per-refresh guards, reset by refreshAd. Each lets a network's failure advance the chain only
     * once, so a repeated failure callback cannot skip an extra entry.
     */
    private Boolean admobHighFailed = false;
    private Boolean admobFailed = false;
    private Boolean adxFailed = false;
    private Boolean fbFailed = false;
    /**
     * Position at which each network was last started; -1 means never in this instance. These are
     * not reset between refreshes, only overwritten when selectAd starts that network again.
     */
    private int fbIndex = -1;
    private int admobHighIndex = -1;
    private int adxIndex = -1;
    private int admobIndex = -1;
    /**
     * Default view ids of the two containers. Hosts can replace them before an ad is shown.
     */
    public int admobContainerId = aza.internet.connection.speed.test.R.id.layout_admob;
    public int fbContainerId = aza.internet.connection.speed.test.R.id.nativeAdContainer;
    /**
     * Off by default. When false, showButtonFlashAnimation does nothing, but
     * stopButtonFlashAnimation still cancels a running sweep.
     */
    public boolean flashAnimationEnabled = false;
    public boolean showCloseButton = false;
    public int closeButtonDp = 0;
    /**
     * Used only by inflateAd when showCloseButton is false. It limits the Facebook clickable area
     * to five named child views.
     */
    private boolean onlyViewClickable = false;
    /**
     * Divisor of the screen height for maxImageHeight. Values of 0 or below fall back to 3.
     */
    public int heightDivisor = 3;
    // Restarts the button flash after each pause
    private Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            NativeAdController.this.showButtonFlashAnimation();
        }
    };

    public void setOnlyViewClickable(boolean onlyViewClickable) {
        this.onlyViewClickable = onlyViewClickable;
    }

    /**
     * True if any one of the four hardcoded package names is installed. The checks stop at the
     * first match.
     */
    public static boolean hasFBApp(Context context) {
        return FormatUtils.isAppInstalled(context, "com.facebook.katana") || FormatUtils.isAppInstalled(context, "com.facebook.lite") || FormatUtils.isAppInstalled(context, "com.facebook.orca") || FormatUtils.isAppInstalled(context, "com.instagram.android");
    }

    /**
     * Order matters here: the screen size must exist before any image is scaled, and the
     * timestamps are zeroed so the first refresh is not throttled by an earlier use of this
     * instance. If no high-floor unit id is configured, the admob_ecpm_floor entry loads the
     * regular admob unit instead.
     */
    public void initAd() {
        initScreenSize();
        resetLastRefreshTime();
        this.priorityList = AdPriorityManager.initInstance().getPriorityList(this.activity.getApplicationContext(), this.adName);
        if (TextUtils.isEmpty(this.admobHighUnitId)) {
            this.admobHighUnitId = this.admobUnitId;
        }
    }

    /**
     * Has an empty body; calling it releases nothing in this class.
     */
    public void finitAd() {
    }

    /**
     * Setting every timestamp to 0 makes now minus 0 exceed any positive interval, so the next
     * selectAd for each network loads instead of reporting onRefreshFailed.
     */
    public void resetLastRefreshTime() {
        this.lastAdmobLoadTime = 0L;
        this.lastAdmobHighLoadTime = 0L;
        this.lastAdxLoadTime = 0L;
        this.lastFbLoadTime = 0L;
    }

    // Loads the ad network at the given priority index; disabled networks fall through to the next index
    private void selectAd(int i) {
        String adMode;
        try {
            // Running past the end of the list is how the chain ends after every entry has failed
            // or been skipped; the host gets onRefreshFailed. A null priorityList, for instance
            // when initAd was not called, throws here and ends in the outer catch with the same
            // callback.
            if (i >= this.priorityList.size()) {
                if (this.callback != null) {
                    this.callback.onRefreshFailed();
                    return;
                }
                return;
            }
            try {
                adMode = this.priorityList.get(i);
            } catch (Exception e) {
                // Reached only if get throws after the size check. The entry is then treated as
                // facebook.
                adMode = "facebook";
            }
            LogUtils.e("Network_Master", this.adName + "  selectAd currentIndex = " + i + " adMode = " + adMode);
            // Names are matched ignoring case. Each known network has a load branch, a throttle
            // branch and a skip branch.
            if ("admob_ecpm_floor".equalsIgnoreCase(adMode)) {
                if (this.admobEnabled) {
                    // Math.abs also counts a clock moved backwards as elapsed time. For example,
                    // with an interval of 30000 ms and a last load 10000 ms ago, the gate fails
                    // and the host gets onRefreshFailed.
                    if (Math.abs(System.currentTimeMillis() - this.lastAdmobHighLoadTime) > this.admobRefreshInterval) {
                        LogUtils.e("Network_Master", this.adName + "  admob high load");
                        this.admobHighIndex = i;
                        loadAdmobAd(this.admobHighUnitId);
                        this.lastAdmobHighLoadTime = System.currentTimeMillis();
                        return;
                    }
                    // A throttled network ends the refresh here instead of moving to the next
                    // entry. currentIndex and the failed flags are left unchanged.
                    if (this.callback != null) {
                        this.callback.onRefreshFailed();
                    }
                } else {
                    // Disabled networks are skipped by recursing with i + 1, and currentIndex is
                    // not advanced. A later failure guard compares against the index recorded by
                    // the network that actually loads.
                    selectAd(i + 1);
                }
            } else if ("facebook".equalsIgnoreCase(adMode)) {
                if (this.fbEnabled) {
                    if (Math.abs(System.currentTimeMillis() - this.lastFbLoadTime) > this.fbRefreshInterval) {
                        LogUtils.e("Network_Master", this.adName + "  facebook load");
                        this.fbIndex = i;
                        loadFacebookAd();
                        this.lastFbLoadTime = System.currentTimeMillis();
                        return;
                    }
                    if (this.callback != null) {
                        this.callback.onRefreshFailed();
                    }
                } else {
                    selectAd(i + 1);
                }
            } else if ("admob".equalsIgnoreCase(adMode)) {
                if (this.admobEnabled) {
                    if (Math.abs(System.currentTimeMillis() - this.lastAdmobLoadTime) > this.admobRefreshInterval) {
                        LogUtils.e("Network_Master", this.adName + "  admob load");
                        this.admobIndex = i;
                        loadAdmobAd(this.admobUnitId);
                        this.lastAdmobLoadTime = System.currentTimeMillis();
                        return;
                    }
                    if (this.callback != null) {
                        this.callback.onRefreshFailed();
                    }
                } else {
                    selectAd(i + 1);
                }
            } else if ("adx".equalsIgnoreCase(adMode)) {
                // adx uses the Google loader, so it obeys admobEnabled and shares
                // admobRefreshInterval, but it keeps its own timestamp.
                if (this.admobEnabled) {
                    if (Math.abs(System.currentTimeMillis() - this.lastAdxLoadTime) > this.admobRefreshInterval) {
                        LogUtils.e("Network_Master", this.adName + "  adx load");
                        // The setting must equal 1 to make the big picture clickable. A missing
                        // setting reads as 0, which makes it not clickable.
                        this.bigPictureClickable = SettingsManager.getSettingInstance(ApplicationEx.getInstance()).getInt("server_adx_bigpicture_clickable", 0) == 1;
                        this.adxIndex = i;
                        loadAdmobAd(this.adxUnitId);
                        this.lastAdxLoadTime = System.currentTimeMillis();
                        return;
                    }
                    if (this.callback != null) {
                        this.callback.onRefreshFailed();
                    }
                } else {
                    selectAd(i + 1);
                }
            } else if ("none".equalsIgnoreCase(adMode)) {
                hideAdContainers();
                if (this.callback != null) {
                    this.callback.onRefreshFailed();
                }
            } else if (this.fbEnabled) {
                if (System.currentTimeMillis() - this.lastFbLoadTime > this.fbRefreshInterval) {
                    loadFacebookAd();
                    this.lastFbLoadTime = System.currentTimeMillis();
                } else if (this.callback != null) {
                    this.callback.onRefreshFailed();
                }
            } else {
                selectAd(i + 1);
            }
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onRefreshFailed();
            }
        }
    }

    private void hideAdContainers() {
        if (this.admobContainer != null) {
            this.admobContainer.setVisibility(View.GONE);
        }
        if (this.fbContainer != null) {
            this.fbContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a fresh chain at the first entry. The failed flags are cleared so each network can
     * again advance the chain once, while the per-network indices keep their old values until
     * overwritten.
     */
    public void refreshAd() {
        this.currentIndex = 0;
        this.admobHighFailed = false;
        this.admobFailed = false;
        this.adxFailed = false;
        this.fbFailed = false;
        selectAd(this.currentIndex);
    }

    /**
     * Gates drawing and failover. A null or finishing activity means no view work is done for late
     * callbacks.
     */
    private boolean isActivityAlive() {
        return this.activity != null && !this.activity.isFinishing();
    }

    /**
     * Builds one loader that accepts either app-install or content ads from the given unit.
     * Success lands in whichever listener matches the returned format, and failure lands in the
     * shared AdListener below.
     */
    private void loadAdmobAd(String adUnitId) {
        AdLoader.Builder builder = new AdLoader.Builder(this.activity, adUnitId);
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                // The ad is drawn only while the activity lives, but the host is told
                // onAdmobLoaded either way.
                if (ad != null) {
                    LogUtils.e("Network_Master", NativeAdController.this.adName + "  admob loaded index =" + NativeAdController.this.currentIndex);
                    if (NativeAdController.this.isActivityAlive()) {
                        NativeAdController.this.showAppInstallAd(ad);
                    }
                    if (NativeAdController.this.callback != null) {
                        NativeAdController.this.callback.onAdmobLoaded();
                    }
                    // Makes the Google ad win over a Facebook ad shown earlier. With
                    // hideContainerOnLoad set, the Google container may still be hidden, and then
                    // the Facebook container is left alone.
                    if (NativeAdController.this.admobContainer != null && NativeAdController.this.admobContainer.getVisibility() == View.VISIBLE && NativeAdController.this.fbContainer != null) {
                        NativeAdController.this.fbContainer.setVisibility(View.GONE);
                    }
                    // Restarts the sweep on the flash view that populateAppInstallAdView just
                    // picked up.
                    NativeAdController.this.showButtonFlashAnimation();
                }
            }
        });
        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd ad) {
                if (ad != null) {
                    LogUtils.e("Network_Master", NativeAdController.this.adName + "  admob loaded index =" + NativeAdController.this.currentIndex);
                    if (NativeAdController.this.isActivityAlive()) {
                        NativeAdController.this.showContentAd(ad);
                    }
                    if (NativeAdController.this.callback != null) {
                        NativeAdController.this.callback.onAdmobLoaded();
                    }
                    if (NativeAdController.this.admobContainer != null && NativeAdController.this.admobContainer.getVisibility() == View.VISIBLE && NativeAdController.this.fbContainer != null) {
                        NativeAdController.this.fbContainer.setVisibility(View.GONE);
                    }
                    NativeAdController.this.showButtonFlashAnimation();
                }
            }
        });
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Failures after the activity finishes are dropped, so the chain stops there
                // without any callback.
                if (NativeAdController.this.isActivityAlive()) {
                    LogUtils.e("Network_Master", NativeAdController.this.adName + "  admob index = " + NativeAdController.this.currentIndex + " errorcode = " + errorCode);
                    // Returns unless currentIndex is the position of a Google-family network that
                    // has not failed yet. For example, with the list [admob_ecpm_floor, admob,
                    // facebook], the first failure sets admobHighFailed and moves to 1, and a
                    // duplicate failure for index 0 then returns here.
                    if ((NativeAdController.this.currentIndex != NativeAdController.this.admobHighIndex || NativeAdController.this.admobHighFailed.booleanValue()) && ((NativeAdController.this.currentIndex != NativeAdController.this.admobIndex || NativeAdController.this.admobFailed.booleanValue()) && (NativeAdController.this.currentIndex != NativeAdController.this.adxIndex || NativeAdController.this.adxFailed.booleanValue()))) {
                        return;
                    }
                    // Exactly one flag is set, checked in the order high floor, admob, adx. That
                    // flag is what blocks a second advance from the same entry.
                    if (NativeAdController.this.currentIndex == NativeAdController.this.admobHighIndex) {
                        NativeAdController.this.admobHighFailed = true;
                    } else if (NativeAdController.this.currentIndex == NativeAdController.this.admobIndex) {
                        NativeAdController.this.admobFailed = true;
                    } else if (NativeAdController.this.currentIndex == NativeAdController.this.adxIndex) {
                        NativeAdController.this.adxFailed = true;
                    }
                    // The next network starts before the host hears onAdmobFailed. If that was the
                    // last entry, onRefreshFailed fires first.
                    NativeAdController.this.currentIndex++;
                    NativeAdController.this.selectAd(NativeAdController.this.currentIndex);
                    if (NativeAdController.this.callback != null) {
                        NativeAdController.this.callback.onAdmobFailed(errorCode);
                    }
                }
            }

            @Override
            public void onAdOpened() {
                if (NativeAdController.this.callback != null) {
                    NativeAdController.this.callback.onAdmobOpened();
                }
            }
        }).build();
        try {
            // A throwable from building or sending the request is dropped here. No failure
            // callback follows, so the chain waits without advancing.
            adLoader.loadAd(AdRequestHelper.getAdRequestBuilder().build());
        } catch (Throwable th) {
        }
    }

    /**
     * Each call restarts the sweep from the left on the current flashView. A 1000 ms pass is
     * followed by a 1500 ms pause, so it repeats every 2.5 s until stopped.
     */
    public void showButtonFlashAnimation() {
        if (this.flashAnimationEnabled) {
            // Cancelling a running animator also calls onAnimationEnd, which posts flashRunnable.
            // Removing callbacks after the cancel clears that post, and reversing the two steps
            // would leave two sweep loops running.
            if (this.flashAnimator != null) {
                this.flashAnimator.cancel();
            }
            if (this.flashView != null) {
                this.flashView.removeCallbacks(this.flashRunnable);
            }
            if (this.flashView != null) {
                // The single dummy object value only gives the animator something to evaluate. All
                // the work happens as a side effect in the evaluator.
                this.flashAnimator = new ValueAnimator();
                this.flashAnimator.setDuration(1000L);
                this.flashAnimator.setObjectValues("");
                this.flashAnimator.setInterpolator(new LinearInterpolator());
                // The evaluator is only used to sweep the flash view across the button
                this.flashAnimator.setEvaluator(new TypeEvaluator() {
                    @Override
                    public Object evaluate(float fraction, Object startValue, Object endValue) {
                        // Moves the view linearly from x = -500 to x = 1500 pixels. At fraction
                        // 0.5 the view is at -500 + 1000 = 500.
                        NativeAdController.this.flashView.setX(-500.0f + (2000.0f * fraction));
                        return null;
                    }
                });
                this.flashAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Schedules the next sweep on the view's own handler, which is where the
                        // removeCallbacks calls find it.
                        NativeAdController.this.flashView.postDelayed(NativeAdController.this.flashRunnable, 1500L);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                this.flashAnimator.start();
            }
        }
    }

    /**
     * The same cancel-then-remove order as above, so the post made by onAnimationEnd during the
     * cancel is also removed.
     */
    public void stopButtonFlashAnimation() {
        if (this.flashAnimator != null) {
            this.flashAnimator.cancel();
        }
        if (this.flashView != null) {
            this.flashView.removeCallbacks(this.flashRunnable);
        }
    }

    /**
     * The container is looked up again on each show, so admobContainer always refers to the
     * current rootView. Without an inflater or container nothing is shown.
     */
    private void showContentAd(NativeContentAd contentAd) {
        this.admobContainer = (FrameLayout) this.rootView.findViewById(this.admobContainerId);
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null && this.admobContainer != null) {
            try {
                // Inflated without a parent, so the layout's root must be a NativeContentAdView. A
                // wrong type or a missing child view throws, and the throwable is only printed.
                NativeContentAdView nativeContentAdView = (NativeContentAdView) layoutInflater.inflate(this.admobContentLayoutRes, null);
                populateContentAdView(contentAd, nativeContentAdView);
                // Replaces any earlier ad, which keeps at most one Google ad in the container.
                this.admobContainer.removeAllViews();
                this.admobContainer.addView(nativeContentAdView);
                if (!this.hideContainerOnLoad) {
                    this.admobContainer.setVisibility(View.VISIBLE);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Binds the layout children to the ad's assets and fills them. The headline and body go
     * through String.valueOf and Html.fromHtml, so markup in them is rendered and a null value
     * becomes the text null. setNativeAd comes last, after every asset view is assigned.
     */
    private void populateContentAdView(NativeContentAd contentAd, NativeContentAdView nativeContentAdView) {
        nativeContentAdView.setHeadlineView(nativeContentAdView.findViewById(aza.internet.connection.speed.test.R.id.txt_ads_banner_title));
        nativeContentAdView.setBodyView(nativeContentAdView.findViewById(aza.internet.connection.speed.test.R.id.txt_ads_banner_des));
        nativeContentAdView.setCallToActionView(nativeContentAdView.findViewById(aza.internet.connection.speed.test.R.id.btn_ads_banner));
        // Replaces the flash view used by later sweeps with the one in this layout.
        this.flashView = (FlashView) nativeContentAdView.findViewById(aza.internet.connection.speed.test.R.id.flash_view);
        // The logo starts hidden and is shown further down only when the ad has a logo image.
        View logoView = nativeContentAdView.findViewById(aza.internet.connection.speed.test.R.id.img_ads_banner_logo);
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }
        nativeContentAdView.setLogoView(logoView);
        View bigImageView = nativeContentAdView.findViewById(aza.internet.connection.speed.test.R.id.ad_big_image);
        // Without this registration the big image is still drawn below, but it is not one of the
        // ad's asset views.
        if (this.showBigImage && this.bigPictureClickable) {
            nativeContentAdView.setImageView(bigImageView);
        }
        ((TextView) nativeContentAdView.getHeadlineView()).setText(Html.fromHtml(String.valueOf(contentAd.getHeadline())));
        ((TextView) nativeContentAdView.getBodyView()).setText(Html.fromHtml(String.valueOf(contentAd.getBody())));
        ((TextView) nativeContentAdView.getCallToActionView()).setText(contentAd.getCallToAction());
        // The advertiser text is shown only when the layout has the nativeAdSocialLink view.
        if (this.showSocialLink) {
            View socialLinkView = nativeContentAdView.findViewById(aza.internet.connection.speed.test.R.id.nativeAdSocialLink);
            if (socialLinkView != null) {
                socialLinkView.setVisibility(View.VISIBLE);
                nativeContentAdView.setAdvertiserView(socialLinkView);
                ((TextView) socialLinkView).setText(contentAd.getAdvertiser());
            }
        }
        // Only the first image is used. An empty list leaves the big image view as inflated.
        if (this.showBigImage) {
            List<NativeAd.Image> images = contentAd.getImages();
            if (images.size() > 0) {
                Drawable drawable = images.get(0).getDrawable();
                if (drawable != null && (drawable instanceof BitmapDrawable) && bigImageView != null) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    LogUtils.e("NativeAd", "populateContentAdView -bigPic(" + bitmap.getWidth() + "," + bitmap.getHeight() + ")");
                    int imageWidth = this.fixedWidth;
                    if (imageWidth <= 0) {
                        imageWidth = this.screenWidth - this.horizontalPadding;
                    }
                    // Scales the height to the target width while keeping the aspect ratio, using
                    // integer math. For example, a 1200x628 bitmap on a 1080 px screen with no
                    // padding gives 628 * 1080 / 1200 = 565.
                    int height = (bitmap.getHeight() * imageWidth) / bitmap.getWidth();
                    // With a 1920 px screen and a divisor of 3 the cap is 640, so 565 is kept
                    // while 700 would become 640. If initScreenSize failed, the cap is 0 and every
                    // height becomes 0.
                    if (height > this.maxImageHeight) {
                        height = this.maxImageHeight;
                    }
                    // Setting the params back on the view is what triggers a new layout pass with
                    // the changed height.
                    bigImageView.getLayoutParams().height = height;
                    bigImageView.setLayoutParams(bigImageView.getLayoutParams());
                }
                ((ImageView) bigImageView).setImageDrawable(images.get(0).getDrawable());
            }
        }
        NativeAd.Image logo = contentAd.getLogo();
        if (logo == null) {
            nativeContentAdView.getLogoView().setVisibility(View.GONE);
        } else {
            ((ImageView) nativeContentAdView.getLogoView()).setImageDrawable(logo.getDrawable());
            nativeContentAdView.getLogoView().setVisibility(View.VISIBLE);
        }
        // The close button is wired before setNativeAd, which registers the ad view.
        if (this.showCloseButton) {
            setupCloseButton(nativeContentAdView);
        }
        nativeContentAdView.setNativeAd(contentAd);
    }

    /**
     * Same flow as showContentAd, but it inflates admobInstallLayoutRes, whose root must be a
     * NativeAppInstallAdView.
     */
    private void showAppInstallAd(NativeAppInstallAd appInstallAd) {
        this.admobContainer = (FrameLayout) this.rootView.findViewById(this.admobContainerId);
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null && this.admobContainer != null) {
            try {
                NativeAppInstallAdView nativeAppInstallAdView = (NativeAppInstallAdView) layoutInflater.inflate(this.admobInstallLayoutRes, null);
                populateAppInstallAdView(appInstallAd, nativeAppInstallAdView);
                this.admobContainer.removeAllViews();
                this.admobContainer.addView(nativeAppInstallAdView);
                if (!this.hideContainerOnLoad) {
                    this.admobContainer.setVisibility(View.VISIBLE);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Like populateContentAdView, but the logo id serves as the icon view and the text is set as
     * plain text without HTML parsing. The icon drawable is read without a null check on the icon.
     */
    private void populateAppInstallAdView(NativeAppInstallAd appInstallAd, NativeAppInstallAdView nativeAppInstallAdView) {
        nativeAppInstallAdView.setHeadlineView(nativeAppInstallAdView.findViewById(aza.internet.connection.speed.test.R.id.txt_ads_banner_title));
        nativeAppInstallAdView.setIconView(nativeAppInstallAdView.findViewById(aza.internet.connection.speed.test.R.id.img_ads_banner_logo));
        nativeAppInstallAdView.setBodyView(nativeAppInstallAdView.findViewById(aza.internet.connection.speed.test.R.id.txt_ads_banner_des));
        nativeAppInstallAdView.setCallToActionView(nativeAppInstallAdView.findViewById(aza.internet.connection.speed.test.R.id.btn_ads_banner));
        this.flashView = (FlashView) nativeAppInstallAdView.findViewById(aza.internet.connection.speed.test.R.id.flash_view);
        View bigImageView = nativeAppInstallAdView.findViewById(aza.internet.connection.speed.test.R.id.ad_big_image);
        if (this.showBigImage && this.bigPictureClickable) {
            nativeAppInstallAdView.setImageView(bigImageView);
        }
        ((TextView) nativeAppInstallAdView.getHeadlineView()).setText(appInstallAd.getHeadline());
        ((TextView) nativeAppInstallAdView.getBodyView()).setText(appInstallAd.getBody());
        ((TextView) nativeAppInstallAdView.getCallToActionView()).setText(appInstallAd.getCallToAction());
        ((ImageView) nativeAppInstallAdView.getIconView()).setImageDrawable(appInstallAd.getIcon().getDrawable());
        if (this.showBigImage) {
            List<NativeAd.Image> images = appInstallAd.getImages();
            if (images.size() > 0) {
                Drawable drawable = images.get(0).getDrawable();
                if (drawable != null && (drawable instanceof BitmapDrawable) && bigImageView != null) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    LogUtils.e("NativeAd", "populateAppInstallAdView -bigPic(" + bitmap.getWidth() + "," + bitmap.getHeight() + ")");
                    int imageWidth = this.fixedWidth;
                    if (imageWidth <= 0) {
                        imageWidth = this.screenWidth - this.horizontalPadding;
                    }
                    // The same aspect-ratio scaling and maxImageHeight cap as for content ads, for
                    // example 1200x628 at a width of 1080 gives 565.
                    int height = (bitmap.getHeight() * imageWidth) / bitmap.getWidth();
                    if (height > this.maxImageHeight) {
                        height = this.maxImageHeight;
                    }
                    bigImageView.getLayoutParams().height = height;
                    bigImageView.setLayoutParams(bigImageView.getLayoutParams());
                }
                ((ImageView) bigImageView).setImageDrawable(images.get(0).getDrawable());
            }
        }
        if (this.showCloseButton) {
            setupCloseButton(nativeAppInstallAdView);
        }
        nativeAppInstallAdView.setNativeAd(appInstallAd);
    }

    /**
     * Routes Facebook SDK events for whichever NativeAd it is attached to. Load and failure
     * handling check that the event still belongs to the current ad and position.
     */
    class FacebookAdListener implements com.facebook.ads.AdListener {
        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
            LogUtils.e("Network_Master", NativeAdController.this.adName + "  ad clicked");
            // A clicked ad is removed from the cache, so later loads request a new ad instead of
            // showing the one already clicked.
            if (AdContentCache.initInstance().getAdContent(NativeAdController.this.adName) != null) {
                AdContentCache.initInstance().deleteAdContent(NativeAdController.this.adName);
            }
            if (NativeAdController.this.callback != null) {
                NativeAdController.this.callback.onFbClicked();
            }
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
            // Ignores a load from an ad object that fbNativeAd no longer holds, for instance after
            // a newer load replaced it.
            if (NativeAdController.this.fbNativeAd != null && NativeAdController.this.fbNativeAd == ad && NativeAdController.this.isActivityAlive()) {
                NativeAdController.this.showFacebookAd(false);
            }
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
            LogUtils.e("Network_Master", NativeAdController.this.adName + "  fb index = " + NativeAdController.this.currentIndex + " errorcode = " + adError.getErrorCode());
            // Advances only when the failed request sits at the current position and Facebook has
            // not failed in this refresh yet. The next network starts before the host hears
            // onFbFailed.
            if (NativeAdController.this.currentIndex == NativeAdController.this.fbIndex && !NativeAdController.this.fbFailed.booleanValue()) {
                NativeAdController.this.fbFailed = true;
                NativeAdController.this.currentIndex++;
                NativeAdController.this.selectAd(NativeAdController.this.currentIndex);
                if (NativeAdController.this.callback != null) {
                    NativeAdController.this.callback.onFbFailed(adError.getErrorCode());
                }
            }
        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad ad) {
        }
    }

    // Reuses a cached Facebook ad when allowed, otherwise requests a new one
    private void loadFacebookAd() {
        // With caching on, a cached ad that passes isValidAd is shown at once and counted as one
        // more show. No network request is made in that case.
        if (this.saveAdContent) {
            AdContent adContent = AdContentCache.initInstance().getAdContent(this.adName);
            if (adContent == null || !adContent.isValidAd(this.activity)) {
                this.fbNativeAd = null;
            } else {
                this.fbNativeAd = adContent.nativeAd;
                LogUtils.e("Network_Master", this.adName + "  load ad content");
                this.fbNativeAd.setAdListener(new FacebookAdListener());
                showFacebookAd(true);
                // The updated count is written back so the cache holds the new showCount.
                adContent.showCount++;
                AdContentCache.initInstance().setAdContent(this.adName, adContent);
            }
        } else {
            this.fbNativeAd = null;
        }
        // Still null here means no usable cached ad. The result of the new request arrives in
        // FacebookAdListener.onAdLoaded.
        if (this.fbNativeAd == null) {
            this.fbNativeAd = new com.facebook.ads.NativeAd(this.activity, this.fbPlacementId);
            try {
                this.fbNativeAd.setAdListener(new FacebookAdListener());
                // A throwable from the SDK is dropped, so neither onAdLoaded nor onError follows
                // and the chain waits.
                this.fbNativeAd.loadAd(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Fills a Facebook layout from the ad, sizes its media view, adds the AdChoices badge,
     * registers the click area and puts the view into fbContainer. Any throwable, such as a
     * missing title view or a null fbContainer, is only printed, and the view may then be left
     * partly filled.
     */
    public void inflateAd(com.facebook.ads.NativeAd nativeAd, View view) {
        try {
            ImageView iconView = (ImageView) view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdIcon);
            TextView titleView = (TextView) view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdTitle);
            TextView bodyView = (TextView) view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdBody);
            MediaView mediaView = (MediaView) view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdMedia);
            Button button = (Button) view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdCallToAction);
            FrameLayout adChoicesFrame = (FrameLayout) view.findViewById(aza.internet.connection.speed.test.R.id.layout_ad_choise_view);
            // Wired first so the close button works even if a later step throws.
            if (this.showCloseButton) {
                setupCloseButton(view);
            }
            if (button != null) {
                button.setText(nativeAd.getAdCallToAction());
                button.setVisibility(View.VISIBLE);
            }
            titleView.setText(nativeAd.getAdTitle());
            bodyView.setText(nativeAd.getAdBody());
            com.facebook.ads.NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), iconView);
            if (mediaView != null) {
                com.facebook.ads.NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
                int width = adCoverImage.getWidth();
                int height = adCoverImage.getHeight();
                int imageWidth = this.fixedWidth;
                if (imageWidth <= 0) {
                    imageWidth = this.screenWidth - this.horizontalPadding;
                }
                // Computes the height in double math and truncates it. For example, a 1200x628
                // cover at a width of 1080 gives (int)(628 * 0.9) = 565, which is then capped by
                // maxImageHeight.
                int imageHeight = (int) (height * ((imageWidth * 1.0d) / width));
                if (imageHeight > this.maxImageHeight) {
                    imageHeight = this.maxImageHeight;
                }
                // The media view gets both an explicit width and height, unlike the Google image,
                // which only has its height changed.
                mediaView.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
                mediaView.setNativeAd(nativeAd);
                if (this.callback != null) {
                    // Reports the final media height so the host can size around it. It is only
                    // called when the layout has a media view.
                    this.callback.onFbInflate(imageHeight);
                }
            }
            if (isActivityAlive() && adChoicesFrame != null) {
                this.adChoicesView = new AdChoicesView(this.activity, nativeAd, true);
                // An 18 dp square badge pinned to the bottom-right of its frame, lifted by
                // bottomMargin pixels.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FormatUtils.dpToPx(this.activity, 18), FormatUtils.dpToPx(this.activity, 18));
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layoutParams.bottomMargin = this.bottomMargin;
                adChoicesFrame.addView(this.adChoicesView, layoutParams);
            }
            // With a close button, only the ll_adview child is registered when present, so the
            // clickable area is that child rather than the whole layout. Otherwise the whole view
            // is registered.
            if (this.showCloseButton) {
                View adView = view.findViewById(aza.internet.connection.speed.test.R.id.ll_adview);
                if (adView != null) {
                    nativeAd.registerViewForInteraction(adView);
                } else {
                    nativeAd.registerViewForInteraction(view);
                }
            } else if (this.onlyViewClickable) {
                LogUtils.js("isOnlyViewClickable");
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdMedia));
                clickableViews.add(view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdIcon));
                clickableViews.add(view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdTitle));
                clickableViews.add(view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdBody));
                clickableViews.add(view.findViewById(aza.internet.connection.speed.test.R.id.nativeAdCallToAction));
                nativeAd.registerViewForInteraction(view, clickableViews);
            } else {
                nativeAd.registerViewForInteraction(view);
            }
            // Replaces any earlier Facebook view, so the container holds at most one ad.
            this.fbContainer.removeAllViews();
            this.fbContainer.addView(view);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Called both for a fresh load and for a cached ad. fromCache decides whether the ad is saved
     * into the cache afterwards.
     */
    private void showFacebookAd(boolean fromCache) {
        // Looked up again on each show. If the container or inflater is missing, only the flash
        // restart at the end runs.
        this.fbContainer = (LinearLayout) this.rootView.findViewById(this.fbContainerId);
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null && this.fbContainer != null) {
            // Inflated against the container for its layout params, but not attached; inflateAd
            // adds it later.
            this.fbAdView = (ViewGroup) layoutInflater.inflate(this.fbLayoutRes, this.fbContainer, false);
            this.flashView = (FlashView) this.fbAdView.findViewById(aza.internet.connection.speed.test.R.id.flash_view);
            LogUtils.e("Network_Master", this.adName + "  fb loaded index =" + this.currentIndex);
            // Releases the ad's earlier view registration before it is registered on the new
            // layout, which matters when a cached ad is shown again.
            this.fbNativeAd.unregisterView();
            inflateAd(this.fbNativeAd, this.fbAdView);
            if (!this.hideContainerOnLoad) {
                this.fbContainer.setVisibility(View.VISIBLE);
            }
            if (this.callback != null) {
                this.callback.onFbLoaded();
            }
            // Only fresh ads are stored, with showCount starting at 1. Cached ads were already
            // counted in loadFacebookAd.
            if (this.saveAdContent && !fromCache) {
                LogUtils.e("Network_Master", this.adName + "  save ad content");
                AdContent adContent = new AdContent();
                adContent.nativeAd = this.fbNativeAd;
                adContent.createTime = System.currentTimeMillis();
                adContent.showCount = 1;
                AdContentCache.initInstance().setAdContent(this.adName, adContent);
            }
            // Makes the Facebook ad win over a Google ad shown earlier, but only when the Facebook
            // container actually became visible.
            if (this.fbContainer.getVisibility() == View.VISIBLE && this.admobContainer != null) {
                this.admobContainer.setVisibility(View.GONE);
            }
        }
        // Runs even when nothing was inflated, in which case it animates whatever flashView was
        // set before.
        showButtonFlashAnimation();
    }

    /**
     * Reads the default display's pixel size and derives maxImageHeight. If this throws, the
     * fields keep their previous values, which are 0 on first use.
     */
    private void initScreenSize() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            this.screenWidth = displayMetrics.widthPixels;
            this.screenHeight = displayMetrics.heightPixels;
            // For example, a 1920 px screen gives 1920 / 3 = 640 with the default divisor. A
            // divisor of 0 would divide by zero, so it falls back to 3.
            if (this.heightDivisor > 0) {
                this.maxImageHeight = this.screenHeight / this.heightDivisor;
            } else {
                this.maxImageHeight = this.screenHeight / 3;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing if the layout has no btn_ad_close. Otherwise the click is forwarded to the host
     * as onClosedClick.
     */
    private void setupCloseButton(View view) {
        View closeButton = view.findViewById(aza.internet.connection.speed.test.R.id.btn_ad_close);
        if (closeButton != null) {
            // Replaces the button's layout params with a closeButtonDp square, which drops any
            // gravity or margins from the layout. With closeButtonDp left at 0 the button gets
            // zero size.
            closeButton.setLayoutParams(new FrameLayout.LayoutParams(DensityHelper.dp2Px(this.closeButtonDp), DensityHelper.dp2Px(this.closeButtonDp)));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NativeAdController.this.callback != null) {
                        NativeAdController.this.callback.onClosedClick();
                    }
                }
            });
        }
    }

    /**
     * Replacing the callback affects every event that follows, including those of loads already in
     * flight. With null, all events are dropped.
     */
    public void setCallback(AdCallback adCallback) {
        this.callback = adCallback;
    }

    /**
     * Every method is an empty default, so hosts override only the events they need.
     * onRefreshFailed is the single signal that no ad was started or that the list ran out.
     */
    public static class AdCallback {
        public void onAdmobLoaded() {
        }

        public void onAdmobFailed(int errorCode) {
        }

        public void onAdmobOpened() {
        }

        public void onFbLoaded() {
        }

        public void onFbFailed(int errorCode) {
        }

        public void onFbInflate(int mediaHeight) {
        }

        public void onFbClicked() {
        }

        public void onClosedClick() {
        }

        public void onRefreshFailed() {
        }
    }
}
