/*
 * Moves contacts between the device's JSR 75 phonebook and IntObjectMap records, whose key 1 holds
 * a name map, key 4 phone pairs and key 5 e-mail pairs. saveContact builds a new PIM Contact from
 * a record and commits it only when searchContacts finds no existing match for its display name;
 * toZ7Contact builds a record from a PIM Contact in the same layout. One shared instance caches
 * the opened ContactList in contactList: openContactList opens it lazily, while closeContactList,
 * reset and the start of every save drop it. getDisplayName, getEmails and getPhoneNumbers read
 * contactList without opening it, so they need a prior successful saveContact, searchContacts or
 * toZ7Contact call.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * This class is a high-level class for the management of the phonebook.
 */
public final class PimContactManager {
    private static LogViewer log = LogViewer.getInstance();
    // holds singleton instance
    private static PimContactManager instance;
    // contactlist
    private ContactList contactList;

    /*
     * Private constructor for singleton pattern
     */
    private PimContactManager() {
        // field id tables, not used
        int[] arrayFields = {100, 6, 1, 3, 0, 5, 4, 2, 106, 0, 1, 2, 3, 4};
        int[] stringFields = {103, 104, 105, 107, 108, 109, 115, 116, 117, 118};
    }

    /*
     * Returns instance of ContactManager for singleton pattern
     */
    public static synchronized PimContactManager getInstance() {
        // The method is synchronized, so two threads calling it at the same time cannot each
        // create an instance.
        if (instance == null) {
            instance = new PimContactManager();
        }
        return instance;
    }// end getInstance

