/*
 * Draws a vertical list of text rows and handles its keys in one of three modes: mode 1 keeps a
 * single chosen row and shows radio images, mode 2 toggles rows independently and shows checkbox
 * images, and mode 3 only moves the cursor. The selection lives in the caller's boolean array,
 * which painting reads and which FIRE or setCursor writes. onKey moves the cursor and tells the
 * parent, if one is set, about each key. paintAt records where the cursor row was drawn, and
 * clampX turns that position into a scroll offset, so it expects a paint after the latest move.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceList
extends UiComponent
{
    private String[] items;
    private String[] labels;
    /**
     * This is the caller's array, shared rather than copied. Modes 1 and 2 read one flag per row
     * while painting, so it must be at least as long as items.
     */
    public boolean[] selected;
    private boolean hasLabels;
    private int mode;
    public int cursor = 0;
    /**
     * Holds the cursor from the previous clampX call, which tells that method whether the cursor
     * moved up or down.
     */
    private int lastCursor = 0;
    /**
     * Bottom edge of the highlighted row from the last paint, in the coordinates paintAt was
     * given.
     */
    private int cursorY = 0;
    private int selectedIndex = -1;
    private String heading;

    public ChoiceList(String heading, String[] items, boolean[] selected, int width, int cursor_mode) {
        super(width, 0);
        this.items = items;
        this.selected = selected;
        this.mode = cursor_mode;
        this.focusable = true;
        this.heading = heading;
        // Allows one font line per item, one more for a heading, and padding at top and bottom;
        // for example, 3 items with a heading, a 12-pixel font and padding 4 give 4*12 + 8 = 56.
        this.height = (this.items.length + (this.heading == null ? 0 : 1)) * Fonts.plainFont.getHeight() + 2 * defaultPadding;
        // Mode 2 skips this scan because it reads the flags directly. Mode 3 starts the cursor on
        // a selected row and mode 1 records it as selectedIndex; when several flags are true, the
        // last one wins.
        if (cursor_mode == 1 || cursor_mode == 3) {
            for (int i = 0; i < selected.length; ++i) {
                if (!selected[i]) continue;
                if (cursor_mode == 3) {
                    this.cursor = i;
                    continue;
                }
                this.selectedIndex = i;
            }
        }
    }

    public ChoiceList(String header, String[] items, String[] labels, boolean[] selected, int width, int choiceGroupStyle) {
        super(width, 0);
        this.items = items;
        this.labels = labels;
        this.hasLabels = true;
        this.selected = selected;
        // The mode is always 1 here, so paintAt always loads the radio image, and the label layout
        // takes its width from that image.
        this.mode = 1;
        this.focusable = true;
        this.heading = header;
        this.height = (this.items.length + (this.heading == null ? 0 : 1)) * Fonts.plainFont.getHeight() + 2 * defaultPadding;
        for (int i = 0; i < selected.length; ++i) {
            if (!selected[i]) continue;
            this.selectedIndex = i;
        }
    }

    public ChoiceList(String[] items, boolean[] selected, int width, int choiceGroupStyle) {
        this(null, items, selected, width, choiceGroupStyle);
    }

    public final void paintAt(Graphics g, int x, int y, int clip) {
        Image checkbox = null;
        Image checkbox_background = null;
        Graphics g2 = null;
        if (this.mode == 1) {
            checkbox = ImageLoader.loadImage("radiobutton_onoff.png");
        } else if (this.mode == 2) {
            checkbox = ImageLoader.loadImage("checkbox_onoff.png");
        }
        g.setColor(15662846);
        g.fillRoundRect(x, y, this.getContentWidth(), this.getHeight(), defaultPadding, defaultPadding);
        if (checkbox != null) {
            // the image holds both states side by side; one half is drawn per item
            checkbox_background = Image.createImage(checkbox.getWidth() / 2, checkbox.getHeight());
            g2 = checkbox_background.getGraphics();
            g2.setColor(0xFFFFFF);
            g2.fillRect(0, 0, checkbox_background.getWidth(), checkbox_background.getHeight());
        }
        int y0 = y + defaultPadding;
        g.setColor(this.textColor);
        g.setFont(Fonts.plainFont);
        if (this.heading != null) {
            int ix = UiHelper.first(x + defaultGap, this.getContentWidth());
            g.drawString(UiHelper.ellipsize(new StringBuffer().append(this.heading).append(":").toString(), this.width - ix - defaultPadding, Fonts.plainFont), ix, y + defaultGap, clip);
            y0 += Fonts.plainFont.getHeight();
        }
        int i = 0;
        while (i < this.items.length) {
            if (i == this.cursor) {
                g.setColor(26265);
                g.fillRect(x + defaultPadding - 2, y0, this.width - defaultPadding, Fonts.plainFont.getHeight());
                g.setColor(0xFFFFFF);
                this.cursorY = y0 + Fonts.plainFont.getHeight();
            } else {
                g.setColor(this.textColor);
            }
            if (checkbox != null) {
                // Unselected rows show the left half of the image; selected rows shift it left by
                // half its width, so the right half lands in the buffer.
                if (!this.selected[i]) {
                    g2.drawImage(checkbox, 0, 0, 20);
                } else {
                    g2.drawImage(checkbox, -checkbox.getWidth() / 2, 0, 20);
                }
                g.drawImage(checkbox_background, UiHelper.first(defaultPadding + x, this.getContentWidth()), y0 + (Fonts.plainFont.getHeight() - checkbox_background.getHeight()) / 2, clip);
            }
            int cx = UiHelper.first(4 + (checkbox_background != null ? checkbox_background.getWidth() : 0) + defaultPadding + x, this.getContentWidth());
            if (this.hasLabels) {
                String label = new StringBuffer().append(" ").append(this.labels[i]).toString();
                int labelWidth = Fonts.plainFont.stringWidth(label);
                int labelWidth2 = Fonts.plainFont.stringWidth(this.items[i]);
                // Space left for the item text after padding, the full image width and the label;
                // the label is then drawn at cx + availableWidth, past that space.
                int availableWidth = this.getContentWidth() - 2 * defaultPadding - checkbox.getWidth() - labelWidth;
                String text = this.items[i];
                if (labelWidth2 > availableWidth) {
                    text = ChoiceList.truncate(this.items[i], availableWidth);
                }
                g.drawString(text, cx, y0, clip);
                g.drawString(label, cx + availableWidth, y0, clip);
            } else {
                String text = UiHelper.ellipsize(this.items[i], this.width - cx - defaultPadding, g.getFont());
                g.drawString(text, cx, y0, clip);
            }
            y0 += Fonts.plainFont.getHeight();
            ++i;
        }
    }

    /**
     * Shortens the string with ".." until it fits, keeping the part from the last dot on.
     */
    private static String truncate(String str, int size) {
        int index = str.lastIndexOf(46);
        int i;
        char[] chars = str.toCharArray();
        // When no dot sits at index 2 or later (or there is none), the last two characters become
        // ".." and each round drops one more character, so "abcdef" gives "abcd.." and then
        // "abc..". It stops once the text fits or only 2 characters remain; strings shorter than 2
        // are returned unchanged.
        if (index < 2) {
            i = chars.length;
            if (i < 2) {
                return str;
            }
            chars[i - 1] = '.';
            chars[i - 2] = '.';
            while (i > 2 && Fonts.plainFont.charsWidth(chars, 0, i) > size) {
                chars[--i - 1] = '.';
                chars[i - 2] = '.';
            }
            return new String(chars, 0, i);
        } else {
            char[] tail = new char[str.length() - index];
            System.arraycopy(chars, index, tail, 0, tail.length);
            i = index;
            chars[i - 1] = '.';
            chars[i - 2] = '.';
            while (i > 2 && Fonts.plainFont.charsWidth(chars, 0, i + tail.length) > size) {
                chars[--i - 1] = '.';
                chars[i - 2] = '.';
                System.arraycopy(tail, 0, chars, i, tail.length);
            }
            return new String(chars, 0, i + tail.length);
        }
    }

    /**
     * Draws the focus frame in the highlight colour and then restores the caller's colour.
     */
    public final void paintContent(Graphics g, int y) {
        int c = g.getColor();
        g.setColor(26265);
        g.drawRect(defaultGap, y + defaultGap - 1, this.getContentWidth() - 2 * defaultGap + 1, this.getHeight() - defaultGap - 1);
        g.drawRoundRect(defaultGap - 1, y + defaultGap - 2, this.getContentWidth() - 2 * defaultGap + 3, this.getHeight() - defaultGap + 1, defaultPadding, defaultPadding);
        g.setColor(c);
    }

    /**
     * Returns true only when UP or DOWN moved the cursor within the list; FIRE, other keys and
     * presses at either end return false, so the caller can move focus elsewhere.
     */
    public final boolean onKey(int keyCode) {
        if (keyCode == Canvas.FIRE) {
            // In mode 1 the previous choice is cleared before the cursor row is marked; mode 3
            // ignores FIRE; every other mode toggles the cursor row.
            if (this.mode == 1) {
                if (this.selectedIndex >= 0) {
                    this.selected[this.selectedIndex] = false;
                }
                this.selectedIndex = this.cursor;
                this.selected[this.selectedIndex] = true;
            } else if (this.mode != 3) {
                this.selected[this.cursor] = !this.selected[this.cursor];
            }
        } else {
            if (keyCode == Canvas.DOWN && this.cursor < this.items.length - 1) {
                ++this.cursor;
                if (this.parent != null) {
                    this.parent.handle(this, keyCode);
                }
                return true;
            }
            if (keyCode == Canvas.UP && this.cursor > 0) {
                --this.cursor;
                if (this.parent != null) {
                    this.parent.handle(this, keyCode);
                }
                return true;
            }
        }
        if (this.parent != null) {
            this.parent.handle(this, keyCode);
        }
        return false;
    }

    public final boolean[] getSelectedFlags() {
        return this.selected;
    }

    public final String[] getSelectedItems() {
        int i;
        Vector set = new Vector(this.items.length);
        for (i = 0; i < this.selected.length; ++i) {
            if (!this.selected[i]) continue;
            set.addElement(this.items[i]);
        }
        // Returns null, not an empty array, when nothing is selected, whereas getSelectedIndices
        // returns an empty array.
        if ((i = set.size()) < 1) {
            return null;
        }
        String[] out = new String[i];
        for (int i2 = 0; i2 < i; ++i2) {
            out[i2] = (String)set.elementAt(i2);
        }
        return out;
    }

    public final int getSelectedIndex() {
        int i;
        if (this.mode == 1) {
            if (this.selectedIndex < 0) {
                return -1;
            }
            return this.selectedIndex;
        }
        if (this.mode == 3) {
            return this.cursor;
        }
        for (i = 0; i < this.selected.length; ++i) {
            if (!this.selected[i]) continue;
            return i;
        }
        return -1;
    }

    public final int[] getSelectedIndices() {
        int i;
        Vector set = new Vector();
        for (i = 0; i < this.selected.length; ++i) {
            if (!this.selected[i]) continue;
            set.addElement(new Integer(i));
        }
        int[] out = new int[set.size()];
        for (i = 0; i < out.length; ++i) {
            out[i] = (Integer)set.elementAt(i);
        }
        return out;
    }

    /**
     * In mode 1 the previous choice is cleared first. Outside mode 3, a non-negative index is then
     * selected and stored in selectedIndex without moving the cursor, and mode 2 keeps its other
     * flags. A negative index, or in mode 3 any index below items.length, moves the cursor
     * instead, so -1 removes the highlight.
     */
    public final void setCursor(int index) {
        if (this.mode == 1 && this.selectedIndex >= 0) {
            this.selected[this.selectedIndex] = false;
        } else if (this.mode == 3 && index < this.items.length) {
            this.cursor = index;
        }
        if (index >= 0 && this.mode != 3) {
            this.selectedIndex = index;
            this.selected[index] = true;
        } else if (index < this.items.length) {
            this.cursor = index;
        }
    }

    public final int getCursor() {
        return this.cursor;
    }

    public final String getCursorItem() {
        return this.items[this.cursor];
    }

    public final String getSelectedItem() {
        int index;
        if ((index = this.getSelectedIndex()) == -1) {
            return null;
        }
        return this.items[index];
    }

    /**
     * Moving down scrolls one more line when the cursor row's bottom plus a line passes height;
     * moving up scrolls back one line when the row is within two lines of the top. Both checks use
     * cursorY from the last paint.
     */
    public final int clampX(int current, int scroll, int top, int height) {
        if (current < 0) {
            current = 0;
        }
        int delta = scroll;
        int res = current;
        if (this.cursor > this.lastCursor) {
            if (this.cursorY + Fonts.plainFont.getHeight() > height) {
                delta = scroll + Fonts.plainFont.getHeight();
            }
        } else if (this.cursor < this.lastCursor) {
            if (this.cursorY - 2 * Fonts.plainFont.getHeight() < 0) {
                delta = scroll - Fonts.plainFont.getHeight();
            }
        } else {
            // When the cursor has not moved, the row position is rebuilt from top, padding and
            // heading, and delta grows in whole lines until the row fits. For example, top 0,
            // padding 4, no heading, 12-pixel lines, cursor 5 and height 50 give y = 64 and a
            // bottom of 76, so delta grows 12, 24, 36 and stops.
            int lineHeigth = Fonts.plainFont.getHeight();
            int padding = top;
            int y = 0 + padding;
            y += defaultPadding;
            if (this.heading != null) {
                y += lineHeigth;
            }
            y += this.cursor * lineHeigth;
            delta = 0;
            if (y + lineHeigth > height) {
                for (int i = 0; i < this.cursor && delta + height <= y + lineHeigth; ++i) {
                    delta += lineHeigth;
                }
            }
        }
        // These cases override the result above: the last row returns the clamped current value,
        // and the first row goes back to top once the view has scrolled past it.
        if (this.cursor == this.items.length - 1) {
            delta = res;
        } else if (this.cursor == 0 && top < scroll) {
            delta = top;
        }
        this.lastCursor = this.cursor;
        return delta;
    }

    @Override
    protected final void onFocusChanged(boolean focused) {
        // Losing focus sets the cursor to -1 so no row is highlighted; regaining focus always
        // restarts on the first row.
        if (!focused) {
            this.cursor = -1;
            return;
        }
        this.cursor = 0;
    }

    @Override
    public final Rect getParentMenu() {
        // Covers the rows below the heading, offset from the anchor; stays null until both anchors
        // are set.
        int titleSize = this.heading == null ? 0 : Fonts.plainFont.getHeight();
        titleSize += defaultGap;
        Rect r = null;
        if (this.anchorX != -1 && this.anchorY != -1) {
            r = new Rect(this.anchorX + defaultGap, this.anchorY + titleSize, this.getContentWidth() - 2 * defaultGap + 1, this.getHeight() - titleSize - defaultGap);
        }
        return r;
    }

    @Override
    public final void setFocusIndex(int top) {
        int itemHeight = Fonts.plainFont.getHeight();
        Rect pm = this.getParentMenu();
        // Converts a vertical position into a row index; for example, a list top of 100, 12-pixel
        // rows and a position of 130 give row 2.
        int newCursor = (top - pm.top) / itemHeight;
        // Tapping the current row acts as FIRE. Otherwise the cursor is placed one step short of
        // the target and a DOWN or UP is sent, so the move goes through onKey and the parent is
        // notified. The anchors must already be set, because the rectangle is used without a null
        // check.
        if (newCursor == this.cursor) {
            this.onKey(Canvas.FIRE);
        } else if (this.cursor < newCursor) {
            this.cursor = newCursor - 1;
            this.onKey(Canvas.DOWN);
        } else {
            this.cursor = newCursor + 1;
            this.onKey(Canvas.UP);
        }
    }
}
