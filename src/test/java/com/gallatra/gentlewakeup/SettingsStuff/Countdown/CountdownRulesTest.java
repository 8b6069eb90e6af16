/*
 * Tests two rules of the countdown screens with CountdownJobsTest's static helpers, which share
 * its startedWith field and looper idling. Without the countdowns purchase, the repeat row opens
 * no list of its own. Importing from the clipboard skips a link whose checksum no longer matches
 * its text and keeps the valid links.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import static com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownJobsTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import com.gallatra.weatherproof.R;

/**
 * Rules the countdown screens rest on: the premium lock of the countdown settings, and the
 * checksum that guards shared links when a list is imported.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownRulesTest {

    /** Purchases made by a test's own call stay in the billing stand-in until cleared. */
    @org.junit.Before
    @org.junit.After
    public void forgetPurchases() {
        com.android.billingclient.api.BillingClient.clearTestPurchases();
    }

    @Test
    public void repeatStaysLockedWithoutThePurchase() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        storeCountdown("Exam", "countdown_beach_4_1", year + 1, Calendar.JULY, 4);
        CountdownListActivity list = openListFromHub();
        CountdownEasyActivity easy = openFirstRow(list);
        click(easy.fragment2, "settings");
        CountdownSettingsActivity settings = start(CountdownSettingsActivity.class, next(easy, CountdownSettingsActivity.class));

        ListPreference repeat = (ListPreference) settings.fragment3.findPreference("countdownRepeat");
        click(settings.fragment3, "countdownRepeat");
        // Tapping the repeat row shows no list dialog. The latest dialog is a different one, and
        // repeat keeps the value "no".
        assertFalse(repeat.getDialog() != null && repeat.getDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertNotSame(repeat.getDialog(), offer);
        assertEquals("no", settings.fragment3.settings.countdown.repeat);
    }

    @Test
    public void importSkipsALinkWhoseChecksumFails() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        storeCountdown("Alpha", "countdown_beach_4_1", year + 1, Calendar.JULY, 4);
        storeCountdown("Beta", "countdown_beach_1_1", year + 1, Calendar.AUGUST, 5);
        CountdownListActivity list = openListFromHub();

        // export: Transfer → Export shares every countdown as a link
        list.findViewById(R.id.extraButton2).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent share = Shadows.shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String exported = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(exported, exported.contains("Alpha") && exported.contains("Beta"));
        // someone edits the second link's text on the way
        String tampered = exported.replace("Beta", "Gamma");

        // The altered text is put on the clipboard, which the import reads.
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("countdowns", tampered));
        list.findViewById(R.id.extraButton2).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        // keep the old ones when asked
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        String rows = rows(list);
        // Alpha and Beta stay and only Alpha is added again, because the altered Gamma link fails
        // its checksum. Splitting "Alpha|Beta|Alpha|" on '|' drops the trailing empty part and
        // gives 3.
        assertTrue(rows, rows.startsWith("Alpha - ") && rows.contains("|Beta - ") && rows.contains("|Alpha - "));
        assertFalse(rows, rows.contains("Gamma"));
        assertEquals(3, rows.split("\\|").length);

        // a clipboard without any link imports nothing and asks nothing about the old ones
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "see you at the party"));
        list.findViewById(R.id.extraButton2).performClick();
        idle();
        Dialog transfer = ShadowDialog.getLatestDialog();
        ((AlertDialog) transfer).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        // With no link on the clipboard, no further dialog opens: the latest dialog is still the
        // transfer one, and the rows are unchanged.
        assertSame(transfer, ShadowDialog.getLatestDialog());
        assertEquals(rows, rows(list));
    }
}
