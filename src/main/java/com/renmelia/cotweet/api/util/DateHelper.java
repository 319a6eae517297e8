/*
 * Parses date strings in three server formats and measures the gap between two dates in whole
 * units. It also turns a date into relative text such as 5 minutes ago, or into an absolute form.
 * format relies on dateDiff, which wraps the millisecond gap in a DateDifference holding every
 * unit at once; the int overload then picks one unit by its selector.
 */
package com.renmelia.cotweet.api.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    /**
     * Unit selectors for dateDiff(Date, Date, int).
     */
    public static final int MILLISECONDS = 1;
    public static final int SECONDS = 2;
    public static final int MINUTES = 3;
    public static final int HOURS = 4;
    public static final int DAYS = 5;
    public static final int WEEKS = 6;

    /**
     * Returns milliseconds since the epoch, the same unit a JavaScript Date uses.
     */
    public static long convertToJSDate(Date date) {
        return date.getTime();           
    }

    /**
     * Tries three formats in order and keeps the first match. Returns null for null input or when
     * nothing matches. Day and month names are parsed in English, as the servers send them.
     */
    public static Date parseDate(String date) {
        Date d = null;
        if (date != null) {
            
            if (d == null) {
                // Standard format with a numeric timezone.
                DateFormat jsdate = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
                try {
                    // Each try catches its own ParseException, so a failed format falls through to
                    // the next. DateFormat.parse(String) does not need to consume the whole string
                    // to succeed.
                    d = jsdate.parse(date);
                } catch (ParseException ex) {
                }
            }

            if (d == null) {
                // Used to parse the format from Twitter.
                DateFormat twitterdate = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);
                try {
                    d = twitterdate.parse(date);
                } catch (ParseException ex) {
                }
            }

            if (d == null) {
                // Used to parse the format from our site.
                DateFormat ourdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                try {
                    d = ourdate.parse(date);
                } catch (ParseException ex) {
                }
            }
        }
        return d;
    }

    public static String format(Date date) {
        String ret = "";          
        if(date == null){
            return ret;
        }
        
        // See if it was yesterday or earlier.
        DateDifference dateDiff = dateDiff(date, new Date());
        // Under a day the text is relative and uses the largest non-zero unit. A gap of 90 minutes
        // gives 1 hour ago, and 45 seconds gives 45 seconds ago.
        if(dateDiff.days < 1){
            // Day.
            if(dateDiff.hours > 0){
                ret = "" + dateDiff.hours + " hour" + (dateDiff.hours > 1 ? "s" : "") + " ago";
            } else if(dateDiff.minutes > 0){
                ret = "" + dateDiff.minutes + " minute" + (dateDiff.minutes > 1 ? "s" : "") + " ago";
            } else if(dateDiff.seconds > 0){
                ret = "" + dateDiff.seconds + " second" + (dateDiff.seconds > 1 ? "s" : "") + " ago";
            }
            else {
                // Reached for a gap under one second and for future dates, where every unit is
                // zero or negative.
                ret = "1 second ago";
            }
        } else {
            // Weekday or month trakcer.
        	SimpleDateFormat dateFormat;
            // From one day up to a week the text shows weekday and time. A gap of 10 days gives
            // month, day and time instead. Both use the device locale.
            if(dateDiff.weeks < 1){
            	dateFormat = new SimpleDateFormat("E h:mm a");
            } else {                
                dateFormat = new SimpleDateFormat("MMM d h:mm a");
            }
            ret = dateFormat.format(date);
        }

        return ret;
    }

    public static String formatSmall(Date date) {
        String ret = "";    
        if(date == null){
            return ret;
        }
        
        // Always absolute, whatever the gap.
        DateFormat format = new SimpleDateFormat("h:mm a MMM d");
        ret = format.format(date);        

        return ret;
    }

    /**
     * diffType takes the constants above. An unknown type returns 0.
     */
    public static long dateDiff(Date begDate, Date endDate, int diffType) {
        // For example, a gap of 150000 ms with MINUTES returns 2.
        DateDifference dateDiff = dateDiff(begDate, endDate);
        long ret;
        switch (diffType) {
            case MILLISECONDS:
                ret = dateDiff.milliseconds;
                break;
            case SECONDS:
                ret = dateDiff.seconds;
                break;
            case MINUTES:
                ret = dateDiff.minutes;
                break;
            case HOURS:
                ret = dateDiff.hours;
                break;
            case DAYS:
                ret = dateDiff.days;
                break;
            case WEEKS:
                ret = dateDiff.weeks;
                break;
            default:
                ret = 0;
        }

        return ret;

    }

    public static DateDifference dateDiff(Date begDate, Date endDate) {

        Calendar begCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        begCal.setTime(begDate);
        endCal.setTime(endDate);

        long begMilli = begCal.getTimeInMillis();
        long endMilli = endCal.getTimeInMillis();

        // Positive when endDate is after begDate. The Calendar round trip yields the same
        // millisecond values as the dates themselves.
        long diff = endMilli - begMilli;
        return new DateDifference(diff);
    }

    /**
     * A class used to calculate different time differences.
     */
    public static class DateDifference {

        public long milliseconds;
        public long seconds;
        public long minutes;
        public long hours;
        public long days;
        public long weeks;

        public DateDifference(long milli) {
            milliseconds = milli;
            // Each unit is a truncating division of the same millisecond total, not a remainder.
            // 90000 ms gives 90 seconds, 1 minute and 0 hours, and a negative gap truncates toward
            // zero.
            seconds = milli / 1000;
            minutes = milli / 60000;
            hours = milli / 3600000;
            days = milli / 86400000;
            weeks = milli / 604800000;
        }
    }
}
