package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared drawing and formatting helpers.
 */
public final class UiHelper {
    /**
     * Global flag, <code>false</code> by default.
     */
    public static boolean enabled = false;

    /**
     * Fields corresponding to the lower-order fields of the Calendar.
     */
    private static final int[] timeFields = {
        Calendar.HOUR_OF_DAY,
        Calendar.MINUTE,
        Calendar.SECOND,
        Calendar.MILLISECOND
    };

    /**
     * The time zone to display various times and dates in, as indicated
     * by the device itself.
     */
    private static final TimeZone timeZone =
        TimeZone.getDefault();

    /**
     * The bounds of the last drawn right scroll bar.
     */
    public static Rect scrollBounds;

    /**
     * The y-coordinate of the center of the scroll bar's thumb.
     */
    public static int thumbCenter;

    /**
     * Gets a Calendar representing the current day, starting at midnight.
     *
     * @return a Calendar representing midnight on the current day
     */
    private static Calendar getToday() {
        // Only the time-of-day fields are cleared, in the device time zone, so the date stays
        // today's.
        Calendar today = Calendar.getInstance(timeZone);

        for(int i = 0; i < timeFields.length; i++) {
            today.set(timeFields[i], 0);
        }

        return today;
    }
    /**
     * Draws a vertical scrollbar in the right side of the screen.
     *
     * @param g  <code>Graphics</code> instance to draw the scrollbar in
     * @param max  the maximum scroll value
     * @param webby  the visible extent of the content
     * @param viewingBox  the current scroll position
     * @param scrollerSpot  the y-coordinate of the top of the scroll bar
     * @param scrolledWindow  the height of the scroll bar
     */
    public static void drawRightScrollBar(Graphics g, int max, int webby,
            int viewingBox, int scrollerSpot, int scrolledWindow) {
        int box = scrolledWindow;
        int start = 0;
        int arcHeight = 5;

        // When the content fits, the thumb fills the whole bar and stays at position 0.
        if(max > webby) {
            // Content exceeds the view -- shrink the scroller
            box = scrolledWindow * webby / max;
            // Keeps the thumb at least 7 px tall; for example a 100 px bar with webby 20 and max
            // 1000 gives 2, raised to 7.
            if(box < 7) {
                box = 7;
            }
            // The divisor max - webby is positive inside this branch, and the last position puts
            // the thumb against the bar's end; for example bar 100, box 20, max 500, webby 100,
            // viewingBox 200 gives 80 * 200 / 400 = 40.
            start = (scrolledWindow - box) * viewingBox / (max - webby);
        }

        // The right edge comes from the clip width, so the bar sits against the right side of the
        // current clip.
        int x = g.getClipWidth();
        // Adding the translation gives screen coordinates for scrollBounds and thumbCenter, while
        // drawing below uses scrollerSpot because Graphics applies the translation itself.
        int y = g.getTranslateY() + scrollerSpot;

        // The scroller's bounds -- used for touch tracking
        scrollBounds =
            new Rect(x - 5 - 1, y,
                     5, scrolledWindow);
        thumbCenter = y + start + box / 2;

        // Draw the background
        g.setColor(0x9999ff);
        g.drawLine(x - 5 - 1, scrollerSpot,
                   x - 5 - 1, scrolledWindow + scrollerSpot);

        // Draw the scroller
        g.setColor(0x1177aa);

        // Caps the corner arc at half the thumb height so short thumbs stay rounded; a 7 px thumb
        // gets an arc of 3.
        if(box / 2 < 5) {
            arcHeight = box / 2;
        }

        g.fillRoundRect(x - 5,
                        scrollerSpot + start,
                        5, box, 5, arcHeight);
    }

