/*
 * Draws a labelled, boxed text field on a custom-painted UI and hands editing off to platform
 * screens. Construction wraps the label, sets position as the row count and measures the height
 * from it. paintAt later walks the label and text wrappers to draw the rows. A FIRE key or
 * setFocusIndex saves the current screen and shows a TextBox, or a time Form for flags -2.
 * commandAction then stores the result through setTextAndMeasure and shows the saved screen again,
 * so previousDisplay must be set before any command arrives.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FormField extends UiComponent implements Commands, CommandListener {
    /**
     * Rows taken by the label; the input box and text are drawn below this many line heights.
     */
    private int labelLines = 0;
    private TextWrapper textWrapper;
    private TextWrapper labelWrapper;
    protected String labelText;
    /**
     * Added only to the TextBox; commandAction ignores it like any non-OK command and just returns
     * to the saved screen.
     */
    private Command cancelCommand = new Command(Strings.get("commandCancel"), Command.BACK, 10);
    /**
     * Screen that was current when an editor opened; commandAction shows it again on every
     * command.
     */
    private Displayable previousDisplay;
    public boolean useRichEditor = false;
    /**
     * Passed to TextBox as its maximum size.
     */
    public int maxLength = 20000;

    public FormField(int width, String label, String value, int lines, int flags, boolean enabled) {
        super(width, 0);
        this.flags = flags;
        focusable = enabled;
        // layoutLabel runs while position still holds its earlier value, so setTextAndMeasure
        // below recomputes the height once position is set.
        labelLines = layoutLabel(label);
        // position counts label lines plus value lines, minus one. A label that fits on one line
        // gives labelLines 1, so with lines 3 position is 3.
        this.position = labelLines + lines - 1;
        setTextAndMeasure(value);
    }

    public FormField(int width, ObjectList valueField, boolean edit) {
        super(width, 0);
        // With flags -1, onKey opens no editor, so FIRE goes straight to the parent.
        this.flags = -1;
        int size = 0;
        if (valueField != null) {
            // One row per attachment; a null list adds no rows beyond the label.
            size = valueField.items.size();
        }
        focusable = true;
        labelText = Strings.get("attachments");
        labelLines = layoutLabel(labelText);
        this.position = labelLines + size;
        setTextAndMeasure("");
    }

    public final void paintAt(Graphics g, int x, int y, int color) {
        g.setFont(Fonts.plainFont);
        // rounded rect background
        g.setColor(0xEEFEFE);
        g.fillRoundRect(x, y, getContentWidth(), getHeight(), UiComponent.defaultPadding, UiComponent.defaultPadding);
        // filled background highlight
        if (focusable) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xDFDFDF);
        }
        // The inner box starts below the label rows; grey marks a field that cannot be focused.
        g.fillRect(x + UiComponent.defaultGap, y + UiComponent.defaultGap + 1 + (labelLines * font.getHeight()), getContentWidth() - 2 * UiComponent.defaultGap, getHeight() - (labelLines * font.getHeight()) - UiComponent.defaultGap);
        // border
        g.setColor(0x000000);
        g.drawRect(x + UiComponent.defaultGap, y + UiComponent.defaultGap + 1 + (labelLines * font.getHeight()), getContentWidth() - 2 * UiComponent.defaultGap - 1, getHeight() - (labelLines * font.getHeight()) - UiComponent.defaultGap - 2);
        // label at padding from top
        int i = 0;
        labelWrapper.reset();
        while (labelWrapper.hasMoreLines()) {
            g.drawString(labelWrapper.nextLine(), UiHelper.first(UiComponent.defaultGap + x, getContentWidth()), y + UiComponent.defaultGap + (i++ * Fonts.plainFont.getHeight()), UiHelper.same(20));
        }
        // text lines, masked for passwords, the last visible one shortened with "..."
        textWrapper.reset();
        // Rows run from 1 to position - 1 and stop early when the wrapper runs out.
        for (int j = 1; j < position && textWrapper.hasMoreLines(); j++) {
            String str = textWrapper.nextLine();
            // Masking needs flags to equal TextField.PASSWORD exactly, and a masked row is never
            // shortened.
            if (flags == TextField.PASSWORD) {
                StringBuffer stars = new StringBuffer();
                for (int h = 0; h < str.length(); h++) {
                    stars.append('*');
                }
                str = stars.toString();
            } else if (j + 1 == position && textWrapper.hasMoreLines() && (textWrapper.nextLine().length() != 0 || textWrapper.hasMoreLines())) {
                StringBuffer sb = new StringBuffer();
                str = str.trim();
                // Rows longer than five characters lose their last five: "Hello world" becomes
                // "Hello " and then "Hello ...", while "abc" becomes "abc...".
                sb.append(str.substring(0, str.length() - (str.length() > 5 ? 5 : 0)));
                sb.append("...");
                str = sb.toString();
            }
            // Row j sits below the label rows, 3 pixels lower than a plain line offset.
            g.drawString(str, UiHelper.first(UiComponent.defaultGap + x, getContentWidth()) + 2, y + UiComponent.defaultGap + ((j + labelLines - 1) * Fonts.plainFont.getHeight() + 3), UiHelper.same(20));
        }
    }

    /**
     * Returns the editable box, starting one line height below the anchor, as a Rect. Returns null
     * when the field is not focusable or has not been placed (anchor -1).
     */
    public final Rect getParentMenu() {
        if (focusable) { // only focus cursor on editing text
            if (anchorX == -1 || anchorY == -1) return null;
            int x = anchorX + UiComponent.defaultGap;
            int y = anchorY + font.getHeight() + UiComponent.defaultGap;
            return new Rect(x, y, getContentWidth() - 2 * UiComponent.defaultGap + 1, getHeight() - font.getHeight() - UiComponent.defaultGap);
        }
        return null;
    }

    /**
     * The index is ignored; focusing acts like pressing FIRE, which opens the editor.
     */
    public final void setFocusIndex(int i) {
        onKey(Canvas.FIRE);
    }

    /**
     * Focus highlight: a blue rectangle, plus a rounded outline one pixel outside it, around the
     * box below the label; the caller's colour is restored afterwards.
     */
    public final void paintContent(Graphics g, int y) {
        int oldcolor = g.getColor();
        g.setColor(0x006699);
        // border
        g.drawRect(UiComponent.defaultGap, y + (labelLines * font.getHeight()) + UiComponent.defaultGap, getContentWidth() - 2 * UiComponent.defaultGap + 1, getHeight() - (labelLines * font.getHeight()) - UiComponent.defaultGap);
        g.drawRoundRect(UiComponent.defaultGap - 1, y + (labelLines * font.getHeight()) + UiComponent.defaultGap - 1, getContentWidth() - 2 * UiComponent.defaultGap + 3, getHeight() - (labelLines * font.getHeight()) - UiComponent.defaultGap + 2, UiComponent.defaultPadding, UiComponent.defaultPadding);

        g.setColor(oldcolor);
    }

    private int layoutLabel(final String label) { // calculate number of lines to indent
        labelText = label;
        labelWrapper = new TextWrapper(labelText, Fonts.plainFont);
        // Leaves room for a gap on each side plus 2 pixels of border.
        labelWrapper.setWidth(width - (defaultGap << 1) - 2);
        final int lineheight = Fonts.plainFont.getHeight();
        int linecount = position;
        if (linecount < 2) linecount = 2;
        // The height always allows at least two rows.
        height = defaultGap + linecount * lineheight + defaultGap + 2;
        // A label that fits on one line returns 1, an empty one 0.
        return labelWrapper.lineCount() - 1;
    }

    /**
     * Replaces the shown text and returns the height change so the caller can lay out again.
     * Height is gap + max(position, 2) line heights + gap + 2; with a gap of 4, line height 12 and
     * position 3 that is 4 + 36 + 4 + 2 = 46. text must not be null.
     */
    public final int setTextAndMeasure(String text) {
        title = text;
        final int oldheight = getHeight();

        // Only the first 400 characters are wrapped and drawn; title still keeps the full text.
        if (title.length() > 400)
            textWrapper = new TextWrapper(title.substring(0, 400), Fonts.plainFont);
        else
            textWrapper = new TextWrapper(title, Fonts.plainFont);
        textWrapper.setWidth(width - (defaultGap << 1) - 2);
        final int lineheight = Fonts.plainFont.getHeight();
        int linecount = position;
        if (linecount < 2) linecount = 2;
        height = defaultGap + linecount * lineheight + defaultGap + 2;
        return getHeight() - oldheight;
    }

    public final boolean onKey(final int key) {
        // Editors open only on FIRE with useRichEditor false; any other key goes to the parent.
        if (key == Canvas.FIRE && !useRichEditor) {
            // invoke platform editor; flags -2 marks a time-of-day field
            if (flags == -2) {
                DateField dateField = new DateField(labelText, DateField.TIME);
                Calendar cal = Calendar.getInstance();
                // Only hour and minute are taken from the current time; the date and seconds come
                // from this fixed base instant.
                cal.setTime(new Date(43200000L));
                cal.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
                dateField.setDate(cal.getTime());
                Form form = new Form("");
                form.append(dateField);
                form.addCommand(Commands.okCommand);
                form.setCommandListener(this);
                // This branch does not return, so the key also reaches the parent and onKey
                // returns false.
                previousDisplay = Z7Socrates.getCurrentScreen();
                Z7Socrates.showScreen(form);
            } else if (flags != -1) {
                Displayable editor;
                if (useRichEditor) {
                    Form2 canvas = new Form2(true);
                    canvas.setText(title, false);
                    canvas.setTitle("");
                    canvas.addCommand(Commands.okCommand);
                    canvas.setCommandListener(this);
                    editor = canvas;
                } else {
                    // The platform editor starts with the current text and input flags and is
                    // limited to maxLength characters.
                    TextBox tbox = new TextBox(labelText, title, maxLength, flags);
                    tbox.addCommand(Commands.okCommand);
                    tbox.addCommand(cancelCommand);
                    tbox.setCommandListener(this);
                    editor = tbox;
                }
                previousDisplay = Z7Socrates.getCurrentScreen();
                Z7Socrates.showScreen(editor);
                return true; // internal event
            }
        }
        // Keys that did not open a text editor are passed on to the parent.
        if (parent != null) {
            parent.handle(this, key);
        }

        return false;
    }


    public void commandAction(Command c, Displayable d) {
        if (d instanceof Form) {
            // Item 0 is the DateField that onKey added to the time picker.
            DateField df = (DateField) (((Form) d).get(0));
            Calendar cal = Calendar.getInstance();
            cal.setTime(df.getDate());
            // The time is turned into minutes since midnight and split back into hour and minute;
            // 14:05 gives 845, then 14 and 5.
            int time = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            cal.set(Calendar.HOUR_OF_DAY, time / 60);
            cal.set(Calendar.MINUTE, time % 60);
            setTextAndMeasure(LocalDateFormat.getInstance().formatTimeOfDay(cal));
        } else if (d instanceof TextBox) {
            if (c == Commands.okCommand) {
                // The stored text ends up trimmed, because setTextAndMeasure overwrites title.
                title = ((TextBox) d).getString();
                setTextAndMeasure(title.trim());
            }
        }
        // Runs for every command, including Cancel.
        Z7Socrates.showScreen(previousDisplay);
    }
}
