/*
 * Shows one weather forecast page: the current data point's icon, temperatures, wind and humidity
 * badges, clothing icons for the selected outdoor activity, and a banner for weather alerts. The
 * host first calls applyWeatherState, which runs the base init, stores the forecast and error
 * flags, and precomputes the clothing icon set. onCreateView then reads those fields to choose
 * between an error title and the full page, and wires the listeners. A compact list view is filled
 * with the sibling pages held by the pager adapter. Button handlers open choosers for activity,
 * time step and location, save the choice when pageMode is 4, and ask the host to reload.
 */
package talvobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import location.ErrorInfo;
import app.fragment.BasePageFragment;
import app.fragment.ForecastSettings;
import logging.AppLog;
import app.prefs.AppSettings;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;
import app.settings.SettingsHelper;
import app.show.BaseForecastAdapter;
import app.show.ShowListener;
import app.weather.ActivitySettings;
import app.weather.WeatherSettings;
import app.weather2.ForecastPoint;
import app.weather2.IconCatalog;
import app.weather2.WeatherAlert;
import app.weather2.WeatherIconResolver;

import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.weatherproof.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A page of the forecast pager. applyWeatherState must run before onCreateView, because the view
 * code uses settings, state, context and callbacks set by the base init, as well as the forecast
 * fields stored there.
 */
public class TalvoBexFragment extends BasePageFragment implements ForecastHost {

    ///////////////////////////////////////////////////////////////////////////////
    // main parameters

    final int initialPage = 0;

    /**
     * When true, two kinds of rows in the period chooser get the premiumNote suffix: entries for
     * which SettingsHelper.isNonZero holds, and every saved location. Picking one of them opens
     * the upgrade path instead of applying the choice.
     */
    boolean isPremium;

    ///////////////////////////////////////////////////////////////////////////////
    // UI Components

    private SwipeRefreshLayout swipeRefresh;
    View warningFrame;
    TextView warningText;
    TextView titleText;
    LinearLayout titleTextLayout;
    View timeOfDayMainFrame;
    View timeOfDayFrame;
    private RecyclerView recyclerView;
    private ForecastAdapter adapter;
    /**
     * Pager adapter whose first computeDisplayCount() pages become the rows of the compact list.
     */
    BaseForecastAdapter fragmentSource;

    /**
     * Views of the main, non-list page; onCreateView binds them through bindViews and wires them
     * through setupHolderListeners.
     */
    ForecastItemViews mainHolder = new ForecastItemViews();

    /**
     * Per-item visibility flags read by bindClothingIcons. applyWeatherState replaces this with
     * the resolver's result; until then, and whenever its condition fails, the flags are those of
     * the catalog already held here.
     */
    IconCatalog iconSet = new IconCatalog();
    final int rowCount = 4;
    WeatherIconResolver iconResolver = new WeatherIconResolver();

    ///////////////////////////////////////////////////////////////////////////////
    // Current Forecast / Error Info

    /* whether location could not be detected */
    boolean locationNotDetected;
    /* whether error occurred in forecast retrieval */
    boolean forecastError;
    /* status info, its message is shown in the title */
    ErrorInfo errorInfo;

    /* name of the location */
    String locationName;
    /* a single weather forecast data point */
    ForecastPoint currentWeather;
    /**
     * Adds the minimum values to the page: it makes minTempText visible, appends the apparent
     * minimum to the feels-like text, and appends the minimum to the temperature tooltip.
     */
    boolean showFeelsLike;
    /**
     * Only the first alert's title goes into the banner. Tapping the banner opens alerts[0] in a
     * dialog that can step through the rest.
     */
    WeatherAlert[] alerts;

    /**
     * Passes the shared arguments to the base init first, so settings and state are set before the
     * clothing icons are computed below, then copies the forecast and error inputs into fields. A
     * true checkLocationEnabled_ is stored as locationNotDetected, which makes onCreateView show
     * only the could-not-detect title.
     */
    public void applyWeatherState(
            SharedPreferences sharedPreferences_,
            Activity activity_,
            Context context_,
            AppSettings appSettings_,
            ShowListener callbacks_,
            ForecastSettings state_,
            ForecastPoint currentWeather_,
            String locationName_,
            boolean showFeelsLike_,
            WeatherAlert[] alerts_,
            boolean hasError_,
            boolean checkLocationEnabled_,
            ErrorInfo errorInfo_,
            DisplayMetrics displayMetrics_,
            int initialPage_,
            BaseForecastAdapter fragmentSource_,
            boolean isPremium_) {
        super.init(sharedPreferences_,
                activity_,
                context_,
                appSettings_,
                callbacks_,
                state_,
                displayMetrics_,
                initialPage_);

        currentWeather = currentWeather_;
        locationName = locationName_;
        showFeelsLike = showFeelsLike_;
        alerts = alerts_;
        locationNotDetected = checkLocationEnabled_;
        forecastError = hasError_;
        errorInfo = errorInfo_;
        fragmentSource = fragmentSource_;
        isPremium = isPremium_;

        // Clothing icons are recomputed only when a forecast can be shown: the location is known
        // and there is either no error or a fallback data point. Example: hasError_ true with
        // currentWeather_ null skips this and keeps the previous iconSet. The old catalog is reset
        // before the field points at the resolver's new one.
        if(!checkLocationEnabled_
                && (!hasError_ || currentWeather_ != null)) {
            iconSet.reset();
            iconSet = iconResolver.computeClothing(currentWeather_, settings.regionSettings, state_.activityIndex, context);
        }
    }

