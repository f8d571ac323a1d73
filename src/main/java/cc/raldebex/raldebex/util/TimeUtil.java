/*
 * Turns millisecond timestamps passed as strings into a month-day label with a Chinese weekday, a
 * day of the year, or a 24-hour time, in the default time zone. A string that does not parse
 * leaves millis at 0, the epoch. getDayOfYear alone maps that case to 0.
 */
package cc.raldebex.raldebex.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class TimeUtil {
    /**
     * Built lazily on first use. Calendar.DAY_OF_WEEK keys run from 1 for Sunday to 7 for
     * Saturday.
     */
    static HashMap<Integer, String> mapWeek;

    public static HashMap<Integer, String> getMapWeek() {
        if (mapWeek == null) {
            mapWeek = new HashMap<>();
            mapWeek.put(1, "日");
            mapWeek.put(2, "一");
            mapWeek.put(3, "二");
            mapWeek.put(4, "三");
            mapWeek.put(5, "四");
            mapWeek.put(6, "五");
            mapWeek.put(7, "六");
        }
        return mapWeek;
    }

    static public String getDate(String time) {
        long millis = 0;
        try {
            millis = Long.parseLong(time);
        } catch (Exception e) {

        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        SimpleDateFormat format = new SimpleDateFormat("MM月dd日 ");
        // The result is the two-digit month and day with their suffixes, a space, a tab, then 周
        // and the weekday character.
        return format.format(calendar.getTime()) + "\t周" + getMapWeek().get(calendar.get(Calendar.DAY_OF_WEEK));
    }

    static public int getDayOfYear(String time) {
        long millis = 0;
        try {
            millis = Long.parseLong(time);
        } catch (Exception e) {

        }
        // A return of 0 marks bad or epoch input, since valid days of the year run from 1 to 366.
        if (millis == 0) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    static public String getTime(String time) {
        long millis = 0;
        try {
            millis = Long.parseLong(time);
        } catch (Exception e) {

        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        // HH gives hours 00 to 23, so 1:05 pm comes out as "13:05".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(calendar.getTime());
    }
}
