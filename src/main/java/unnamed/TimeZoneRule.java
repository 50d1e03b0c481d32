package unnamed;

/**
 * A time zone rule containing standard and daylight saving bias values.
 */
public final class TimeZoneRule
{
    /** Daylight saving time bias and the moment it takes effect. */
    short dstBias, dstMonth, dstDay, dstDayOfWeek, dstHour, dstMinute;
    /** Standard bias represents difference between local and GMT time when standard time offset is effective. */
    short stdBias, stdMonth, stdDay, stdDayOfWeek, stdHour, stdMinute;

    /**
     * Creates a simple rule with only the standard bias set; the DST bias
     * is 60 minutes less than the standard bias.
     *
     * @param stdBiasValue that might be zero.
     */
    public TimeZoneRule(short stdBiasValue)
    {
        stdBias = stdBiasValue;

        // We dismiss all dates and times when creating simple rule.
        stdMonth = stdDay = stdHour = stdMinute =
        stdDayOfWeek = dstMonth = dstDay = dstHour = dstMinute = dstDayOfWeek = 0; // dates and time set to zero

        // The subtraction is done in int and narrowed to short. For example, a stdBias of 300
        // gives a dstBias of 240, and a stdBias of zero gives -60.
        dstBias = (short) (stdBiasValue - 60);
    }

    /**
     * Complex daylight saving time zones builder constructor.
     *
     * @param stdBiasValue is standard time bias in minutes.
     * @param stdMonth is a standard month to switch.
     * @param stdDay standard time day number.
     * @param stdDayOfWeek standard time effective weekday.
     * @param stdHour standard time effective dayhour.
     * @param stdMinute standard time effective minute.
     * @param dstBiasValue is daylight saving time bias in minutes.
     * @param dstMonth is daylight saving time effective month.
     * @param dstDay daylight saving time day number.
     * @param dstDayOfWeek daylight saving effective weekday.
     * @param dstHour daylight saving effective hour.
     * @param dstMinute daylight saving effective minute.
     */
    public TimeZoneRule(short stdBiasValue, short stdMonth, short stdDay, short stdDayOfWeek,
                   short stdHour, short stdMinute,
                 short dstBiasValue, short dstMonth, short dstDay, short dstDayOfWeek,
                 short dstHour, short dstMinute)
    {
        // The other fields need "this." because the parameters share their names. The biases have
        // distinct parameter names.
        stdBias = stdBiasValue;
        this.stdMonth = stdMonth;
        this.stdDay = stdDay;
        this.stdDayOfWeek = stdDayOfWeek;
        this.stdHour = stdHour;
        this.stdMinute = stdMinute;

        this.dstMonth = dstMonth;
        this.dstDay = dstDay;
        this.dstDayOfWeek = dstDayOfWeek;
        this.dstHour = dstHour;
        this.dstMinute = dstMinute;

        // Stored as given. Unlike the simple rule, no 60-minute gap from stdBias is applied.
        dstBias = dstBiasValue;
    }

    /**
     * Prints simple string representation of the daylight saving time rule.
     *
     * @return printable representation.
     */
    public final String toString()
    {
        // A simple rule prints every month, day, weekday, hour and minute as 0, which marks it as
        // having no transition dates.
        return ("std: bias " + stdBias + ", month " + stdMonth + ", day " +
                stdDay +
                ", dow " + stdDayOfWeek + ", hour " + stdHour +
                ", minute " + stdMinute + ", dst: bias " +
                dstBias + ", month " + dstMonth + ", day " + dstDay +
                ", dow " + dstDayOfWeek + ", hour " + dstHour + ",minute " +
                dstMinute);
    }
}
