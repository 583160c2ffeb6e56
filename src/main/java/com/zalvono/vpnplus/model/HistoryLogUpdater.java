/*
 * Parses date text by trying three US-locale formats in turn: first 12-hour with an AM/PM marker,
 * then 24-hour, then the MEDIUM date-time style. The first success wins, and null means none
 * matched.
 */
package com.zalvono.vpnplus.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HistoryLogUpdater {

    /**
     * Fixed to Locale.US so month names and AM/PM markers parse the same under any device locale;
     * SimpleDateFormat is not thread-safe, and the Date deserializer makes a new instance per
     * call.
     */
    private DateFormat en12hrFormat = new SimpleDateFormat("MMM d, y h:mm:ss a", Locale.US);
    private DateFormat en24hrFormat = new SimpleDateFormat("MMM d, y HH:mm:ss", Locale.US);
    private DateFormat enDefaultFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);

    public static HistoryLogUpdater newInstance() {
        return new HistoryLogUpdater();
    }

    public Date parseDateString(String dateString) {
        // avoid using localized string
        Date result;
        try {
            result = en12hrFormat.parse(dateString);
            return result;
        } catch (ParseException e) {
        }

        try {
            result = en24hrFormat.parse(dateString);
            return result;
        } catch (ParseException e) {
        }

        try {
            result = enDefaultFormat.parse(dateString);
            return result;
        } catch (ParseException e) {
        }
        // return null if all failed
        return null;
    }
}
