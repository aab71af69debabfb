/*
 * Converts between Gregorian and Jalali dates by counting days from a fixed origin and splitting
 * the count into cycles, leap groups and months; the two directions agree, as with 2024-03-20 and
 * 1403/1/1.
 */
package com.garmeria.common;

import java.util.Calendar;
import java.util.Date;

/**
 * Gregorian <-> Jalali (Persian solar hijri) dates, by the arithmetic of the 33-year cycle.
 * Months are zero-based in YearMonthDate, as in java.util.Calendar.
 */
public class JalaliCalendar {

    private static final int[] G_DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    public static YearMonthDate gregorianToJalali(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int gy = c.get(Calendar.YEAR), gm = c.get(Calendar.MONTH) + 1, gd = c.get(Calendar.DAY_OF_MONTH);
        int gy2 = gm > 2 ? gy + 1 : gy;
        // For 2024-03-20, gy2 is 2025, so February's leap day is counted, and days is 1094997.
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + G_DAYS_BEFORE_MONTH[gm - 1];
        int jy = -1595;
        // 12053 days are 33 years of 365 plus 8 leap days; here 90 cycles add 2970 and leave
        // 10227.
        jy += 33 * (int) (days / 12053);
        days %= 12053;
        // 1461 days are four years with one leap day; 10227 is exactly 7 groups, so jy is 1403 and
        // days is 0.
        jy += 4 * (int) (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (int) ((days - 1) / 365);
            days = (days - 1) % 365;
        }
        // The first six months have 31 days (6 × 31 = 186), the rest 30; days 0 gives month 0, day
        // 1.
        int jm = days < 186 ? (int) (days / 31) : 6 + (int) ((days - 186) / 30);
        int jd = (int) (days < 186 ? days % 31 : (days - 186) % 30) + 1;
        return new YearMonthDate(jy, jm, jd);
    }

    /**
     * Reads a Jalali date "year/month/day" (or with '-'), month one-based, and gives that day's
     * midnight in the default time zone.
     */
    public Date getGregorianDate(String jalaliDate) {
        String[] parts = jalaliDate.trim().split("[/-]");
        int jy = Integer.parseInt(parts[0]), jm = Integer.parseInt(parts[1]), jd = Integer.parseInt(parts[2]);
        jy += 1595;
        // Day count of the Jalali date, with 8 leap days per whole 33-year cycle; "1403/1/1" gives
        // 739330.
        long days = -355668 + 365L * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + jd + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
        // 146097 days are 400 Gregorian years: 739330 gives 2000 with 8845 left, then six 1461-day
        // groups make 2024 with 79 left, so gd is 80.
        int gy = 400 * (int) (days / 146097);
        days %= 146097;
        if (days > 36524) {
            gy += 100 * (int) (--days / 36524);
            days %= 36524;
            if (days >= 365) days++;
        }
        gy += 4 * (int) (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += (int) ((days - 1) / 365);
            days = (days - 1) % 365;
        }
        int gd = (int) days + 1;
        boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
        int[] monthDays = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        // 80 − 31 − 29 leaves 20 in zero-based month 2, giving March 20, 2024.
        while (gm < 12 && gd > monthDays[gm]) {
            gd -= monthDays[gm++];
        }
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the time fields, so the result is local midnight.
        c.clear();
        c.set(gy, gm, gd);
        return c.getTime();
    }

    public static class YearMonthDate {
        private final int year, month, date;

        public YearMonthDate(int year, int month, int date) {
            this.year = year;
            this.month = month;
            this.date = date;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDate() {
            return date;
        }
    }
}
