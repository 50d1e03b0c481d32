package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class LogViewer extends CommandCanvas implements CommandListener {
  /** The log levels. */
  private static String[] levelNames = {"TRACE", "DEBUG", "INFO ", "WARN ", "ERROR", "FATAL"};

  /** The only live instance lives here. */
  private static LogViewer instance = new LogViewer();

  /** Font used to paint the log entries. */
  private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /** The minimum width needed to be able to display the entire contents. */
  private int contentWidth = this.getWidth();

  /** The log entries. Allways stores strings. */
  private static Vector entries;

  /** Index of the first displayed log entry. */
  private int topIndex = 0;

  /** Horizontal offset. */
  private int leftOffset = 0;

  /** Used to retreive the instance of the current canvas. Set in show(). */
  private Display display;

  /** Used to retreive calling canvas. Set in show(). */
  private Displayable previousScreen;

  /** The number of lines on the canvas. */
  private int visibleRows = 5;

  /**
   * Creates a new instance of Log.
   */
  protected LogViewer() {
    // Records are read only if the store already exists; a missing store leaves the in-memory log
    // empty.
    boolean isStoreOpen = false;
    RecordStore storage = null;

    // entries is static and has no initializer of its own, so the Vector made here while the
    // static field instance is built is kept. Adding an initializer to entries would reset it
    // after this constructor has run.
    if (entries == null) {
      entries = new Vector();
    }

    try {
      storage = RecordStore.openRecordStore(
          "logStore", // Store name.
          false // Do not create the store if it is missing.
          );
      isStoreOpen = true;

      RecordEnumeration re = storage.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        byte[] b = re.nextRecord();
        String entry = new String(b);

        // Each record is put at the front, so the records end up in the reverse of the enumeration
        // order.
        entries.insertElementAt(entry, 0);
      }

    } catch (RecordStoreFullException ex) {
      ex.printStackTrace();
    } catch (RecordStoreNotFoundException ex) {
      ex.printStackTrace();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }

    // The store is closed only if it opened; every failure is printed and otherwise ignored.
    if (isStoreOpen) {
      try {
        storage.closeRecordStore();
      } catch (RecordStoreNotOpenException ex1) {
        ex1.printStackTrace();
      } catch (RecordStoreException ex1) {
        ex1.printStackTrace();
      }
    }
  }

  /**
   * Returns the same shared instance as getInstance() and getDefault().
   */
  public static LogViewer computeTitleHeight() {
    return instance;
  }

  public static LogViewer getInstance() {
    return instance;
  }

  /**
   * Write the entry to the log. The entries are written to stdout or
   * stderr and kept in memory, at most 200 of them.
   *
   * @param level the index of the log level.
   * @param message the message to be logged.
   */
  private final void writeEntry(int level, String message) {
    // Skip entries below the configured log level.
    if ((Z7Socrates.settings != null) && (level < Z7Socrates.settings.logLevel)) {
      return;
    }

    // Date.toString() has the form "EEE MMM dd HH:mm:ss zzz yyyy". Characters 4 to 9 are month and
    // day, and 11 to 18 are the time.
    String dateString = new Date(System.currentTimeMillis()).toString();
    StringBuffer sb = new StringBuffer();

    sb.append('[').append(levelNames[level]).append(']');
    sb.append(' ');
    sb.append('[').append(dateString.substring(4, 10)).append(']');
    sb.append(' ');
    sb.append('[').append(dateString.substring(11, 19)).append(']');
    sb.append(' ');
    // Thread.currentThread() return an object of the form:
    // "Thread[<name>,<priority>,<group name>]"
    String threadString = Thread.currentThread().toString();
    // The thread name ends at the first comma, so a name that contains a comma is cut short.
    String name = threadString.substring(threadString.indexOf('[') + 1, threadString.indexOf(','));
    sb.append('[').append(name).append(']');
    sb.append(": ").append(message);

    // The log entry
    String entry = sb.toString();

    // We write all errors to stderr
    if (level < 4) {
      System.out.println(entry);
    } else {
      System.err.println(entry);
    }

    // Holds at most 200 entries in memory; once full, the oldest entry is dropped before each new
    // one is added.
    if (entries.size() >= 200) {
      entries.removeElementAt(0);
    }
    entries.addElement(entry);

    if ((display != null) && (display.getCurrent() == this)) {
      // Repaint only if the canvas is in foreground.
      this.repaint();
    }
  }

  /**
   * Returns the default instance of zLogger.
   *
   * @return the default instance of zLogger.
   */
  public static LogViewer getDefault() {
    return instance;
  }

  /**
   * Log at the TRACE level.
   *
   * @param message the message to log.
   */
  public final void trace(Object message) {
    writeEntry(0, message.toString());
  }

  /**
   * Log at the TRACE level.
   *
   * @param message the message to log.
   * @param t the throwable to be logged.
   */
  public final void trace(Object message, Throwable t) {
    writeEntry(0, message.toString() + " (" + t + ")");
    t.printStackTrace();
  }

  /**
   * Log at the DEBUG level.
   *
   * @param message the message to log.
   */
  public final void debug(Object message) {
    writeEntry(1, message.toString());
  }

  /**
   * Log at the DEBUG level.
   *
   * @param message the message to log.
   * @param t the throwable to be logged.
   */
  public final void debug(Object message, Throwable t) {
    writeEntry(1, message.toString() + " (" + t + ")");
    t.printStackTrace();
  }

  /**
   * Log at the ERROR level.
   *
   * @param message the message to log.
   */
  public final void error(Object message) {
    // A null message is logged as "null" instead of throwing; the other levels call toString() on
    // it directly.
    writeEntry(4, message == null ? "null" : message.toString());
  }

  /**
   * Log at the ERROR level.
   *
   * @param message the message to log.
   * @param t the throwable to be logged.
   */
  public final void error(Object message, Throwable t) {
    String entryMessage;
    // When message is null, the throwable is left out of the entry text but its stack trace is
    // still printed.
    if (message == null) {
      entryMessage = "null";
    } else {
      entryMessage = message.toString() + " (" + t + ")";
    }
    writeEntry(4, entryMessage);
    if (t != null) {
      t.printStackTrace();
    }
  }

  /**
   * Log at the INFO level.
   *
   * @param message the message to log.
   */
  public final void info(Object message) {
    writeEntry(2, message.toString());
  }

  /**
   * Log at the INFO level.
   *
   * @param message the message to log.
   * @param t the throwable to be logged.
   */
  public final void info(Object message, Throwable t) {
    writeEntry(2, message.toString() + " (" + t + ")");
    t.printStackTrace();
  }

  /**
   * Log at the WARN level.
   *
   * @param message the message to log.
   */
  public final void warn(Object message) {
    writeEntry(3, message.toString());
  }

  /**
   * Log at the WARN level.
   *
   * @param message the message to log.
   * @param t the throwable to be logged.
   */
  public final void warn(Object message, Throwable t) {
    writeEntry(3, message.toString() + " (" + t + ")");
    t.printStackTrace();
  }

  public final void show(Display display) {
    this.display = display;
    //Set the title of the form
    setTitle(Strings.get("log"));

    // Make sure we can return back to the last active canvas.
    previousScreen = display.getCurrent();

    // Commands are rebuilt on every show, so the Back and Delete commands are never added twice.
    clearCommands();
    addCommand(Commands.backCommand);
    addCommand(Commands.deleteCommand);
    this.setCommandListener(instance);

    // Compute visible rows.
    visibleRows = getHeight() / (font.getHeight() + 2);
    // Scrolls to the tail of the log. With 12 entries and 5 rows, topIndex is 7; with fewer
    // entries than rows, it is 0.
    topIndex = (entries.size() - visibleRows) < 0 ? 0 : (entries.size() - visibleRows);

    // Compute the content width.
    contentWidth = this.getWidth();
    // contentWidth is the widest entry, but never less than the canvas width. The horizontal
    // scroll range depends on it.
    for (Enumeration e = entries.elements(); e.hasMoreElements();) {
      contentWidth = Math.max(contentWidth, font.stringWidth((String)e.nextElement()));
    }

    //Display the form
    display.setCurrent(instance);
  }

  protected final void paintBody(Graphics g) {
    g.setFont(font);
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0);

    // Row i is drawn at y = (i + 1) * fontHeight + 2, so the first line-height at the top stays
    // free. The break follows the draw, so rows 0 through visibleRows are drawn.
    for (int i = 0; (i + topIndex) < entries.size(); i++) {
      String line = (String)entries.elementAt(i + topIndex);

      g.drawString(line,
          2 + leftOffset,
          (i + 1) * font.getHeight() + 2,
          Graphics.TOP | Graphics.LEFT);

      if (i >= visibleRows) {
        break;
      }
    }
    // leftOffset is never positive, so -leftOffset is the scroll position passed to the scroll
    // bar.
    UiHelper.drawRightScrollBar(g, entries.size(), visibleRows, topIndex, 0,
        getHeight());
    UiHelper.drawHorizontalScrollBar(g, contentWidth, getWidth(), -leftOffset, 0,
        getWidth(), getHeight());
  }

  public final boolean handleKey(int keyCode) {
    // Scrolling stops at both ends: topIndex stays within [0, size - visibleRows] and leftOffset
    // within [-(contentWidth - width), 0], moving 10 pixels per key.
    if (getGameAction(keyCode) == DOWN) {
      if ((topIndex + visibleRows) < entries.size()) {
        topIndex++;
        return true;
      }
    } else if (getGameAction(keyCode) == UP) {
      if (topIndex > 0) {
        topIndex--;
        return true;
      }
    } else if (getGameAction(keyCode) == LEFT) {
      if (leftOffset < 0) {
        leftOffset += 10;
        return true;
      }
    } else if (getGameAction(keyCode) == RIGHT) {
      if ((getWidth() + -leftOffset) < contentWidth) {
        leftOffset -= 10;
        return true;
      }
    }

    // Returns true before this line when the view has moved; only a key that changes nothing
    // repaints here and returns false.
    this.repaint();
    return false;
  }

  /**
   * Returns the log as a string.
   *
   * @return the log as a string.
   */
  public static String dumpLog() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; (i < entries.size()); i++) {
      // Each line is its 1-based index followed directly by the entry, for example "1[INFO ] ...".
      sb.append(((i + 1) + (String)entries.elementAt(i)))
          .append("\n");
    }

    return sb.toString();
  }

  /**
   * Only the in-memory list is replaced; the record store, contentWidth and leftOffset are left as
   * they are.
   */
  public final void clearLog() {
    topIndex = 0;
    entries = new Vector();
    entries.addElement("Log cleared");
  }

  public final void commandAction(Command c, Displayable d) {
    instance.debug("command:" + c.getLabel());
    if (c == Commands.backCommand) {
      display.setCurrent(previousScreen);
    } else if (c == Commands.deleteCommand) {
      clearLog();
    }
  }
}
