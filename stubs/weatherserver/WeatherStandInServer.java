/*
 * STAND-IN for the WeatherKit REST service (https://weatherkit.apple.com/api/v1/weather), which
 * cannot be reached here. It runs on this machine (127.0.0.1, port from the command line or the
 * constructor; 0 = any free port) and answers
 *   GET /api/v1/weather/{lang}/{lat}/{lon}?...&hourlyStart=...
 * with JSON in the format app.weather2.WeatherForecast.parse reads (currentWeather, 48
 * forecastHourly hours, 10 forecastDaily days, weatherAlerts). Every value is computed from the
 * request: latitude, longitude and the start time (hourlyStart, else the clock). No canned data.
 * The request must carry "Authorization: Bearer <ES256 JWT>" signed with the private key whose
 * public key the server holds (and, when set, with the expected "kid"); otherwise 401.
 *
 * Start: java ... weatherserver.WeatherStandInServer PORT [KEY_ID [PUBLIC_KEY_X509_BASE64]]
 * Without a public key it makes a fresh P-256 key pair and prints the app settings to use.
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.DeserializationException;
import io.jsonwebtoken.io.Deserializer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves computed weather over plain HTTP on the loopback interface, where WeatherKit itself uses
 * HTTPS. handle routes each GET request by its path, refuses it unless tokenValid accepts the
 * bearer token, takes the start time from the query and answers with forecastJson. forecastJson
 * builds every value from latitude, longitude and time through Hour, so the same request always
 * gets the same answer.
 */
public class WeatherStandInServer {
    static final String PREFIX = "/api/v1/weather/";
    static final long HOUR = 3600_000L;

    final PublicKey publicKey;
    final String keyId;
    HttpServer server;
    /** Requests answered with a forecast and requests refused, for tests and the console. */
    public volatile int served, refused;

