/*
 * Runs a full-screen wake-up show that pages through the forecast, countdown and extra sections
 * chosen in the launch settings, keeping the screen on over the lock screen. onCreate only builds
 * the list of section adapters; the first window focus lays out the views and starts initialising
 * the sections one at a time, each reporting back through onInitFinished before the next starts.
 * After the last one reports, runShow joins all their pages into one pager with indicator dots and
 * an optional timer that advances pages and finishes the activity after the last. Settings and
 * countdown editors go through the ad manager, and their results reload the settings and re-run
 * the same initialise-then-run sequence.
 */
package com.gallatra.gentlewakeup.WakeupShow;

import app.countdown.Countdown;
import app.countdown.CountdownResult;
import app.fragment.BasePageFragment;
import app.fragment.CountdownPagerAdapter;
import app.fragment.ForecastSettings;
import app.fragment.GoodMorningShow;
import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.settings.AdManager;
import app.settings.SettingsHelper;
import talvobex.WeatherPagerAdapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownBaseFragment;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownEasyActivity;
import com.gallatra.gentlewakeup.Tools.ViewPagerCustomDuration;
import com.gallatra.weatherproof.R;

import base.BaseActivity;

import app.util.Action;
import logging.AppLog;
import app.util.LaunchOptions;

import app.show.BaseForecastAdapter;
import app.show.ShowListener;

import extra.ExtraShow;

import java.util.ArrayList;

public class WakeupShow extends BaseActivity implements ShowListener {
    public View mainFrame;
    public View mainLayout;
    public int subShowIndex;
    /**
     * Scroll animation length in milliseconds, set by runShow from the slide duration setting;
     * also added to each timed page's own dwell time.
     */
    public int pageDurationMs;
    final int maxItems = 40;
    ForecastSettings showSettings = new ForecastSettings();
    boolean showWeather = true;
    boolean firstRun = true;

