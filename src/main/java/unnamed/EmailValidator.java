package unnamed;

/**
 * Simple email address validator.
 */
public final class EmailValidator {

    /**
     * the logger
     */
    private static final LogViewer log = LogViewer.getDefault();

    /**
     * Checks if an address seems to be valid.
     * <p/>
     * Basically this is a tiny parsing routine to recognize a few common
     * illegal constructs.  The address is split into local and domain part
     * and then tested.
     * This does not prove that the given address is really deliverable.
     * Also, it might turn out that certain RFC-conforming domain or local names
     * might be misrecognized.
     *
     * @param addr email address to check
     * @return true iff address seems valid
     */
    public static boolean isValidEmail(final String addr) {
        String localPart;
        String domainPart;
        int i;

        log.debug("Testing email address validity: '" + addr + "'");

        // The length limit applies to the untrimmed string. A null address throws
        // NullPointerException here.
        if (addr.length() > 255) {
            // too long, but just a quick check...
            log.debug("Address too long - failed");
            return false;
        }

        try {
            // Without '@', indexOf gives -1 and substring throws, which is caught below. The split
            // is at the first '@', so "a@b@c" leaves "b@c", which the domain check rejects.
            localPart = addr.substring(0, addr.indexOf('@'));
            domainPart = addr.substring(localPart.length() + 1);
        } catch (StringIndexOutOfBoundsException e) {
            log.debug("No @ found in address - failed");
            return false;
        }

        char ch;

        // Trimming after the split lets spaces around '@' pass, for example "a @ b.com".
        localPart = localPart.trim();
        domainPart = domainPart.trim();

        if (localPart.length() == 0) {
            // email address invalid; empty local part
            log.debug("Empty local part of address '" + localPart + "'");
            return false;
        }

        // test local part
        log.debug("Testing local part of address '" + localPart + "'");
        // A leading or trailing '.' in the local part is rejected.
        if (localPart.charAt(0) != '.' &&
                localPart.charAt(localPart.length() - 1) != '.') {

            for (i = 0; i < localPart.length(); i++) {
                ch = localPart.charAt(i);
                if ((ch >= '0' && ch <= '9') ||
                        (ch >= 'a' && ch <= 'z') ||
                        (ch >= 'A' && ch <= 'Z') ||
                        (ch == '.') || (ch == '!') ||
                        (ch == '#') || (ch == '$') ||
                        (ch == '%') || (ch == '&') ||
                        (ch == '\'') || (ch == '*') ||
                        (ch == '+') || (ch == '-') ||
                        (ch == '/') || (ch == '=') ||
                        (ch == '?') || (ch == '^') ||
                        (ch == '_') || (ch == '`') ||
                        (ch == '{') || (ch == '|') ||
                        (ch == '}') || (ch == '~') ||
                        (ch == '\\'))
                {
                    // we found a legal character!
                    // skip that
                } else {
                    // an illegal character is only accepted when escaped by a backslash
                    if (i == 0 || localPart.charAt(i - 1) != '\\') {
                        // email address invalid (found illegal character in local part)
                        log.debug("found illegal character '" + localPart.charAt(i) + "' - failed");
                        return false;
                    }
                }
            }
        } else {
            // email address invalid (first or last char was '.' in local part)
            log.debug("'.' was first or last character - failed");
            return false;
        }

        // validate domain part
        log.debug("Testing domain part of address '" + domainPart + "'");
        if (!isValidDomain(domainPart)) {
            return false;
        }

        log.debug("Email address valid.");
        return true;
    }

    /**
     * Tells whether a given string seems to be a valid domain name.
     *
     * @param domain the name to be checked
     * @return true iff domain seems to be legal
     */
    public static boolean isValidDomain(final String domain) {
        char ch;
        int i;

        // validate domain part
        if (domain == null || "".equals(domain)) {
            return false;
        }

        // The dot and hyphen rules apply only to the first and last characters of the whole
        // domain.
        if (domain.charAt(0) != '.' &&
                domain.charAt(domain.length() - 1) != '.') {
            if (domain.charAt(0) != '-' &&
                    domain.charAt(domain.length() - 1) != '-') {
                for (i = 0; i < domain.length(); i++) {
                    ch = domain.charAt(i);
                    // Only ASCII letters, digits, '-' and '.' are allowed; non-ASCII names are
                    // rejected.
                    if ((ch >= '0' && ch <= '9') ||
                            (ch >= 'a' && ch <= 'z') ||
                            (ch >= 'A' && ch <= 'Z') ||
                            (ch == '-') ||
                            (ch == '.')) {
                        // we found a legal character!
                        // skip that
                    } else {
                        // domain is invalid (found illegal character)
                        log.debug("found illegal character '" + domain.charAt(i) + "' - failed");
                        return false;
                    }
                }
            } else {
                // email address invalid (first or last char was '-' in domain)
                log.debug("'-' was first or last character - failed");
                return false;
            }
        } else {
            // email address invalid (first or last char was '.' in domain)
            log.debug("'.' was first or last character - failed");
            return false;
        }

        return true;
    }
}