    public WeatherStandInServer(int port, PublicKey publicKey, String keyId) throws IOException {
        this.publicKey = publicKey;
        this.keyId = keyId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's "weatherServerUrl" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/v1/weather";
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(PREFIX)) {
                reply(exchange, 404, "{\"reason\":\"NOT_FOUND\"}");
                return;
            }
            // The language segment parts[0] is never read, so every language gets the same text,
            // whereas WeatherKit uses it to choose the response language.
            String[] parts = path.substring(PREFIX.length()).split("/");
            double lat, lon;
            try {
                lat = Double.parseDouble(parts[1]);
                lon = Double.parseDouble(parts[2]);
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"reason\":\"BAD_REQUEST\"}");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokenValid(auth.substring(7).trim())) {
                refused++;
                reply(exchange, 401, "{\"reason\":\"NOT_ENABLED\"}");
                return;
            }
            // Only hourlyStart is read from the query; dataSets, hourlyEnd, dailyStart and
            // dailyEnd are ignored, and all four data sets always come back, while WeatherKit
            // returns only the data sets named in dataSets.
            long start = parseTime(query(exchange.getRequestURI().getRawQuery(), "hourlyStart"));
            if (start == 0)
                start = System.currentTimeMillis();
            served++;
            reply(exchange, 200, forecastJson(lat, lon, start));
        } catch (RuntimeException e) {
            reply(exchange, 500, "{\"reason\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    boolean tokenValid(String token) {
        try {
            Jws<Claims> jws = Jwts.parserBuilder().setSigningKey(publicKey)
                    .deserializeJsonWith(new FlatJson()).build().parseClaimsJws(token);
            if (!"ES256".equals(jws.getHeader().getAlgorithm()))
                return false;
            // Only the signature, the ES256 algorithm and the kid are checked. Unlike WeatherKit,
            // no iss, iat, exp or sub claim and no team-and-service id in the header is required,
            // though jjwt itself still rejects an exp that has passed.
            return keyId == null || keyId.equals(jws.getHeader().get("kid"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String query(String rawQuery, String name) {
        if (rawQuery == null)
            return null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        }
        return null;
    }

    static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static long parseTime(String s) {
        if (s == null)
            return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
            return f.parse(s.replace("%3A", ":").replace("%2B", "+")).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- the computed weather ----

    /** One hour's weather at a place: a mean set by latitude and season, a daily swing, moving rain and wind. */
    static final class Hour {
        long time;
        double temperature, humidity, wind, gust, chance, intensity;
        int direction, uv;
        boolean daylight;
        String condition;

        Hour(double lat, double lon, long t) {
            time = t;
            double localHour = (((t / (double) HOUR) + lon / 15.0) % 24 + 24) % 24;
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(t);
            double season = Math.cos(2 * Math.PI * (cal.get(Calendar.DAY_OF_YEAR) - 200) / 365.0) * Math.signum(lat);
            double mean = 27 - 0.4 * Math.abs(lat) + 0.2 * Math.abs(lat) * season;
            temperature = round1(mean + 5 * Math.sin(2 * Math.PI * (localHour - 9) / 24));
            humidity = round2(0.6 + 0.25 * Math.cos(2 * Math.PI * localHour / 24));
            double h = t / (double) HOUR;
            wind = round1(2 + 8 * Math.abs(Math.sin(lat * 0.1 + lon * 0.07 + h / 7.0)));
            gust = round1(wind * 1.5);
            direction = (int) ((((lat + lon) * 7 + h * 3) % 360 + 360) % 360);
            chance = round2(0.5 + 0.5 * Math.sin(lon * 0.05 + lat * 0.03 + h / 11.0));
            intensity = chance > 0.7 ? round1((chance - 0.7) * 10) : 0;
            daylight = localHour >= 6 && localHour < 18;
            uv = daylight ? (int) Math.round(Math.max(0, 10 * Math.cos(Math.toRadians(lat)) * Math.sin(Math.PI * (localHour - 6) / 12))) : 0;
            if (intensity > 0)
                condition = temperature < 0 ? "Snow" : "Rain";
            else if (chance > 0.5)
                condition = "Cloudy";
            else if (chance > 0.3)
                condition = "PartlyCloudy";
            else
                condition = "Clear";
        }

        void fields(StringBuilder b, SimpleDateFormat f, String timeName, boolean withChance) {
            b.append('"').append(timeName).append("\":\"").append(f.format(new Date(time))).append('"');
            b.append(",\"conditionCode\":\"").append(condition).append('"');
            b.append(",\"daylight\":").append(daylight);
            if (withChance)
                b.append(",\"precipitationChance\":").append(num(chance));
            b.append(",\"precipitationIntensity\":").append(num(intensity));
            b.append(",\"temperature\":").append(num(temperature));
            b.append(",\"humidity\":").append(num(humidity));
            b.append(",\"windSpeed\":").append(num(wind));
            b.append(",\"windGust\":").append(num(gust));
            b.append(",\"windDirection\":").append(direction);
            b.append(",\"uvIndex\":").append(uv);
        }
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String num(double v) {
        return String.format(Locale.US, "%s", v);
    }

    /** The whole answer for a place, starting at the hour of start. */
    public static String forecastJson(double lat, double lon, long start) {
        SimpleDateFormat f = iso();
        long hour0 = start - start % HOUR;
        Hour now = new Hour(lat, lon, start - start % 60000);
        StringBuilder b = new StringBuilder();
        b.append("{\"currentWeather\":{\"name\":\"CurrentWeather\",\"metadata\":{\"readTime\":\"")
                .append(f.format(new Date(now.time))).append("\",\"latitude\":").append(num(lat))
                .append(",\"longitude\":").append(num(lon)).append("},");
        now.fields(b, f, "asOf", false);
        b.append("},\"forecastHourly\":{\"name\":\"HourlyForecast\",\"hours\":[");
        double maxTemp = -999, minTemp = 999, maxWind = 0;
        for (int i = 0; i < 48; i++) {
            Hour h = new Hour(lat, lon, hour0 + i * HOUR);
            if (i < 24) {
                maxTemp = Math.max(maxTemp, h.temperature);
                minTemp = Math.min(minTemp, h.temperature);
                maxWind = Math.max(maxWind, h.gust);
            }
            b.append(i == 0 ? "{" : ",{");
            h.fields(b, f, "forecastStart", true);
            b.append('}');
        }
        b.append("]},\"forecastDaily\":{\"name\":\"DailyForecast\",\"days\":[");
        long dayStart = hour0 - hour0 % (24 * HOUR);
        for (int d = 0; d < 10; d++) {
            double max = -999, min = 999;
            int uv = 0;
            for (int i = 0; i < 24; i++) {
                Hour h = new Hour(lat, lon, dayStart + d * 24 * HOUR + i * HOUR);
                max = Math.max(max, h.temperature);
                min = Math.min(min, h.temperature);
                uv = Math.max(uv, h.uv);
            }
            Hour noon = new Hour(lat, lon, dayStart + d * 24 * HOUR + 12 * HOUR);
            b.append(d == 0 ? "{" : ",{");
            b.append("\"forecastStart\":\"").append(f.format(new Date(dayStart + d * 24 * HOUR))).append('"');
            b.append(",\"temperatureMax\":").append(num(max)).append(",\"temperatureMin\":").append(num(min));
            b.append(",\"uvIndex\":").append(uv).append(",\"daytimeForecast\":{");
            noon.fields(b, f, "forecastStart", true);
            b.append("}}");
        }
        // one alert, chosen by the coming day's extremes
        String alert = maxTemp >= 30 ? "Heat Advisory" : minTemp <= 0 ? "Frost Warning" : maxWind >= 12 ? "Wind Advisory" : "Special Weather Statement";
        b.append("]},\"weatherAlerts\":{\"name\":\"WeatherAlerts\",\"alerts\":[{\"id\":\"").append(Math.abs((int) (lat * 1000 + lon)))
                .append("\",\"description\":\"").append(alert)
                .append("\",\"issuedTime\":\"").append(f.format(new Date(hour0)))
                .append("\",\"expireTime\":\"").append(f.format(new Date(hour0 + 12 * HOUR)))
                .append("\",\"areaName\":\"").append(String.format(Locale.US, "Area around %.2f, %.2f", lat, lon))
                .append("\",\"severity\":\"moderate\",\"source\":\"Stand-in weather server\"}]}}");
        return b.toString();
    }

    /** Reads the flat JSON objects of a JWT header and claims (strings, numbers, booleans). */
    static final class FlatJson implements Deserializer<Map<String, ?>> {
        @Override
        public Map<String, ?> deserialize(byte[] bytes) throws DeserializationException {
            String s = new String(bytes, StandardCharsets.UTF_8).trim();
            Map<String, Object> map = new LinkedHashMap<>();
            int i = s.indexOf('{') + 1;
            try {
                while (true) {
                    i = skip(s, i);
                    if (s.charAt(i) == '}')
                        return map;
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    int end = s.indexOf('"', i + 1);
                    String key = s.substring(i + 1, end);
                    i = skip(s, s.indexOf(':', end) + 1);
                    if (s.charAt(i) == '"') {
                        StringBuilder v = new StringBuilder();
                        for (i++; s.charAt(i) != '"'; i++) {
                            if (s.charAt(i) == '\\')
                                i++;
                            v.append(s.charAt(i));
                        }
                        map.put(key, v.toString());
                        i++;
                    } else {
                        int e = i;
                        while (e < s.length() && ",}".indexOf(s.charAt(e)) < 0)
                            e++;
                        String raw = s.substring(i, e).trim();
                        Object v = raw.equals("true") ? Boolean.TRUE : raw.equals("false") ? Boolean.FALSE
                                : raw.equals("null") ? null : raw.matches("-?\\d+") ? (Object) Long.valueOf(raw) : Double.valueOf(raw);
                        map.put(key, v);
                        i = e;
                    }
                }
            } catch (RuntimeException e) {
                throw new DeserializationException("not a flat JSON object", e);
            }
        }

        static int skip(String s, int i) {
            while (Character.isWhitespace(s.charAt(i)))
                i++;
            return i;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String keyId = args.length > 1 ? args[1] : "STANDIN_KEY";
        PublicKey publicKey;
        String privateKey = null;
        if (args.length > 2) {
            publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(args[2])));
        } else {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
            gen.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = gen.generateKeyPair();
            publicKey = pair.getPublic();
            privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        }
        WeatherStandInServer server = new WeatherStandInServer(port, publicKey, keyId);
        server.start();
        System.out.println("Stand-in weather server on " + server.baseUrl());
        System.out.println("App settings (preferences file com.gallatra.weatherproof):");
        System.out.println("  weatherServerUrl  = " + server.baseUrl());
        System.out.println("  weatherKeyId      = " + keyId);
        if (privateKey != null)
            System.out.println("  weatherSigningKey = " + privateKey);
        else
            System.out.println("  weatherSigningKey = <the PKCS#8 Base64 private key of the given public key>");
    }
}
