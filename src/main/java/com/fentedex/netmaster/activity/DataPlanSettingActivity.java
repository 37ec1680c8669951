/*
 * Screen for entering a mobile data plan: its total size, the amount already used and the day of
 * the month it renews, all stored through SettingsManager. onCreate runs initViews, then
 * loadSettings, then bindListeners, in that order. loadSettings turns the stored byte counts into
 * input text and unit choices, and estimates usage when none is stored. The listeners keep the
 * preview texts, the GB/MB flags and the renewal-day grid in step with each other. The save button
 * runs validateAndSave, which converts the inputs back to bytes, writes them and opens
 * SaveResultActivity. The byte fields, the two unit flags and renewDay are shared by the adapter,
 * the listeners and the save path.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import aza.internet.connection.speed.test.R;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolbarWarningState;
import com.fentedex.netmaster.eventbus.message.EventPoster;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.utils.FormatUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.CalendarUtils;
import com.fentedex.netmaster.utils.LayoutUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.AppUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.CustomCheckBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A single onClick serves as the listener for every clickable view registered in bindListeners and
 * dispatches on the view id.
 */
public class DataPlanSettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout planSetLayout; 
    private TextView planSetText;

    private LinearLayout usedSetLayout; 
    private TextView usedSetText;

    private TextView planTextView;
    private TextView planValueText;
    private TextView planUnitText;

    private ActionBar actionBar;
    private GridView daysGrid;
    private DaysAdapter daysAdapter;

    private View planModifyLayout;
    private View usedEditButton;
    private View renewEditButton;
    private Button saveButton;

    private EditText totalDataInput;
    private EditText usedDataInput;

    private TextView renewDayHint;
    private TextView usedSetHint;

    private View totalGbLayout;
    private View totalMbLayout;
    private View usedGbLayout;
    private View usedMbLayout;
    private TextView totalGbText;
    private TextView totalMbText;
    private TextView usedGbText;
    private TextView usedMbText;

    /**
     * Day labels "1" to "31" backing the renewal grid; a grid position maps to the same index
     * here.
     */
    private List<String> days;

    /**
     * Byte counts; -1 means no value, and a total of 0 after loading means no plan has been set.
     */
    private long totalDataFlow = -1;
    private long useDataFlow = -1;
    /**
     * Cached result of AppUtils.isUseNetworkStats(); when true, usage is never estimated from the
     * plan total.
     */
    private boolean networkStatsUsed;
    /**
     * True only when no used amount was stored, so edits to the total may rewrite the used field
     * automatically.
     */
    private boolean usedFromEstimate = false;
    /**
     * Kept as a string so it can be compared directly with the grid labels; a cleared plan is
     * saved as "-1".
     */
    private String renewDay = "1";
    /**
     * Unit flags that decide both the labels shown and the multiplier validateAndSave uses to
     * convert the typed numbers into bytes.
     */
    private boolean totalInGb = true;
    private boolean usedInGb = true;

    private SettingsManager settings;

    private CustomCheckBox smartLockCheckBox;
    private View smartLockLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_plan_setting);
        StatusBarUtils.translucentStatusBar(this);
        settings = SettingsManager.getSettingInstance(this);

        // Defaults are restored here before loadSettings overwrites them with stored values.
        renewDay = "1";
        totalDataFlow = -1;
        useDataFlow = -1;
        totalInGb = true;
        usedInGb = true;
        usedFromEstimate = false;
        // initViews must run first because loadSettings writes into the views it looks up.
        initViews();
        loadSettings();
        // Listeners are attached last so the setText calls made in loadSettings do not fire the
        // text watchers and trigger an estimate recalculation.
        bindListeners();
    }

    private void initViews(){
        planTextView = (TextView) findViewById(R.id.tv_plantxt);

        planSetText = (TextView) findViewById(R.id.tv_planset);
        planSetLayout = (LinearLayout) findViewById(R.id.ll_planset);
        usedSetText = (TextView) findViewById(R.id.tv_usedset);

        usedSetLayout = (LinearLayout) findViewById(R.id.ll_usedset);
        usedSetHint = (TextView) findViewById(R.id.tv_usedsethint);
        // Shows zero usage until loadSettings replaces the hint with the real amount.
        usedSetHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), FormatUtils.formatNumber(this, 0.0f))));

        renewDayHint = (TextView) findViewById(R.id.tv_renewdayhint);
        // With renewDay "1" this renders "1st" in English and plain "1" in Korean, Turkish or
        // Japanese.
        String dayStr = formatRenewDay(Integer.parseInt(renewDay));
        renewDayHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_renew_html), dayStr)));

        planModifyLayout = (View) findViewById(R.id.ll_planmodify);
        usedEditButton = (View) findViewById(R.id.iv_usededitbt);
        renewEditButton = (View) findViewById(R.id.iv_reneweditbt);

        totalDataInput = (EditText) findViewById(R.id.et_total_data_plan);
        usedDataInput = (EditText) findViewById(R.id.et_used_data);

        saveButton = (Button) findViewById(R.id.btn_dataplan_set);

        totalGbLayout = (View) findViewById(R.id.ll_totalgb);
        totalMbLayout = (View) findViewById(R.id.ll_totalmb);
        usedGbLayout = (View) findViewById(R.id.ll_usedgb);
        usedMbLayout = (View) findViewById(R.id.ll_usedmb);

        totalGbText = (TextView) findViewById(R.id.tv_totalgb);
        totalMbText = (TextView) findViewById(R.id.tv_totalmb);
        usedGbText = (TextView) findViewById(R.id.tv_usedgb);
        usedMbText = (TextView) findViewById(R.id.tv_usedmb);

        planValueText = (TextView) findViewById(R.id.tv_planvalue);
        planUnitText = (TextView) findViewById(R.id.tv_planunit);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        daysGrid = (GridView) findViewById(R.id.gv_days);
        // A transparent selector leaves the adapter's blue circle as the only mark of the chosen
        // day.
        daysGrid.setSelector(this.getResources().getDrawable(android.R.color.transparent));

        smartLockLayout = findViewById(R.id.layout_smartlock);
        smartLockCheckBox = (CustomCheckBox) findViewById(R.id.smartlock_checkbox);

    }

    /**
     * Builds a fresh list of 31 day strings, "1" through "31", each time it is called.
     */
    public List<String> getData() {
        List<String> list = new ArrayList<String>();
        for (int i = 1; i <= 31; i++)
            list.add(String.valueOf(i));
        return list;
    }

    /**
     * Renders the renewal-day grid and highlights the cell whose label equals renewDay, so calling
     * notifyDataSetChanged after changing renewDay moves the highlight.
     */
    private class DaysAdapter extends BaseAdapter {
        private Context context;
        private List<String> days;

        public DaysAdapter(Context context, List<String> days) {
            this.context = context;
            this.days = days;
        }

        @Override
        public int getCount() {
            return days == null ? 0 : days.size();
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
        public View getView(int position, View contentView, ViewGroup parent) {
            // Recycled cells reuse the TextView cached in their tag, and only new cells are
            // inflated.
            ViewHolder holder = null;
            if (contentView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                contentView = inflater.inflate(R.layout.item_grid_dataplan_set, null);
                holder = new ViewHolder();
                holder.dayText = (TextView) contentView.findViewById(R.id.tv_days);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }

            // The stored label is parsed as a float only so FormatUtils.formatNumber can render it
            // for the current locale.
            holder.dayText.setText(FormatUtils.formatNumber(DataPlanSettingActivity.this, Float.parseFloat(days.get(position))));
            // Both branches set the background and text colour, so a recycled cell never keeps the
            // highlight from a previous position.
            if (days.get(position).equals(renewDay)) {
                holder.dayText.setBackgroundResource(R.drawable.shape_circle_dataplan_blue);
                holder.dayText.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.dayText.setBackgroundResource(R.color.white);
                holder.dayText.setTextColor(getResources().getColor(R.color.black));
            }

            return contentView;
        }

    }

    /**
     * Holds the day TextView so getView avoids calling findViewById on recycled cells.
     */
    private class ViewHolder {
        TextView dayText;
    }

    /**
     * Fills the screen from stored settings. The selectGbUnit and selectMbUnit calls here also set
     * the unit flags that later drive parsing and saving.
     */
    private void loadSettings() {
        networkStatsUsed = AppUtils.isUseNetworkStats();
        try {
            String useData = "";
            if (settings != null) {
                totalDataFlow = settings.getLong("total_data_flow", -1);
                useDataFlow = settings.getLong("use_data_flow", -1);

                // A missing total is treated as 0, which the code below reads as "no plan set".
                if (totalDataFlow == -1)
                    totalDataFlow = 0;

                // Totals of 0 or at least 1073741824 bytes (1 GiB) start in GB. A 500 MiB plan
                // starts in MB.
                if (totalDataFlow == 0 || totalDataFlow >= 1024 * 1024 * 1024) {
                    selectGbUnit(totalGbText, totalMbText, 1);
                } else {
                    selectMbUnit(totalGbText, totalMbText, 1);
                }

                // With no stored usage, an estimate is shown, and usedFromEstimate lets later
                // edits to the total recompute it.
                if (useDataFlow == -1) {
                    usedFromEstimate = true;
                    useDataFlow = computeUsedEstimate();
                }
                // The same 1 GiB threshold picks the unit for the used amount, and the hint shows
                // the number with that unit label.
                if (useDataFlow < 1024 * 1024 * 1024) {
                    selectMbUnit(usedGbText, usedMbText, 2);
                    useData = FileSizeUtils.formatFileSizeInteger(this, useDataFlow)[0] + " " + getString(R.string.megabyteShort);
                    usedSetHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), useData)));
                } else {
                    selectGbUnit(usedGbText, usedMbText, 2);
                    useData = FileSizeUtils.formatFileSizeInteger(this, useDataFlow)[0] + " " + getString(R.string.gigabyteShort);
                    usedSetHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), useData)));
                }

                // Without a plan, the summary row is hidden and the input section is shown open.
                if (totalDataFlow == 0) {
                	planModifyLayout.setVisibility(View.GONE);
                	planSetLayout.setVisibility(View.VISIBLE);
                } else {
                	planValueText.setText(FileSizeUtils.formatFileSizeInteger(this, totalDataFlow)[0]);
                    if (totalInGb)
                        planUnitText.setText(getString(R.string.gigabyteShort));
                    else
                        planUnitText.setText(getString(R.string.megabyteShort));
                }

                // The inputs receive only the number part from formatFileSizeInteger; the unit
                // comes from the flags set above.
                totalDataInput.setText(FileSizeUtils.formatFileSizeInteger(this, totalDataFlow)[0]);
                usedDataInput.setText(FileSizeUtils.formatFileSizeInteger(this, useDataFlow)[0]);
                // A missing renewal day (-1) falls back to "1".
                renewDay = String.valueOf(settings.getInt("data_plan_renews_day", -1));

                if (renewDay.equals("-1"))
                    renewDay = "1";

                String dayStr = formatRenewDay(Integer.parseInt(renewDay));

                renewDayHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_renew_html), dayStr)));
            }

            // The adapter is created after renewDay has been loaded, so the first draw highlights
            // the stored day.
            days = getData();

            daysAdapter = new DaysAdapter(this, days);
            daysGrid.setAdapter(daysAdapter);
            daysAdapter.notifyDataSetChanged();
            planTextView.setText(String.valueOf(getResources().getText(R.string.data_plan_mobile_plan)).toLowerCase(Locale.ENGLISH));
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateSmartLock();

    }

    /**
     * Returns the renewal day as display text. Korean, Turkish and Japanese get the bare number,
     * and every other language gets an English ordinal suffix.
     */
    private String formatRenewDay(int day) {
        String dayStr = null;
        Locale locale = LayoutUtils.getLocale(DataPlanSettingActivity.this);
        if ("ko".equals(locale.getLanguage()) || "tr".equals(locale.getLanguage()) || "ja".equals(locale.getLanguage())) {
            dayStr = String.valueOf(day);
        } else {

            // The tens-digit test catches 10 to 19, so 11, 12 and 13 become "11th", "12th" and
            // "13th". Outside that range the last digit decides: 21 gives "21st", 22 gives "22nd",
            // 23 gives "23rd" and 25 gives "25th".
            if (day >= 10 && (day % 100 / 10 == 1)) {
                dayStr = String.format("%dth", day);

            } else {
                switch (day % 10) {
                    case 1:
                        dayStr = String.format("%dst", day);
                        break;
                    case 2:
                        dayStr = String.format("%dnd", day);
                        break;
                    case 3:
                        dayStr = String.format("%drd", day);
                        break;
                    default:
                        dayStr = String.format("%dth", day);
                }
            }
        }
        return dayStr;
    }
    /**
     * Wires the click targets to onClick, and attaches the grid and text listeners that keep the
     * preview in sync with the inputs.
     */
    private void bindListeners() {
        usedEditButton.setOnClickListener(this);
        renewEditButton.setOnClickListener(this);
        planModifyLayout.setOnClickListener(this);
        totalGbLayout.setOnClickListener(this);
        totalMbLayout.setOnClickListener(this);
        usedGbLayout.setOnClickListener(this);
        usedMbLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        smartLockCheckBox.setOnClickListener(this);

        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        daysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The hint is built from the cell's displayed text, which is parsed back to an int
                // here.
                String dayNum = String.valueOf(((TextView) view.findViewById(R.id.tv_days)).getText());
                String dayStr = formatRenewDay(Integer.parseInt(dayNum));

                renewDayHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_renew_html), dayStr)));

                if (days == null)
                    days = getData();

                // The stored value is taken from the list by position instead of from the text,
                // and the redraw moves the blue highlight to the new cell.
                renewDay = days.get(position);
                daysAdapter.notifyDataSetChanged();
            }
        });

        // Mirrors the total input into the plan summary, showing a formatted zero when the field
        // is empty.
        totalDataInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String[] sizeAry = formatSizeParts(s.toString(), totalInGb);
                    planValueText.setText(sizeAry[0]);
                    planUnitText.setText(sizeAry[1]);
                    // Only estimated usage is recomputed, and only when network stats are not in
                    // use; the typed total is normalised through FormatUtils before float parsing.
                    if (usedFromEstimate && !networkStatsUsed)
                        applyUsedFromTotal(Float.parseFloat(FormatUtils.Arabic2IntString(FormatUtils.formatPoint(sizeAry[0]))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Mirrors the used input into the usage hint, using the current used-unit flag for the
        // label.
        usedDataInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String[] sizeAry = formatSizeParts(s.toString(), usedInGb);
                    usedSetHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), sizeAry[0] + " "
                            + sizeAry[1])));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Returns {number text, unit label}. Empty text becomes the locale's formatted zero.
     */
    private String[] formatSizeParts(String text, boolean isGb) {
        String sizeText;
        String unit = isGb ? getString(R.string.gigabyteShort) : getString(R.string.megabyteShort);
        if (TextUtils.isEmpty(text)) {
            sizeText = FormatUtils.formatNumber(this, 0.0f);
        } else {
            sizeText = text;
        }
        return new String[]{sizeText, unit};
    }

    /**
     * Recomputes estimated usage from a typed total. For 10 in GB on day 15 of a 30-day month: 10
     * × 1073741824 × 0.8 × 0.5 = 4294967296 bytes, which is 4 GiB, so the used unit switches to
     * GB.
     */
    private void applyUsedFromTotal(float total) {
        if (totalInGb)
            useDataFlow = (long) (total * 1024 * 1024 * 1024);
        else
            useDataFlow = (long) (total * 1024 * 1024);

        useDataFlow = (long) (useDataFlow * 0.8 * monthProgress());

        // The estimate never drops below the stored last_total_data_flow value.
        long last = settings.getLong("last_total_data_flow", 0);

        if (useDataFlow < last)
            useDataFlow = last;

        String useStr = FileSizeUtils.formatFileSizeInteger(this, useDataFlow)[0];

        if (useDataFlow < 1024 * 1024 * 1024) {
            selectMbUnit(usedGbText, usedMbText, 2);
            usedSetHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), useStr + " "
                    + getString(R.string.megabyteShort))));
        } else {
            selectGbUnit(usedGbText, usedMbText, 2);
            usedSetHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), useStr + " "
                    + getString(R.string.gigabyteShort))));
        }

        // This setText fires the used-input watcher, which rewrites the hint again using usedInGb;
        // that flag was set just above to match.
        usedDataInput.setText(useStr);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A GONE view is expanded and any other view is collapsed. Exceptions are only logged.
     */
    private void toggleSection(final View view) {
        try {
            if (view.getVisibility() == View.GONE) {
                expandView(view);
            } else {
                collapseView(view);
            }
        } catch (Exception e) {
            LogUtils.e("nmlogs", "addAction exception: " + e.getMessage());
        }
    }

    /**
     * Animates the current height down to 0.
     */
    private void collapseView(final View view) {
        ValueAnimator anim = createHeightAnimator(view.getHeight(), 0, view);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden only once the animation ends, so toggleSection sees it as
                // visible until then.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        anim.setDuration(400);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    private void expandView(final View view) {
        view.setVisibility(View.VISIBLE);
        // Measuring with unspecified (0) specs yields the content's natural height to use as the
        // animation target.
        view.measure(0, 0);
        int targetHeight = view.getMeasuredHeight();

        // The day grid gets a fixed 200 dp target instead of its measured height.
        if (view.getId() == R.id.gv_days) {
            targetHeight = FormatUtils.dpToPx(DataPlanSettingActivity.this, 200);
        }

        LogUtils.d("nmlogs", "expand summary height222: " + view.getHeight() + ", measure: " + view.getMeasuredHeight());

        ValueAnimator anim = createHeightAnimator(0, targetHeight, view);
        anim.setDuration(400);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    /**
     * Height Value Animator.
     */
    private ValueAnimator createHeightAnimator(int start, int end, final View view) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        // Each frame writes the animated value into layoutParams.height and reassigns the params,
        // so the view is laid out again at the new height.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });

        return animator;
    }

    @Override
    public void onBackPressed() {

        // When entered from the tools bar, navigates to the main screen before the normal back
        // handling and finish.
        if (isEnterToolsbar()) {
            ActivityNavigator.toMain(this, 3);
        }
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_planmodify:
                LogUtils.d("nmlogs", "ll_planmodify onclick;");
                toggleSection(planSetLayout);
                break;
            // Switching units only changes the label and the flag; the typed number is kept as it
            // is and is converted with the new unit when saved.
            case R.id.ll_totalgb:
                selectGbUnit(totalGbText, totalMbText, 1);
                planValueText.setText(getNumberText(totalDataInput));
                planUnitText.setText(getString(R.string.gigabyteShort));
                break;
            case R.id.ll_totalmb:
                selectMbUnit(totalGbText, totalMbText, 1);
                planValueText.setText(getNumberText(totalDataInput));
                planUnitText.setText(getString(R.string.megabyteShort));
                break;
            case R.id.iv_usededitbt:
                toggleSection(usedSetLayout);
                break;
            case R.id.ll_usedgb:
                selectGbUnit(usedGbText, usedMbText, 2);
                usedSetHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), getNumberText(usedDataInput) + " "
                        + getString(R.string.gigabyteShort))));
                break;
            case R.id.ll_usedmb:

                selectMbUnit(usedGbText, usedMbText, 2);
                usedSetHint.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), getNumberText(usedDataInput) + " "
                        + getString(R.string.megabyteShort))));
                break;
            case R.id.iv_reneweditbt:
                toggleSection(daysGrid);
                break;

            case R.id.smartlock_checkbox:
                if (!smartLockCheckBox.isChecked()){
                    smartLockCheckBox.setChecked(false);
                }else{
                    smartLockCheckBox.setChecked(true);
                }

                break;

            case R.id.btn_dataplan_set:

                // Smart lock is only ever turned on here; an unchecked box leaves the stored
                // setting untouched.
                boolean isOpen = smartLockCheckBox.isChecked();
                if (isOpen){
                    AppUtils.setSmartlockOpen(this, isOpen);

                }

                validateAndSave();

                // The toolbar refresh event is posted after validateAndSave returns, whether it
                // saved or stopped on a validation toast.
                EventRefreshToolbarWarningState event = new EventRefreshToolbarWarningState();
                event.dataPlanWarning = true;
                EventPoster.postRemoteAndLoal(event, false);
                break;

        }

    }

    /**
     * Returns the field text passed through FormatUtils.Arabic2IntString, or the locale's
     * formatted zero when the field is null or empty.
     */
    private String getNumberText(EditText editText) {
        if (editText != null) {
            String str = editText.getText().toString();

            if (!TextUtils.isEmpty(str)) {
                return FormatUtils.Arabic2IntString(str);
            }
        }

        return FormatUtils.formatNumber(this, 0.0f);
    }

    /**
     * Select the GB unit
     *
     * @param flag   1:TotalData 2:UsedData
     */
    private void selectGbUnit(TextView gbText, TextView mbText, int flag) {
        // Sets the flag for the chosen field to GB, then highlights the GB label and resets the MB
        // label to plain colours.
        if (flag == 1)
            totalInGb = true;
        else
            usedInGb = true;

        gbText.setBackgroundResource(R.color.data_plan_set_gb_blue);
        gbText.setTextColor(getResources().getColor(R.color.white));

        mbText.setBackgroundResource(R.color.white);
        mbText.setTextColor(getResources().getColor(R.color.font_data_plan_title));
    }

    /**
     * Select the MB unit
     *
     * @param flag   1:TotalData 2:UsedData
     */
    private void selectMbUnit(TextView gbText, TextView mbText, int flag) {
        // Mirror of selectGbUnit: the chosen field's flag becomes MB and the highlight moves to
        // the MB label.
        if (flag == 1)
            totalInGb = false;
        else
            usedInGb = false;

        mbText.setBackgroundResource(R.color.data_plan_set_gb_blue);
        mbText.setTextColor(getResources().getColor(R.color.white));

        gbText.setBackgroundResource(R.color.white);
        gbText.setTextColor(getResources().getColor(R.color.font_data_plan_title));
    }

    /**
     * Fraction of the current month that has elapsed. Day 15 of a 30-day month gives 0.5, and the
     * last day gives 1.0.
     */
    private float monthProgress() {
        Calendar c = Calendar.getInstance();
        return (float) c.get(Calendar.DAY_OF_MONTH) / c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Without network stats, scales the loaded total by 0.8, the month fraction and 1024 × 1024,
     * and takes the larger of that and last_total_data_flow. With network stats, it returns
     * last_total_data_flow unchanged.
     */
    private long computeUsedEstimate() {
        long lastTotal = settings.getLong("last_total_data_flow", 0);
        if (!networkStatsUsed) {
            long estimate = (long) (totalDataFlow * 0.8 * monthProgress() * 1024 * 1024);
            return estimate >= lastTotal ? estimate : lastTotal;
        }
        return lastTotal;
    }

    /**
     * Parses both inputs, converts them to bytes using the unit flags and saves. Empty text counts
     * as 0, and any parse failure ends in the input-check toast.
     */
    private void validateAndSave() {
        try {
            String totalText = FormatUtils.Arabic2IntString(String.valueOf(totalDataInput.getText()));
            float total = 0.0f;
            if (!TextUtils.isEmpty(totalText))
                total = Float.parseFloat(FormatUtils.formatPoint(totalText));

            String usedText = FormatUtils.Arabic2IntString(String.valueOf(usedDataInput.getText()));
            float used = 0.0f;
            if (!TextUtils.isEmpty(usedText))
                used = Float.parseFloat(FormatUtils.formatPoint(usedText));

            // A negative loaded total blocks saving with the input-check toast.
            if (totalDataFlow < 0) {
                Toast.makeText(DataPlanSettingActivity.this, getResources().getText(R.string.data_plan_input_check),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // A total of 0 clears the plan: both byte values and the renewal day are saved as -1.
            if (total == 0) {
                totalDataFlow = -1;
                useDataFlow = -1;
                renewDay = "-1";
            } else {
                if (total > 0) {
                    // Totals of 10000 or more are rejected only in GB; there is no upper limit in
                    // MB. A negative total skips conversion and keeps the loaded totalDataFlow.
                    if (totalInGb && total >= 10000) {
                        Toast.makeText(DataPlanSettingActivity.this, getResources().getText(R.string.data_plan_input_check),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // For example, 2.5 GB becomes 2.5 × 1073741824 = 2684354560 bytes, and 300 MB
                    // becomes 314572800 bytes.
                    if (totalInGb)
                        totalDataFlow = (long) (total * 1024 * 1024 * 1024);
                    else
                        totalDataFlow = (long) (total * 1024 * 1024);
                }

                // Used is converted with the same 10000 GB limit and must not exceed the converted
                // total; an equal value is accepted.
                if (used >= 0.0f) {
                    if (usedInGb && used >= 10000) {
                        Toast.makeText(DataPlanSettingActivity.this, getResources().getText(R.string.data_plan_input_check),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (usedInGb)
                        useDataFlow = (long) (used * 1024 * 1024 * 1024);
                    else
                        useDataFlow = (long) (used * 1024 * 1024);

                    if (useDataFlow > totalDataFlow) {
                        Toast.makeText(DataPlanSettingActivity.this, getResources().getText(R.string.data_plan_consumed_check),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            saveAndFinish();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("TAG_DATAPLAN", e.getMessage());
            Toast.makeText(DataPlanSettingActivity.this, getResources().getText(R.string.data_plan_input_check),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the plan values and the current month, then opens SaveResultActivity with the total
     * in bytes and the tools-bar flag, and closes this screen.
     */
    private void saveAndFinish() {
        settings.setLong("total_data_flow", totalDataFlow);
        settings.setLong("use_data_flow", useDataFlow);
        settings.setInt("data_plan_renews_day", Integer.parseInt(renewDay));

        settings.setInt("data_mobile_set_month", CalendarUtils.getCurrentMonth());

        Intent i = new Intent(this, SaveResultActivity.class);
        i.putExtra(ActivityNavigator.EXTRA_START_FROM, ActivityNavigator.FROM_DATA_PLAN);
        i.putExtra("enter_tools_bar", isEnterToolsbar());
        i.putExtra("data_plan_total_value", totalDataFlow);
        startActivity(i);
        finish();
    }

    /**
     * If smart lock is already open, the opt-in row is hidden. Otherwise an analytics event is
     * logged and the checkbox starts unchecked.
     */
    private void updateSmartLock() {
        if (AppUtils.isSmartlockOpen(this)) {
            smartLockLayout.setVisibility(View.GONE);
        } else {

            FlurryAgent.logEvent("SmartLock-\u5957\u9910\u8bbe\u7f6e-\u5c55\u793a");
            smartLockCheckBox.setChecked(false);
        }
    }
}