    /**
     * Draws a vertical scrollbar at the given x-coordinate.
     *
     * @param  g  <code>Graphics</code> instance to draw the scrollbar in
     * @param  max  the maximum scroll value
     * @param  webby  the visible extent of the content
     * @param  viewingBox  the current scroll position
     * @param  scrollerSpot  the y-coordinate of the top of the scroll bar
     * @param  scrolledWindow  the height of the scroll bar
     * @param  barX  the screen x-coordinate to position the scroll bar
     */
    public static void drawScrollBarAt(Graphics g, int max, int webby,
            int viewingBox, int scrollerSpot,
            int scrolledWindow, int barX) {
        int box = scrolledWindow;
        int start = 0;

        // Here start is proportional to viewingBox / max; for example bar 100, max 500 and
        // viewingBox 200 give 40.
        if(max > webby) {
            // Content exceeds the view -- shrink the scroller
            box = scrolledWindow * webby / max;
            start = scrolledWindow * viewingBox / max;
        }

        // The 7 px minimum also applies when the content fits, so it only changes the thumb if the
        // bar itself is under 7 px.
        if(box < 7) {
            box = 7;
        }

        // Draw the background
        g.setColor(0x9999ff);
        g.drawLine(barX - 5 - 1, scrollerSpot,
                   barX - 5 - 1, scrolledWindow + scrollerSpot);

        // Draw the scroller
        g.setColor(0x1177aa);
        g.fillRoundRect(barX - 5,
                        scrollerSpot + start,
                        5, box, 5, 5);
    }

    /**
     * Draws a horizontal scrollbar at the given y-coordinate.
     *
     * @param  g  <code>Graphics</code> used to draw the scrolling slider
     * @param  max  the maximum scroll value
     * @param  webby  the visible extent of the content
     * @param  viewingBox  the current scroll position
     * @param  scrollerSpot  unused
     * @param  scrolledWindow  the width of the scroll bar
     * @param  barY  the screen y-coordinate to position the scroll bar
     */
    public static void drawHorizontalScrollBar(Graphics g, int max, int webby,
            int viewingBox, int scrollerSpot,
            int scrolledWindow, int barY) {
        int box = scrolledWindow;
        int start = 0;
        // Unlike the vertical bars, the thumb width has no lower bound here.
        if (max > webby) {
            // content exceeds the view -- shrink the scroller
            box = box * webby / max;
            start = scrolledWindow * viewingBox / max;
        }
        // draw scroller
        g.setColor (0x9999ff);
        // The track line runs 6 px above barY across the full bar width, starting at x 0.
        g.drawLine (0, barY - 5 - 1, scrolledWindow, barY - 5 - 1);
        g.setColor (0x1177aa);
        g.fillRoundRect (start + 0, barY - 5, box, 5, 5, 5);

    }

    /**
     * Ellipsizes the specified String if it exceeds the specified
     * length when rendered in the specified Font.
     *
     * @param  what  the String to ellipsize
     * @param  maxWidth  the Font's maximum representation width, in pixels
     * @param  font  the Font to measure the String with
     */
    public static String ellipsize(String what, int maxWidth, Font font) {
        // Trimming happens first, so the returned text never has surrounding whitespace.
        what = what.trim();
        String ellipsis = "...";

        // A maxWidth of zero or less disables cropping; text exactly maxWidth wide is still
        // cropped because the test is strict.
        if(font.stringWidth(what) < maxWidth || maxWidth <= 0) {
            return what;
        }

        // The first prefix tried is half the pixel width in characters, and at most the length
        // minus two; for example maxWidth 60 tries up to 30 characters, shortening by one until it
        // fits.
        int substrLen = maxWidth / 2;
        if(substrLen > what.length() - 2) {
            substrLen = what.length() - 2;
        }

        for(int len = substrLen; len > 0; --len) {
            // Make the cropped string
            String current = what.substring(0, len) + ellipsis;

            // Test the cropped string
            if(font.stringWidth(current) < maxWidth) {
                return current;
            }
        }

        // No prefix fits -- fall back to the first character
        String result = what.charAt(0) + "..";
        // Reached also for one-character text, where the loop is skipped; this result is not
        // measured and may exceed maxWidth.
        return result;
    }

