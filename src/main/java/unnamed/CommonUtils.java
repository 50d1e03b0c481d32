package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class CommonUtils {
  private static LogViewer logger = LogViewer.getDefault();

  /** Parse ISO 8601 into Date. The ISO 8601 string must be in the
   * format: YYYYMMDDThhmm
   *
   * @param isoDate the string to parse.
   * @return a Date computed by parsing the string.
   */
  public static Date parseDate(String isoDate) {
    // "YYYYMMDDThhmm" is 4+2+2+1+2+2 = 13 characters. The character at index 8 is not checked, and
    // non-digit fields throw NumberFormatException.
    if (isoDate.length() != 13) {
      return null;
    }

    // Starts from the current time in the default time zone, so seconds and milliseconds are taken
    // from now, not from the string.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.YEAR, Integer.parseInt(isoDate.substring(0, 4)));
    // Calendar months are zero-based, so "03" becomes 2.
    c.set(Calendar.MONTH, Integer.parseInt(isoDate.substring(4, 6)) - 1);
    c.set(Calendar.DATE, Integer.parseInt(isoDate.substring(6, 8)));
    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(isoDate.substring(9, 11)));
    c.set(Calendar.MINUTE, Integer.parseInt(isoDate.substring(11, 13)));

    return c.getTime();

  }

  /**
   * Mainly for debugging purposes.
   *
   * @param item the item to describe.
   * @return the message row content.
   */
  public static String describeMessage(SyncItem item) {
    StringBuffer sb = new StringBuffer();
    // Missing values are appended as "null".
    sb
        .append(" [sub]=").append(item.getStringOr(Keys.SUBJECT, null))
        .append(" [sender]=").append(item.get2(Keys.SENDER))
        .append(" [imprtance]=").append(item.getStringOr(Keys.IMPORTANCE, null))
        .append(" [date]=").append(item.getDate(Keys.DATE))
        .append(" [unread]=").append(item.getBoolean(Keys.UNREAD, true))
        ;

    return sb.toString();
  }

  /**
   * Mainly for debugging purposes.
   *
   * @param fr the change record describing the folder.
   * @return the folder description.
   */
  public static String describeFolder(ChangeRecord fr) {
    if (fr == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer();
    sb
      .append(" [folder] = ").append(fr.getKey())
      .append(" [sync id] = ").append(fr.getSlot())
      .append(" [native id] = ");
    if (fr.getValue() instanceof MailItemKey) {
      sb.append(((MailItemKey)fr.getValue()).nativeId);
    } else {
      sb.append(fr.getValue());
    }
    return sb.toString();
  }

  /**
   * Match string start with any of the strings in the set ignoring case.
   *
   * @param s the string to match at the begining of.
   * @param set the set of strings to match againts
   * @return <code>true</code> if there is any match, and <code>false</code>
   *  otherwise.
   */
  public final static boolean startsWithAnyIgnoreCase(String s, String[] set) {
    // Returns true when some non-null entry of set begins with s, ignoring case. An empty s
    // matches any non-null entry.
    if (set == null) {
      return false;
    }

    int sLength = s.length();

    for (int i = 0; i < set.length; i++) {
      if ((set[i] != null) && (set[i].length() >= sLength))
      if (set[i].toLowerCase().startsWith(s.toLowerCase())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Match <code>s</code> against <code>ms</code> matching case is ignored.
   *
   * @param s the string to be matced against.
   * @param ms the string match
   * @return <code>true</code> if <code>ms</code> starts with <code>s</code>, or
   *  <code>false</code> otherwise.
   */
  public final static boolean startsWithIgnoreCase(String s, String ms) {
    // Returns true when ms begins with s, ignoring case. Here s is the prefix.
    if ((ms == null) || (ms.length() < s.length())) {
      return false;
    }

    return ms.toLowerCase().startsWith(s.toLowerCase());
  }

  /**
   * Returns the index of the first non-digit character at or after
   * <code>start</code>, or -1 if there is none.
   */
  public static int indexOfNonDigit(String s, int start) {
    if (s == null) {
      return -1;
    }

    // A negative start counts from 0; a start past the end returns -1.
    if (start < 0) {
      start = 0;
    }

    int length = s.length();

    for (int i = start; i < length; i++) {
      if (!Character.isDigit(s.charAt(i))) {
        return i;
      }
    }

    return -1;
  }

  public static int indexOfDigit(String s, int start) {
    if (s == null) {
      return -1;
    }

    if (start < 0) {
      start = 0;
    }

    int length = s.length();

    for (int i = start; i < length; i++) {
      if (Character.isDigit(s.charAt(i))) {
        return i;
      }
    }

    return -1;
  }

  public static String urlEncode(String s) {
    char[] c = s.toCharArray();
    StringBuffer out = new StringBuffer();

    for (int i = 0; i < c.length; i++) {
      String r;
      // Letters, digits and - _ . ! ~ * ' ( ) are copied as they are.
      if (((c[i] >= 'a') && (c[i] <= 'z')) ||
              ((c[i] >= 'A') && (c[i] <= 'Z')) ||
              ((c[i] >= '0') && (c[i] <= '9')) ||
              (c[i] == '-') ||
              (c[i] == '_') ||
              (c[i] == '.') ||
              (c[i] == '!') ||
              (c[i] == '~') ||
              (c[i] == '*') ||
              (c[i] == '\'') ||
              (c[i] == '(') ||
              (c[i] == ')')) {
        r = new StringBuffer().append(c[i]).toString();
      } else {
        // Other characters become "%" plus lowercase hex, padded to two digits: a space (0x20)
        // gives "%20" and a newline gives "%0a".
        String t = Integer.toHexString((int)c[i]);
        if (t.length() == 1) {
          t = "0" + t;
        }
        r = "%" + t;
      }
      out.append(r);
    }

    return out.toString();
  }

  /**
   * Sends an SMS.
   *
   * @param destination the number to send the sms to.
   * @param msgDescription the text of the SMS.
   * @return <code>true</code> if the SMS has been successfully sent, and
   *  <code>false</code> otherwise.
   */
  public static boolean sendSms(String destination, String msgDescription) {
    destination = destination.trim();
    StringBuffer sb = new StringBuffer();
    if (!destination.startsWith("sms://")) {
      sb.append("sms://");
    }

    // Append the destination.
    sb.append(destination);

    destination = sb.toString();
    TextMessage textMessage = null;
    MessageConnection mc = null;

    try {
      logger.debug("Sending SMS: " + msgDescription + " to " + destination);
      mc = (MessageConnection)Connector.open(destination);
      textMessage = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
      textMessage.setPayloadText(msgDescription);
      mc.send(textMessage);
      mc.close();
      mc = null;
    } catch (ConnectionNotFoundException cnfe) {
      logger.error("Could not open SMS connection to " + destination, cnfe);

      return false;
    } catch (IOException ioe) {
      logger.error("IOException while sending SMS to " + destination, ioe);

      return false;
    } catch (SecurityException se) {
      logger.error("SecurityException while sending SMS to " + destination, se);

      return false;
    } catch (Exception e) {
      logger.error("Exception while sending SMS to " + destination, e);

      return false;
    } finally {
      if (mc != null) {
        try {
          mc.close();
        } catch (IOException ignored) {
        }
      }
    }

    return true;
  }

}
