/*
 * Shows an image attachment loaded from the file system on a canvas that scrolls by a third of the
 * screen per arrow key, and returns to the screen it was opened from when Back is chosen. The
 * caller is expected to call loadImage after construction. The Back command and this listener are
 * only attached once loading succeeds; a failure pushes an error popup instead. paintBody draws
 * the image at the negated scroll offsets and adds scroll bars for any axis where the image is
 * larger than the canvas.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AttachmentScreen extends CommandCanvas implements CommandListener {

	private Image image = null;
	/**
	 * Pixel offset of the visible top-left corner; handleKey keeps it between 0 and the image size
	 * minus the canvas size, or 0 when the image is smaller.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	private String attachmentName;

	private Displayable returnScreen;

	private Command backCommand2 = new Command(Strings.get("commandBack"),
			Command.BACK, 2);

	public AttachmentScreen(String attachmentName, Displayable returnScreen) {
		enableKeyRepeat(true);
	
		setTitle(attachmentName);		
		this.attachmentName = attachmentName;
		this.returnScreen = returnScreen;
	}

	/**
	 * Returns false after pushing an error popup when reading fails or memory runs out.
	 */
	public boolean loadImage() {
		try {
			image = FileSystem.loadImage(attachmentName);
		} catch (IOException e) {
			pushPopup(new Dialog(Strings.get("cannotOpenAttachment"),
					1024));
			return false;
		} catch (OutOfMemoryError e) {
			pushPopup(new Dialog(Strings.get("notEnoughMemory"),
					1024));
			return false;
		}

		addCommand(backCommand2);
		setCommandListener(this);

		return true;
	}

	public void paintBody(Graphics g) {
		if (image != null) {
			try {
				// Negative coordinates shift the image so the scrolled region lands at the canvas
				// origin.
				g.drawImage(this.image, -scrollX, -scrollY,
						Graphics.LEFT | Graphics.TOP);
			} catch (OutOfMemoryError e) {
				Z7Socrates.showScreen(this.returnScreen);
				pushPopup(new Dialog(Strings.get("notEnoughMemory"),
						1024));
				return;
			}
			
			if (image.getHeight() > getHeight()) {
				UiHelper.drawRightScrollBar(g, image.getHeight(), getHeight(),
						scrollY, 0, getHeight());
			}
			if (image.getWidth() > getWidth()) {
				UiHelper.drawHorizontalScrollBar(g, image.getWidth(),
						getWidth(), scrollX, 0, getHeight(), getHeight());
			}
		}
	}

	protected boolean handleKey(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
			if (scrollY > 0) {
				// Example: with a canvas 300 high, scrollY goes 150, then 50, then -50, which the
				// next check clamps to 0.
				scrollY -= getHeight() / 3;
			}
			if (scrollY < 0) {
				scrollY = 0;
			}
			return true;
		case DOWN:
			// Example: image 1000 high on a 300 canvas gives a limit of 700; from 600 the step
			// overshoots to 700 and is clamped. For an image shorter than the canvas the limit is
			// negative, and Math.max pins scrollY at 0.
			if (image.getHeight() - getHeight() > scrollY) {
				scrollY += getHeight() / 3;
			}
			if (scrollY > image.getHeight() - getHeight()) {
				scrollY = Math.max(0, image.getHeight() - getHeight());
			}
			return true;
		case LEFT:
			if (scrollX > 0) {
				scrollX -= getWidth() / 3;
			}
			if (scrollX < 0) {
				scrollX = 0;
			}
			return true;
		case RIGHT:
			if (image.getWidth() - getWidth() > scrollX) {
				scrollX += getWidth() / 3;
			}
			if (scrollX > image.getWidth() - getWidth()) {
				scrollX = Math.max(0, image.getWidth() - getWidth());
			}
			return true;
		default:
			return false;
		}
	}

	public void commandAction(Command c, Displayable arg1) {
		if (c == backCommand2) {
			if (image != null) {
				// Dropping the reference and requesting collection lets the bitmap's memory be
				// reclaimed before leaving.
				image = null;
				System.gc();
			}
			Z7Socrates.showScreen(returnScreen);
		}
	}
}
