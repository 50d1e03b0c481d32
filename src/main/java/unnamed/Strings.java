/*
 * Loads key=value text resources once, at class initialization, and serves string lookups with
 * fallbacks, namespace overrides and brace placeholders. The second static block builds the single
 * instance. Its constructor reads the locale from an app property and loads the error-code and
 * string files for that locale, falling back to en_US file by file, plus a colors file, into
 * localized. The block then loads the extra strings into defaults. Lookups check localized first
 * and then defaults, and return a ???key??? marker when neither has the key, which isMissing
 * recognizes.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;


public final class Strings {
    private static LogViewer logger = LogViewer.getDefault();
    private static String localesProperty = "locales";
    private static String errorCodesPath = "/error_codes";
    private static String stringsPath = "/strings";
    private static String extraStringsPath = "/strings_extra";
    /**
     * Load order matters: later files overwrite equal keys in the same table, so a key in strings
     * replaces the same key from error_codes.
     */
    private static String[] resourcePaths;

    static {
        String[] paths = new String[]{errorCodesPath, stringsPath};
        resourcePaths = paths;
    }

    private static Strings instance;
    private Hashtable localized;
    private Hashtable defaults;
    private String locale;

    static {
        Strings strings = new Strings();
        instance = strings;

        // The constructor leaves defaults null; it is filled here, so lookups work only once this
        // block has finished.
        strings.defaults = new Hashtable();
        // Uses the locale parsed by the constructor, e.g. /strings_extra_de_DE.utf8; a resource
        // that is not found gives a null stream, loadProperties throws, and the en_US file is
        // tried instead.
        String extraPath = extraStringsPath + "_" + strings.locale + ".utf8";

        Class stringsClass = strings.getClass();

        try {
            InputStream stream = stringsClass.getResourceAsStream(extraPath);
            loadProperties(stream, strings.defaults);
        } catch (Exception e) {
            try {
                StringBuffer buffer = new StringBuffer();
                String defaultPath = buffer.append(extraStringsPath).append("_en_US.utf8").toString();

                InputStream defaultStream = strings.getClass().getResourceAsStream(defaultPath);
                loadProperties(defaultStream, strings.defaults);
            } catch (Exception e1) {
                StringBuffer message = new StringBuffer();
                logger.error(message.append("Failed to load default external resource:").append(extraStringsPath).append("_en_US.utf8").toString());
            }
        }
    }

    private Strings() {
        this.localized = new Hashtable();
        long startTime = System.currentTimeMillis();
        String localeName = "";
        // The locale is the first comma-separated entry, trimmed and cut at its first space:
        // "de_DE x, en_US" gives "de_DE". Without the property the locale stays empty.
        String locales = Z7Socrates.getInstance().getAppProperty(localesProperty);
        if (locales != null) {
            int commaIndex = locales.indexOf(",");
            if (commaIndex < 0) {
                commaIndex = locales.length();
            }

            String tail = locales.substring(0, commaIndex).trim();
            int spaceIndex = tail.indexOf(" ");
            if (spaceIndex < 0) {
                spaceIndex = tail.length();
            }

            localeName = tail.substring(0, spaceIndex);
        }

        this.locale = localeName;
        // Declared outside the loop so the failure messages can report the path that was tried
        String path = "";
        StringBuffer message = new StringBuffer();
        logger.info(message.append("Loading resources for locale ").append(this.locale).toString());

        String[] paths = resourcePaths;
        int count = resourcePaths.length;

        // Each file is tried for the locale and then for en_US; if both fail this is only logged,
        // and the keys from that file then come from defaults or produce the missing marker.
        for (int i = 0; i < count; ++i) {
            try {
                path = new StringBuffer().append(paths[i]).append("_").append(localeName).append(".utf8").toString();

                InputStream stream = this.getClass().getResourceAsStream(path);
                loadProperties(stream, this.localized);
            } catch (Exception e) {
                message = new StringBuffer();
                logger.warn(message.append("Failed to load localizations from ").append(path).append(". Trying default.").toString());

                try {
                    path = new StringBuffer().append(paths[i]).append("_en_US.utf8").toString();
                    InputStream stream = this.getClass().getResourceAsStream(path);
                    loadProperties(stream, this.localized);
                    logger.debug("Loaded default succesfully");
                } catch (Exception e1) {
                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append("Failed to load default localizations from ").append(path).append(". ");
                    errorMessage.append(e1.getClass().getName()).append(":");
                    errorMessage.append(e1.getMessage());
                    logger.error(errorMessage.toString());
                }
            }
        }

        // Colors go into the same table last, so their keys override the localized files.
        String colorsPath = "/colors.utf8";

        try {
            InputStream stream = this.getClass().getResourceAsStream(colorsPath);
            loadProperties(stream, this.localized);
            StringBuffer loadedMessage = new StringBuffer();
            logger.debug(loadedMessage.append("Color definition file ").append(colorsPath).append(" loaded.").toString());
        } catch (Exception e) {
            StringBuffer errorMessage = new StringBuffer();
            logger.error(errorMessage.append("Failed to load color properties from ").append(colorsPath).toString(), e);
        }

        long elapsed = System.currentTimeMillis() - startTime;
        StringBuffer completedMessage = new StringBuffer();
        completedMessage.append("Loading resources completed in ").append(elapsed).append(" ms.");
        logger.trace(completedMessage.toString());
    }

    /**
     * Replaces each {...} placeholder with the table value whose key is the placeholder itself,
     * braces included. "Hi {0}!" with {0}=user gives "Hi user!". A placeholder with no entry
     * becomes the text null, an unclosed '{' ends scanning with the rest copied unchanged, and a
     * null table returns the input as it is.
     */
    private static String format(String aWhat, Hashtable aValues) {
        if (aValues == null) return aWhat;
        StringBuffer buffer = new StringBuffer();
        int position = 0;

        int openIndex;
        while ((openIndex = aWhat.indexOf(123, position)) != -1) {
            int closeIndex = aWhat.indexOf(125, openIndex);
            if (closeIndex == -1) break;
            buffer.append(aWhat.substring(position, openIndex));
            position = closeIndex + 1;
            buffer.append(aValues.get(aWhat.substring(openIndex, position)));
        }

        buffer.append(aWhat.substring(position));
        return buffer.toString();
    }

    /**
     * The localized table wins over defaults; when neither has the key, the ???key??? marker is
     * returned instead of null.
     */
    private String lookup(String aWhat) {
        String value = (String) this.localized.get(aWhat);
        if (value == null) {
            value = (String) this.defaults.get(aWhat);
        }

        if (value == null) {
            StringBuffer buffer = new StringBuffer();
            value = buffer.append("???").append(aWhat).append("???").toString();
        }

        return value;
    }

    public static String getErrorText(EventCode aCode, String aPrefix) {
        Hashtable values = new Hashtable();

        // Codes whose hashCode is 300 to 303 or 311 get {0} filled with the user-name label from
        // the prefix namespace.
        if ((aCode.hashCode() >= 300 && aCode.hashCode() <= 303) || aCode.hashCode() == 311) {
            values.put("{0}", getWithNamespace("credentials_page.lb.user_name", aPrefix));
        }

        StringBuffer buffer = new StringBuffer();
        // The result has three parts: a title line, a formatted text line, and " (" followed by
        // the error-code prefix, the code and ")".
        buffer.append(get(aCode + "_title") + "\n");
        buffer.append(getFormatted(aCode + "_text", values) + "\n");
        buffer.append(" (").append(get("errorCodePrefix"));
        buffer.append(aCode).append(")");

        return buffer.toString();
    }

    public static String getErrorText(EventCode aCode) {
        // A null prefix turns into the namespace text "null", so in practice the plain keys are
        // used.
        return getErrorText(aCode, null);
    }

    /**
     * A missing key is logged at debug level, and the marker is returned so that callers still
     * have text to display.
     */
    public static String get(String aWhat) {
        String value = instance.lookup(aWhat);
        if (isMissing(value)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[Strings] Not found: ");
            buffer.append(aWhat);
            logger.debug(buffer.toString());
        }

        return value;
    }

    /**
     * Precedence for namespace x and key k: x.isp.k if present, otherwise x.k, otherwise plain k,
     * otherwise the ???x.k??? marker.
     */
    public static String getWithNamespace(String aWhat, String aNamespace) {
        String namespaced = instance.lookup(aNamespace + "." + aWhat);
        String ispValue = instance.lookup(aNamespace + ".isp." + aWhat);
        String plain;
        String result;
        if (isMissing(namespaced) && !isMissing((plain = instance.lookup(aWhat)))) {
            result = plain;
        } else {
            result = namespaced;
        }
        if (!isMissing(ispValue)) {
            result = ispValue;
        }
        if (isMissing(result)) {
            logger.debug("[Strings] Not found: (" + aNamespace + ".)" + aWhat);
        }
        return result;
    }

    public static String getOrDefault(String aWhat, String aNamespace, String aDefault) {
        String value = getWithNamespace(aWhat, aNamespace);
        return isMissing(value) ? aDefault : value;
    }

    public static String getFormatted(String aWhat, Hashtable aValues) {
        String value = get(aWhat);
        return format(value, aValues);
    }

    public static String getFormattedWithNamespace(String aWhat, String aNamespace, Hashtable aValues, String aDefault) {
        String value = getWithNamespace(aWhat, aNamespace);
        // Returns null, rather than the marker text, when no variant of the key exists.
        return isMissing(value) ? null : format(value, aValues);
    }

    private static boolean isMissing(String aValue) {
        boolean missing;
        // Any value wrapped in ??? at both ends counts as missing.
        if (aValue.startsWith("???") && aValue.endsWith("???"))
            missing = true;
        else missing = false;
        return missing;
    }

    /**
     * Parses UTF-8 lines of the form key=value into aTarget, with later duplicates overwriting
     * earlier ones. A null stream throws, so callers treat a resource that is not found like a
     * read failure and take their fallback path.
     */
    private static void loadProperties(InputStream aStream, Hashtable aTarget) throws IOException {
        if (aStream == null) {
            throw new NullPointerException("Tried to load from a null stream");
        } else {
            int separatorIndex = 0;
            BufferedReader reader = null;
            try {
                InputStreamReader streamReader = new InputStreamReader(aStream, "UTF-8");
                reader = new BufferedReader(streamReader);

                while (true) {
                    String line;
                    if ((line = reader.readLine()) == null) {
                        break;
                    }

                    // The separator must be past index 0, so lines without '=' or starting with
                    // '=' are skipped. The value keeps everything after the first '=', including
                    // further '=' signs and spaces.
                    if ((separatorIndex = line.indexOf(61)) > 0) {
                        char[] key = line.substring(0, separatorIndex).toCharArray();

                        // Lines whose key starts with '#' are comments
                        if (key[0] == '#') {
                            continue;
                        }

                        char[] value = line.substring(separatorIndex + 1).toCharArray();

                        aTarget.put(unescape(key), unescape(value));
                    }
                }
            } catch (Throwable e) {
                try {
                    reader.close();
                } catch (Exception e1) {
                    // Do nothing
                }

                throw (e);
            }

            try {
                reader.close();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Turns backslash escapes n, t, b, f, r and a second backslash into their characters, so
     * "a\tb" becomes a, tab, b. Any other character after a backslash is dropped together with the
     * backslash.
     */
    private static String unescape(char[] aWhat) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < aWhat.length; ++i) {
            if (aWhat[i] == 92) {
                switch (aWhat[++i]) {
                    case 110: {
                        buffer.append('\n');
                        break;
                    }

                    case 116: {
                        buffer.append('\t');
                        break;
                    }

                    case 98: {
                        buffer.append('\b');
                        break;
                    }

                    case 102: {
                        buffer.append('\f');
                        break;
                    }

                    case 114: {
                        buffer.append('\r');
                        break;
                    }

                    case 92: {
                        buffer.append('\\');
                    }

                }
            } else {
                buffer.append(aWhat[i]);
            }
        }

        return buffer.toString();
    }
}
