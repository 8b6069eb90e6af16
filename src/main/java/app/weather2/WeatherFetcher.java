/*
 * Loads a weather forecast for a location, preferring the copy cached in SharedPreferences and
 * otherwise requesting a fresh one from the server. load reads the stored JSON (or the bundled
 * demo resource for the demo location), parses it into cachedForecast and asks needsRefresh
 * whether to call fetchFromServer. fetchFromServer signs an ES256 JWT, builds the query URL and
 * hands both to a WeatherTask with this object as its callback. onResponse parses the reply,
 * writes the JSON, fetch time and location back to the preferences, and reports to the listener.
 * The listener, context and request location are fields set by load and fetchFromServer, so load
 * must run before a fetch or response.
 */
package app.weather2;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.SettingsHelper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import logging.AppLog;
import app.net.HttpCallback;
import app.net.WeatherTask;
import location.ErrorInfo;

public class WeatherFetcher implements HttpCallback
{
    /**
     * Holds the cached forecast JSON, its fetch time and location, and the server and signing
     * settings read in fetchFromServer.
     */
    SharedPreferences prefs;
    /**
     * PKCS#8 EC private key bytes, parsed again on every fetch to sign the bearer token;
     * signingKey produces them from the settings.
     */
    byte[] privkey;
    final boolean useDemo = false;
    /** Settings keys (app preferences) of the weather server, the signing key and its ids; the defaults are the code's placeholders. */
    public static final String SERVER_URL = "weatherServerUrl", SIGNING_KEY = "weatherSigningKey", KEY_ID = "weatherKeyId", TEAM_ID = "weatherTeamId", SERVICE_ID = "weatherServiceId";

    /**
     * Set by load; when null, results are not reported.
     */
    ForecastListener listener;
    /**
     * Forecast parsed from preferences by the last load; onResponse falls back to it when the
     * network reply is null.
     */
    WeatherForecast cachedForecast;
    Context context;
    /**
     * Location of the request in flight, set by fetchFromServer and handed to the parser in
     * onResponse.
     */
    ErrorInfo location;
    /**
     * Shared formatter; fetchFromServer switches it to UTC before formatting the hourly window
     * bounds.
     */
    SimpleDateFormat isoFormat = SettingsHelper.createIsoDateFormat();

    public WeatherFetcher(SharedPreferences prefs, byte[] privkey)
    {
        this.prefs = prefs;
        this.privkey = privkey;
    }