    @Override
    public int getTitleRes() {
        return state.titleRes;
    }

    @Override
    public boolean allowsCreate() {
        // The create action is offered only while clothing is shown.
        return state.showClothes;
    }

    @Override
    public boolean allowsEdit() {
        return true;
    }

    @Override
    public boolean isWide() {
        return !SettingsHelper.debugMode;
    }

    @Override
    public void onAddPressed() {
        // The add action opens the app settings at the weather feature entry.
        callbacks.openAppSettings(settings.weatherFeature);
    }


    /**
     * Builds the weather page; if no location or forecast is available only an error title is shown.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Every path, including the early error returns, returns this inflated root, so the pager
        // always gets a view.
        View mainView = (ViewGroup) inflater.inflate(
                R.layout.wakeupshow_weather_viewpager,
                container, false);

        // check if we have been detached from the main activity
        if (activity == null) return mainView;

        titleText = (TextView) mainView.findViewById(R.id.titleText);
        titleTextLayout = (LinearLayout) mainView.findViewById(R.id.titleTextLayout);
        timeOfDayMainFrame = mainView.findViewById(R.id.timeOfDayMainFrame);
        warningText = (TextView) mainView.findViewById(R.id.warning);
        warningFrame = mainView.findViewById(R.id.warningFrame);
        swipeRefresh = (SwipeRefreshLayout) mainView.findViewById(R.id.pullToRefresh);
        timeOfDayFrame = mainView.findViewById(R.id.timeOfDayFrame);
        // The title and the banner take the text color from the tutorial settings.
        titleText.setTextColor(settings.tutorialSettings.textColor);
        warningText.setTextColor(settings.tutorialSettings.textColor);
        // The listener is attached even when there are no alerts; the length check inside turns a
        // tap into a no-op then.
        warningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(alerts != null && alerts.length > 0) {
                    showAlertDialog(0);
                    callbacks.onUserInteraction();
                }
            }
        });


        // With no location, or with an error and no fallback data point, nothing below can be
        // bound. The time-of-day frame is hidden and the host hides its controls.
        if(locationNotDetected
                || (forecastError && currentWeather == null)) {
            SettingsHelper.setVisible(timeOfDayFrame, false);
            callbacks.hideControls();
        }

        // Returns right after setting the title, so the forecast-error title and all binding are
        // skipped. Within onCreateView, setTitleText therefore runs at most once.
        if(locationNotDetected) {
            final String tmpString = context.getString(R.string.could_not_detect);
            setTitleText(String.format(tmpString));
            return mainView;
        }

        if(forecastError) {
            final String tmpString = context.getString(R.string.could_not_retrieve_forecast);
            // The error title carries errorInfo.name in parentheses, so errorInfo must not be null
            // whenever forecastError is set.
            setTitleText(String.format(tmpString) + " (" + errorInfo.name + ")");
            // With an error but a fallback data point, the page goes on and binds that point under
            // the error title.
            if(currentWeather == null) return mainView;
        }

        // Banner text is built from the first title, cut to 28 characters plus an ellipsis,
        // prefixed with U+261B and a space, then followed by a count of the other alerts. Example:
        // three alerts with a 40-character first title give the prefix, the first 28 characters,
        // "…", " +2" and a trailing space.
        if(alerts != null && alerts.length > 0) {
            SettingsHelper.setVisibleOrGone(warningFrame, true);
            String warningTextPart = alerts[0].title;
            if (warningTextPart.length() > 28) {
                warningTextPart = warningTextPart.substring(0, 28) + "…";
            }
            warningTextPart = "\u261b" + " " + warningTextPart;
            if (alerts.length > 1) warningTextPart += " +" + String.valueOf(alerts.length - 1);
            warningTextPart += " ";
            warningText.setText(warningTextPart);
        }

        // With no forecast error, the place's name (errorInfo.name) is the plain title, so
        // errorInfo must not be null here. With an error, the title set above is kept.
        if(!forecastError) titleText.setText(errorInfo.name);

        // Binding the holder must come before setupHolderListeners. That method attaches listeners
        // to these views and, through setWeatherAnimation, fills them with currentWeather.
        mainHolder.bindViews(mainView);
        setupHolderListeners(mainHolder);

        // The time-of-day frame and the recycler list exclude each other: compact view shows only
        // the list.
        SettingsHelper.setVisibleOrGone(timeOfDayFrame, !state.compactView);

        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        SettingsHelper.setVisibleOrGone(recyclerView, state.compactView);
        // The adapter receives this fragment as host, together with the display metrics, the
        // region's show-current flag and the tutorial settings.
        adapter = new ForecastAdapter(this, displayMetrics, settings.regionSettings.weatherShowCurrent, settings.tutorialSettings);
        // fragmentSource must be a WeatherPagerAdapter, and each of its first
        // computeDisplayCount() items must be a TalvoBexFragment; otherwise the casts throw.
        // The compact list shows one row per page.
        int itemCount = ((WeatherPagerAdapter) fragmentSource).computeDisplayCount();
        adapter.items = new ArrayList<>(itemCount);
        for (int i = 0; i < itemCount; i++) {
            adapter.items.add((TalvoBexFragment) fragmentSource.getItem(i));
        }
        recyclerView.setAdapter(adapter);
        // Any scroll state change, including the start of a drag, is reported to the host as user
        // interaction.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // user touched the list
                callbacks.onUserInteraction();

                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        if(swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The no-argument Handler posts to the calling thread's Looper. The reload
                    // therefore runs after onRefresh returns, not inside the refresh callback, and
                    // it always requests page 0.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // refresh
                            callbacks.reload(0);
                        }});
                }
            });
        }

        // Scaling is applied last, after every visibility change on the page.
        SettingsHelper.scaleViewLayout(timeOfDayMainFrame, SettingsHelper.getScaleFactor(displayMetrics));

        return mainView;

    }


    /**
     * Lifts the line limit and triples the title layout's weight so a long error message gets more
     * room. The weight is multiplied, not set: a weight of 1 becomes 3, and a second call on the
     * same view would make it 9.
     */
    public void setTitleText(String title) {
        titleText.setMaxLines(Integer.MAX_VALUE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTextLayout.getLayoutParams();
        params.weight *= 3.0f;
        titleTextLayout.setLayoutParams(params);
        titleText.setText(title);
    }

    /**
     * Shared by every clothing icon. The tooltip is chosen by the clicked view's id, and an id not
     * listed here leaves the tooltip empty.
     */
    View.OnClickListener clothingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tooltipText = "";
            switch(v.getId()) {
                case R.id.umbrella: tooltipText = context.getString(R.string.umbrella); break;
                case R.id.wintercap: tooltipText = context.getString(R.string.winter_cap); break;
                case R.id.cap: tooltipText = context.getString(R.string.cap); break;
                case R.id.scarf: tooltipText = context.getString(R.string.scarf); break;
                case R.id.winterjacket: tooltipText = context.getString(R.string.winter_jacket); break;
                case R.id.raincoat: tooltipText = context.getString(R.string.raincoat); break;
                case R.id.jacket: tooltipText = context.getString(R.string.jacket); break;
                case R.id.thinjacket: tooltipText = context.getString(R.string.thinjacket); break;
                case R.id.wintergloves: tooltipText = context.getString(R.string.mittens); break;
                case R.id.gloves: tooltipText = context.getString(R.string.gloves); break;
                case R.id.glovesthin: tooltipText = context.getString(R.string.thin_gloves); break;
                case R.id.wintersweater: tooltipText = context.getString(R.string.winter_sweater); break;
                case R.id.sweater: tooltipText = context.getString(R.string.sweater); break;
                case R.id.shirt: tooltipText = context.getString(R.string.shirt); break;
                case R.id.winterpants: tooltipText = context.getString(R.string.winter_pants); break;
                case R.id.pants: tooltipText = context.getString(R.string.pants); break;
                case R.id.shorts: tooltipText = context.getString(R.string.shorts); break;
                case R.id.snowboots: tooltipText = context.getString(R.string.snow_boots); break;
                case R.id.rubberboots: tooltipText = context.getString(R.string.rubber_boots); break;
                case R.id.boots: tooltipText = context.getString(R.string.boots); break;
                case R.id.shoes: tooltipText = context.getString(R.string.shoes); break;
                case R.id.thinshoes: tooltipText = context.getString(R.string.thin_shoes); break;
                case R.id.sandals: tooltipText = context.getString(R.string.sandals); break;
                case R.id.suncreaml: tooltipText = context.getString(R.string.sun_cream_low); break;
                case R.id.suncream: tooltipText = context.getString(R.string.sun_cream_medium); break;
                case R.id.suncreamh: tooltipText = context.getString(R.string.sun_cream_high); break;
                case R.id.sunglasses: tooltipText = context.getString(R.string.sunglasses); break;
            }

            // The toast is placed at the tapped icon with offsets 0 and minus the icon's width;
            // the tap is then reported as user interaction.
            SettingsHelper.showToastAt(context, v, tooltipText, 0, -v.getWidth());
            callbacks.onUserInteraction();
        }
    };

    /**
     * Applies the icon flags first. When clothing is off, it hides the whole clothes layout and
     * returns before the activity lookup, so clothSettings is indexed only when shown. In that
     * case state.activityIndex must be a valid index into clothSettings.
     */
    private void bindWeatherRow(ForecastItemViews holder, ForecastPoint weatherData) {
        bindClothingIcons(holder);
        SettingsHelper.setVisibleOrGone(holder.clothesLayout, state.showClothes);
        if(!state.showClothes) return;
        ActivitySettings clothSettingI = settings.regionSettings.clothSettings[state.activityIndex];
        holder.weatherActivityText.setText(clothSettingI.activityName);
    }

    /**
     * Every clothing icon gets the same clothingClickListener. An icon added to ForecastItemViews
     * needs a line here and a case in that listener's switch.
     */
    private void setClothingClickListeners(ForecastItemViews holder) {
        holder.umbrellaIcon.setOnClickListener(clothingClickListener);
        holder.winterCapIcon.setOnClickListener(clothingClickListener);
        holder.capIcon.setOnClickListener(clothingClickListener);
        holder.scarfIcon.setOnClickListener(clothingClickListener);
        holder.winterJacketIcon.setOnClickListener(clothingClickListener);
        holder.raincoatIcon.setOnClickListener(clothingClickListener);
        holder.jacketIcon.setOnClickListener(clothingClickListener);
        holder.thinJacketIcon.setOnClickListener(clothingClickListener);
        holder.winterGlovesIcon.setOnClickListener(clothingClickListener);
        holder.glovesIcon.setOnClickListener(clothingClickListener);
        holder.thinGlovesIcon.setOnClickListener(clothingClickListener);
        holder.winterSweaterIcon.setOnClickListener(clothingClickListener);
        holder.sweaterIcon.setOnClickListener(clothingClickListener);
        holder.shirtIcon.setOnClickListener(clothingClickListener);
        holder.winterPantsIcon.setOnClickListener(clothingClickListener);
        holder.pantsIcon.setOnClickListener(clothingClickListener);
        holder.shortsIcon.setOnClickListener(clothingClickListener);
        holder.snowBootsIcon.setOnClickListener(clothingClickListener);
        holder.bootsIcon.setOnClickListener(clothingClickListener);
        holder.rubberBootsIcon.setOnClickListener(clothingClickListener);
        holder.shoesIcon.setOnClickListener(clothingClickListener);
        holder.thinShoesIcon.setOnClickListener(clothingClickListener);
        holder.sandalsIcon.setOnClickListener(clothingClickListener);
        holder.sunCreamLowIcon.setOnClickListener(clothingClickListener);
        holder.sunCreamIcon.setOnClickListener(clothingClickListener);
        holder.sunCreamHighIcon.setOnClickListener(clothingClickListener);
        holder.sunglassesIcon.setOnClickListener(clothingClickListener);
    }

    /**
     * Maps each icon to a slot of iconSet.visible, and the slots do not follow the holder's order.
     * Raincoat reads slot 0; sweater and shirt read 8 and 9 after the gloves' 10 to 12; boots read
     * 18 while rubber boots read 17; low sun cream reads 23 while medium reads 22. Any change to
     * the catalog's slot layout has to be mirrored in these indices.
     */
    private void bindClothingIcons(ForecastItemViews holder) {
        SettingsHelper.setVisibleOrGone(holder.umbrellaIcon, iconSet.visible[1]);
        SettingsHelper.setVisibleOrGone(holder.winterCapIcon, iconSet.visible[2]);
        SettingsHelper.setVisibleOrGone(holder.capIcon, iconSet.visible[3]);
        SettingsHelper.setVisibleOrGone(holder.scarfIcon, iconSet.visible[4]);
        SettingsHelper.setVisibleOrGone(holder.winterJacketIcon, iconSet.visible[5]);

        SettingsHelper.setVisibleOrGone(holder.raincoatIcon, iconSet.visible[0]);
        SettingsHelper.setVisibleOrGone(holder.jacketIcon, iconSet.visible[6]);
        SettingsHelper.setVisibleOrGone(holder.thinJacketIcon, iconSet.visible[7]);

        SettingsHelper.setVisibleOrGone(holder.winterGlovesIcon, iconSet.visible[10]);
        SettingsHelper.setVisibleOrGone(holder.glovesIcon, iconSet.visible[11]);
        SettingsHelper.setVisibleOrGone(holder.thinGlovesIcon, iconSet.visible[12]);

        SettingsHelper.setVisibleOrGone(holder.sweaterIcon, iconSet.visible[8]);
        SettingsHelper.setVisibleOrGone(holder.shirtIcon, iconSet.visible[9]);

        SettingsHelper.setVisibleOrGone(holder.winterPantsIcon, iconSet.visible[13]);
        SettingsHelper.setVisibleOrGone(holder.pantsIcon, iconSet.visible[14]);
        SettingsHelper.setVisibleOrGone(holder.shortsIcon, iconSet.visible[15]);

        SettingsHelper.setVisibleOrGone(holder.snowBootsIcon, iconSet.visible[16]);
        SettingsHelper.setVisibleOrGone(holder.bootsIcon, iconSet.visible[18]);
        SettingsHelper.setVisibleOrGone(holder.rubberBootsIcon, iconSet.visible[17]);
        SettingsHelper.setVisibleOrGone(holder.shoesIcon, iconSet.visible[19]);
        SettingsHelper.setVisibleOrGone(holder.thinShoesIcon, iconSet.visible[20]);
        SettingsHelper.setVisibleOrGone(holder.sandalsIcon, iconSet.visible[21]);

        SettingsHelper.setVisibleOrGone(holder.sunCreamLowIcon, iconSet.visible[23]);
        SettingsHelper.setVisibleOrGone(holder.sunCreamIcon, iconSet.visible[22]);
        SettingsHelper.setVisibleOrGone(holder.sunCreamHighIcon, iconSet.visible[24]);
        SettingsHelper.setVisibleOrGone(holder.sunglassesIcon, iconSet.visible[25]);

        // The activity label follows showClothes; bindWeatherRow then sets the visibility of the
        // whole clothes layout.
        SettingsHelper.setVisibleOrGone(holder.weatherActivityText, state.showClothes);
    }

    /**
     * Opens a dialog listing the outdoor activities. Picking one sets state.activityIndex, saves
     * it as the region's clothIndex when pageMode is 4, and reloads page 0.
     */
    @Override
    public void onDataChanged() {
        AppLog.instance.log("ShowWeather", "activityButton clicked");
        callbacks.onUserInteraction();

        final int activityCount = settings.regionSettings.clothSettings.length;
        CharSequence[] activityNames = new CharSequence[activityCount];
        // Rows follow WeatherSettings.activityOrder, which needs at least as many entries as
        // clothSettings. Example: with an order of {2, 0, 1}, row 0 shows clothSettings[2]'s name,
        // and tapping it sets activityIndex to 2.
        for(int i = 0;i < settings.regionSettings.clothSettings.length;i++) {
            activityNames[i] = settings.regionSettings.clothSettings[WeatherSettings.activityOrder[i]].activityName;
        }

        // whole thing in dialog box
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.select_outdoor_activity);
        builder.setCancelable(true);

        builder.setItems(activityNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The row position is mapped back through the same order array, so the stored
                // value is a clothSettings index, not a row number.
                state.activityIndex = WeatherSettings.activityOrder[item];
                if(state.pageMode == 4) {
                    settings.regionSettings.clothIndex = state.activityIndex;
                    SettingsHelper.saveSettings(context, settings);
                }
                callbacks.reload(0);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Switches between the full frame and the compact list. It resets the host's sub-show before
     * flipping the flag, saves the flag as weatherCompactView when pageMode is 4, and reloads page
     * 0.
     */
    @Override
    public void onCompactClicked() {
        super.onCompactClicked();
        AppLog.instance.log("ShowWeather", "compactButton clicked");
        callbacks.resetSubShow();
        state.compactView = !state.compactView;
        if(state.pageMode == 4) {
            settings.regionSettings.weatherCompactView = state.compactView;
            SettingsHelper.saveSettings(context, settings);
        }
        callbacks.reload(0);
    }

    /**
     * Opens a chooser that combines time steps and saved locations. The rows are a header, the
     * entryCount time-step entries, then, when locations exist, a second header and one row per
     * location.
     */
    @Override
    public void onButtonBound(Button button) {
        AppLog.instance.log("ShowWeather", "periodButton clicked");
        callbacks.onUserInteraction();

        final int entryCount;
        ArrayList<String> modeStrings = SettingsHelper.toArrayList(getResources().getStringArray(R.array.weatherTimePeriodEntries));
        entryCount = modeStrings.size();
        for (int i = 0; i < modeStrings.size(); i++) {
            // The premium note is appended only to entries for which isNonZero holds, so with
            // isPremium set, entry 0 stays without it.
            if (isPremium && SettingsHelper.isNonZero(i)) modeStrings.set(i, modeStrings.get(i) + context.getString(R.string.premiumNote));
        }
        // Inserting the header at index 0 shifts every entry down by one; the click handler undoes
        // this with which = item - 1.
        modeStrings.add(0, "─── " + context.getString(R.string.choose_time_steps) + " ───");
        if (settings.feedbackSettings.locations.size() > 0) {
            modeStrings.add("─── " + context.getString(R.string.your_location) + " ───");
            for (int i = 0; i < settings.feedbackSettings.locations.size(); i++) {
                String str = settings.feedbackSettings.locations.get(i).name;
                if (isPremium) str += context.getString(R.string.premiumNote);
                modeStrings.add(str);
            }
        }

        CharSequence[] modeStringsArray = modeStrings.toArray(new CharSequence[modeStrings.size()]);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setItems(modeStringsArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Example with entryCount 3 and two locations: row 0 is the header (which -1),
                // rows 1 to 3 are entries (which 0 to 2), row 4 is the location header (which 3,
                // which1 -1), and rows 5 and 6 are locations (which1 0 and 1).
                int which = item;
                --which;
                // skip both header rows to get the location index
                int which1 = item - entryCount - 2;
                // With isPremium set, any location row, or any entry row for which isNonZero
                // holds, opens the upgrade path and logs an analytics event instead of changing
                // the view.
                if (isPremium && (which1 >= 0 || (which >= 0 && SettingsHelper.isNonZero(which)))) {
                    SettingsState fragmentSettings = new SettingsState();
                    fragmentSettings.appSettings = settings;
                    fragmentSettings.inAppInfo = settings.weatherFeature;
                    // Outside a Google Play build this opens the premium preference screen; on
                    // Play builds it shows a get-full-app dialog instead.
                    if (!SettingsHelper.isGooglePlayBuild()) {
                        SettingsFragment.startActivityWithSettings(activity, fragmentSettings, 0, PremiumPreferenceActivity.class);
                    } else {
                        SettingsHelper.showGetFullAppDialog(activity, SettingsHelper.getPremiumFreeMessage(activity));
                    }
                    // The event bundle starts from the install-days data and is tagged with the
                    // preference key wakeupShowWeather.
                    Bundle params = SettingsHelper.createInstallDaysBundle(context);
                    params.putString("preference_key", "wakeupShowWeather");
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    mFirebaseAnalytics.logEvent("my_lock", params);
                } else {
                    callbacks.resetSubShow();

                    // A header row matches neither branch: the sub-show is still reset and page 0
                    // reloaded, but no setting changes.
                    if (which >= 0
                            && which < entryCount) {
                        // The time step is kept in the page state, and it is also saved as
                        // forecastResolution when pageMode is 4.
                        state.viewType = which;
                        if (state.pageMode == 4) {
                            settings.regionSettings.forecastResolution = which;
                            SettingsHelper.saveSettings(context, settings);
                        }
                    } else if (which1 >= 0) {
                        // A location choice is saved whatever the pageMode.
                        settings.feedbackSettings.currentIndex = which1;
                        SettingsHelper.saveSettings(context, settings);
                    }
                    callbacks.reload(0);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the already formatted strings back out of the holder's views, so the result is only
     * meaningful after bindWeatherDetails has filled them. The result has two lines: the
     * temperature, plus " / " and the minimum when showFeelsLike is set; then the feels-like text.
     */
    String getTemperatureText(ForecastItemViews holder) {
        String str = "";
        str += context.getString(R.string.temperature) + ": ";
        str += holder.maxTempText.getText();
        if(showFeelsLike) {
            str += " / " + holder.minTempText.getText();
        }
        str += "\n";
        str += context.getString(R.string.feels_like) + " " + holder.feelsLikeValueText.getText() + "\n";
        return str;
    }

    /**
     * Formats humidity as an integer, a space and a percent sign, where %% is the escaped percent.
     * Example: 65 gives "65 %".
     */
    String getHumidityText() {
        return String.format("%d %%", currentWeather.humidity);
    }

    // ForecastPoint holds wind in km/h; formatWind takes m/s.
    String getWindText() {
        // Speed and gust are each converted and then formatted in the region's wind unit, giving
        // "speed (gust)".
        return String.format("%s (%s)",
                WeatherSettings.formatWind(WeatherSettings.kmhToMs(currentWeather.windSpeed), settings.regionSettings.windSpeedUnit),
                WeatherSettings.formatWind(WeatherSettings.kmhToMs(currentWeather.windGust), settings.regionSettings.windSpeedUnit));
    }

    /**
     * Wires tap-for-details toasts on the wind icon, humidity icon, weather icon and both
     * temperature texts, then the clothing icons, and finally binds currentWeather into the holder
     * through setWeatherAnimation. The toasts read currentWeather when tapped, so they show
     * whatever the field holds at that moment.
     */
    public void setupHolderListeners(ForecastItemViews holder) {
        holder.windIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = getWindText();
                SettingsHelper.showToastAt(context, v, str, 0, 0);
                callbacks.onUserInteraction();
            }
        });
        holder.humidIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = getHumidityText();
                SettingsHelper.showToastAt(context, v, str, 0, 0);
                callbacks.onUserInteraction();
            }
        });
        holder.weatherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tooltip lists the precipitation amount in the region's rain unit, the chance
                // as a rounded percentage only when intensity is non-zero, and the UV index.
                // Example: a precipChance of 0.347 becomes 34.7, rounds to 35 and shows as
                // "(35%)".
                double rainProb = currentWeather.precipChance;
                String str = context.getString(R.string.precipitation) + ": " + WeatherSettings.formatRainfall(currentWeather.precipIntensity, settings.regionSettings.rainVolumeUnit);
                if(currentWeather.precipIntensity != 0) str += " (" + String.format("%d%%", (long)(Math.round(rainProb * 100.0))) + ") ";
                str += "\n";
                str += context.getString(R.string.uvindex) + ": " + currentWeather.uvIndexMax;
                // The UV line shows the maximum alone, or "max / min" when the two differ.
                if(currentWeather.uvIndexMin != currentWeather.uvIndexMax) {
                    str += " / " + currentWeather.uvIndexMin;
                }
                str += "\n";
                SettingsHelper.showToastAt(context, v, str, 0, 0);
                callbacks.onUserInteraction();
            }
        });
        holder.maxTempText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both temperature texts show the same tooltip.
                String str = getTemperatureText(holder);
                SettingsHelper.showToastAt(context, v, str, 0, 0);
                callbacks.onUserInteraction();
            }
        });
        holder.minTempText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = getTemperatureText(holder);
                SettingsHelper.showToastAt(context, v, str, 0, 0);
                callbacks.onUserInteraction();
            }
        });

        setClothingClickListeners(holder);
        setWeatherAnimation(holder);
    }

    /**
     * Fills the holder from one data point, using the region's units and the icon resolver's
     * thresholds, and ends with bindWeatherRow for the clothing part.
     */
    void bindWeatherDetails(ForecastItemViews holder, ForecastPoint weatherData,
                            String locationName, boolean showFeelsLike) {
        String weatherIconName = iconResolver.getIconName(weatherData, settings.regionSettings);
        // The icon is looked up by resource name. getIdentifier returns 0 when no drawable has
        // that name, and the icon is then hidden rather than left showing an earlier image.
        int resId = activity.getResources().getIdentifier(weatherIconName, "drawable", activity.getPackageName());
        if(resId > 0) {
            holder.weatherIcon.setImageResource(resId);
            SettingsHelper.setVisible(holder.weatherIcon, true);
        } else {
            SettingsHelper.setVisible(holder.weatherIcon, false);
        }

        holder.timeOfDayText.setText(locationName);
        holder.timeOfDayText.setTextColor(settings.tutorialSettings.textColor);

        holder.maxTempText.setText(WeatherSettings.formatTemperatureWithUnit(weatherData.tempMax, settings.regionSettings.temperatureUnit, true));
        holder.maxTempText.setTextColor(settings.tutorialSettings.textColor);

        holder.minTempText.setText(WeatherSettings.formatTemperatureWithUnit(weatherData.tempMin, settings.regionSettings.temperatureUnit, true));
        holder.minTempText.setTextColor(settings.tutorialSettings.textColor);
        if(showFeelsLike) {
            SettingsHelper.setVisible(holder.minTempText, true);
        } else {
            SettingsHelper.setVisible(holder.minTempText, false);
            if(state.compactView) SettingsHelper.setVisibleOrGone(holder.feelsLikeLayout,false);
        }

        String feelsLikeText = WeatherSettings.formatTemperatureWithUnit(weatherData.apparentMax, settings.regionSettings.temperatureUnit, true);
        if(showFeelsLike) {
            feelsLikeText += " / " + WeatherSettings.formatTemperatureWithUnit(weatherData.apparentMin, settings.regionSettings.temperatureUnit, true);
        }
        holder.feelsLikeValueText.setText(feelsLikeText);
        holder.feelsLikeValueText.setTextColor(settings.tutorialSettings.textColor);
        // The resolver decides the feels-like row's visibility, overriding the steps above. In
        // compact view the same decision is applied again through setVisibleOrGone.
        boolean showFeelsLikeText = iconResolver.showsFeelsLike(weatherData, settings.regionSettings);
        SettingsHelper.setVisible(holder.feelsLikeLayout, showFeelsLikeText);
        if(state.compactView) SettingsHelper.setVisibleOrGone(holder.feelsLikeLayout,showFeelsLikeText);

        // The very-windy test comes first, so the stronger icon wins when both tests hold; with
        // neither, the wind icon is hidden. The humidity icon below follows the same order.
        if(iconResolver.isVeryWindy(weatherData, settings.regionSettings)) {
            holder.windIcon.setImageResource(R.drawable.w_windy2);
            SettingsHelper.setVisible(holder.windIcon, true);
        } else if(iconResolver.isWindy(weatherData, settings.regionSettings)) {
            holder.windIcon.setImageResource(R.drawable.w_windy_sign);
            SettingsHelper.setVisible(holder.windIcon, true);
        } else {
            SettingsHelper.setVisible(holder.windIcon, false);
        }

        boolean isHumid = iconResolver.isHumid(weatherData, settings.regionSettings);
        if(iconResolver.isVeryHumid(weatherData, settings.regionSettings)) {
            holder.humidIcon.setImageResource(R.drawable.w_humidity2);
            SettingsHelper.setVisible(holder.humidIcon, true);
        } else if(isHumid) {
            holder.humidIcon.setImageResource(R.drawable.w_humidity);
            SettingsHelper.setVisible(holder.humidIcon, true);
        } else {
            SettingsHelper.setVisible(holder.humidIcon, false);
        }

        bindWeatherRow(holder, weatherData);
    }

    /**
     * Logs the call and binds the stored current forecast, location name and feels-like flag into
     * the holder; setupHolderListeners calls this once its listeners are set.
     */
    void setWeatherAnimation(ForecastItemViews holder) {
        AppLog.instance.log("ShowWeather", "setWeatherAnimation");
        bindWeatherDetails(holder, currentWeather, locationName, showFeelsLike);
    }

    /**
     * Shows alert i and chains to the next one. The Next button exists only while i + 1 <
     * alerts.length and opens a fresh dialog for i + 1, so tapping through three alerts builds
     * three dialogs in turn. i must be a valid index into alerts.
     */
    public void showAlertDialog(final int i) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

        Calendar cal = Calendar.getInstance();
        String desc = "";
        desc += alerts[i].title + "\n";
        cal.setTimeInMillis(alerts[i].time);
        // A SimpleDateFormat with the default pattern for the default locale; format takes the
        // long epoch-millisecond times as boxed Numbers.
        Format formatter = new SimpleDateFormat();
        desc += context.getString(R.string.timedd) + " " + formatter.format(alerts[i].time) + "\n";
        desc += context.getString(R.string.expiresdd) + " " + formatter.format(alerts[i].expireTime) + "\n";
        // Regions are joined with ", ", and the line is left out when the array is null or empty.
        if(alerts[i].regions != null && alerts[i].regions.length > 0) {
            desc += context.getString(R.string.regionsdd) + " ";
            for(int j = 0;j < alerts[i].regions.length;j++) {
                if(j > 0) desc += ", ";
                desc += alerts[i].regions[j];
            }
        }
        desc += "\n\n";
        desc += alerts[i].description;
        builder.setMessage(desc);
        if(i + 1 < alerts.length) {
            builder.setNeutralButton(R.string.next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showAlertDialog(i + 1);
                }
            });
        }
        // Close has an empty handler; the dialog is dismissed by the button press itself.
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The website button is added only for a non-empty URL, which the handler opens through
        // SettingsHelper.openWebsite.
        if(alerts[i].url != null && alerts[i].url.length() > 0) {
            builder.setPositiveButton(R.string.website, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SettingsHelper.openWebsite(context, alerts[i].url);
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

}
