package com.zenlatec.classes;
import android.app.Application;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

////////////////// RouteMobile common data /////////////////////
public class Common extends Application {

    /**
     * Fixed locale, so AM/PM markers and digits in formatted and parsed text stay English whatever
     * the device locale.
     */
    public static Locale USA = new Locale("en", "US");
    /**
     * Passed to ErrorLog.LogError by the date helpers.
     */
    public static boolean Debugging = false;

    // Date display format setting, e.g. "dd/mm/yyyy"
    public static String RM_DateFormat;

    /**
     * Hours after midnight that still count as the previous invoice day. Zero turns the shift off.
     */
    public static int RouteMobileInvoiceDateExtendedHours = 0;

    /**
     * Parses "MM/dd/yyyy hh:mm:ss a" text. No locale is passed, so the AM/PM marker is matched
     * against the device default locale. Returns null, after logging, for null or unreadable text.
     */
    public static Date GetDateTimeFromDatabaseString(String sDateTime) {

        Date dt = null;
        try {
            SimpleDateFormat s;

            s = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

            dt = s.parse(sDateTime);

        } catch (Exception ex) {
            String method = "Common.GetDateTimeFromDatabaseString";
            ErrorLog.LogError(ex, method, Debugging);
        }

        return dt;
    }

    /**
     * Unreadable text gives "", because the parse yields null and GetDateTimeAsString maps null to
     * "".
     */
    public static String GetFormattedDateTimeStringFromDatabaseText(String sDateTime, boolean Show_Full_Leading_Zero_Date) {

        String r;

        try {
            Date dtInvoiceDate = GetDateTimeFromDatabaseString(sDateTime);

            r = GetDateTimeAsString(dtInvoiceDate, Show_Full_Leading_Zero_Date, true);

        } catch (Exception ex)
        {
            String method = "Common.GetFormattedDateTimeStringFromDatabaseText";
            ErrorLog.LogError(ex, method, Debugging);
            // Return blank date so as not to crash the app
            r = "";
        }

        return r;
    }

    /**
     * Returns null for "", "0", any of the Jan 1 1900 spellings, null input, or text matching
     * neither the given format nor the format with ":ss" removed. Failures are logged, never
     * thrown.
     */
    public static Date GetDateTimeFromStringSupplyFormat(String sDateTime, String DateTimeFormat) {

        Date dt = null;
        try {
            SimpleDateFormat s;
            if ("".equals(sDateTime) || "0".equals(sDateTime)) {
                // just return null
            } else {

                s = new SimpleDateFormat(DateTimeFormat, USA);

                if (IsDateStringJan11900(sDateTime)) {
                    // Just return null for dates that are not set
                } else {
                    try {

                        dt = s.parse(sDateTime);

                    } catch (Exception ex) {
                        // try without seconds
                        DateTimeFormat = DateTimeFormat.replace(":ss", "");

                        // For example, "MM/dd/yyyy hh:mm:ss a" is retried as "MM/dd/yyyy hh:mm a",
                        // so a value stored without seconds still parses.
                        s = new SimpleDateFormat(DateTimeFormat, USA);

                        dt = s.parse(sDateTime);
                    }
                }
            }
        } catch (Throwable ex) {
            // Catching Throwable keeps any failure, including one from the second parse attempt,
            // from reaching the caller.
            dt = null;
            String method = "Common:GetDateTimeFromStringSupplyFormat";
            ErrorLog.LogError(ex.getMessage(), method, false);
        }

        return dt;
    }

    /**
     * Converts dd/mm/yyyy text to MM/dd/yyyy with zero-padded day and month, e.g. "5/3/yyyy"
     * becomes "03/05/yyyy". In any other display format the text is returned unchanged and
     * unpadded. RM_DateFormat must not be null.
     */
    public static String GetDateForDatabaseFromString(String TextDate) {
        String[] t;

        if ("dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            // In dd/mm mode, text with fewer than two slashes throws
            // ArrayIndexOutOfBoundsException.
            t = TextDate.split("/");

            if (t[0].length() < 2) {
                t[0] = "0" + t[0];
            }
            if (t[1].length() < 2) {
                t[1] = "0" + t[1];
            }

            TextDate = t[1] + "/" + t[0] + "/" + t[2];
        }

        return TextDate;
    }

