/*
 * Shows one page of countdown tiles inside a FlowLayout, and SettingsHelper.drawCountdownImage
 * draws each tile into its ImageView. Which entries a page shows depends on the compact flag and
 * the mode. Compact puts every entry on one page, modeSecond puts three per page, and otherwise
 * each page shows a single entry. onCreateView inflates the tiles and attaches their click
 * handlers, then calls refreshCountdowns. That method keeps the earliest timestamp the tiles
 * report and, in two modes, reposts itself on the list for that moment. onPause cancels the
 * pending redraw and onResume redraws.
 */
package app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.countdown.Countdown;

import app.settings.FrameCallback;

import app.settings.SettingsHelper;

import com.gallatra.gentlewakeup.Tools.FlowLayout;
import com.gallatra.weatherproof.R;

import java.util.Calendar;

import logging.AppLog;

public class CountdownFragment extends BasePageFragment {
    TextView titleView;
    View mainFrame;
    FlowLayout countdownList;
    /**
     * Pages in modeSecond hold itemsPerPage - 1, which is three tiles, not four.
     */
    final int itemsPerPage = 4;

    /**
     * Earliest event time reported during the current refresh, or -1 while none has been reported.
     * It is reset at the start of every refresh.
     */
    long nextUpdateTime;
    /**
     * Posted on countdownList so the redraw runs on the view's message queue. onPause removes it
     * so nothing stays pending while the page is paused.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshCountdowns();
        }
    };

    /**
     * Outside compact mode a page normally has one tile, or none when the list is empty. In
     * modeSecond it has the remaining entries, capped at three: with 7 entries, page 2 gets min(3,
     * 7 - 6) = 1.
     */
    private int visibleCount() {
        if (state.compact) {
            return state.countdowns.entries.size();
        } else {
            int retval = Math.min(1, state.countdowns.entries.size());
            if (state.mode == SettingsHelper.modeSecond) {
                retval = Math.min(itemsPerPage - 1, state.countdowns.entries.size() - position * (itemsPerPage - 1));
            }
            return retval;
        }
    }

