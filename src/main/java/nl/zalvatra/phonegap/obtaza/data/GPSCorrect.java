package nl.zalvatra.phonegap.obtaza.data;

import java.util.Calendar;
import java.util.Date;

/**
 * Corrects timestamps from GPS receivers affected by the 1024-week
 * GPS week rollover. Due to the subtleties of leap-seconds, minor
 * inaccuracies in the algorithm are expected.
 */
class GPSCorrect {
    /**
     * Only the difference between two results of this method is used, so what matters is which
     * band each date falls in. Adds 1 because Calendar months are 0-based and the thresholds are
     * written with 1-based months (201701 is January 2017).
     */
    private static int getLeapSecondCount(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dateYearMonth = (cal.get(Calendar.YEAR) * 100)
                + cal.get(Calendar.MONTH) + 1;

        if (dateYearMonth >= 201701) {
            return 37;
        } else if (dateYearMonth >= 201507) {
            return 36;
        } else if (dateYearMonth >= 201207) {
            return 35;
        } else if (dateYearMonth >= 200901) {
            return 34;
        } else if (dateYearMonth >= 200601) {
            return 33;
        } else if (dateYearMonth >= 199901) {
            return 32;
        } else if (dateYearMonth >= 199707) {
            return 31;
        } else if (dateYearMonth >= 199601) {
            return 30;
        } else {
            return 29;
        }

    }

    /**
     * This is the integer Julian day formula shifted to a modified Julian date by subtracting
     * 2400000.5 and the further 0.5. month is 1-based here.
     */
    private static int GetModifiedJulianDate(int year, int month, int day) {
        double tmp1, tmp2;

        tmp1 = Math.ceil((month - 14) / 12);
        tmp2 = Math.floor(Math.floor(((year + 4900) + tmp1) / 100) / 4);

        return (int) ((day - 32075)
                + Math.floor((1461 * ((year + 4800) + tmp1)) / 4)
                + Math.floor((367 * (month - 2 - (12 * tmp1))) / 12) - (3 * tmp2)
                - 0.5 - 2400000.5);
    }

    /**
     * Adds 1 because Calendar months are 0-based and the formula expects 1 to 12.
     */
    private static int GetModifiedJulianDate(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return GetModifiedJulianDate(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Input and output are unix seconds. Multiplying by 1000L keeps the millisecond value from
     * overflowing int.
     */
    public static int correctGpsDate(int timestamp) {
        Date date = new Date(timestamp * 1000L);

        int startDate = GetModifiedJulianDate(1980, 1, 6);

        // Whole weeks since the GPS start date of 6 January 1980.
        int gpsWeek = (GetModifiedJulianDate(date) - startDate) / 7;

        Date newDate = new Date(date.getTime());
        // Only dates in weeks 1024 to 2047 are moved forward. 7168 days × 86400 s × 1000 =
        // 619315200000 ms.
        if (gpsWeek >= 1024 && gpsWeek < 2048) {
            // add 1024 weeks (7168 days) to correct the GPS week rollover
            // One DAY = 86400 seconds
            newDate.setTime(date.getTime() + (7168L * 86400 * 1000));

            // compensate for leap seconds that differ between the
            // original and the corrected date
            long nTs = newDate.getTime();
            int leapSecondsBefore = getLeapSecondCount(date);
            int leapSecondsAfter = getLeapSecondCount(new Date(nTs));
            // Positive when the corrected date has more leap seconds; for example, going from 35
            // to 37 adds 2000 ms.
            nTs += (leapSecondsAfter - leapSecondsBefore) * 1000;
            newDate.setTime(nTs);
        }
        return (int) (newDate.getTime() / 1000);
    }

}