    /**
     * Matches only these four spellings of the unset-date value. Any extra text, such as a time
     * part, does not match.
     */
    public static boolean IsDateStringJan11900(String sDate) {
        boolean bIsJan11900 = false;

        if ("1/1/1900".equals(sDate)) {
            bIsJan11900 = true;
        } else if ("01/01/1900".equals(sDate)) {
            bIsJan11900 = true;
        } else if ("01/1/1900".equals(sDate)) {
            bIsJan11900 = true;
        } else if ("1/01/1900".equals(sDate)) {
            bIsJan11900 = true;
        }

        return bIsJan11900;
    }

    /**
     * Returns local midnight of the same calendar day, or null for null.
     */
    public static Date DateOnly(Date d) {
        // returns date only to remove hours and minutes

        if (d == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        SimpleDateFormat s;

        s = new SimpleDateFormat("MM/dd/yyyy", USA);
        // Date(String) reads slash-separated numbers as month/day/year in local time, so the
        // pattern must stay MM/dd/yyyy for the round trip to keep the same day. The result is
        // local midnight.
        String dbDate = s.format(cal.getTime());

        // now convert back to dateTime
        return new Date(dbDate);
    }

    /**
     * Returns local midnight of today.
     */
    public static Date GetTodaysDate() {

        Calendar cal = Calendar.getInstance();

        SimpleDateFormat s;

        s = new SimpleDateFormat("MM/dd/yyyy", USA);
        String dbDate = s.format(cal.getTime());

        // now convert back to dateTime
        return new Date(dbDate);
    }

    public static Date GetTodaysDateConsideringRouteMobileInvoiceDateExtendedHours() {

        Date RetDate;

        // A zero setting means the invoice date is always the plain calendar date.
        if (RouteMobileInvoiceDateExtendedHours == 0) {
            RetDate = GetTodaysDate();
        } else {

            Calendar cal = Calendar.getInstance();

            SimpleDateFormat s;

            s = new SimpleDateFormat("MM/dd/yyyy", USA);
            String dbDate = s.format(cal.getTime());

            // now convert back to dateTime
            RetDate = new Date(dbDate);

            // Now see if the back date value is needed
            int currentHour = cal.get(Calendar.HOUR_OF_DAY); //24 hour format
            // If the hour of day is at or below the setting, the date comes from the time shifted
            // back by that many hours. With a setting of 3, 02:30 becomes 23:30 and yields
            // yesterday, while 03:45 becomes 00:45 and still yields today.
            if (currentHour <= RouteMobileInvoiceDateExtendedHours) {
                // So calculate yesterday date
                // take the extended hours off the current time
                cal.add(Calendar.HOUR, -RouteMobileInvoiceDateExtendedHours);
                dbDate = s.format(cal.getTime());
                RetDate = new Date(dbDate);
            }
        }

        return RetDate;
    }

    /**
     * The text round trip drops the milliseconds, so the result is the current time truncated to
     * the second.
     */
    public static Date GetTodaysDateAndTime() {

        Calendar cal = Calendar.getInstance();

        SimpleDateFormat s;

        s = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", USA);
        String dbDate = s.format(cal.getTime());

        return new Date(dbDate);
    }

    //--------
    public static String GetTodaysDateAsString(boolean bFullLeadingZeroDate) {
        String retString;
        String sMonth;
        String sDay;

        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);

        sMonth = String.valueOf(month);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(day);
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        // RM_DateFormat is only read when the flag is true, because && short-circuits. With the
        // flag false the result is always MM/dd/yyyy, even if the setting is null.
        if (bFullLeadingZeroDate && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + String.valueOf(year);
        } else {
            retString = sMonth + "/" + sDay + "/" + String.valueOf(year);
        }

        return retString;
    }

    //--------
    public static String GetDateAsString(Date d, boolean bFullLeadingZeroDate) {
        String retString;
        String sMonth;
        String sDay;

        // Null gives an empty string rather than an exception.
        if (d == null) {
            return "";
        }

        // ensure true date
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);

        sMonth = String.valueOf(month);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(day);
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        if (bFullLeadingZeroDate && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + String.valueOf(year);
        } else {
            retString = sMonth + "/" + sDay + "/" + String.valueOf(year);
        }