    /**
     * Returns 0 when the contact was committed, 1 when searchContacts already finds a match for
     * its display name (nothing is committed), and 2 when the list cannot be opened, the display
     * name is null, or a PIMException or SecurityException is thrown. Other runtime exceptions,
     * such as a wrong element type in the record, reach the caller.
     */
    public final int saveContact(IntObjectMap contact) {

        int result = 0;

        log.info("Save Z7Contact to PIM: " + contact);
        try {
            // Closing the cached list makes openContactList open the phonebook again for every
            // save.
            closeContactList();
            // The list stays null after a failed open, so every later use of contactList here
            // would fail; the save stops with 2 instead.
            if (!openContactList()) return 2;
            // The new contact is only built up in memory; nothing reaches the phonebook until
            // commit below.
            Contact pimContact = contactList.createContact();

            // Read before the name check but only used in the e-mail block; the list alternates a
            // label slot and an address, the layout toZ7Contact writes.
            ObjectList z7emails = contact.getList(5);

            String name;
            // check if name is existing
            if ((name = ContactManager.getDisplayName(contact)) == null) {
                log.warn("Contact's formatted name empty, can't save.");
                return 2;
            }

            if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
                try {
                    pimContact.addString(Contact.FORMATTED_NAME,
                            Contact.ATTR_NONE, name);
                } catch (FieldFullException ffe) {
                    log.warn("Contact FORMATTED_NAME field full ");
                }
            }

            // getting first and last name from flat array
            ObjectList z7name = contact.getList(1);
            // Index 1 of the key 1 list holds the map with 1 = first and 0 = last name; index 0 is
            // the empty map toZ7Contact places there.
            IntObjectMap z7FullName = (z7name == null ? null
                    : (IntObjectMap) z7name.get(1));

            if (contactList.isSupportedField(Contact.NAME) && z7FullName != null
                    && z7FullName.size() > 0) {
                // The array is sized by the list's own NAME layout; slots other than 0 and 1 stay
                // null.
                String[] pimname = new String[contactList
                        .stringArraySize(Contact.NAME)];
                pimname[1] = z7FullName.getStringOr(1,null); // FIRST
                pimname[0] = z7FullName.getStringOr(0,null); // LAST

                boolean lastNameEmpty = 
                        (pimname[0] == null || 
                         "".equals(pimname[0]) ? true : false);
                boolean firstNameEmpty = 
                        (pimname[1] == null || 
                         "".equals(pimname[1]) ? true : false);
                // With both parts empty the display name goes into the first-name slot, e.g. first
                // "" and last null with display name "Ann" gives pimname[1] = "Ann".
                if (firstNameEmpty && lastNameEmpty) {
                    pimname[1] = name;
                }

                try {
                    pimContact.addStringArray(Contact.NAME, Contact.ATTR_NONE,
                            pimname);
                } catch (FieldFullException ffe) {
                    log.warn("Contact NAME field full ");
                }
            }

            // Phone entries come in pairs, an IntObjectMap whose key 0 is a list of attribute
            // strings, then the number string; the loop reads one pair per pass by advancing i
            // twice.
            ObjectList z7PhoneNumbers = contact.getList(4);
            if (contactList.isSupportedField(Contact.TEL)
                    && z7PhoneNumbers != null) {

                // parse phone numbers and write them to record list
                for (int i = 0; z7PhoneNumbers != null
                        && i < z7PhoneNumbers.size();) {
                    log.debug("test2 + " + i);
                    // getting attributes
                    Collection attrs = ((IntObjectMap) z7PhoneNumbers
                            .get(i++)).getList(0);
                    // getting phone number
                    String pnr = (String) z7PhoneNumbers.get(i++);
                    // setting attributes
                    int pimAttrs = Contact.ATTR_NONE;
                    // Attribute strings are combined as bits, e.g. ["HOME", "CELL"] gives
                    // ATTR_HOME | ATTR_MOBILE on the stored number.
                    if (attrs.contains("HOME")) {
                        pimAttrs = Contact.ATTR_HOME;
                    }
                    if (attrs.contains("WORK")) {
                        pimAttrs |= Contact.ATTR_WORK;
                    }
                    if (attrs.contains("CELL")) {
                        pimAttrs |= Contact.ATTR_MOBILE;
                    }
                    if (attrs.contains("FAX")) {
                        pimAttrs |= Contact.ATTR_FAX;
                    }

                    // Strips formatting before storing, e.g. "+1 (555) 0100" is stored as
                    // "+15550100".
                    String number = filterPhoneDigits(pnr);
                    try {
                        pimContact.addString(Contact.TEL, pimAttrs, number);
                    } catch (FieldFullException ffe) {
                        // By this point i has moved past the pair, so the logged value is the
                        // index of the next entry.
                        log.warn("Contact TEL field full " + i);
                    }
                }// done parsing phone numbers
            }

            // writing out email addresses
            if (contactList.isSupportedField(Contact.EMAIL) && z7emails != null) {
                log.trace("Emails " + z7emails);
                int numEmails = z7emails.size();
                // The body increments i once more, so with four elements the loop reads indexes 1
                // and 3 and skips the labels at 0 and 2.
                for (int i = 0; i < numEmails; i++) {
                    try {
                        i++; // label not used
                        pimContact.addString(Contact.EMAIL, Contact.ATTR_NONE,
                                (String) z7emails.get(i));
                    } catch (FieldFullException ffe) {
                        log.warn("Contact EMAIL field full " + i + " emails saved");
                    }
                }
            }

            // The uncommitted pimContact is not among the list's items, so only contacts already
            // stored can match; any match for the display name counts as already saved.
            ObjectList searchForContact = new ObjectList();
            searchContacts(name, searchForContact);

            if (searchForContact.size() <= 0) {
                log.debug("saving to contacts....");
                // commit writes the contact built above into the phonebook; a PIMException here is
                // caught below and gives 2.
                pimContact.commit();

                log.debug(name + " contact saved");
            } else {
                result = 1;
                log.debug("Already in contact book");
            }
        } catch (PIMException pe) {
            log.error(
                    "Cannnot save Z7Contact to PIM: "
                            + contact + "", pe);
            result = 2;
        } catch (SecurityException ex) {
            log.error(
                    "Cannnot save Z7Contact to PIM: "
                            + contact + "", ex);
            result = 2;
        }
        return result;
    }

    /**
     * Keeps only digits and the dial symbols '#', '*' and '+', in their original order; number
     * must be non-null because toCharArray is called on it, and a string with none of these
     * characters gives "".
     */
    static String filterPhoneDigits(String number) {
        char[] all = number.toCharArray();
        final int all_length = all.length;
        StringBuffer digits = new StringBuffer();
        // append only digits and dial symbols
        for (int i = 0; i < all_length; i++) {
            char c = all[i];
            if (Character.isDigit(c) || c == '#' || c == '*' || c == '+') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /**
     * Returns the contact's first NAME string array, or two empty strings when it has no NAME
     * value or reading it fails with an index error. The returned array can hold null slots, which
     * is why callers check each element for null.
     */
    private static String[] getNameValues(Contact contact,
            int field) {
        if (contact.countValues(Contact.NAME) == 0) {
            return new String[] { "", "" };
        }
        try {
            return contact.getStringArray(Contact.NAME, 0);
        } catch (IndexOutOfBoundsException ex) {
            log.trace("Contact: " + contact
                    + " failed with IndexOutOfBoundsException");
            return new String[] { "", "" };
        }
    }

    /**
     * Returns the first value of the given string field, or "" when there is none or reading it
     * fails with an index error, so callers never receive null from a missing field.
     */
    private static String getStringValue(Contact contact, int field) {
        if (contact.countValues(field) == 0) {
            return "";
        }
        try {
            return contact.getString(field, 0);
        } catch (IndexOutOfBoundsException ex) {
            log.trace("Contact: " + contact
                    + " failed with IndexOutOfBoundsException");
            return "";
        }
    }

    /**
     * Search contacts whose names or emails match the input string.
     * 
     * @param input
     *            <code>String</code> token to be searched
     * @param container
     *            receives the matching <code>Contact</code> objects, sorted
     *            by display name
     */
    public final void searchContacts(String input, ObjectList container) {
        try {
            input = input.trim();
            if (!openContactList()) return;
            Enumeration contacts = contactList.items();

            String[] first_and_last = null;
            String formatted_name = null;
            String[] emails = null;

            // Each pass resets the three match fields so values from the previous contact never
            // leak into this one's test.
            while (contacts.hasMoreElements()) {
                Contact contact = (Contact) contacts.nextElement();
                first_and_last = null;
                formatted_name = null;
                emails = null;
                if (contactList.isSupportedField(Contact.NAME)) {
                    first_and_last = getNameValues(contact, Contact.NAME);
                }
                if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
                    formatted_name = getStringValue(contact,
                            Contact.FORMATTED_NAME);
                }
                if (contactList.isSupportedField(Contact.EMAIL)) {
                    int count = contact.countValues(Contact.EMAIL);
                    if (count > 0) {
                        emails = new String[count];
                        for (int i = 0; i < count; i++) {
                            emails[i] = contact.getString(Contact.EMAIL,
                                    i);
                        }
                    }
                }

                // A contact is accepted if any of its name parts, e-mails, formatted name or
                // display name passes the CommonUtils test against the trimmed input.
                if (CommonUtils.startsWithAnyIgnoreCase(input, first_and_last)
                        || CommonUtils.startsWithAnyIgnoreCase(input, emails)
                        || CommonUtils
                                .startsWithIgnoreCase(input, formatted_name)
                        || CommonUtils.startsWithIgnoreCase(input, null)
                        || CommonUtils.startsWithIgnoreCase(input,
                                getDisplayName(contact))) {
                    boolean inserted = false;
                    // Inserts before the first entry whose lowercase display name compares at or
                    // above the new one, keeping the list in ascending order; e.g. "bob" is placed
                    // before "Carl" and after "ann", and an equal name goes in front of the
                    // existing one.
                    for (int i = 0; i < container.size(); i++) {
                        String displayName = getDisplayName(
                                container.get(i)).toLowerCase();
                        // insert sorted
                        if (displayName.compareTo(getDisplayName(contact)
                                .toLowerCase()) >= 0) {
                            inserted = true;
                            container.insert(i, contact);
                            break;
                        }
                    }// done fillling holder
                    // No entry compared at or above it, so it sorts last and is appended.
                    if (!inserted) container.add(contact);
                }
                // stop once more than 40 contacts are collected
                if (container.size() > 40) {
                    break;
                }
            }
        } catch (Exception ex) {
            log.error("PIMContactManager.searchPhoneBook ", ex);
        } finally {
            log.debug("Local contact search done");
        }
    }

    /**
     * Returns the contact name that will be used for display purposes for the
     * contact passed as argument: the formatted name if present, otherwise the
     * first and last name, otherwise the first e-mail address, otherwise "".
     * 
     * @param pim_contact
     * @return
     */
    public final String getDisplayName(Object pim_contact) {
        Contact contact = (Contact) pim_contact;
        String unique_display_name = "";
        // check formatted name if supported
        if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
            unique_display_name = getStringValue(contact,
                    Contact.FORMATTED_NAME);
        }// done getting formatted name

        // check if no formatted name is found
        if (unique_display_name.length() == 0
                && contactList.isSupportedField(Contact.NAME)) {
            String[] names = getNameValues(contact, Contact.NAME);
            // concat into formatted name
            unique_display_name = ((names[1] == null ? "" : names[1]) + " "
                    + (names[0] == null ? "" : names[0])).trim();
        }// done getting name

        // search for e-mail as a last resort
        if (unique_display_name.length() == 0
                && contactList.isSupportedField(Contact.EMAIL)) {
            // Only the first stored address is used for the fallback.
            unique_display_name = getStringValue(contact, Contact.EMAIL);
        }
        return unique_display_name;
    }// end getDisplayName

    /*
     * Returns the e-mail addresses for a contact
     */
    public final String[] getEmails(Object contact_obj) {
        Contact contact = (Contact) contact_obj;
        if (contactList.isSupportedField(Contact.EMAIL)) {
            // get the number of e-mails
            int numEmails;
            if ((numEmails = contact.countValues(Contact.EMAIL)) < 1) {
                return null;
            }
            // collect the non-empty addresses
            Vector emails = new Vector();
            String nextEmail;
            for (int i = 0; i < numEmails; i++) {
                if ((nextEmail = contact.getString(Contact.EMAIL, i)) != null) {
                    if (nextEmail.length() > 0) {
                        emails.addElement(nextEmail);
                    }
                }
            }
            // fill string array and return
            String[] emailStrings = new String[emails.size()];
            for (int i = 0; i < emailStrings.length; i++) {
                emailStrings[i] = (String) emails.elementAt(i);
            }// done populating
            return emailStrings;
        }// end if email is supported for this contact
        return null;
    }// end getEmails

    /*
     * Returns the phone numbers for the contact matching the attribute passed
     * in as the second argument.
     */
    public final String[] getPhoneNumbers(Object pim_contact,
            int pim_attribute) {
        Contact contact = (Contact) pim_contact;
        if (contactList.isSupportedField(Contact.TEL)) {
            // get the number of phone numbers
            int numNumbers;
            if ((numNumbers = contact.countValues(Contact.TEL)) < 1) {
                return null;
            }
            // collect the non-empty numbers
            Vector numbers = new Vector();
            String nextNumber;

            if (pim_attribute != Contact.ATTR_NONE) {
                for (int i = 0; i < numNumbers; i++) {
                    if ((nextNumber = contact.getString(Contact.TEL,
                            i)) != null) {
                        if (nextNumber.length() > 0
                                && contact.getAttributes(Contact.TEL, i) == pim_attribute) {
                            numbers.addElement(nextNumber);
                        }
                    }
                }
            } else {
                for (int i = 0; i < numNumbers; i++) {
                    if ((nextNumber = contact.getString(Contact.TEL,
                            i)) != null) {
                        if (nextNumber.length() > 0) {
                            numbers.addElement(nextNumber);
                        }
                    }
                }
            }
            int size = numbers.size();
            if (size == 0) return null; // no number of required attribute
            // fill string array and return
            String[] numberStrings = new String[size];
            for (int i = 0; i < size; i++) {
                numberStrings[i] = (String) numbers.elementAt(i);
            }// done populating
            return numberStrings;
        }// end if phone numbers are suported by this contact
        return null;
    }// end getPhoneNumbers

    /*
     * Converts a PIM contact into a Z7 contact
     */
    public final IntObjectMap toZ7Contact(Object pim_contact_obj) {
        // A failed open returns null, as the list cannot be queried.
        if (!openContactList()) return null;
        Contact c = (Contact) pim_contact_obj;
        IntObjectMap z7Contact = new IntObjectMap();

        if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
            String formattedName = getStringValue(c,
                    Contact.FORMATTED_NAME);
            Collection formattedNameList = new ObjectList();
            formattedNameList.add(new IntObjectMap());
            formattedNameList.add(formattedName);
            z7Contact.put(0,
                    formattedNameList);
        }

        if (contactList.isSupportedField(Contact.NAME)) {
            try {
                String[] names = getNameValues(c, Contact.NAME);
                Collection nameFieldHolder = new ObjectList();
                nameFieldHolder.add(new IntObjectMap());
                IntObjectMap fullName = new IntObjectMap();
                fullName.put(1, names[1]);
                fullName.put(0, names[0]);
                nameFieldHolder.add(fullName);
                z7Contact.put(1,
                        nameFieldHolder);
            } catch (Exception e) {
                log.debug("Could not get Contact.NAME ", e);
            }
        }

        // getting available phone numbers for contact
        if (contactList.isSupportedField(Contact.TEL)) {
            int numPhones = c.countValues(Contact.TEL);

            // Each phone takes two slots, its attribute map and its number, hence twice the count
            // as starting capacity.
            Collection phoneHolder = new ObjectList(numPhones * 2);

            for (int i = 0; i < numPhones; i++) {
                String number = c.getString(Contact.TEL, i);
                int type = c.getAttributes(Contact.TEL, i);

                Collection attributes = new ObjectList();
                // Maps the attribute bits back to the strings saveContact accepts; bits outside
                // these four are dropped.
                if ((type & Contact.ATTR_HOME) != 0) {
                    attributes.add("HOME");
                }
                if ((type & Contact.ATTR_WORK) != 0) {
                    attributes.add("WORK");
                }
                if ((type & Contact.ATTR_MOBILE) != 0) {
                    attributes.add("CELL");
                }
                if ((type & Contact.ATTR_FAX) != 0) {
                    attributes.add("FAX");
                }
                IntObjectMap tel = new IntObjectMap();
                tel.put(0, attributes);
                phoneHolder.add(tel);
                phoneHolder.add(number);
            }
            z7Contact.put(4,
                    phoneHolder);
        }// end if Contact.TEL

        if (contactList.isSupportedField(Contact.EMAIL)) {
            // add to z7Contact obj
            int numEmails = c.countValues(Contact.EMAIL);
            Collection emailHolder = new ObjectList(numEmails + 1);
            for (int i = 0; i < numEmails; i++) {
                String email = c.getString(Contact.EMAIL, i);
                // The null fills the label slot of each pair, which saveContact's e-mail loop
                // skips.
                emailHolder.add((Object) null);
                emailHolder.add(email);
            }
            z7Contact.put(5,
                    emailHolder);
        }// end if Contact.EMAIL
        log.debug("Returning z7Contact:" + z7Contact);
        return z7Contact;

    }// end toZ7Contact

    /**
     * Opens the phonebook read-write once and caches it until reset or saveContact closes it.
     * Returns false on PIMException or SecurityException.
     */
    private boolean openContactList() {
        boolean contactListOpen = true;
        try {
            if (contactList == null) {
                contactList = (ContactList) PIM
                        .getInstance().openPIMList(PIM.CONTACT_LIST,
                                PIM.READ_WRITE);
            }
        } catch (PIMException e) {
            contactListOpen = false;
            log.error("Init PIMContactManager: ", e);
        } catch (SecurityException e) {
            // The dialog is pushed only when the current screen is a CommandCanvas with no popup
            // already showing, so repeated permission failures do not add more dialogs.
            if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas
                    && !CommandCanvas.hasPopups())
                CommandCanvas.pushPopup(new Dialog(Strings
                        .get("notAllowedtoReadAtAll"),
                        1024));
            log.error("Not allowed to save Contacts", e);
            contactListOpen = false;
        }
        return contactListOpen;
    }

    /**
     * After this call getDisplayName, getEmails and getPhoneNumbers need a method that reopens the
     * list before they can be used.
     */
    public final void reset() {
        closeContactList();
    }

    private void closeContactList() {
        if (contactList != null) {
            try {
                contactList.close();
            } catch (PIMException e) {
                log.error("Close PIMContactManager: ", e);
            }
            // The field is cleared even when close throws, so the next openContactList always
            // opens a fresh list.
            contactList = null;
        }
    }

}// end contactmanager class
