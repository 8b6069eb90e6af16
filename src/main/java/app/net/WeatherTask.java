/*
 * Fetches a URL with a GET request off the main thread and hands the body back on the main thread.
 * execute gives the work to one shared worker thread, get does the request and its error handling,
 * and readAll turns the stream into text. The result is then posted back through a main-looper
 * Handler. bearerToken is read when the request runs and callback when the answer is delivered,
 * not when execute is called.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.AppLog;

/**
 * One HTTP GET of the forecast. It runs on a background thread and hands the response body to
 * callback on the main thread: null for a failed connection or a status other than 200. A
 * non-empty bearerToken is sent as "Authorization: Bearer <token>".
 */
public class WeatherTask {
    static final int TIMEOUT_MILLIS = 15000;
    /**
     * Shared by every instance and single-threaded, so requests run one after another in the order
     * execute was called.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public String bearerToken;
    public HttpCallback callback;

    public void execute(final URL url) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String response = get(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // callback is read at delivery, so one set to null before then drops the
                        // response.
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                });
            }
        });
    }

    String get(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null && !bearerToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            // getResponseCode sends the request; a timeout or connection error lands in the
            // IOException branch.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                AppLog.logger.log("ShowWeather", "weather request failed with HTTP " + status);
                return null;
            }
            return readAll(connection.getInputStream());
        } catch (IOException e) {
            AppLog.logger.log("ShowWeather", "weather request failed: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including a non-200 status and an exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server names.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }
}
