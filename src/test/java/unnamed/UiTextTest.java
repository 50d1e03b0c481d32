package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Word wrap and line counts (TextWrapper and the item heights laid out with it), and a Form2 page
 * scrolling to its end and back. Fonts and canvases need MicroEmulator's device.
 */
public class UiTextTest {

    @BeforeClass
    public static void setUpDevice() throws Exception {
        relay.RelayServer.setUpDevice();
    }

    private static Vector wrap(String text, Font font, int width) {
        TextWrapper w = new TextWrapper(text, font);
        w.setWidth(width);
        Vector lines = new Vector();
        while (w.hasMoreLines()) {
            lines.addElement(w.nextLine());
        }
        // lineCount counts the boundaries: one more than the lines
        assertEquals(lines.size() + 1, w.lineCount());
        return lines;
    }

    @Test
    public void wordWrapAndLineCounts() {
        Font font = Fonts.plainFont;
        String text = "The quick brown fox jumps over the lazy dog\nsecond paragraph here";
        int width = font.stringWidth("The quick brown");
        Vector lines = wrap(text, font, width);
        assertEquals("The quick brown", lines.elementAt(0));
        StringBuffer words = new StringBuffer();
        boolean secondParagraphStartsLine = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line + " fits", font.stringWidth(line) <= width);
            words.append(line).append(' ');
            secondParagraphStartsLine |= line.startsWith("second");
        }
        // breaks drop only the spaces and the line break, never a word
        assertEquals(text.replace('\n', ' ') + " ", words.toString());
        assertTrue(secondParagraphStartsLine);

        // empty and null text: no lines, one boundary
        assertEquals(0, wrap("", font, width).size());
        assertEquals(0, wrap(null, font, width).size());
        // a word wider than the line is cut by characters
        Vector cut = wrap("abcdefghijklmnopqrstuvwxyz", font, font.stringWidth("abcd"));
        assertTrue(cut.size() > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < cut.size(); i++) {
            String piece = (String) cut.elementAt(i);
            assertTrue(font.stringWidth(piece) <= font.stringWidth("abcd"));
            joined.append(piece);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", joined.toString());
        // everything fits on one line
        assertEquals(1, wrap("short", font, 1000).size());

        // reset rewinds; past the last line nextLine gives ""
        TextWrapper w = new TextWrapper("one\ntwo", font);
        w.setWidth(1000);
        assertEquals("one", w.nextLine());
        assertEquals("two", w.nextLine());
        assertEquals("", w.nextLine());
        w.reset();
        assertEquals("one", w.nextLine());

        // item heights follow the wrapped line count: one line, then label and value on two
        int fh = Fonts.plainFont.getHeight();
        assertEquals(fh + UiComponent.defaultPadding, new ImageTextItem(160, null, "one", null).getHeight());
        assertEquals(2 * fh + UiComponent.defaultPadding, new ImageTextItem(160, "Label", "one", null).getHeight());
    }

    @Test
    public void form2ScrollsToItsEndAndBack() {
        Form2 page = new Form2();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("line ").append(i).append('\n');
        }
        page.setText(text.toString(), false);
        int rows = page.visibleRows;
        assertTrue(rows > 0 && rows < 60);
        assertTrue(page.isAtTop());
        int down = page.getKeyCode(Canvas.DOWN);
        int up = page.getKeyCode(Canvas.UP);

        page.handleKey(down);
        assertEquals(1, page.scrollOffset);
        for (int i = 0; i < 100; i++) {
            page.handleKey(down);
        }
        // the last line is at the bottom of the page and it goes no further
        assertEquals(60 - rows, page.scrollOffset);
        assertFalse(page.isAtTop());

        // appending text keeps the position (the mail viewer's "read more")
        page.setText(text.toString() + "line 60\n", false);
        assertEquals(60 - rows, page.scrollOffset);

        page.handleKey(Canvas.KEY_NUM3);
        assertEquals(Math.max(0, 60 - 2 * rows), page.scrollOffset);
        for (int i = 0; i < 100; i++) {
            page.handleKey(up);
        }
        assertEquals(0, page.scrollOffset);
        assertTrue(page.isAtTop());
        page.handleKey(Canvas.KEY_NUM9);
        assertEquals(rows, page.scrollOffset);
    }
}