    /**
     * Formats a date: only the time for today, the weekday and time for
     * the last few days, the date otherwise.
     *
     * @param  time  the Date to format
     */
    public static String formatDate(Date time) {
        LocalDateFormat format = LocalDateFormat.getInstance();

        // The date to test
        Calendar date = Calendar.getInstance(timeZone);
        date.setTime(time);

        // Any time after midnight today shows only the time; exactly midnight falls through to the
        // next test.
        if(date.after(getToday())) {
            // Same day -- only return  the time
            return format.formatTime(time);
        }

        // Despite the names, this cutoff is six days before today, not six months.
        int sixMonthsAgoDate   = UiHelper.getToday().get(Calendar.DAY_OF_MONTH) - 6;
        int sixMonthsAgoMonth  = UiHelper.getToday().get(Calendar.MONTH);
        int sixMonthsAgoYear   = UiHelper.getToday().get(Calendar.YEAR);
        // A day of zero or less is rolled back by hand into the previous month; for example March
        // 3 gives -3, which becomes February 25 in a non-leap year.
        if(sixMonthsAgoDate < 1) {
            // Roll back into the previous month
            switch(sixMonthsAgoMonth) {
                // Only January crosses a year boundary, so only this case changes the year.
                case Calendar.JANUARY:
                    --sixMonthsAgoYear;
                    sixMonthsAgoMonth = Calendar.DECEMBER;
                    sixMonthsAgoDate += 31;
                    break;

                case Calendar.FEBRUARY:
                    sixMonthsAgoMonth = Calendar.JANUARY;
                    sixMonthsAgoDate += 31;
                    break;

                case Calendar.MARCH:
                    sixMonthsAgoMonth = Calendar.FEBRUARY;
                    // Gregorian rule: years divisible by 400, or by 4 but not by 100, are leap
                    // years.
                    boolean is400Year = ((sixMonthsAgoYear % 400) == 0);
                    boolean is100Year = ((sixMonthsAgoYear % 100) == 0);
                    boolean is4Year = ((sixMonthsAgoYear % 4) == 0);
                    boolean isLeapYear =
                        is400Year || (!is100Year && is4Year);

                    sixMonthsAgoDate += isLeapYear ? 29 : 28;
                    break;

                case Calendar.APRIL:
                    sixMonthsAgoMonth = Calendar.MARCH;
                    sixMonthsAgoDate += 31;
                    break;

                case Calendar.MAY:
                    sixMonthsAgoMonth = Calendar.APRIL;
                    sixMonthsAgoDate += 30;
                    break;

                case Calendar.JUNE:
                    sixMonthsAgoMonth = Calendar.MAY;
                    sixMonthsAgoDate += 31;
                    break;

                case Calendar.JULY:
                    sixMonthsAgoMonth = Calendar.JUNE;
                    sixMonthsAgoDate += 30;
                    break;

                case Calendar.AUGUST:
                    sixMonthsAgoMonth = Calendar.JULY;
                    sixMonthsAgoDate += 31;
                    break;

                case Calendar.SEPTEMBER:
                    sixMonthsAgoMonth = Calendar.AUGUST;
                    sixMonthsAgoDate += 31;
                    break;

                case Calendar.OCTOBER:
                    sixMonthsAgoMonth = Calendar.SEPTEMBER;
                    sixMonthsAgoDate += 30;
                    break;

                case Calendar.NOVEMBER:
                    sixMonthsAgoMonth = Calendar.OCTOBER;
                    sixMonthsAgoDate += 31;
                    break;

                case Calendar.DECEMBER:
                    sixMonthsAgoMonth = Calendar.NOVEMBER;
                    sixMonthsAgoDate += 30;
                    break;
            }
        }

        // getInstance starts at the current time, so only the date fields set below change.
        Calendar sixMonthsAgo = Calendar.getInstance(timeZone);
        sixMonthsAgo.set(Calendar.YEAR, sixMonthsAgoYear);
        sixMonthsAgo.set(Calendar.MONTH, sixMonthsAgoMonth);
        sixMonthsAgo.set(Calendar.DAY_OF_MONTH, sixMonthsAgoDate);
        // Adds 72 minutes (4,320,000 ms); since the time fields are cleared next, this moves the
        // day forward only when the current time of day is after 22:48.
        sixMonthsAgo.setTime(new Date(sixMonthsAgo.getTime().getTime() + 72 * 60 * 1000));

        // Reset the time of day to midnight
        for(int i = 0; i < timeFields.length; i++) {
            sixMonthsAgo.set(timeFields[i], 0);
        }

        if(date.after(sixMonthsAgo)) {
            // Within the last few days -- return the weekday and time
            StringBuffer result = new StringBuffer();
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the day-name array must have at least 8
            // entries.
            result.append(LocalDateFormat.getDayNames()[date.get(Calendar.DAY_OF_WEEK)]);
            result.append(" ");
            result.append(format.formatTime(time));
            return result.toString();
        }

        // Older -- return the date
        return format.formatDate(time);
    }

    /**
     * Returns the first of two ints
     *
     * @param a  the first integer
     * @param b  the second integer, ignored
     * @return the first integer
     */
    public static int first(final int a, final int b) {
        return a;
    }