    ViewPagerCustomDuration viewPager;
    ImageView settingsImage;
    ImageView compactImage;
    LinearLayout dotsLayout;
    final Activity activity = this;
    AdManager adManager = new AdManager();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    public final int zeroValue = 0;
    /**
     * Carries the autoAdvance timer; every stop path removes autoAdvance from this handler.
     */
    public Handler handler = new Handler();
    /**
     * Moves one page forward and re-posts itself, so the show advances until the last page; there
     * it calls reload(-1), which returns the result and finishes. The delay is the scroll time
     * plus the new page's time: with pageDurationMs 2000 and a page value of 5, the next step
     * comes after 2000 + 5000 = 7000 ms.
     */
    public final Runnable autoAdvance = new Runnable() {
        @Override
        public void run() {
            AppLog.logger.log("show", "Runnable run:");
            try {
                AppLog.logger.log("show", "viewPager.getCurrentItem(): " + viewPager.getCurrentItem() + " viewPager.getAdapter().getCount() " + viewPager.getAdapter().getCount());
                if (viewPager.getCurrentItem() + 1 < viewPager.getAdapter().getCount()) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    handler.postDelayed(autoAdvance, pageDurationMs + getPageDurationMs());
                } else {
                    reload(-1);
                }
            } catch (NullPointerException e) {
                AppLog.logger.error(e);
            }
        }
    };

    /**
     * Reads the page at the pager's current position and multiplies its getTitleRes() value by
     * 1000, so a value of 5 gives 5000 ms; autoAdvance calls it after moving, so the new page sets
     * its own dwell.
     */
    int getPageDurationMs(){
        BasePageFragment fragment = (BasePageFragment) pageFragments.get(viewPager.getCurrentItem());
        return fragment.getTitleRes() * 1000;
    }

    Context context;
    Button periodButton;
    ImageView activityImage;
    ImageView downloadImage;
    TextView titleText;
    TextView errorText;
    LinearLayout taskBar;
    /**
     * True from the moment a section starts initialising or refreshing until the last one calls
     * onInitFinished; while set, startShow and focus handling do nothing.
     */
    boolean waitingForInit;
    /**
     * Index into subShows of the section being initialised; onInitFinished steps it through the
     * list.
     */
    int currentSubShow;
    /**
     * Last logged page-count line, kept so an unchanged count is not logged again.
     */
    String countText = "";
    /**
     * Page that runShow opens on, from the saved state or the current countdown.
     */
    int startItem;
    boolean hasWindowFocus;
    /**
     * Set on the first window focus, when initShow builds the views; until then activity results
     * are ignored.
     */
    boolean windowsFocusCame;

    /**
     * Section adapters in display order; each is cast to BaseForecastAdapter where it is used.
     */
    ArrayList subShows;
    /**
     * Pages of all sections joined in order; rebuilt on every runShow and used to find the current
     * page for the toolbar buttons.
     */
    ArrayList<Fragment> pageFragments;

    SharedPreferences prefs;

    //<editor-fold desc="Googleplay">
    AppSettings appSettings;
    private FrameLayout adContainer;
    boolean adShown;
    /**
     * Set by startShow so onInitFinished refreshes the remaining sections instead of running their
     * full first-time init.
     */
    boolean initPending;
    //</editor-fold>

    private SettingsState buildSettingsArgs(LaunchOptions launchOptions)
    {
        // Bundles the app settings and launch options for a settings screen; the alarm and
        // fullscreen parts are left null.
        SettingsState state = new SettingsState();
        state.alarmManagement = null;
        state.appSettings = appSettings;
        state.fullscreenSettings = null;
        state.inAppInfo = launchOptions;
        return state;
    }

    /**
     * Ads are allowed only when the no-ads feature is not unlocked, debug mode is off, and the
     * first install was at version 485 or later or this is a Play build.
     */
    private boolean canShowAd()
    {
        return !appSettings.isUnlocked(appSettings.noAdsFeature.featureId, prefs)
                && (SettingsHelper.getInitialVersion(prefs) >= 485 || SettingsHelper.isGooglePlayBuild())
                && !SettingsHelper.debugMode;
    }

    boolean resultPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logger.log("show", "onCreate savedInstanceState: " + String.valueOf(savedInstanceState != null));
        super.onCreate(savedInstanceState);
        waitingForInit = false;
        windowsFocusCame = false;
        resultPending = false;

        context = this;
        Intent intent = getIntent();

        // A Play build launched without settings in the intent loads them itself below; otherwise
        // the show options come from the intent, or from the saved bundle when the activity is
        // recreated.
        appSettings = (AppSettings) intent.getSerializableExtra("appSettings");


        if (SettingsHelper.isGooglePlayBuild() && appSettings == null){
            SettingsHelper.runMigrations(context);
            SettingsHelper.recordVersionInfo(context, SettingsHelper.getAppPreferences(context));
            appSettings = new AppSettings(this);
            appSettings.load(SettingsHelper.getAppPreferences(context));
            showSettings = SettingsHelper.buildWidgetModel(appSettings);
            SettingsHelper.runCallback(this, this, SettingsHelper.getAppPreferences(context), appSettings, null);
        }
        else{
            if (savedInstanceState == null)
                showSettings.loadFromIntent(intent, context);
            else
                showSettings.restoreFromBundle(savedInstanceState);
        }

        prefs = SettingsHelper.getAppPreferences(context);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // True when the weather feature is not unlocked; passed to the weather section adapter.
        showWeather = !appSettings.isUnlocked(appSettings.weatherFeature.featureId, prefs);

        subShows = new ArrayList();
        FragmentManager fragmentManager = getSupportFragmentManager();

        AppLog.logger.log("show",
                "showGoodMorning: " + showSettings.showGoodMorning
                        + " weatherAnimation:" + showSettings.showWeather
                        + " showCountdowns: " + showSettings.showCountdowns
        );

        // The good-morning section is added when enabled and either on the first run or when it is
        // the only section enabled.
        if (showSettings.showGoodMorning && (firstRun || (!showSettings.showWeather && !showSettings.showCountdowns && !showSettings.showExtra))) {
            subShows.add(new GoodMorningShow(fragmentManager));
        }
        if (showSettings.showWeather){
            subShows.add(new WeatherPagerAdapter(fragmentManager, showWeather));
        }
        if (showSettings.showCountdowns)
            subShows.add(new CountdownPagerAdapter(fragmentManager));
        if (showSettings.showExtra)
            subShows.add(new ExtraShow(fragmentManager));
        currentSubShow = 0;
        startItem = 0;

        // A recreated activity reopens on its saved page; a new one with countdowns opens on the
        // current countdown unless the mode is the last-page index or the default repeat.
        if (savedInstanceState != null)
            startItem = savedInstanceState.getInt("startItem", 0);
        else if (showSettings.showCountdowns)
        {
            int startMode = showSettings.mode;
            if (startMode != SettingsHelper.lastPageIndex && startMode != SettingsHelper.defaultRepeat)
                startItem = CountdownPagerAdapter.findCurrentIndex(showSettings);
        }

        AppLog.logger.log("show", "onCreate finished");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.logger.log("show", "onSaveInstanceState waitingForInit:" + String.valueOf(waitingForInit));
        // Saves the current page so onCreate can restore it as startItem; the pager is null if the
        // views were never built.
        if (viewPager != null)
            outState.putInt("startItem", viewPager.getCurrentItem());
        showSettings.saveToBundle(outState);
    }

    /**
     * Maps viewType 0 to 3 to its string resource; any other value leaves a blank label.
     */
    void updateRepeatButton(){
        String mode = " ";
        if (showSettings.viewType == 1)
            mode = context.getString(R.string.days);
        else if (showSettings.viewType == 0)
            mode = context.getString(R.string._6h);
        else if (showSettings.viewType == 2)
            mode = context.getString(R.string._3h);
        else if (showSettings.viewType == 3)
            mode = context.getString(R.string._1h);
        periodButton.setText(" " + mode + " ");
    }

    @Override
    public void setErrorText(String s) {
        errorText.setText(s);
        // The error line is shown only for non-empty text.
        SettingsHelper.setVisibleOrGone(errorText, s != null && !s.isEmpty());
    }

    /**
     * Restarts the show when any section reports ready; called on each window focus gain after the
     * first.
     */
    public void checkPendingReady(){
        boolean needsStart = false;
        for (int i=0; i<subShows.size(); i++){
            BaseForecastAdapter forecast = (BaseForecastAdapter) subShows.get(i);
            if (forecast.isReady())
                needsStart = true;
        }
        if (needsStart)
            startShow();
    }

    @Override
    public void hideControls() {
        SettingsHelper.setVisible(periodButton, false);
        SettingsHelper.setVisible(activityImage, false);
    }

    @Override
    public void reload(int nextSubAnimation) {
        AppLog.logger.log("show", "onSubShowEnd nextSubAnimation:" + String.valueOf(nextSubAnimation));
        if (nextSubAnimation == 0){
            resetSubShow();
            startShow();
        }
        else{
            firstRun = false;
            resetSubShow();
            if (nextSubAnimation >= 0) {
                runShow(nextSubAnimation);
            }
            else {
                returnResult();
                finish();
            }
        }
    }

    /**
     * Maps an index over all pages to a section and its own index. With section counts 1, 3 and 2,
     * index 2 skips the first section (offset 1) and returns item 1 of the second; an index past
     * the total returns null.
     */
    public Fragment getFragmentAt(int i){
        int offset = 0;
        for (int j=0; j<subShows.size(); j++){
            BaseForecastAdapter forecast = (BaseForecastAdapter) subShows.get(j);
            if (i < offset + forecast.getCount()){
                return forecast.getItem(i - offset);
            }
            offset += forecast.getCount();
        }
        return null;
    }

    @Override
    public void onUserInteraction() {
        AppLog.logger.log("show", "onTapped:");
        handler.removeCallbacks(autoAdvance);
        viewPager.setScrollDuration(100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Results that arrive before the first focus are dropped, since startShow needs the views
        // initShow creates.
        if (!windowsFocusCame)
            return;
        // Request code 0 is the app settings screen: if ads are no longer allowed, for example
        // after the no-ads feature is unlocked, the banner is removed and interstitials are turned
        // off before the show is refreshed.
        if (requestCode == 0) {
            if (adContainer != null && !canShowAd())
            {
                adContainer.removeAllViews();
                adContainer.setMinimumHeight(0);
                adContainer = null;
            }

            if (adShown && !canShowAd())
                adShown = false;

            startShow();
        }
        else if (requestCode == 9 && resultCode == Activity.RESULT_OK)
        {
            // Code 9 is the countdown chooser; the new countdown goes to the front of the list and
            // is saved.
            CountdownResult returnedValue = new CountdownResult();
            returnedValue.loadFromIntent(returnedIntent, context);

            appSettings.proSettings.countdowns.add(0, returnedValue.countdown);
            SettingsHelper.saveSettings(context, appSettings);
            startShow();
        }
        else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Code 1 is the countdown editor: a returned countdown is reloaded from the
            // preferences under the key editCountdown passed, and a null one removes the entry at
            // that index.
            CountdownResult returnedValue = new CountdownResult();
            returnedValue.loadFromIntent(returnedIntent, context);
            if (returnedValue.countdown != null)
                appSettings.proSettings.countdowns.get(returnedValue.index).loadFromPreferences(prefs, returnedValue.key);
            else
                appSettings.proSettings.countdowns.remove(returnedValue.index);

            SettingsHelper.saveSettings(context, appSettings);
            startShow();
        }
        else if ((requestCode == 11 || requestCode == 10) && resultCode == Activity.RESULT_OK)
        {
            // Codes 10 and 11 reload the settings and workout store without restarting the show.
            appSettings.load(SettingsHelper.getAppPreferences(context));
            appSettings.workoutSettings.loadStore(context);
        }
    }

    //<editor-fold desc="setup show">
    void initShow(){
        // Runs once, on the first window focus: inflates the layout, applies the theme and scale,
        // wires the toolbar, adds a banner when allowed, then starts initialising the first
        // section.
        AppLog.logger.log("show", "initShow:");
        // setup the window
        setContentView(R.layout.wakeupshow);
        mainFrame = findViewById(R.id.mainFrame);
        mainLayout = findViewById(R.id.mainLayout);
        viewPager = findViewById(R.id.viewPager);
        periodButton = findViewById(R.id.periodButton);
        activityImage = findViewById(R.id.activityImage);
        compactImage = findViewById(R.id.compactImage);
        downloadImage = findViewById(R.id.download);
        settingsImage = findViewById(R.id.settingsImage);
        dotsLayout = findViewById(R.id.dotsLayout);
        titleText = findViewById(R.id.titleText);
        errorText = findViewById(R.id.errorText);
        taskBar = findViewById(R.id.taskBar);

        appSettings.tutorialSettings.applyTheme(mainLayout);
        titleText.setTextColor(appSettings.tutorialSettings.textColor);
        errorText.setTextColor(appSettings.tutorialSettings.textColor);

        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        SettingsHelper.scaleViewLayout(mainFrame, SettingsHelper.getScaleFactor(displayMetrics));
        SettingsHelper.setVisibleOrGone(settingsImage, true);
        // The download button and its spacer appear only on Play builds.
        SettingsHelper.setVisibleOrGone(downloadImage, SettingsHelper.isGooglePlayBuild());
        SettingsHelper.setVisibleOrGone(findViewById(R.id.settingsImageSpace), true);
        SettingsHelper.setVisibleOrGone(findViewById(R.id.downloadSpace), SettingsHelper.isGooglePlayBuild());

        dotsLayout.removeAllViews();

        mainLayout.setAlpha(showSettings.alpha);
        downloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsHelper.showGetFullAppDialog(context, SettingsHelper.getNeedMoreFeaturesMessage(context));
            }
        });
        settingsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toolbar button forwards to the page currently shown, so its action depends
                // on that page.
                BasePageFragment fragment = (BasePageFragment) pageFragments.get(viewPager.getCurrentItem());
                fragment.onAddPressed();
            }
        });
        compactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasePageFragment fragment = (BasePageFragment) pageFragments.get(viewPager.getCurrentItem());
                fragment.onCompactClicked();
            }
        });

        periodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasePageFragment fragment = (BasePageFragment) pageFragments.get(viewPager.getCurrentItem());
                fragment.onButtonBound(periodButton);
            }
        });

        activityImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasePageFragment fragment = (BasePageFragment) pageFragments.get(viewPager.getCurrentItem());
                fragment.onDataChanged();
            }
        });


        // The banner is added only when ads are allowed and the ad manager pre-initialises;
        // interstitials are turned on only on Play builds.
        if (canShowAd() && adManager.preInitialize(this, prefs, true))
        {
            adContainer = findViewById(R.id.ad_view_container);
            adContainer.addView(adManager.createBanner(context, getWindowManager()));
            adContainer.setMinimumHeight(150);

            if (SettingsHelper.isGooglePlayBuild())
            {
                adShown = true;
                adManager.onResume();
            }
        }

        initCurrentSubShow();
    }

    @Override
    public void openAppSettings(final LaunchOptions options)
    {
        // Opens app settings with request code 0, which onActivityResult handles by refreshing the
        // show.
        runWhenReady(new Action() {
            @Override
            public void run() {
                SettingsState settings = buildSettingsArgs(options);
                SettingsFragment.startActivityWithSettings(activity, settings, 0, AppSettingsActivity.class);
            }
        });
    }

    /**
     * First-time setup of the current section, with this activity as all of its callbacks; the
     * section answers through onInitFinished.
     */
    private void initCurrentSubShow() {
        waitingForInit = true;
        BaseForecastAdapter forecast = (BaseForecastAdapter) subShows.get(currentSubShow);
        forecast.onInit(prefs, this, this, this, appSettings, this, showSettings);
    }

    /**
     * Asks the current section for fresh data instead of a full init; used by startShow after
     * settings change.
     */
    private void resumeCurrentSubShow() {
        waitingForInit = true;
        BaseForecastAdapter forecast = (BaseForecastAdapter) subShows.get(currentSubShow);
        forecast.requestForecast(true);
    }

    /**
     * Does nothing while sections are still loading. Otherwise it reloads settings from the
     * preferences, copies the countdowns into the show options and refreshes all sections from
     * index 0.
     */
    private void startShow(){
        if (!waitingForInit) {
            appSettings.load(SettingsHelper.getAppPreferences(context));
            appSettings.proSettings.refresh();
            showSettings.countdowns = appSettings.proSettings.snapshot();
            showSettings.countdowns.refresh();

            initPending = true;
            currentSubShow = 0;
            resumeCurrentSubShow();
        }
    }
    //</editor-fold>

    @Override
    public void onInitFinished() {
        AppLog.logger.log("show", "onInitFinished Implementer:");
        // Moves to the next section; with three sections the first two calls start sections 1 and
        // 2, and the third reaches 3, clears the loading flags and shows the pages.
        if (++currentSubShow < subShows.size())
        {
            if (!initPending)
                initCurrentSubShow();
            else
                resumeCurrentSubShow();
        }
        else {
            waitingForInit = false;
            initPending = false;
            currentSubShow = 0;
            runShow(zeroValue);
        }
    }

    public void runShow(int currentSubShow){
        AppLog.logger.log("show", "runShow:");
        this.subShowIndex = currentSubShow;
        // Slide duration in seconds turned into milliseconds, with a floor of 1 ms when it is 0.
        pageDurationMs = Math.max(appSettings.regionSettings.weatherSlideDuration * 1000, 1);

        updateRepeatButton();

        int itemCount = 0;
        String countLog = "count";

        for (int i=0; i<subShows.size(); i++){
            BaseForecastAdapter forecast = (BaseForecastAdapter) subShows.get(i);
            countLog += " " + forecast.getCount();
            itemCount += forecast.getCount();
        }

        if (!countLog.equals(countText)){
            AppLog.logger.log("show", countLog);
            countText = countLog;
        }

        // One dot per page, each tagged with its page index so a tap jumps there; dots are hidden
        // when there is at most one page.
        dotsLayout.removeAllViews();
        SettingsHelper.setVisibleOrGone(dotsLayout, itemCount > 1);

        pageFragments = new ArrayList<Fragment>();

        for (int i=0; i<itemCount; i++){
            pageFragments.add(getFragmentAt(i));

            ImageView dot = new ImageView(context);
            dot.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot));
            dotsLayout.addView(dot);

            ViewGroup.LayoutParams params = dot.getLayoutParams();
            // Width of 60 is set before scaling, so the scale factor applies to it.
            params.width = 60;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dot.setLayoutParams(params);

            SettingsHelper.scaleViewLayout(dot, SettingsHelper.getScaleFactor(displayMetrics));

            dot.setTag(new Integer(i));
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUserInteraction();
                    viewPager.setCurrentItem((Integer)v.getTag(), false);
                }
            });
        }

        // Behaviour flag 1 resumes only the visible page; the adapter reads pageFragments, so it
        // must be filled first.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), 1) {
            @Override
            public int getCount() {
                return pageFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return pageFragments.get(position);
            }
        });

        viewPager.setScrollDuration(pageDurationMs);
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                onUserInteraction();
                // Returning false lets the pager still handle the swipe after the timer is
                // cancelled.
                return false;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int currentItem) {
                updatePageIndicators(currentItem);
            }
        });

        // The indicator update is also called directly so the dots and toolbar match the start
        // page.
        viewPager.setCurrentItem(startItem, false);
        updatePageIndicators(startItem);

        //Start delayed runnable for advance
        if ((showSettings.mode == SettingsHelper.lastPageIndex || !showSettings.showCountdowns) && showSettings.autoAdvance){
            handler.postDelayed(autoAdvance, getPageDurationMs());
        }

        AppLog.logger.log("show", "runShow end");
    }

    /**
     * Highlights the dot for the given page, then sets which toolbar buttons are visible and the
     * activity icon from the page the pager is on.
     */
    public void updatePageIndicators(int currentItem){
        for (int j=0; j<pageFragments.size(); j++){
            if (j == currentItem){
                ((ImageView)dotsLayout.getChildAt(j)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot_s));
            }
            else{
                ((ImageView)dotsLayout.getChildAt(j)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dot));
            }
        }
        BasePageFragment fragment = (BasePageFragment) pageFragments.get(viewPager.getCurrentItem());
        SettingsHelper.setVisible(compactImage, fragment.allowsEdit());
        SettingsHelper.setVisible(periodButton, fragment.isWide());
        SettingsHelper.setVisible(activityImage, fragment.allowsCreate());
        SettingsHelper.setVisible(settingsImage, fragment.isEnabled());
        activityImage.setImageResource(fragment.getIconRes());
    }

    @Override
    public void onBackPressed()
    {
        AppLog.logger.log("show", "onBackPress:");
        // Stops the timer and sets the result before the default back handling closes the
        // activity.
        resetSubShow();
        returnResult();
        super.onBackPressed();
    }

    public void returnResult()
    {
        // A result is set only when the feature check is off and the caller is the expected
        // package; the launch intent is sent back with the current show options written into it.
        if (!SettingsHelper.isFeatureEnabled())
        {
            ComponentName callingActivity = getCallingActivity();
            if (callingActivity == null || !(callingActivity.getPackageName().equals("com.gallatra.weatherproof")))
                return;
            Intent data = getIntent();
            showSettings.saveToIntent(data);
            setResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    public void setStatusText(String text) {
        titleText.setText(text);
        // Title text and task bar are mutually exclusive: non-empty text hides the task bar.
        boolean hasText = (text != null && !text.isEmpty());
        SettingsHelper.setVisibleOrGone(titleText, hasText);
        SettingsHelper.setVisibleOrGone(taskBar, !hasText);
    }

    @Override
    public void editCountdown(final int index) {
        runWhenReady(new Action() {
            @Override
            public void run() {
                CountdownResult data = new CountdownResult();
                // The index counts active countdowns only, so it is mapped to the countdown's
                // position in the full list; the key and index returned with request code 1 use
                // that position.
                int countdownIndex = appSettings.proSettings.countdowns.indexOf(appSettings.proSettings.getActiveCountdowns().get(index));
                data.countdown = appSettings.proSettings.countdowns.get(countdownIndex);
                data.key = "countdownListIndex" + String.valueOf(countdownIndex);
                data.index = countdownIndex;

                SettingsState settings = buildSettingsArgs(appSettings.countdownsFeature);
                CountdownBaseFragment.startSettingsActivity(activity, settings, data, 1, CountdownEasyActivity.class);
            }
        });
    }

    @Override
    public boolean isFirstRun() {
        return firstRun;
    }

    @Override
    public void showPage(int page) {
        // Page requests before initShow are ignored because the pager is null.
        if (viewPager != null)
            viewPager.setCurrentItem(page, false);
    }

    @Override
    public boolean hasLocationPermission() {
        return talvobex.FilePicker.hasPermission(this);
    }

    @Override
    public void resetSubShow() {
        AppLog.logger.log("show", "onSubShowPrepareEndMultiCall");
        // Stops auto-advance; outside Play builds the pager is also emptied so the next runShow
        // starts clean.
        handler.removeCallbacks(autoAdvance);
        if (viewPager != null && !SettingsHelper.isGooglePlayBuild())
        {
            viewPager.clearAnimation();
            viewPager.setAdapter(null);
            viewPager.removeAllViews();
        }
    }

    @Override
    public void openCountdownChooser() {
        runWhenReady(new Action() {
            @Override
            public void run() {
                CountdownResult countdownResult = new CountdownResult();
                // A blank countdown is passed to the chooser under request code 9, which adds the
                // result at the front of the list.
                countdownResult.countdown = new Countdown("");
                SettingsState settings = buildSettingsArgs(appSettings.countdownsFeature);
                CountdownBaseFragment.startSettingsActivity(activity, settings, countdownResult, 9, CountdownChooseActivity.class);
            }
        });
    }

    //<editor-fold desc="Googleplay">
    @Override
    public void runWhenReady(final Action action)
    {
        // Every settings and countdown launch goes through here; the action and whether
        // interstitials are on are handed to the ad manager.
        adManager.showInterstitial(adShown, action);
    }

    @Override
    protected void onStop() {
        AppLog.logger.log("show", "onStop");
        adManager.disableAds();
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        adManager.enableAds();

        if (SettingsHelper.isGooglePlayBuild())
            SettingsHelper.handleDynamicLink(context, this, appSettings, new Action() {
                @Override
                public void run() {
                    startShow();
                }
            });
    }

    @Override
    public void onDestroy() {
        adManager.destroyBanner();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        adManager.pauseBanner();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adManager.resumeBanner();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        AppLog.logger.log("show", "onWindowFocusChanged: hasFocus:" + hasWindowFocus + " windowsFocusCame:" + windowsFocusCame);
        super.onWindowFocusChanged(hasWindowFocus);
        this.hasWindowFocus = hasWindowFocus;

        AppLog.logger.log("show", "onWindowFocusChanged: 2");
        // While sections are loading, focus changes only update the stored flag.
        if (waitingForInit)
            return;
        BaseForecastAdapter forecast = (BaseForecastAdapter) subShows.get(currentSubShow);
        forecast.onVisibilityChanged(hasWindowFocus);

        AppLog.logger.log("show", "onWindowFocusChanged: 3");
        // The first focus gain builds the views and starts loading; later gains restart the show
        // if a section reports ready.
        if (hasWindowFocus){
            if (!windowsFocusCame) {
                AppLog.logger.log("show", "onWindowFocusChanged: 4");
                windowsFocusCame = true;
                initShow();
            }
            else{
                checkPendingReady();
            }
        }

        AppLog.logger.log("show", "onWindowFocusChanged: 5");
        if (hasWindowFocus)
        {
            adManager.reloadInterstitial(adShown);

            if (SettingsHelper.isGooglePlayBuild())
            {
                SettingsHelper.showPromotions(context, activity, prefs, appSettings, null);
            }
        }
        AppLog.logger.log("show", "onWindowFocusChanged: end");
    }
    //</editor-fold>
}
