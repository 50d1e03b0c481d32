package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Provides localised date and time formatting.
 */
public final class LocalDateFormat {

    /**
     * singleton instance
     */
    private static final LocalDateFormat instance = new LocalDateFormat();

    /**
     * order of date components
     */
    private final String dateOrder;

    /**
     * date separator string
     */
    private final String dateSeparator;

    /**
     * time separator string
     */
    private final String timeSeparator;

    /**
     * indexed array of short day names
     */
    private static String[] dayNames;

    /**
     * the time zone of this instance
     */
    private final TimeZone timeZone;

    /**
     * aids in padding numbers
     */
    private final Padder numberPadder;

    /**
     * constructor
     */
    private LocalDateFormat() {
        final String format;

        format = Strings.get("dateFormat");
        // Any value other than the four known orders, null included, falls back to mdy.
        if (!"mdy".equals(format) && !"dmy".equals(format) && !"ymd".equals(format) && !"ydm".equals(format)) {
            LogViewer.getDefault().warn("Invalid date format in the localization file '" + format + "'. Using default 'mdy'.");
            dateOrder = "mdy";
        } else {
            dateOrder = format;
        }

        dateSeparator = Strings.get("dateSeparator");
        timeSeparator = Strings.get("timeSeparator");

        // Size 8 because Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7; slot 0 stays
        // unused.
        dayNames = new String[8];
        dayNames[Calendar.MONDAY] = Strings.get("mon");
        dayNames[Calendar.TUESDAY] = Strings.get("tue");
        dayNames[Calendar.WEDNESDAY] = Strings.get("wed");
        dayNames[Calendar.THURSDAY] = Strings.get("thu");
        dayNames[Calendar.FRIDAY] = Strings.get("fri");
        dayNames[Calendar.SATURDAY] = Strings.get("sat");
        dayNames[Calendar.SUNDAY] = Strings.get("sun");

        // The default zone is captured once here, so later changes to the default zone are not
        // picked up.
        timeZone = TimeZone.getDefault();
        numberPadder = new Padder();
        numberPadder.reset(2);
    }

    /**
     * formats the date part of the date of the given date
     *
     * @param date
     * @return the given date, formatted, including the date but not the time (corresponding to <code>dateOrder</code>
     */
    public final String formatDate(final Date date) {
        final StringBuffer buffer;
        final Calendar cal;

        // A new Calendar per call, in the zone captured at construction.
        cal = Calendar.getInstance(timeZone);
        cal.setTime(date);
        buffer = new StringBuffer();

        // Year-first orders put the year ahead of day and month.
        if ("ymd".equals(dateOrder) || "ydm".equals(dateOrder)) {
            buffer.append(numberPadder.formatPadded(cal.get(Calendar.YEAR)));
            buffer.append(dateSeparator);
        }

        // Day precedes month only for dmy and ydm; mdy and ymd put the month first.
        if ("dmy".equals(dateOrder) || "ydm".equals(dateOrder)) {
            buffer.append(numberPadder.formatPadded(cal.get(Calendar.DAY_OF_MONTH)));
            buffer.append(dateSeparator);
            // Calendar.MONTH is zero-based, so +1 yields 1 to 12.
            buffer.append(numberPadder.formatPadded(cal.get(Calendar.MONTH) + 1));
        } else {
            buffer.append(numberPadder.formatPadded(cal.get(Calendar.MONTH) + 1));
            buffer.append(dateSeparator);
            buffer.append(numberPadder.formatPadded(cal.get(Calendar.DAY_OF_MONTH)));
        }

        if (!"ymd".equals(dateOrder) && !"ydm".equals(dateOrder)) {
            buffer.append(dateSeparator);
            buffer.append(numberPadder.formatPadded(cal.get(Calendar.YEAR)));
        }

        return buffer.toString();
    }

    /**
     * formats the given date, returning a string that contains date and time information,
     * also denoting the day of week
     *
     * @param date
     * @return same as formatDate + formatTime
     */
    public final String formatDayDateTime(final Date date) {
        final StringBuffer buffer = new StringBuffer();
        final Calendar cal;

        cal = Calendar.getInstance(timeZone);
        cal.setTime(date);

        // DAY_OF_WEEK (1 to 7) indexes dayNames directly.
        buffer.append(dayNames[cal.get(Calendar.DAY_OF_WEEK)] + " ");
        buffer.append(formatDate(date) + " ");
        buffer.append(formatTime(date));

        return buffer.toString();
    }

    /**
     * formats the time part of the date of the given date
     *
     * @param date
     * @return the formatted time of day
     */
    public final String formatTime(final Date date) {
        final Calendar cal;

        cal = Calendar.getInstance(timeZone);
        cal.setTime(date);

        return formatTimeOfDay(cal);
    }

    /**
     * formats the time of day part of the calendar
     *
     * @param calendar the calendar with the time set to what should be formatted as TOD
     * @return the time of day part of the calendar
     */
    public final String formatTimeOfDay(final Calendar calendar) {
        final StringBuffer buffer;

        buffer = new StringBuffer();

        // dmy and ydm use a 24-hour clock; the other orders use a 12-hour clock with localized am
        // and pm suffixes.
        if ("dmy".equals(dateOrder) || "ydm".equals(dateOrder)) {
            buffer.append(numberPadder.formatPadded(calendar.get(Calendar.HOUR_OF_DAY)));
            buffer.append(timeSeparator);
            buffer.append(numberPadder.formatPadded(calendar.get(Calendar.MINUTE)));
        } else {
            int hour;
            hour = calendar.get(Calendar.HOUR);
            // Calendar.HOUR runs from 0 to 11. Example: 00:30 shows as 12:30 am and 12:15 as 12:15
            // pm.
            if (hour == 0) {
                hour = 12;
            }
            buffer.append(numberPadder.formatPadded(hour));
            buffer.append(timeSeparator);
            buffer.append(numberPadder.formatPadded(calendar.get(Calendar.MINUTE)));
            buffer.append(" ");
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                buffer.append(Strings.get("am"));
            } else {
                buffer.append(Strings.get("pm"));
            }
        }

        return buffer.toString();
    }

    /**
     * gets the singleton instance
     */
    public static LocalDateFormat getInstance() {
        return instance;
    }

    /**
     * gets the day names array
     *
     * @return array of day names
     */
    public static String[] getDayNames() {
        return dayNames;
    }
}