    /**
     * Maps a tile slot on this page to an index into state.countdowns.entries. For example, page
     * 1, slot 2 in modeSecond gives 1*3 + 2 = 5.
     */
    private int toDataIndex(int layoutIndex) {
        if (state.compact) {
            return layoutIndex;
        } else {
            int retval = position;
            if (state.mode == SettingsHelper.modeSecond) {
                // Create one page for every three tiles
                retval = position * (itemsPerPage - 1) + layoutIndex;
            }
            return retval;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when init never ran, matching onCreateView, which then builds no list.
        if (activity != null) refreshCountdowns();
    }

    @Override
    public void onPause() {
        if (countdownList != null) countdownList.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        callbacks.openCountdownChooser();
    }

    @Override
    public void onCompactClicked() {
        super.onCompactClicked();
        AppLog.instance.log("Countdown", "compactButton clicked");

        // Flips compact in the shared state. It reloads from page 0 because the page count and the
        // entry positions both change with compact.
        callbacks.resetSubShow();
        state.compact = !state.compact;

        // The flag is persisted only when pageMode is 4 or on the Google Play build. Otherwise the
        // toggle lasts only as long as the state object.
        if (state.pageMode == 4 || SettingsHelper.isGooglePlayBuild()) {
            settings.proSettings.compactCountdowns = state.compact;
            SettingsHelper.saveSettings(context, settings);
        }
        callbacks.reload(0);
    }

    void refreshCountdowns() {
        Calendar calendar = Calendar.getInstance();
        nextUpdateTime = -1;
        int n = visibleCount();
        for (int i = 0; i < n; i++) {
            // slot is the child position in the FlowLayout and index is the data entry. The
            // callback needs the slot to find the right ImageView.
            final int slot = i;
            final int index = toDataIndex(i);
            Countdown countdown = state.countdowns.entries.get(index);
            SettingsHelper.drawCountdownImage(context, calendar, countdown, 0, true, state.mode, new FrameCallback() {

                @Override
                public void onFrame(int imageViewId, Bitmap frame) {
                    View childLayout = countdownList.getChildAt(slot);
                    // If no child exists at that slot, the frame is dropped.
                    if (childLayout != null) {
                        ((ImageView)childLayout.findViewById(imageViewId)).setImageBitmap(frame);
                    }
                }

                @Override
                public void onTimestamp(long nextStamp) {
                    // Refresh the layout shortly after the next event takes place
                    if (nextUpdateTime == -1 || nextStamp < nextUpdateTime) {
                        nextUpdateTime = nextStamp;
                    }
                }
            });
        }

        // A follow-up redraw is scheduled only in lastPageIndex or defaultRepeat mode. The delay
        // is measured from the start of this refresh: an event at start + 90000 ms reposts after
        // 90 s.
        if (state.mode == SettingsHelper.lastPageIndex || state.mode == SettingsHelper.defaultRepeat) {
            Log.d("", "nextUpdate: " + (nextUpdateTime - calendar.getTimeInMillis()));
            // Removing the earlier post first keeps at most one refresh pending.
            countdownList.removeCallbacks(refreshTask);
            // Without any reported event there is nothing to schedule
            if (nextUpdateTime != -1) {
                countdownList.postDelayed(refreshTask, nextUpdateTime - calendar.getTimeInMillis());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup retval = (ViewGroup) inflater.inflate(R.layout.wakeupshow_countdown_viewpager, container, false);

        // Without init, the bare layout is returned with no title and no tiles.
        if (activity == null) {
            return retval;
        }

        titleView = (TextView) retval.findViewById(R.id.titleText);
        mainFrame = retval.findViewById(R.id.timeOfDayMainFrame);
        countdownList = (FlowLayout) retval.findViewById(R.id.countdownListLayout);

        titleView.setTextColor(settings.tutorialSettings.textColor);
        SettingsHelper.scaleViewLayout(mainFrame, SettingsHelper.getScaleFactor(displayMetrics));

        // A selecting mode gets the chooser title, "none" gets the generic title, and any other
        // mode value is shown as its display entry from the paired arrays.
        if (isSelecting()) {
            titleView.setText(R.string.select_your_countdown);
        } else if ("none".equals(state.countdowns.mode)) {
            titleView.setText(R.string.your_countdowns);
        } else {
            String entry = SettingsHelper.findEntryForValue(state.countdowns.mode,
                    getResources().getStringArray(R.array.countdownModeEntries),
                    getResources().getStringArray(R.array.countdownModeValues));
            titleView.setText(entry);
        }
        // An empty list overrides the title with one of two messages, chosen by whether
        // proSettings holds any countdowns. No tiles are built and no refresh is scheduled.
        if (state.countdowns.entries.size() == 0) {
            if (settings.proSettings.countdowns.size() > 0) {
                titleView.setText(R.string.no_counters_memorial_day);
            } else {
                titleView.setText(R.string.no_counters_defined);
            }
        } else {
            int n = visibleCount();
            for (int i = 0; i < n; i++) {
                final int index = toDataIndex(i);
                View countdownLayout = inflater.inflate(R.layout.image_countdown, retval, false);
                countdownLayout.setPadding(50, 0, 50, 50);
                SettingsHelper.scaleViewLayout(countdownLayout, SettingsHelper.getScaleFactor(displayMetrics));

                // The tag holds the data index, not the slot, so a click reports the entry itself.
                countdownLayout.setTag(index);
                countdownList.addView(countdownLayout);

                countdownLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In a selecting mode the click returns the entry index as "selectAnswer"
                        // and closes the activity. In lastPageIndex mode it opens the editor, and
                        // in other modes it is ignored.
                        if (isSelecting()) {
                            Intent result = new Intent();
                            result.putExtra("selectAnswer", ((Integer) v.getTag()).intValue());
                            activity.setResult(Activity.RESULT_OK, result);
                            activity.finish();
                        } else if (state.mode == SettingsHelper.lastPageIndex) {
                            callbacks.editCountdown((Integer) v.getTag());
                        }
                    }
                });
            }
            // Runs only after every tile has been added, so getChildAt(slot) in onFrame can find
            // its target.
            refreshCountdowns();
        }

        return retval;
    }

    /**
     * True in defaultCount and modeSecond, where tapping a tile picks a countdown instead of
     * editing it.
     */
    private boolean isSelecting() {
        return state.mode == SettingsHelper.defaultCount || state.mode == SettingsHelper.modeSecond;
    }

    @Override
    public int getIconRes() {
        return R.drawable.plus;
    }

    @Override
    public int getTitleRes() {
        return state.titleRes;
    }

    /**
     * Creating and editing are offered only in lastPageIndex mode, the same mode in which tile
     * clicks open the editor.
     */
    @Override
    public boolean allowsCreate() {
        return state.mode == SettingsHelper.lastPageIndex;
    }

    @Override
    public boolean allowsEdit() {
        return state.mode == SettingsHelper.lastPageIndex;
    }

    @Override
    public void onAddPressed() {
        // Opens the app settings for the countdowns feature.
        callbacks.openAppSettings(settings.countdownsFeature);
    }
}