    /**
     * Returns the first of three ints
     *
     * @param a  the first integer
     * @param b  the second integer, ignored
     * @param c  the third integer, ignored
     * @return the first integer
     */
    public static int firstOfThree(final int a, final int b, final int c) {
        return a;
    }

    /**
     * Returns the same int.
     *
     * @param a  the passthrough integer
     * @return the passed integer
     */
    public static int same(int a) {
        return a;
    }

    /**
     * Adds a contrasting color behind an icon, for better visibility
     *
     * @param icon  the <code>Image</code> to tint
     * @param type the type of background to draw
     * @return the modified Image
     */
    public static Image tintIcon(Image icon, int type) {
        int color = 0;
        // Types 0 to 2 get fixed colors; any other value gets the default color.
        switch(type) {
            case 0:
                color = 0xff4444;
                break;

            case 1:
                color = 0x44ff44;
                break;

            case 2:
                color = 0x6666ff;
                break;

            default:
                color = 0xaa9911;
        }

        // A new mutable image is created with the icon's size, so the original icon is left
        // unchanged.
        Image target = Image.createImage(
            icon.getWidth(),
            icon.getHeight()
        );

        Graphics g = target.getGraphics();
        g.setColor(color);
        // The rectangle's position and size are fixed, whatever the icon's size.
        g.fillRect(1, 2, 14, 10);
        // Anchor 20 is TOP | LEFT (16 + 4); the icon is drawn over the fill so the color shows
        // through its transparent pixels.
        g.drawImage(icon, 0, 0, 20);

        return target;
    }

    /**
     * Finds an appropriate status icon for the status of data in
     * progress.
     *
     * @param serverState  the server's reported state
     * @param binding  the binding's state
     * @param errorTypes  types of errors reported, in order reported
     * @return a status <code>Image</code>; the error icon if nothing
     *         else matches
     */
    public static Image getStatusIcon(byte serverState,
                                      byte binding,
                                      byte[] errorTypes) {
        // Check for errors
        String iconPath = "error.png";
        // An error of type 3 anywhere in the list wins over any state.
        for(int i = 0; i < errorTypes.length; i++) {
            if(errorTypes[i] == 3) {
                return ImageLoader.loadImage("error.png");
            }
        }

        // Pick the icon
        switch(binding) {
            // Binding 0 or 1 maps states 0 to 3 to in-sync and 7 to receiving; any other state
            // keeps the error icon.
            case 0:
            case 1:
                switch(serverState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        iconPath = "inSync.png";
                        break;

                    case 7:
                        iconPath = "receiving.png";
                        break;
                }
                // Without this break, bindings 0 and 1 would fall through into the default case.
                break;

            // Any other binding shows not-pushing for states 0 to 3 and 5, and the error icon
            // otherwise.
            default:
                switch(serverState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        iconPath = "notPushing.png";
                        break;
                }
        }

        return ImageLoader.loadImage(iconPath);
    }

    /**
     * Loads a title image for the Forms in the suite.
     *
     * @param type  the type of form to return a title image for
     * @return an <code>Image</code> matching the form type, or
     *         <code>null</code> if the image could not be found.
     */
    public static Image loadTitleImage(String type) {
        Image result = null;

        try {
            // The resource path is built from the type; for example "inbox" gives
            // "/inbox_title.png".
            result = Image.createImage("/" + type + "_title.png");
        } catch(IOException e) {
            // No such image -- null is returned
        }

        return result;
    }

    /**
     * Formats the tutorial message for the specified context.
     *
     * @param context  the context for the tutorial, or a null value
     *                 to generate a tutorial message for exiting
     * @return a status <code>String</code> to display
     */
    public static String tutorialMessage(String context) {
        // Shortcut: exiting
        if(context == null) {
            // A null context produces only the exit confirmation, with no search tutorial.
            return Strings.get("exitConfirmation");
        }

        // All other cases: searching
        Hashtable props = new Hashtable();
        // The context is passed under the placeholder key "{0}" for the formatted tutorial string.
        props.put("{0}", context);
        StringBuffer result = new StringBuffer();
        result.append(Strings.getFormatted("findAppTutorial", props));
        result.append("\n\n");
        result.append(Strings.get("exitConfirmation"));

        return result.toString();
    }
}
