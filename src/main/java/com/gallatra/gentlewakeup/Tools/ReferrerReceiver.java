/*
 * Handles a broadcast carrying a referrer query string. It saves any of the five campaign keys it
 * finds to the app preferences, logs them to Firebase Analytics, and then passes the intent on to
 * CampaignTrackingReceiver. buildReferrerQuery later reads the saved keys back into a URL-encoded
 * referrer parameter.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.settings.SettingsHelper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {

    public static final String[] utmParams = {"utm_campaign", "utm_source", "utm_medium", "utm_term", "utm_content"};

    public static String buildReferrerQuery(Context context) {

        String utm = "";
        SharedPreferences sp = SettingsHelper.getAppPreferences(context);
        for (String key : utmParams) {
            // utm_source is always written, even if never saved, and gets a fixed suffix. For
            // example, saved source x and medium y give
            // "&referrer=utm_source%3Dx_weat%26utm_medium%3Dy", where %3D and %26 are the encoded
            // = and &.
            if (sp.contains(key) || key.equals("utm_source")) {

                if (utm.isEmpty())
                    utm += "&referrer=";
                else
                    utm += "%26";
                String value = sp.getString(key, "");
                if (key.equals("utm_source"))
                    value += "_weat";
                utm += key + "%3D" + value;
            }
        }
        return utm;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        try {
            // Null extras throw here, which skips saving and logging.
            String referrerString = extras.getString("referrer");
            Map<String, String> referrerParams = SettingsHelper.parseQueryString(referrerString);

            SharedPreferences.Editor prefEditor = SettingsHelper.getAppPreferences(context).edit();

            Bundle params = new Bundle();
            for (String key : utmParams) {
                String value = referrerParams.get(key);
                if (value != null) {
                    prefEditor.putString(key, value);

                    params.putString(key, value);
                }
            }
            // apply writes the preferences asynchronously.
            prefEditor.apply();

            FirebaseAnalytics.getInstance(context).logEvent("my_utm", params);

        } catch (UnsupportedEncodingException e) {
            // the campaign receiver below still gets the intent
        }
        catch(NullPointerException e) { // no extras or no referrer
        }
        catch (Exception e) {
        }
        finally {
            // Runs whether or not parsing succeeded, so the campaign receiver always sees the
            // intent.
            new CampaignTrackingReceiver().onReceive(context, intent);
        }
    }
}
