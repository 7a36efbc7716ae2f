/*
 * Turns a past date into a short label relative to now, in four variants that differ in window and
 * output. Each first checks the gap from now against a fixed window of seven days or 48 hours and
 * uses an absolute date pattern beyond it. Inside the window it compares only the day-of-month
 * numbers of now and the date, not full dates. Patterns use the default locale, and labels such as
 * today and yesterday come from string resources.
 */
package unnamed;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateFormatUtils {
    /**
     * Example: a date three days ago within the same month gives the weekday name; on the 1st of a
     * month, a date from the previous evening (the 31st) is not nowDay - 1, so it also gets the
     * weekday name instead of yesterday.
     */
    public static String formatWeekDay(Context context, Date date) {
        Date nowTime = new Date();
        long deltaTime = nowTime.getTime() - date.getTime();
        long weekTime = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        String resultString;
        if (deltaTime > weekTime) {
            resultString = new SimpleDateFormat("dd/MM/yyyy",
                    Locale.getDefault()).format(date);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nowTime.getTime());
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            int messageDay = calendar.get(Calendar.DAY_OF_MONTH);
            if (nowDay == messageDay) {
                resultString =   context.getString(R.string.TodayDate);
            } else if (messageDay == nowDay - 1) {
                resultString =   context.getString(R.string.YesterdayDate);
            } else {
                resultString = new SimpleDateFormat("EEEE",
                        Locale.getDefault()).format(date);
            }
        }
        return resultString;
    }

    /**
     * Same rules as formatWeekDay, except that a date on today's day number shows as 24-hour time,
     * e.g. 14:05.
     */
    public static String formatTimeOrDay(Context context, Date date) {
        Date nowTime = new Date();
        long deltaTime = nowTime.getTime() - date.getTime();
        long weekTime = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        String resultString;
        if (deltaTime > weekTime) {
            resultString = new SimpleDateFormat("dd/MM/yyyy",
                    Locale.getDefault()).format(date);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nowTime.getTime());
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            int messageDay = calendar.get(Calendar.DAY_OF_MONTH);
            if (nowDay == messageDay) {
                resultString = new SimpleDateFormat("HH:mm",
                        Locale.getDefault()).format(date);
            } else if (messageDay == nowDay - 1) {
                resultString =   context.getString(R.string.YesterdayDate);
            } else {
                resultString = new SimpleDateFormat("EEEE",
                        Locale.getDefault()).format(date);
            }
        }
        return resultString;
    }

    /**
     * Uses a 48-hour window, and every date inside it that is not on today's day number is
     * labelled yesterday, including one 40 hours back that fell two calendar days ago.
     */
    public static String formatShortDay(Context context, Date date) {
        Date nowTime = new Date();
        long deltaTime = nowTime.getTime() - date.getTime();
        long weekTime = TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
        String resultString;
        if (deltaTime > weekTime) {
            resultString = new SimpleDateFormat("dd/MM/yyyy",
                    Locale.getDefault()).format(date);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nowTime.getTime());
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            int messageDay = calendar.get(Calendar.DAY_OF_MONTH);
            if (nowDay == messageDay) {
                resultString =   context.getString(R.string.TodayDate);
            } else  {
                resultString =   context.getString(R.string.YesterdayDate);
            }
        }
        return resultString;
    }

    /**
     * @param context used to load the localized strings
     * @param date    the date to compare
     * @return string describing the date
     */
    public static String formatDateTime(Context context, Date date) {
        // Beyond 48 hours the label is the full month name, day and 12-hour time with AM/PM
        // marker.
        Date nowTime = new Date();
        long deltaTime = nowTime.getTime() - date.getTime();
        long weekTime = TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
        String resultString;
        if (deltaTime > weekTime) {
            resultString = new SimpleDateFormat("MMMM dd, h:mm a",
                    Locale.getDefault()).format(date);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nowTime.getTime());
            int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            int messageDay = calendar.get(Calendar.DAY_OF_MONTH);
            SimpleDateFormat hoursFormat = new SimpleDateFormat("h:mm a",
                    Locale.getDefault());
            if (nowDay == messageDay) {
                // Recomputes the same gap from the unchanged now; the hours conversion truncates,
                // so 59 minutes gives 0 and takes the minutes branch.
                deltaTime = nowTime.getTime() - date.getTime();
                long hToMinutes = TimeUnit.HOURS.convert(deltaTime, TimeUnit.MILLISECONDS);
                if (hToMinutes >= 1) {
                    resultString =    context.getString(R.string.TodayDate) + ", " + hoursFormat.format(date);
                } else {
                    long minutes = TimeUnit.MINUTES.convert(deltaTime, TimeUnit.MILLISECONDS);
                    // Example: 45 minutes ago yields "45 " followed by the Minutes string.
                    resultString = minutes + " " +    context.getString(R.string.Minutes);
                }
            } else {
                // Any other day inside the window, even two calendar days back, gets yesterday
                // plus the 12-hour time.
                resultString =   context.getString(R.string.YesterdayDate) + ", " + hoursFormat.format(date);
            }
        }
        return resultString;
    }
}
