/*
 * Draws a vertically scrolling form of UiComponent items, keyed by int and kept in IntObjectMap
 * order, with a 4 px gap after each item and an optional tab strip across the top. Key presses and
 * taps move selectedIndex between focusable items. Each move takes the old item's commands off the
 * canvas and adds the new item's commands. contentHeight is the running total of item heights plus
 * gaps, and scrollOffset is adjusted after moves so the selected item stays in view. paintBody
 * records the tab rectangles that handlePointer tests against, so tab taps only register after a
 * paint with tabs. Subclasses react to tab changes through onTabLeave and onTabEnter, and to moves
 * through onSelectionChanged.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseScreen extends CommandCanvas
{
    /**
     * Height in pixels of the tab strip, set to 18 in the static block. When tabs exist, items are
     * laid out starting this far down.
     */
    private static int TAB_HEIGHT;
    private IntObjectMap items;
    /**
     * Sum over stored items of height plus the 4 px gap, kept by setItem; for items 20 and 30 high
     * it is 24 + 34 = 58. It decides whether a scroll bar is drawn and how far DOWN may scroll.
     */
    private int contentHeight = 0;
    /**
     * Position in map order, not a key; getItemIndex turns it into the key.
     */
    private int selectedIndex;
    /**
     * Pixels by which the content is scrolled up; paintBody subtracts it from every item's y.
     */
    private int scrollOffset;
    private Displayable displayable;
    private Image[] tabImages = null;
    private String[] tabTexts = null;
    public int selectedTab;
    /**
     * -1 means getHeight reports the canvas height; any other value replaces it for layout,
     * scrolling and sizeChanged.
     */
    public int heightOverride = -1;
    /**
     * Rebuilt on every paint with tabs, in coordinates that include the Graphics translation, so
     * they match the pointer positions handlePointer receives.
     */
    private Rect[] tabBounds = null;
    private LogViewer logger = LogViewer.getDefault();
    
    /**
     * clearItems sets up the empty map, so items is never null after construction.
     */
    public BaseScreen(final Displayable displayable) {
        this.displayable = displayable;
        this.clearItems();
    }
    
    public final Displayable getDisplayable() {
        return this.displayable;
    }
    
    /**
     * Each element must be a Command; a null vector, as for an item with no commands, is ignored.
     */
    private void addCommands(final Vector vector) {
        if (vector == null) {
            return;
        }
        for (int i = 0; i < vector.size(); ++i) {
            this.addCommand((Command)vector.elementAt(i));
        }
    }
    
    private void removeCommands(final Vector vector) {
        if (vector == null) {
            return;
        }
        for (int i = 0; i < vector.size(); ++i) {
            this.removeCommand((Command)vector.elementAt(i));
        }
    }
    
    public final void setDisplayable(final Displayable displayable) {
        this.displayable = displayable;
    }
    
    public final void clearItems() {
        this.items = new IntObjectMap();
        this.contentHeight = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        super.repaint();
    }
    
    /**
     * put returns the value formerly under the key, so its height plus gap is taken off before the
     * new one is added. Replacing a 20 px item with a 30 px one raises contentHeight by 10. A null
     * component only removes the old height and returns without repainting.
     */
    public final void setItem(final int key, final UiComponent uiComponent) {
        final UiComponent previous;
        if ((previous = (UiComponent)this.items.put(key, uiComponent)) != null) {
            this.contentHeight -= previous.getHeight() + 4;
        }
        if (uiComponent == null) {
            return;
        }
        this.contentHeight += uiComponent.getHeight();
        this.contentHeight += 4;
        // FIRE re-adds the commands of a focusable selection, or moves on to the next focusable
        // item.
        this.moveSelection(Canvas.FIRE);
        super.repaint();
    }
    
    /**
     * Both arrays must have the same length and images must not be null, or
     * IllegalArgumentException is thrown. selectedTab is not reset, so it has to stay within the
     * new arrays.
     */
    public final void setTabs(final Image[] tabImages, final String[] tabTexts) {
        if (tabImages != null && tabImages.length == tabTexts.length) {
            this.tabImages = tabImages;
            this.tabTexts = tabTexts;
            return;
        }
        throw new IllegalArgumentException("Not matching number of images & texts");
    }
    
    /**
     * Tab presence is tested through tabImages alone, so nulling it hides the strip and turns off
     * tab keys and taps.
     */
    public final void clearTabs() {
        this.tabImages = null;
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    /**
     * Returns the key of the selected item, whereas getSelectedIndex gives its position.
     */
    public final int getItemIndex() {
        return this.items.keyAt(this.selectedIndex);
    }
    
    public final UiComponent getSelectedItem() {
        return (UiComponent)this.items.valueAt(this.selectedIndex);
    }
    
    /**
     * Looks up by key; getItem below looks up by position.
     */
    public final UiComponent getItemAt(final int key) {
        return (UiComponent)this.items.get2(key);
    }
    
    public final UiComponent getItem(final int index) {
        return (UiComponent)this.items.valueAt(index);
    }
    
    public final int getItemCount() {
        return this.items.size();
    }
    
    public final void setHeightOverride(final int heightOverride) {
        this.heightOverride = heightOverride;
    }
    
    /**
     * All layout and scroll calculations here go through this method, so an override also changes
     * paging and the scroll bar.
     */
    public int getHeight() {
        if (this.heightOverride != -1) {
            return this.heightOverride;
        }
        return super.getHeight();
    }
    
    public final void paintForm(final Graphics graphics) {
        this.paintBody(graphics);
    }
    
    /**
     * Paints the tab strip first, then the visible items, then a scroll bar. On a 240 px wide
     * canvas with 3 tabs, tabWidth is 240 / 3 - 3 = 77 and the tabs start at x 0, 80 and 160.
     */
    protected void paintBody(final Graphics graphics) {
        graphics.setColor(0);
        int y = 0;
        final int tabStrip = (this.tabImages == null) ? 0 : BaseScreen.TAB_HEIGHT;
        if (this.tabImages != null) {
            final int tabWidth = this.getWidth() / this.tabImages.length - 3;
            int tabX = 0;
            graphics.setFont(Fonts.plainFont);
            this.tabBounds = new Rect[this.tabImages.length];
            final int translateX = graphics.getTranslateX();
            final int translateY = graphics.getTranslateY();
            for (int i = 0; i < this.tabImages.length; ++i) {
                if (i == this.selectedTab) {
                    graphics.setColor(15662846);
                }
                else {
                    graphics.setColor(16777215);
                }
                this.tabBounds[i] = new Rect(translateX + tabX, translateY, tabWidth, BaseScreen.TAB_HEIGHT);
                graphics.fillRoundRect(tabX, 0, tabWidth, BaseScreen.TAB_HEIGHT + 3, 6, 6);
                graphics.setColor(1144746);
                graphics.drawRoundRect(tabX, 0, tabWidth, BaseScreen.TAB_HEIGHT + 3, 6, 6);
                if (this.tabImages[i] != null) {
                    graphics.drawImage(this.tabImages[i], tabX + UiHelper.first(2, tabWidth), 2, UiHelper.same(20));
                }
                // Only the selected tab shows its text, drawn to the right of its image.
                if (i == this.selectedTab && this.tabTexts[i] != null) {
                    graphics.drawString(this.tabTexts[i], tabX + UiHelper.first(2 + this.tabImages[i].getWidth(), tabWidth), 0, UiHelper.same(20));
                }
                graphics.setColor(1144746);
                // Unselected tabs get a line along their bottom edge, so the selected one looks
                // joined to the body below.
                if (i != this.selectedTab) {
                    graphics.drawLine(tabX + UiHelper.first(0, tabWidth), BaseScreen.TAB_HEIGHT - 1, tabX + UiHelper.first(0, tabWidth) + tabWidth, BaseScreen.TAB_HEIGHT - 1);
                }
                tabX += tabWidth + 3;
                // Also draws the line across the 3 px gap before the next tab.
                graphics.drawLine(tabX - 3, BaseScreen.TAB_HEIGHT - 1, tabX + 1, BaseScreen.TAB_HEIGHT - 1);
            }
            graphics.setColor(15662846);
            graphics.fillRect(0, BaseScreen.TAB_HEIGHT, this.getWidth(), 6);
            y = BaseScreen.TAB_HEIGHT;
            // Clips item painting to the area below the strip so scrolled items cannot cover the
            // tabs; the clip is widened again at the end.
            graphics.setClip(0, BaseScreen.TAB_HEIGHT, this.getWidth(), this.getHeight() - BaseScreen.TAB_HEIGHT);
        }
        for (int j = 0; j < this.items.size(); ++j) {
            if (this.items.valueAt(j) != null) {
                final UiComponent item;
                // Items wholly above the view still advance y so later offsets stay right, and
                // they get position -1,-1.
                if (y + (item = (UiComponent)this.items.valueAt(j)).getHeight() - this.scrollOffset - tabStrip < 0) {
                    y += item.getHeight() + 4;
                    item.setPosition(-1, -1);
                }
                else {
                    // Stops at the first item whose top lies below the visible bottom; later items
                    // keep whatever position they had before.
                    if (y > this.getHeight() + this.scrollOffset) {
                        break;
                    }
                    item.setPosition(UiHelper.first(1, this.getWidth()) + graphics.getTranslateX(), y - this.scrollOffset + graphics.getTranslateY());
                    item.paintAt(graphics, UiHelper.first(1, this.getWidth()), y - this.scrollOffset, UiHelper.same(20));
                    // Only the selected item gets paintContent, and only if it is focusable or has
                    // commands.
                    if (j == this.selectedIndex && (item.focusable || item.commands != null)) {
                        item.paintContent(graphics, y - this.scrollOffset);
                    }
                    y += item.getHeight() + 4;
                }
            }
        }
        // The scroll bar appears only when the content is taller than the area below the tabs.
        if (this.contentHeight > this.getHeight() - tabStrip) {
            UiHelper.drawRightScrollBar(graphics, this.contentHeight, this.getHeight() - tabStrip, this.scrollOffset, tabStrip, this.getHeight() - tabStrip);
        }
        if (this.tabImages != null) {
            graphics.setClip(0, -graphics.getTranslateY(), this.getWidth(), this.getFullHeight());
        }
    }
    
    /**
     * Width minus 8, the same width sizeChanged gives each item.
     */
    public final int getInnerWidth() {
        return super.getWidth() - 6 - 2;
    }
    
    /**
     * Tabs are tested before items; returns true when the tap hit a tab or an item.
     */
    protected final boolean handlePointer(final int x, final int y) {
        if (this.tabBounds != null && this.tabImages != null) {
            for (int length = this.tabBounds.length, i = 0; i < length; ++i) {
                if (this.tabBounds[i].contains(x, y)) {
                    if (this.selectedTab == i) {
                        return true;
                    }
                    // Moves straight to the tapped tab and runs onTabLeave and onTabEnter.
                    this.onTabLeave();
                    this.selectedTab = i;
                    this.onTabEnter();
                    this.onSelectionChanged();
                    super.repaint();
                    return true;
                }
            }
        }
        for (int j = 0; j < this.items.size(); ++j) {
            final UiComponent uiComponent;
            final Rect rect;
            if (this.items.valueAt(j) != null && (rect = (uiComponent = (UiComponent)this.items.valueAt(j)).getParentMenu()) != null && rect.contains(x, y)) {
                // The first tap on a focusable item selects it as the keys do. A tap on the
                // selected item passes the y position to setFocusIndex.
                if (this.selectedIndex == j) {
                    uiComponent.setFocusIndex(y);
                    return true;
                }
                // A non-focusable item still consumes the tap but leaves the selection where it
                // was. For a focusable one the new item gains focus before the old one is told it
                // lost it.
                if (uiComponent.focusable) {
                    final UiComponent previous = this.getSelectedItem();
                    if (previous != null) {
                        this.removeCommands(previous.commands);
                    }
                    this.selectedIndex = j;
                    this.addCommands(uiComponent.commands);
                    uiComponent.onFocusChanged(true);
                    if (previous != null) {
                        previous.onFocusChanged(false);
                    }
                    this.onSelectionChanged();
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Public entry to the protected key handling.
     */
    public final boolean handleKey2(final int keyCode) {
        return this.handleKey(keyCode);
    }
    
    /**
     * Hook run after every key press and after a tap changes the tab or the selection. The default
     * does nothing, and the result is not used here.
     */
    protected boolean onSelectionChanged() {
        return false;
    }
    
    /**
     * Checks in order: a digit, # or * on a FormField whose flags are not -1 opens a
     * TextInputScreen for it. Otherwise the selected item gets the game action first. If it
     * declines, DOWN and UP move the selection or scroll by 10 px, and LEFT and RIGHT switch tabs.
     * Every path ends with onSelectionChanged and a repaint, and the method returns false in every
     * case.
     */
    protected final boolean handleKey(final int keyCode) {
        final UiComponent uiComponent = (UiComponent)this.items.valueAt(this.selectedIndex);
        final int tabStrip = (this.tabImages == null) ? 0 : BaseScreen.TAB_HEIGHT;
        final int digit = keyCode - Canvas.KEY_NUM0;
        if (((digit >= 0 && digit <= 9) || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) && this.getSelectedItem() instanceof FormField && this.getSelectedItem().flags != -1) {
            Z7Socrates.showScreen(new TextInputScreen((FormField)uiComponent));
        }
        else if (uiComponent != null && uiComponent.onKey(this.getGameAction(keyCode))) {
            final int itemOffset;
            final int itemEnd;
            // When the item now reaches past the visible bottom or starts above the top, clampX
            // gets the item's end, the current offset, the item's start and the visible height,
            // and chooses the new offset.
            if ((itemEnd = (itemOffset = this.getItemOffset(this.selectedIndex)) + uiComponent.getHeight() + 4) > this.getHeight() + this.scrollOffset || itemOffset < this.scrollOffset) {
                this.scrollOffset = uiComponent.clampX(itemEnd - this.getHeight() + tabStrip, this.scrollOffset, itemOffset, this.getHeight() - tabStrip);
            }
        }
        else if (this.getGameAction(keyCode) == Canvas.DOWN) {
            if (this.moveSelection(Canvas.DOWN)) {
                final UiComponent selected = (UiComponent)this.items.valueAt(this.selectedIndex);
                final int itemOffset;
                final int itemEnd;
                // Only the bottom edge is checked, since a downward move can only push the new
                // item off the bottom.
                if ((itemEnd = (itemOffset = this.getItemOffset(this.selectedIndex)) + selected.getHeight() + 4) > this.getHeight() + this.scrollOffset) {
                    this.scrollOffset = selected.clampX(itemEnd - this.getHeight() + tabStrip, this.scrollOffset, itemOffset, this.getHeight() - tabStrip);
                }
                // uiComponent is still the item selected before the move, so it is the one told it
                // lost focus.
                uiComponent.onFocusChanged(false);
            }
            else if (this.scrollOffset - ((this.tabImages == null) ? 0 : BaseScreen.TAB_HEIGHT) < this.contentHeight - this.getHeight()) {
                this.scrollOffset += 10;
            }
        }
        else if (this.getGameAction(keyCode) == Canvas.UP) {
            if (this.moveSelection(Canvas.UP)) {
                // getItemOffset counts the tab strip, so the strip height is taken off before the
                // comparison. An item whose top is above the view is aligned to the top.
                int itemOffset = this.getItemOffset(this.selectedIndex);
                if (this.tabImages != null) {
                    itemOffset -= BaseScreen.TAB_HEIGHT;
                }
                if (itemOffset < this.scrollOffset) {
                    this.scrollOffset = itemOffset;
                }
                uiComponent.onFocusChanged(false);
            }
            else if (this.scrollOffset > 0) {
                // Scrolls up 10 px but never below zero; an offset of 7 goes straight to 0.
                this.scrollOffset -= ((this.scrollOffset > 10) ? 10 : this.scrollOffset);
            }
        }
        else if (this.getGameAction(keyCode) == Canvas.RIGHT) {
            // Tabs do not wrap: RIGHT stops at the last tab and LEFT at the first.
            if (this.tabImages != null && this.selectedTab < this.tabImages.length - 1) {
                this.onTabLeave();
                ++this.selectedTab;
                this.onTabEnter();
            }
        }
        else if (this.getGameAction(keyCode) == Canvas.LEFT && this.tabImages != null && this.selectedTab > 0) {
            this.onTabLeave();
            --this.selectedTab;
            this.onTabEnter();
        }
        this.onSelectionChanged();
        super.repaint();
        return false;
    }
    
    /**
     * Takes the game actions UP, DOWN and FIRE. Only focusable items take focus, and commands
     * move from the old item to the new one.
     */
    private boolean moveSelection(int action) {
        // FIRE on a focusable item only re-adds its commands and returns false; on a non-focusable
        // one it is handled as DOWN. The method returns true only when the selection moved.
        if (action == Canvas.FIRE && this.getSelectedItem() != null) {
            if (!this.getSelectedItem().focusable) {
                action = Canvas.DOWN;
            }
            else {
                this.addCommands(this.getSelectedItem().commands);
            }
        }
        if (action == Canvas.DOWN) {
            // Searches from the next position and skips null and non-focusable entries. If none is
            // found the selection stays.
            for (int i = this.selectedIndex + 1; i < this.items.size(); ++i) {
                if (this.getItem(i) != null && this.getItem(i).focusable) {
                    this.removeCommands(this.getItem(this.selectedIndex).commands);
                    this.selectedIndex = i;
                    this.addCommands(this.getItem(i).commands);
                    this.getItem(i).onFocusChanged(true);
                    return true;
                }
            }
        }
        else if (action == Canvas.UP) {
            for (int j = this.selectedIndex - 1; j >= 0; --j) {
                if (this.getItem(j) != null && this.getItem(j).focusable) {
                    this.removeCommands(this.getItem(this.selectedIndex).commands);
                    this.selectedIndex = j;
                    this.addCommands(this.getItem(j).commands);
                    this.getItem(j).onFocusChanged(true);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the top of the item at a position in content coordinates, starting below the tab
     * strip and skipping nulls. With tabs and items 20 and 30 high, index 2 gives 18 + 24 + 34 =
     * 76.
     */
    private int getItemOffset(final int index) {
        int offset = 0;
        if (this.tabImages != null) {
            offset = BaseScreen.TAB_HEIGHT;
        }
        for (int i = 0; i < index; ++i) {
            UiComponent uiComponent;
            if ((uiComponent = (UiComponent)this.items.valueAt(i)) != null) {
                offset += uiComponent.getHeight() + 4;
            }
        }
        return offset;
    }
    
    public void onTabLeave() {
    }
    
    public void onTabEnter() {
    }
    
    /**
     * Selects by key, mapping it to a position through keyArray order, then scrolls the same way
     * handleKey does.
     */
    public final void selectItem(final int key) {
        final int[] keyArray = this.items.keyArray();
        int nulls = 0;
        // nulls counts null entries only for the log line. When the key isn't found the selection
        // stays, but scrolling is still adjusted.
        for (int i = 0; i < keyArray.length; ++i) {
            if (this.items.get2(keyArray[i]) == null) {
                ++nulls;
            }
            if (keyArray[i] == key) {
                this.logger.debug(new StringBuffer().append("nulls:").append(nulls).append(" setting selected element to:").append(i).toString());
                this.removeCommands(this.getItem(this.selectedIndex).commands);
                this.selectedIndex = i;
                this.addCommands(this.getItemAt(key).commands);
                break;
            }
        }
        final UiComponent selectedItem = this.getSelectedItem();
        final int tabStrip = (this.tabImages == null) ? 0 : BaseScreen.TAB_HEIGHT;
        final int itemOffset;
        final int itemEnd;
        if ((itemEnd = (itemOffset = this.getItemOffset(this.selectedIndex)) + selectedItem.getHeight() + 4) > this.getHeight() + this.scrollOffset || itemOffset < this.scrollOffset) {
            this.scrollOffset = selectedItem.clampX(itemEnd - this.getHeight() + tabStrip, this.scrollOffset, itemOffset, this.getHeight() - tabStrip);
        }
    }
    
    /**
     * With a height override the size change is not passed to super. Every item gets the new width
     * minus 8, and re-selecting the current key scrolls it back into view.
     */
    public void sizeChanged(final int width, final int height) {
        if (this.heightOverride == -1) {
            super.sizeChanged(width, height);
        }
        if (this.items != null) {
            final int[] keyArray = this.items.keyArray();
            for (int i = 0; i < keyArray.length; ++i) {
                UiComponent uiComponent;
                if ((uiComponent = (UiComponent)this.items.get2(keyArray[i])) != null) {
                    uiComponent.setWidth(width - 6 - 2);
                }
            }
        }
        if (this.items != null && this.items.size() > 0) {
            this.selectItem(this.getItemIndex());
        }
    }
    
    static {
        BaseScreen.TAB_HEIGHT = 18;
    }
}
