/*
 * Shows a drop-down choice with an optional label. Collapsed, it shows the current item and an
 * arrow; expanded, it shows a scrolling window of up to visibleCount items. The selection is kept
 * as firstVisible, the window's first item, plus selected, an offset inside the window, and
 * getSelectedIndex adds them back. The fire key switches between the two states and recomputes
 * height, and while expanded up and down move the offset or scroll the window.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceItem extends UiComponent {
    private boolean expanded = false;
    private String label;
    private int firstVisible = 0;
    private String[] items;
    private short visibleCount;
    private int selected = 0;
    private static int PAD = 15;

    public ChoiceItem(String label, String[] items, int componentWidth, short maxVisible, int selected) {
        super(componentWidth, 0);
        this.selected = selected;
        this.items = items;
        this.label = label;
        super.focusable = true;
        // The window is never taller than the list; with 3 items and maxVisible 5 it holds 3.
        this.visibleCount = maxVisible > (short)this.items.length ? (short)this.items.length : maxVisible;
        // The window is placed so the initial selection is visible, on its last row if needed;
        // with visibleCount 4 and selected 6, firstVisible is 3 and the offset is 3.
        this.firstVisible = Math.max(0, selected - this.visibleCount + 1);
        this.selected = selected - this.firstVisible;
        // expanded is still false here, so the collapsed height is used: one line, or two with a
        // label, plus padding.
        if (this.expanded) {
            this.height = (this.label == null ? (int)this.visibleCount : this.visibleCount + 1) * Fonts.plainFont.getHeight() + UiComponent.defaultPadding;
        } else {
            this.height = (this.label == null ? 1 : 2) * Fonts.plainFont.getHeight() + UiComponent.defaultPadding;
        }

    }

    public final void paintAt(Graphics graphics, int x, int y, int anchor) {
        int fontHeight = Fonts.plainFont.getHeight();
        graphics.setFont(Fonts.plainFont);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, this.getContentWidth(), this.getHeight(), UiComponent.defaultPadding, UiComponent.defaultPadding);
        graphics.setColor(0);
        if (this.label != null) {
            graphics.drawString(this.label, UiHelper.first(UiComponent.defaultGap + x, this.getContentWidth()), UiComponent.defaultGap + y, UiHelper.same(20));
        }

        graphics.setColor(16777215);
        // The list box starts one font line lower when a label is drawn above it.
        graphics.fillRect(UiComponent.defaultGap + x, (this.label == null ? UiComponent.defaultGap : fontHeight + UiComponent.defaultGap) + y, this.getContentWidth() - 2 * UiComponent.defaultGap, this.getHeight() - (this.label == null ? UiComponent.defaultGap : fontHeight + UiComponent.defaultGap));
        graphics.setColor(0);
        graphics.drawRect(UiComponent.defaultGap + x, (this.label == null ? UiComponent.defaultGap : fontHeight + UiComponent.defaultGap) + y, this.getContentWidth() - 2 * UiComponent.defaultGap - 1, this.getHeight() - (this.label == null ? UiComponent.defaultGap : fontHeight + UiComponent.defaultGap) - 1);
        if (this.expanded) {
            // Rows are numbered from the window's top and shifted down one row under a label; the
            // row whose offset equals selected gets a highlight bar.
            for(int index = this.firstVisible; index < this.visibleCount + this.firstVisible; ++index) {
                if (this.selected == index - this.firstVisible) {
                    graphics.setColor(26265);
                    graphics.fillRect(UiComponent.defaultGap + 1 + x, (this.label == null ? index - this.firstVisible : index - this.firstVisible + 1) * fontHeight + UiComponent.defaultGap + 1 + y, this.getContentWidth() - 2 * UiComponent.defaultGap - 2, fontHeight);
                    graphics.setColor(0);
                }

                graphics.drawString(this.items[index], UiHelper.first(UiComponent.defaultGap + 3 + x, this.getContentWidth()), (this.label == null ? index - this.firstVisible : index - this.firstVisible + 1) * fontHeight + UiComponent.defaultGap + 1 + y, UiHelper.same(20));
            }

            // A scroll bar appears only when the list is longer than the window.
            if (this.items.length > this.visibleCount) {
                UiHelper.drawScrollBarAt(graphics, this.items.length, this.visibleCount, this.firstVisible, (this.label == null ? UiComponent.defaultGap : fontHeight + UiComponent.defaultGap) + y, fontHeight * this.visibleCount, this.getContentWidth() - UiComponent.defaultGap);
                return;
            }
        } else {
            // Collapsed, the chosen item is shortened to the width minus PAD, which leaves room
            // for the arrow.
            graphics.drawString(UiHelper.ellipsize(this.items[this.selected + this.firstVisible], super.width - PAD, this.font), UiHelper.first(UiComponent.defaultGap + 3 + x, this.getContentWidth()), UiComponent.defaultGap + (this.label == null ? 0 : fontHeight) + y, anchor);
            int arrowX = this.getContentWidth() - UiComponent.defaultGap - PAD - 2 * UiComponent.defaultGap;

            // draws the drop-down arrow as a shrinking stack of lines
            for(int step = 0; arrowX + step < arrowX + PAD - step; ++step) {
                graphics.drawLine(UiHelper.first(arrowX + step, this.getContentWidth()), UiComponent.defaultGap + (this.label == null ? 0 : fontHeight / 2 * 3) + step + y, UiHelper.first(arrowX + PAD - step, this.getContentWidth()), UiComponent.defaultGap + (this.label == null ? 0 : fontHeight / 2 * 3) + step + y);
            }
        }

    }

    public final void paintContent(Graphics graphics, int y) {
        int oldColor = graphics.getColor();
        // The focus frame is drawn only while collapsed and starts below the label, one font line
        // down, when there is one.
        if(!this.expanded) {
            graphics.setColor(26265);
            graphics.drawRect(UiComponent.defaultGap, y + (this.label == null ? 0 : super.font.getHeight()) + UiComponent.defaultGap - 1, this.getContentWidth() - 2 * UiComponent.defaultGap + 1, this.getHeight() - (this.label == null ? 0 : super.font.getHeight()) - UiComponent.defaultGap + 1);
            graphics.drawRoundRect(UiComponent.defaultGap - 1, y + (this.label == null ? 0 : super.font.getHeight()) + UiComponent.defaultGap - 2, this.getContentWidth() - 2 * UiComponent.defaultGap + 3, this.getHeight() - (this.label == null ? 0 : super.font.getHeight()) - UiComponent.defaultGap + 3, UiComponent.defaultPadding, UiComponent.defaultPadding);
        }

        graphics.setColor(oldColor);
    }

    public final Rect getParentMenu() {
        int fontHeight = Fonts.plainFont.getHeight();
        int listTop = this.label == null ? UiComponent.defaultGap : fontHeight + UiComponent.defaultGap;
        // The rectangle covers only the list box below the label, and is null while either anchor
        // coordinate is still -1.
        return super.anchorX != -1 && super.anchorY != -1 ? new Rect(super.anchorX + UiComponent.defaultGap, super.anchorY + listTop, this.getContentWidth() - 2 * UiComponent.defaultGap + 2, this.getHeight() - listTop) : null;
    }

    public final void setFocusIndex(int pointerY) {
        int fontHeight = Fonts.plainFont.getHeight();
        // Maps the tap to a row of the window and clamps it; with top 20, font height 12 and
        // pointerY 47, (47-20)/12 gives row 2.
        this.selected = Math.max(0, Math.min(this.visibleCount - 1, (pointerY - this.getParentMenu().top) / fontHeight));
        // The simulated fire key then toggles the expanded state.
        this.onKey(Canvas.FIRE);
    }

    public final int getSelectedIndex() {
        return this.selected + this.firstVisible;
    }

    // 8 toggles the list open or closed; while open, 6 and 1 move the selection down and up
    public final boolean onKey(int key) {
        // Fire is not consumed: after toggling, it still falls through to the parent and returns
        // false.
        if (key == Canvas.FIRE) {
            this.expanded = !this.expanded;
            if (this.expanded) {
                this.height = (this.label == null ? (int)this.visibleCount : this.visibleCount + 1) * Fonts.plainFont.getHeight() + UiComponent.defaultPadding;
            } else {
                this.height = (this.label == null ? 1 : 2) * Fonts.plainFont.getHeight() + UiComponent.defaultPadding;
            }
        } else if (this.expanded) {
            if (key == Canvas.DOWN && this.selected + this.firstVisible < this.items.length - 1) {
                // On the bottom row the window scrolls and the offset stays put, so the highlight
                // stays on that row.
                if (this.selected >= this.visibleCount - 1) {
                    ++this.firstVisible;
                } else {
                    ++this.selected;
                }
            }

            if (key == Canvas.UP && this.selected + this.firstVisible > 0) {
                if (this.selected > 0) {
                    --this.selected;
                } else {
                    --this.firstVisible;
                }
            }

            // While expanded, every key is consumed and the parent is not told.
            return true;
        }

        if (super.parent != null) {
            super.parent.handle(this, key);
        }

        return false;
    }

    public final String getItem(int index)
    {
    	// index is absolute, counted from the start of items, not from the window.
    	return items[index];
    }
}