    /**
     * Receives the HTTP body, or null when the request produced none. A reply that parses is
     * stored and delivered; one that fails to parse delivers null even when a cached forecast
     * exists, while a null body falls back to cachedForecast. The listener's second argument is
     * true only when output was null.
     */
    @Override
    public void onResponse(String output)
    {
        AppLog.logger.log("ShowWeather", "onHttpResponse response is empty: " + (output == null || output.isEmpty()));

        WeatherForecast fc = null;
        if (output != null) {
            WeatherForecast parsed = new WeatherForecast();
            // parse also sets parsed.location to the request location, which is what gets saved
            // below.
            boolean initSuccess = parsed.parse(output, location, context);
            AppLog.logger.log("ShowWeather", "onHttpResponse initSuccess: " + initSuccess);
            if (initSuccess) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("WeatherForecast", parsed.rawJson);
                // isStale measures staleness from this timestamp.
                editor.putLong("WeatherForecastTime", System.currentTimeMillis());
                parsed.location.save(editor, "WeatherForecastLocation");
                editor.apply();
                fc = parsed;
            }
        } else {
            if (cachedForecast != null)
                fc = cachedForecast;
        }
        if(listener!=null)
            listener.onForecastLoaded(fc, output == null);
    }

    /**
     * Stale means more than ten minutes (10*60*1000 ms) since the last stored fetch, measured in
     * either direction so a clock moved backwards also counts; a missing timestamp reads as 0 and
     * is therefore stale. The demo location is never stale.
     */
    public boolean isStale(WeatherForecast f, ErrorInfo location)
    {
        long time = prefs.getLong("WeatherForecastTime", 0);
        return Math.abs(System.currentTimeMillis() - time) > 10 * 60 * 1000 && ! "Hawaii (Demo)".equalsIgnoreCase(location.name);
    }

    /**
     * Resets cachedForecast, then rebuilds it from the stored JSON, or from the raw resource named
     * demo when the location is the demo one. The stored location, not the requested one, is
     * attached to the cached forecast so needsRefresh can measure how far the user moved. If a
     * refresh is needed the listener is called later from onResponse; otherwise it is called at
     * once with the cached forecast.
     */
    public void load(ErrorInfo location, ForecastListener listener, Context c, boolean mayFetch)
    {
        context = c;
        this.listener = listener;
        String response = prefs.getString("WeatherForecast", "");

        cachedForecast = null;

        if ("Hawaii (Demo)".equalsIgnoreCase(location.name)) {
            try {
                // If reading the demo resource fails, response keeps whatever JSON was stored.
                InputStream stream = c.getResources().openRawResource(SettingsHelper.getRawResourceId(c, "demo"));
                byte[] bytes = new byte[stream.available()];
                stream.read(bytes);
                response = new String(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!response.isEmpty()) {
            AppLog.logger.log("", "stored WeatherForecast found");

            ErrorInfo storedLoc = ErrorInfo.load(prefs, "WeatherForecastLocation");
            // The parsing constructor sets valid from parse, which is false for malformed JSON or
            // a reply without hourly data.
            WeatherForecast storedWeather = new WeatherForecast(response, storedLoc, context);
            if (storedWeather.valid)
                cachedForecast = storedWeather;
            else
            {
                AppLog.logger.log("", "Init weatherForecast not successfull, setting mWeatherForecast to null");
                cachedForecast = null;
            }
        }

        if(needsRefresh(cachedForecast, mayFetch, location))
        {
            fetchFromServer(location);
        }else{
            AppLog.logger.log("","stored WeatherForecast can be used");
            if(this.listener!=null)
                this.listener.onForecastLoaded(cachedForecast, false);
        }
    }


    /**
     * True whenever there is no forecast. Otherwise, unless AppLog.offlineMode is set, true when
     * the stored data is stale or, for a non-demo location with fetching allowed, when distanceTo
     * between the requested and forecast locations exceeds 10000. mayFetchFromServer gates only
     * the distance check. Example: cached five minutes ago, moved 12 km, mayFetch true gives a
     * refresh; the same with mayFetch false does not.
     */
    public boolean needsRefresh(WeatherForecast wf, boolean mayFetchFromServer, ErrorInfo loc)
    {
        return wf==null || ( (isStale(wf, loc) || (!"Hawaii (Demo)".equalsIgnoreCase(loc.name) && loc.toLocation().distanceTo(wf.location.toLocation()) > 10000 && mayFetchFromServer )) && !AppLog.offlineMode);
    }

    /**
     * Records the request location for onResponse, signs a bearer token, builds the request URL
     * and starts a WeatherTask whose reply arrives through onResponse. It reads context, so load
     * must have run first.
     */
    void fetchFromServer(ErrorInfo loc)
    {
        location = loc;
        String jws = "";
        try {
            // Any failure parsing the key or signing is logged and leaves jws as the empty string.
            PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(privkey);
            KeyFactory kf = KeyFactory.getInstance("EC");
            PrivateKey privateKey = kf.generatePrivate(ks);

            // The header carries the key id and a team.service id; the issuer is the team id, the
            // subject the service id, and the token expires 600 minutes after issue. Missing
            // settings fall back to the placeholder strings.
            jws = Jwts.builder()
                    .setHeaderParam("alg", "ES256")
                    .setHeaderParam("kid", prefs.getString(KEY_ID, "YOUR_KEY_ID"))
                    .setHeaderParam("id", prefs.getString(TEAM_ID, "YOUR_TEAM_ID") + "." + prefs.getString(SERVICE_ID, "YOUR_SERVICE_ID"))
                    .setIssuer(prefs.getString(TEAM_ID, "YOUR_TEAM_ID"))
                    .setIssuedAt(new Date(System.currentTimeMillis()))
                    .setExpiration(new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(600)))
                    .setSubject(prefs.getString(SERVICE_ID, "YOUR_SERVICE_ID"))
                    .signWith(privateKey, SignatureAlgorithm.ES256).compact();
        } catch (Exception e) {
            AppLog.logger.log("ShowWeather", "jws exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        // The locale's country code is sent both as countryCode and as country, and the default
        // time zone id as timezone.
        String loc_ = context.getResources().getConfiguration().locale.getCountry();
        String tz = TimeZone.getDefault().getID();
        // The hourly window runs from now to 48 hours ahead, both ends formatted in UTC.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        String startTime = isoFormat.format(now);
        now.setTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(48));
        String endTime = isoFormat.format(now);

        try {

            // Locale.US keeps a decimal point in %f whatever the device locale; %f prints six
            // decimals, so 19.5 becomes 19.500000. The path is base URL, language, latitude,
            // longitude.
            String s = String.format(Locale.US, "%s/%s/%f/%f?dataSets=currentWeather,forecastDaily,forecastHourly,weatherAlerts" +
                            "&timezone=%s&countryCode=%s&country=%s&hourlyStart=%s&hourlyEnd=%s"
                    ,prefs.getString(SERVER_URL, "https://weatherkit.apple.com/api/v1/weather"),"en",location.latitude,location.longitude, tz, loc_, loc_, startTime, endTime);
            AppLog.logger.log("ShowWeather","s: " + s);
            URL url = new URL(s);

            AppLog.logger.log("ShowWeather", "getWeatherFromServer: " + String.valueOf(location.latitude) + " " + String.valueOf(location.longitude));
            WeatherTask wt = new WeatherTask();
            // The token is empty here when signing failed above.
            wt.bearerToken = jws;
            wt.callback = this;
            AppLog.logger.log("ShowWeather", "bearerToken: != null:" + String.valueOf(wt.bearerToken != null));
            wt.execute(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The PKCS#8 signing key from the settings (default: the code's placeholder). A key that is
     * not Base64 gives no bytes, so signing fails and the request goes without a token.
     */
    public static byte[] signingKey(SharedPreferences prefs, String placeholder)
    {
        try {
            // Flag 0 is Base64.DEFAULT.
            return android.util.Base64.decode(prefs.getString(SIGNING_KEY, placeholder), 0);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
