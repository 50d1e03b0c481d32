/*
 * A non-focusable list row that shows wrapped text beside an optional left icon and an optional
 * right-hand secondary icon. The text is an optional second title line followed by the
 * description. The constructor, setWidth and setSecondaryIcon each rebuild the TextWrapper and
 * recompute height, so layout is redone whenever width or an icon changes; paintAt then replays
 * the wrapped lines. Pressing FIRE, or calling setFocusIndex, passes the item to its parent's
 * handle method. getParentMenu and paintContent describe and draw the same highlight frame, inset
 * by defaultGap.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextItem extends UiComponent{
   private Image icon;
   private Image secondaryIcon;
   /**
    * Optional heading wrapped as its own line before title; when null, neither it nor the
    * separating newline is added.
    */
   public String title2;
   /**
    * Holds the wrapped lines; it is replaced whenever width or the secondary icon changes, and
    * paintAt walks it from the start each time.
    */
   private TextWrapper textLayout;
   
   public ImageTextItem(int position, String label, String description, Image icon)
   {
      this(position, label, description, icon, Fonts.plainFont);
   }

   public ImageTextItem(int position, String label, String description, Image icon, Font font) {
      super(position, 0);
      this.title = description;
      this.title2 = label;
      this.focusable = false;
      this.icon = icon;
      this.font = font;
      // The wrapped text is title2, a newline, then title. The wrap width leaves room for the
      // padding and the left icon's width.
      this.textLayout = new TextWrapper(((this.title2 != null ? this.title2 + "\n" : "") + title), this.font);
      this.textLayout.setWidth(this.width - UiComponent.defaultPadding - (this.icon != null ? this.icon.getWidth() : 0));
      int lineHeight = this.font.getHeight();
      int lineCount = this.textLayout.lineCount();
      // An empty wrap is treated as one line, so the height never drops below defaultPadding.
      if (lineCount < 1) {
         lineCount = 1;
      }

      // Height counts one line fewer than the wrapper reports: 3 lines at font height 12 give 2*12
      // plus defaultPadding.
      --lineCount;
      this.height = lineCount * lineHeight + UiComponent.defaultPadding;
   }

   /**
    * Rewraps the text using the secondary icon's width rather than the left icon's, and measures
    * line height from Fonts.plainFont instead of this item's font.
    */
   public final void setSecondaryIcon(Image icon) {
      this.secondaryIcon = icon;
      this.textLayout = new TextWrapper(((this.title2 != null ? this.title2 + "\n" : "") + this.title), this.font);
      this.textLayout.setWidth(this.width - UiComponent.defaultPadding - (this.secondaryIcon != null ? this.secondaryIcon.getWidth() : 0));
      int lineHeight = Fonts.plainFont.getHeight();
      int lineCount = this.textLayout.lineCount();
      if (lineCount < 1) {
         lineCount = 1;
      }

      --lineCount;
      this.height = lineCount * lineHeight + UiComponent.defaultPadding;
   }

   /**
    * Text starts after the left icon plus two gaps and 2 px, or after one gap and 2 px when there
    * is no icon. With an icon present, height is raised to the icon height plus padding whenever
    * the text height does not exceed the icon height, so painting can change getHeight.
    */
   public final void paintAt(Graphics g, int x, int y, int maxWidth) {
      int localOffset = UiComponent.defaultGap + 2 + x;
      if (this.icon != null) {
         localOffset = this.icon.getWidth() + (UiComponent.defaultGap << 1) + 2 + x;
         this.height = this.height > this.icon.getHeight() ? this.height : this.icon.getHeight() + UiComponent.defaultPadding;
      }

      g.setFont(this.font);
      g.setColor(15662846);
      // Fills the whole row with the background colour before drawing, so earlier content under
      // the row is covered.
      g.fillRect(x, y, this.getContentWidth(), this.getHeight());
      g.setColor(0);
      if (this.icon != null) {
         // An anchor of 20 is Graphics.TOP | Graphics.LEFT, so the icon's top-left corner sits at
         // the computed point.
         g.drawImage(this.icon, UiHelper.first(UiComponent.defaultGap + 1 + x, this.getContentWidth()), UiComponent.defaultGap + y, UiHelper.same(20));
      }

      if (this.secondaryIcon != null) {
         // An anchor of 24 is Graphics.TOP | Graphics.RIGHT, so the secondary icon's right edge
         // sits two gaps in from the content width.
         g.drawImage(this.secondaryIcon, UiHelper.first(this.getContentWidth() - 2 * UiComponent.defaultGap + x, this.getContentWidth()), UiComponent.defaultGap + y, UiHelper.same(24));
      }

      // Rewinds the wrapper; without this, a second paint would find no lines left to draw.
      this.textLayout.reset();
      int index = 0;

      while(this.textLayout.hasMoreLines()) {
         // Line spacing uses Fonts.plainFont's height regardless of this item's font.
         g.drawString(this.textLayout.nextLine(), UiHelper.first(localOffset, this.getContentWidth()), UiComponent.defaultGap + index * Fonts.plainFont.getHeight() + y, UiHelper.same(20));
         ++index;
      }

   }

   /**
    * Returns null until both anchorX and anchorY differ from -1. Otherwise it returns the same
    * rectangle that paintContent outlines, shifted by the anchor.
    */
   public final Rect getParentMenu() {
      Rect parentMenu = null;
      if (this.anchorX != -1 && this.anchorY != -1) {
         parentMenu = new Rect(this.anchorX + UiComponent.defaultGap, this.anchorY + UiComponent.defaultGap - 2, this.getContentWidth() - 2 * UiComponent.defaultGap + 1, this.getHeight() - UiComponent.defaultGap + 2);
      }

      return parentMenu;
   }

   /**
    * previousColor is used as the vertical offset of the frame. A rectangle is drawn, then a
    * rounded rectangle one pixel outside it, and the caller's colour is restored afterwards.
    */
   public final void paintContent(Graphics g, int previousColor) {
      int currentColor = g.getColor();
      g.setColor(26265);
      g.drawRect(UiComponent.defaultGap, previousColor + UiComponent.defaultGap - 2, this.getContentWidth() - 2 * UiComponent.defaultGap + 1, this.getHeight() - UiComponent.defaultGap + 2);
      g.drawRoundRect(UiComponent.defaultGap - 1, previousColor + UiComponent.defaultGap - 3, this.getContentWidth() - 2 * UiComponent.defaultGap + 3, this.getHeight() - UiComponent.defaultGap + 4, UiComponent.defaultPadding, UiComponent.defaultPadding);
      g.setColor(currentColor);
   }

   /**
    * Only FIRE, and only when a parent exists, is consumed; any other key returns false so the
    * caller can handle it.
    */
   public final boolean onKey(int keyCode) {
      if (keyCode == Canvas.FIRE && this.parent != null) {
         this.parent.handle(this, keyCode);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The index is ignored; a focus request acts like pressing FIRE.
    */
   public final void setFocusIndex(int index) {
      this.onKey(Canvas.FIRE);
   }

   /**
    * Repeats the constructor's layout for the new width: rewrap, then height = (lines - 1) * font
    * height + defaultPadding.
    */
   public final void setWidth(int newWidth) {
      this.width = newWidth;
      this.textLayout = new TextWrapper(((this.title2 != null ? this.title2 + "\n" : "") + this.title), this.font);
      this.textLayout.setWidth(this.width - UiComponent.defaultPadding - (this.icon != null ? this.icon.getWidth() : 0));
      int lineHeight = this.font.getHeight();
      int lineCount = this.textLayout.lineCount();
      if (lineCount < 1) {
         lineCount = 1;
      }

      --lineCount;
      this.height = lineCount * lineHeight + UiComponent.defaultPadding;
   }
}
