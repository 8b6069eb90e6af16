/*
 * Formats and parses ISO 8601 timestamps with a zone suffix on top of SimpleDateFormat. The base
 * pattern covers the date and time. format appends the zone offset by hand, and parse reads the
 * date and time as UTC and then subtracts the offset that follows them. parse changes this
 * instance's time zone for a moment and restores it in finally.
 */
package app.settings;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 date and time for devices before API 24, where SimpleDateFormat has no "X" pattern:
 * the same as "yyyy-MM-dd'T'HH:mm:ssX". Formatting writes "Z" for UTC and "+hh" otherwise;
 * parsing accepts "Z", "+hh", "+hhmm" and "+hh:mm".
 */
public class IsoDateFormat extends SimpleDateFormat {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public IsoDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        super.format(date, toAppendTo, pos);
        // Offset at this instant, so daylight saving is included; e.g. -19800000 ms gives -330
        // minutes.
        int offsetMinutes = getTimeZone().getOffset(date.getTime()) / 60000;
        if (offsetMinutes == 0) {
            toAppendTo.append('Z');
        } else {
            // Like "X": whole hours only, any fraction of an hour is left out.
            int hours = Math.abs(offsetMinutes) / 60;
            toAppendTo.append(offsetMinutes < 0 ? '-' : '+');
            if (hours < 10) {
                toAppendTo.append('0');
            }
            toAppendTo.append(hours);
        }
        return toAppendTo;
    }

    @Override
    public Date parse(String text, ParsePosition pos) {
        TimeZone zone = getTimeZone();
        Date local;
        // The date and time are read as UTC, then moved by the offset that follows them.
        setTimeZone(UTC);
        try {
            local = super.parse(text, pos);
        } finally {
            setTimeZone(zone);
        }
        if (local == null) {
            return null;
        }
        // super.parse stopped right after the seconds; the zone must follow there.
        int index = pos.getIndex();
        // A time without a zone is rejected rather than taken as local time.
        if (index >= text.length()) {
            pos.setErrorIndex(index);
            return null;
        }
        char sign = text.charAt(index);
        if (sign == 'Z' || sign == 'z') {
            pos.setIndex(index + 1);
            return local;
        }
        if (sign != '+' && sign != '-') {
            pos.setErrorIndex(index);
            return null;
        }
        int i = index + 1;
        int hours = readTwoDigits(text, i);
        if (hours < 0) {
            pos.setErrorIndex(i);
            return null;
        }
        i += 2;
        int minutes = 0;
        // The colon is optional, so "+0530" and "+05:30" both give 330 minutes; with only "+05"
        // the minutes stay 0.
        if (i < text.length() && text.charAt(i) == ':') {
            i++;
        }
        int readMinutes = readTwoDigits(text, i);
        if (readMinutes >= 0) {
            minutes = readMinutes;
            i += 2;
        }
        // E.g. "+05:30": (5 * 60 + 30) * 60000 = 19800000 ms.
        long offset = (hours * 60L + minutes) * 60000L;
        if (sign == '-') {
            offset = -offset;
        }
        pos.setIndex(i);
        // Wall time read as UTC minus the offset gives the real instant: 10:00 at +02 becomes
        // 08:00 UTC.
        return new Date(local.getTime() - offset);
    }

    private static int readTwoDigits(String text, int index) {
        if (index + 2 > text.length()
                || !Character.isDigit(text.charAt(index)) || !Character.isDigit(text.charAt(index + 1))) {
            return -1;
        }
        return (text.charAt(index) - '0') * 10 + (text.charAt(index + 1) - '0');
    }
}