        return retString;
    }

    //--------
    public static String GetDateTimeAsString(Date d, boolean bFullLeadingZeroDate, boolean bShowSeconds) {
        String retString;
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sSecond;
        String sHHMMSS = "";
        String sAmPm = " PM";

        if (d == null) {
            return "";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        // Ensure everything has leading 0's
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int AMPM = cal.get(Calendar.AM_PM); // 0 = AM; 1 = PM

        sMonth = String.valueOf(month);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(day);
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        // Calendar.HOUR runs 0 to 11, so midnight and noon both come back as 0 and are shown as
        // 12, with AM_PM telling them apart.
        if (hour == 0) {
            sHour = "12";
        } else {
            sHour = String.valueOf(hour);
        }

        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(minute);
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        sSecond = String.valueOf(second);
        while (sSecond.length() < 2) {
            sSecond = "0" + sSecond;
        }

        if (AMPM == 1) {
            sAmPm = " PM";
        } else {
            sAmPm = " AM";
        }

        if (bFullLeadingZeroDate && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + String.valueOf(year);
        } else {
            retString = sMonth + "/" + sDay + "/" + String.valueOf(year);
        }

        if (bShowSeconds) {
            sHHMMSS = sHour + ":" + sMinute + ":" + sSecond + sAmPm;
        } else {
            sHHMMSS = sHour + ":" + sMinute + sAmPm;
        }

        // The result looks like "MM/dd/yyyy hh:mm:ss AM", with the hour always two digits.
        retString = retString + " " + sHHMMSS;

        return retString;
    }

    /**
     * Pads the first two slash fields and swaps them only when the flag is set and the format is
     * dd/mm/yyyy. For example, "3/5/yyyy" becomes "05/03/yyyy" when swapped and "03/05/yyyy"
     * otherwise. Text without exactly three fields is returned as is.
     */
    public static String GetLeadingZeroDateText(String TextDate, boolean Show_Full_Leading_Zero_Date) {
        String[] t = TextDate.split("/");
        if (t.length == 3) {
            if (t[0].length() < 2) {
                t[0] = "0" + t[0];
            }
            if (t[1].length() < 2) {
                t[1] = "0" + t[1];
            }
            if (Show_Full_Leading_Zero_Date && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
                TextDate = t[1] + "/" + t[0] + "/" + t[2];
            } else {
                TextDate = t[0] + "/" + t[1] + "/" + t[2];
            }
        }

        return TextDate;
    }

    //--------
    public static String GetShortTimeAsString(Date d) {
        String retString;

        // Returns null, not "", for null input.
        if (d == null) {
            return null;
        }

        // ensure true date
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        SimpleDateFormat s;
        s = new SimpleDateFormat("hh:mm a", USA);
        retString = s.format(cal.getTime());

        return retString;
    }


    //--------
    public static String GetShortDateShortTimeAsString(Date d) {
        String retString;

        if (d == null) {
            return null;
        }

        // ensure true date
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        SimpleDateFormat s;
        // RM_DateFormat is taken as a SimpleDateFormat pattern here, so its letters carry that
        // class's meaning.
        s = new SimpleDateFormat(RM_DateFormat + " hh:mm a", USA);
        retString = s.format(cal.getTime());

        return retString;
    }

    //--------
    public static String GetCurrentDateTimeString(boolean Show_Full_Leading_Zero_Date) {
        String retString;
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sSecond;
        String sHHMMSS;
        String sAmPm;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        // The hour is padded here, then parsed back as a number in the switch below.
        sHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(cal.get(Calendar.MINUTE));
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        sSecond = String.valueOf(cal.get(Calendar.SECOND));
        while (sSecond.length() < 2) {
            sSecond = "0" + sSecond;
        }

        // Change 24 hour to 12 notation
        switch (Integer.parseInt(sHour)) {
            case 0:
                sHour = "12";
                sAmPm = " AM";
                break;
            case 12:
                sHour = "12";
                sAmPm = " PM";
                break;
            default:
                if (Integer.parseInt(sHour) > 12) {
                    // After the change to 12-hour notation, afternoon hours lose their padding, so
                    // 13 gives "1" while 9 keeps "09".
                    sHour = String.valueOf(Integer.parseInt(sHour) - 12);
                    sAmPm = " PM";
                } else {
                    sAmPm = " AM";
                }
                break;
        }

        sHHMMSS = sHour + ":" + sMinute + ":" + sSecond + sAmPm;

        if (Show_Full_Leading_Zero_Date && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + sYear + " " + sHHMMSS;
        } else {
            retString = sMonth + "/" + sDay + "/" + sYear + " " + sHHMMSS;
        }

        return retString;
    }

    //--------
    public static String GetCurrentDateTimeStringWithMilliseconds(boolean Show_Full_Leading_Zero_Date) {
        String retString;
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sSecond;
        String sMillisecond;
        String sHHMMSS;
        String sAmPm;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        sHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(cal.get(Calendar.MINUTE));
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        sSecond = String.valueOf(cal.get(Calendar.SECOND));
        while (sSecond.length() < 2) {
            sSecond = "0" + sSecond;
        }

        sMillisecond = String.valueOf(cal.get(Calendar.MILLISECOND));
        while (sMillisecond.length() < 3) {
            sMillisecond = "0" + sMillisecond;
        }

        // Change 24 hour to 12 notation
        switch (Integer.parseInt(sHour)) {
            case 0:
                sHour = "12";
                sAmPm = " AM";
                break;
            case 12:
                sHour = "12";
                sAmPm = " PM";
                break;
            default:
                if (Integer.parseInt(sHour) > 12) {
                    sHour = String.valueOf(Integer.parseInt(sHour) - 12);
                    sAmPm = " PM";
                } else {
                    sAmPm = " AM";
                }
                break;
        }

        // Milliseconds follow a colon and are padded to three digits, e.g. "2:07:09:045 PM".
        sHHMMSS = sHour + ":" + sMinute + ":" + sSecond + ":" + sMillisecond + sAmPm;

        if (Show_Full_Leading_Zero_Date && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            retString = sDay + "/" + sMonth + "/" + sYear + " " + sHHMMSS;
        } else {
            retString = sMonth + "/" + sDay + "/" + sYear + " " + sHHMMSS;
        }

        return retString;
    }

    //--------
    public static String GetCurrentDateTimeStringAs_yyyymmdd_hhmmssAMPM() {
        String retString;
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sSecond;
        String sHHMMSS;
        String sAmPm;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        sHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(cal.get(Calendar.MINUTE));
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        sSecond = String.valueOf(cal.get(Calendar.SECOND));
        while (sSecond.length() < 2) {
            sSecond = "0" + sSecond;
        }

        // Change 24 hour to 12 notation
        switch (Integer.parseInt(sHour)) {
            case 0:
                sHour = "12";
                sAmPm = " AM";
                break;
            case 12:
                sHour = "12";
                sAmPm = " PM";
                break;
            default:
                if (Integer.parseInt(sHour) > 12) {
                    sHour = String.valueOf(Integer.parseInt(sHour) - 12);
                    sAmPm = " PM";
                } else {
                    sAmPm = " AM";
                }
                break;
        }

        // There are no separators and the AM/PM suffix keeps its leading space, so 14:07:09 gives
        // "20709 PM" after the underscore.
        sHHMMSS = sHour + sMinute + sSecond + sAmPm;

        // yyyymmdd_hhmmss[AMPM]
        retString = sYear + sMonth + sDay + "_" + sHHMMSS;

        return retString;
    }

    //--------
    public static String GetCurrentDateStringAs_yyyymmdd() {
        String retString;
        String sMonth;
        String sDay;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        // yyyymmdd
        retString = sYear + sMonth + sDay;

        return retString;
    }

    //--------
    public static String GetCurrentDateShortTimeString(boolean Show_Full_Leading_Zero_Date) {
        String sMonth;
        String sDay;
        String sHour;
        String sMinute;
        String sAmPm;

        Calendar cal = Calendar.getInstance();

        // Ensure everything has leading 0's
        sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
        while (sMonth.length() < 2) {
            sMonth = "0" + sMonth;
        }

        sDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        while (sDay.length() < 2) {
            sDay = "0" + sDay;
        }

        String sYear = String.valueOf(cal.get(Calendar.YEAR));

        sHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        while (sHour.length() < 2) {
            sHour = "0" + sHour;
        }

        sMinute = String.valueOf(cal.get(Calendar.MINUTE));
        while (sMinute.length() < 2) {
            sMinute = "0" + sMinute;
        }

        // Change 24 hour to 12 notation
        switch (Integer.parseInt(sHour)) {
            case 0:
                sHour = "12";
                sAmPm = " AM";
                break;
            case 12:
                sHour = "12";
                sAmPm = " PM";
                break;
            default:
                if (Integer.parseInt(sHour) > 12) {
                    sHour = String.valueOf(Integer.parseInt(sHour) - 12);
                    sAmPm = " PM";
                } else {
                    sAmPm = " AM";
                }
                break;
        }

        // Unlike the other formatters, this one accepts a null RM_DateFormat and falls back to
        // MM/dd/yyyy.
        if (RM_DateFormat == null) {
            return sMonth + "/" + sDay + "/" + sYear + " " + sHour + ":" + sMinute + sAmPm;
        } else if (Show_Full_Leading_Zero_Date && "dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
            return sDay + "/" + sMonth + "/" + sYear + " " + sHour + ":" + sMinute + sAmPm;
        } else {
            return sMonth + "/" + sDay + "/" + sYear + " " + sHour + ":" + sMinute + sAmPm;
        }

    }

    //--------
    public static String GetDateDiffDisplay(Date From, Date To, boolean ShowFullDateOutput) {

        // Get the represented date in milliseconds
        long milliseconds = To.getTime() - From.getTime();

        // toSeconds drops the sub-second remainder. If To is before From the count is negative, no
        // loop runs and an empty string is returned.
        long lngSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long lngMinutes = 0;
        long lngHours = 0;
        long lngDays = 0;
        long secondsInDay = 86400; // 24 * 60 * 60
        long secondsInHour = 3600; // 60 * 60
        long secondsInMinute = 60;

        long seconds = lngSeconds;

        // Days:
        lngDays = 0;
        while (seconds > secondsInDay) {
            lngDays++;
            seconds -= secondsInDay;
        }

        // Hours:
        lngHours = 0;
        while (seconds > secondsInHour) {
            lngHours++;
            seconds -= secondsInHour;
        }

        // Minutes:
        lngMinutes = 0;
        if (ShowFullDateOutput) {
            // round down
            while (seconds > secondsInMinute) {
                lngMinutes++;
                seconds -= secondsInMinute;
            }
        } else
        {
            // whole minutes; remaining seconds are rounded below
            while (seconds >= secondsInMinute) {
                lngMinutes++;
                seconds -= secondsInMinute;
            }
        }

        // Every part except seconds ends with a space, so the text can end in a space.
        String s = "";

        if (lngDays == 1) {
            s += "1 Day ";
        } else if (lngDays > 1) {
            s += String.valueOf(lngDays) + " Days ";
        }

        if (lngHours == 1) {
            s += "1 Hour ";
        } else if (lngHours > 1) {
            s += String.valueOf(lngHours) + " Hours ";
        }

        if (ShowFullDateOutput) {
            if (lngMinutes == 1) {
                s += "1 Minute ";
            } else if (lngMinutes > 1) {
                s += String.valueOf(lngMinutes) + " Minutes ";
            }

            if (seconds == 1) {
                s += "1 Second";
            } else if (seconds > 1) {
                s += String.valueOf(seconds) + " Seconds";
            }
        } else {
            // Get round up to nearest if needed
            if (seconds >= 30) {
                // For example, 150 seconds gives 2 whole minutes with 30 left over, shown as 3
                // Minutes.
                lngMinutes++;
            }

            if (lngMinutes == 1) {
                s += "1 Minute ";
            } else if (lngMinutes > 1) {
                s += String.valueOf(lngMinutes) + " Minutes ";
            }
        }

        return s;
    }

    //--------
    public static String GetDateDiffDisplayShortText(Date From, Date To, boolean ShowFullDateOutput) {

        // Get the represented date in milliseconds
        long milliseconds = To.getTime() - From.getTime();

        // Short mode always appends minutes and full mode always appends seconds, even when zero.
        // So 20 seconds gives "0M", and -5 seconds gives "0M" or "-5S".
        long lngSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long lngMinutes = 0;
        long lngHours = 0;
        long lngDays = 0;
        long secondsInDay = 86400; // 24 * 60 * 60
        long secondsInHour = 3600; // 60 * 60
        long secondsInMinute = 60;

        long seconds = lngSeconds;

        // Days:
        lngDays = 0;
        while (seconds > secondsInDay) {
            lngDays++;
            seconds -= secondsInDay;
        }

        // Hours:
        lngHours = 0;
        while (seconds > secondsInHour) {
            lngHours++;
            seconds -= secondsInHour;
        }

        // Minutes:
        lngMinutes = 0;
        if (ShowFullDateOutput) {
            // round down
            while (seconds > secondsInMinute) {
                lngMinutes++;
                seconds -= secondsInMinute;
            }
        } else
        {
            // whole minutes; remaining seconds are rounded below
            while (seconds >= secondsInMinute) {
                lngMinutes++;
                seconds -= secondsInMinute;
            }
        }

        String s = "";

        if (lngDays > 0) {
            s += String.valueOf(lngDays) + "D";
        }

        if (lngHours > 0) {
            s += String.valueOf(lngHours) + "H";
        }

        if (ShowFullDateOutput) {
            if (lngMinutes > 0) {
                s += String.valueOf(lngMinutes) + "M";
            }

            // For example, 3725 seconds gives "1H2M5S".
            s += String.valueOf(seconds) + "S";
        } else {
            // Get round up to nearest if needed
            if (seconds >= 30) {
                lngMinutes++;
            }

            s += String.valueOf(lngMinutes) + "M";
        }

        return s;
    }

    /**
     * For example, 125 gives "2 Minutes 5 Seconds". Seconds are always shown and always labelled
     * "Seconds". A negative input skips the loop and gives e.g. "-5 Seconds".
     */
    public static String GetMinutesSecondsFromSeconds(long seconds) {
        String s;
        long lngMinutes;

        // Minutes:
        lngMinutes = 0;
        while (seconds >= 60) {
            lngMinutes++;
            seconds -= 60;
        }

        if (lngMinutes == 0) {
            s = String.valueOf(seconds) + " Seconds";
        } else if (lngMinutes == 1) {
            s = "1 Minute " + String.valueOf(seconds) + " Seconds";
        } else {
            s = String.valueOf(lngMinutes) + " Minutes " + String.valueOf(seconds) + " Seconds";
        }

        return s;
    }

    //--------
    public static int GetDateDiffMinutes(Date d1, Date d2) {

        int i;

        long milliseconds = d2.getTime() - d1.getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        // integer division truncates toward zero before flooring
        i = (int) Math.floor(seconds / 60L);

        // For example, 119 seconds gives 1 and -90 seconds gives -1.
        return i;
    }

    //--------
    public static long GetDateDiffSeconds(Date d1, Date d2) {

        long milliseconds = d2.getTime() - d1.getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        return seconds;
    }

    //--------
    public static long GetDateDiffMilliSeconds(Date d1, Date d2) {

        long milliseconds = d2.getTime() - d1.getTime();

        return milliseconds;
    }

    //-------
    /**
     * Adds a number of Minutes to a Date
     *
     * @param minutes Number of Minutes to Add
     * @param beforeTime The time that you want to Add Minutes To
     * @return The Date with the Minutes added
     */
    public static Date addMinutesToDate(int minutes, Date beforeTime) {
        final long ONE_MINUTE_IN_MILLIS=60000;//millisecs

        long curTimeInMs = beforeTime.getTime();
        // The product is computed in long because ONE_MINUTE_IN_MILLIS is long, so large minute
        // counts do not overflow int. Negative minutes move the date back.
        Date afterAddingMins = new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
        return afterAddingMins;
    }

    //--------
    public static long GetDateDiffDays(Date d1, Date d2) {

        // get just dates without time (midnight)
        java.util.Calendar cal = Calendar.getInstance();
        // Both dates are moved to local midnight first so the result counts calendar days, e.g.
        // 23:59 and 00:01 the next day are 1 day apart.
        cal.setTime(d1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        d1 = cal.getTime();

        cal = Calendar.getInstance();
        cal.setTime(d2);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        d2 = cal.getTime();

        long time1 = d1.getTime();
        long time2 = d2.getTime();

        long diff = time2 - time1;
        // convert truncates toward zero. A d2 before d1 gives a negative count.
        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        return diffDays;
    }

    //--------
    public static int GetDayNumberFromDate(Date d) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        return cal.get(Calendar.DAY_OF_MONTH);
    }

    //--------
    public static int GetMonthNumberFromDate(Date d) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        // Calendar.MONTH is zero-based, so January returns 0, unlike the day and year helpers.
        return cal.get(Calendar.MONTH);
    }

    //--------
    public static int GetYearNumberFromDate(Date d) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        return cal.get(Calendar.YEAR);
    }

    //--------
    public static boolean IsNumeric(String sText) {

        double d = 0;
        boolean bIsNumber = false;

        try {
            // Double.parseDouble also accepts surrounding whitespace, exponents such as "1e3", and
            // "NaN" or "Infinity". Null or "" throws, which gives false.
            d = Double.parseDouble(sText);
            bIsNumber = true;
        } catch (Exception ex) {
            bIsNumber = false;
        }

        return bIsNumber;
    }

    //--------
    public static boolean IsTime(String sText) {
        // Checks that string is valid time in format: hh:mm a
        boolean IsTime = false;

        // A null argument throws in trim, and the catch returns false.
        try {
            // Must be 1 space before hh:mm + 2 characters for am/pm
            boolean ValidLength = false;

            sText = sText.trim();

            if ("".equals(sText)) {
                return IsTime;
            }

            if (sText.length() < 6) {
                return IsTime;
            }

            String sAmpm = sText;

            // The last three characters must be " am" or " pm" in any case, so "2:30pm" without
            // the space fails.
            sAmpm = sAmpm.substring(sAmpm.length() - 3);
            sAmpm = sAmpm.toLowerCase();

            if (!" am".equals(sAmpm) && !" pm".equals(sAmpm)) {
                return IsTime;
            }

            String sRemainder = sText;

            // Keep from beginning to p or a
            sRemainder = sRemainder.substring(0, sRemainder.length() - 1 - 2);

            // Trim any white space
            sRemainder = sRemainder.trim();

            // This should leave:  hh:mm
            String[] stringArray = sRemainder.split(":");

            // Exactly one colon is required. parseInt accepts one-digit parts, so "7:5 pm" passes,
            // while an hour of 0 or minutes of 60 fail.
            if (stringArray.length == 2) {
                int hour = Integer.parseInt(stringArray[0]);
                int mins = Integer.parseInt(stringArray[1]);

                if (hour >= 1 && hour <= 12) {
                    ValidLength = true;
                }

                if (ValidLength) {
                    if (mins >= 0 && mins <= 59) {
                        IsTime = true;
                    }
                }
            }
        } catch (Exception ex) {
            IsTime = false;
        }

        return IsTime;
    }

    //--------
    public static boolean IsDate(String sText) {

        // Checks that string is valid date in format: MM/DD/YYYY

        int i, j;

        boolean bIsDate = false;

        try {
            // The result is not used; this only rejects text Date.parse cannot read, whose
            // exception makes the catch return false. Null input also ends in the catch.
            Date.parse(sText);

            // Check validity of day length
            j = sText.indexOf("/");

            i = Integer.parseInt(sText.substring(0, j));
            // The second field is read as exactly the two characters after the first slash. A
            // one-digit middle field such as "3/5/yyyy" reads "5/", fails to parse and returns
            // false.
            j = Integer.parseInt(sText.substring(j + 1, j + 1 + 2));
            // The year is always taken from the last four characters.
            int y = Integer.parseInt(sText.substring(sText.length() - 4, sText.length() - 4 + 4));

            // RM_DateFormat must be set, since it is read unconditionally here. After the swap, i
            // is always the month and j the day.
            if ("dd/mm/yyyy".equals(RM_DateFormat.toLowerCase())) {
                // Swap month and day
                int t = i;
                i = j;
                j = t;
            }

            // Years outside 1900 to 2099 return false.
            if (i >= 1 && i <= 12 && y >= 1900 && y <= 2099) {
                switch (i) {
                    case 1:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 2:
                        // Now check for leap year

                        // Is it a leap year?
                        double year = y;
                        double dResult = year / 4;

                        try {
                            // y / 4 is integer division, so it equals the double quotient only
                            // when y is a multiple of 4. For example, 2024 gives 506 == 506.0,
                            // while 2023 gives 505 against 505.75.
                            if (dResult == y / 4) {
                                // Leap year
                                if (j >= 1 && j <= 29) {
                                    bIsDate = true;
                                }
                            } else {
                                // Not leap year
                                if (j >= 1 && j <= 28) {
                                    bIsDate = true;
                                }
                            }
                        } catch (Exception ex) {
                            // return false
                        }
                        break;
                    case 3:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 4:
                        if (j >= 1 && j <= 30) {
                            bIsDate = true;
                        }
                        break;
                    case 5:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 6:
                        if (j >= 1 && j <= 30) {
                            bIsDate = true;
                        }
                        break;
                    case 7:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 8:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 9:
                        if (j >= 1 && j <= 30) {
                            bIsDate = true;
                        }
                        break;
                    case 10:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                    case 11:
                        if (j >= 1 && j <= 30) {
                            bIsDate = true;
                        }
                        break;
                    case 12:
                        if (j >= 1 && j <= 31) {
                            bIsDate = true;
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            bIsDate = false;
        }

        return bIsDate;
    }

}
