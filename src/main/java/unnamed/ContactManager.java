/*
 * Runs a contact picker that lists the locally stored contacts sorted by display name, and runs a
 * contact search when the user enters a query. A search schedules one task for the phone's PIM
 * contacts when supported, plus one task per eligible account. Each task's token is kept in
 * pendingTokens; handleResponse merges each answer into a list capped at 25 and redraws it in
 * search mode once every token is gone. Every command from the list, the detail screen, the picker
 * and the SMS text box comes through commandAction, which routes on the displayable that raised
 * it. Chosen contacts are written to the account store's record store by saveContact. When there
 * is no connection, this object schedules itself as a task; its onShow waits for the endpoints and
 * then calls startSearch again.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.pim.Contact;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Plays several roles at once: payload handler for service 261 responses, send listener for the
 * search tasks, a Screen the TaskScheduler can schedule, an item Listener and the CommandListener
 * of every screen it builds.
 */
public final class ContactManager implements PayloadHandler, SendListener,
                                                              Commands,
                                                              Screen,
                                                              Listener,
                                                              CommandListener {
    /**
     * Rebuilt from scratch on each showContactList call; commandAction compares the incoming
     * displayable against it to route list commands.
     */
    public BaseScreen contactList;
    /**
     * detailScreen is built by showContactDetail; pickerScreen is built by showChoices and set to
     * null once its OK or cancel is handled.
     */
    private BaseScreen detailScreen, pickerScreen;
    /**
     * The command that opened the picker; it decides what the picker's OK does.
     */
    private Command pendingCommand;
    /**
     * Placed at item index 3 of contactList; its cursor and its marked indices are indexes into
     * contacts.
     */
    private ChoiceList resultList;
    /**
     * returnDisplay is the screen the SMS text box goes back to; parentDisplay is the screen given
     * to the constructor, used as the composer target and as the embedding canvas.
     */
    private Displayable returnDisplay, parentDisplay;
    /**
     * Arrays parallel to contacts, rebuilt with it in showContactList.
     */
    private boolean selectedFlags[];
    private String[] labels;
    /**
     * Cursor position remembered by handle between item events; -1 means none is remembered.
     */
    private int lastSelection = -1;
    /**
     * In recipient mode it holds the store's contacts; in search mode it holds the merged results,
     * at most 25 after appendSorted.
     */
    ObjectList contacts;
    /**
     * Tokens of search tasks whose responses are still outstanding; an empty vector means the
     * search round is finished.
     */
    Vector pendingTokens;
    /**
     * Holds the token under which this object was scheduled while waiting for a connection;
     * getModel exposes it, and setData cancels and clears it.
     */
    private ValueHolder pendingTask;
    /**
     * selectedContact comes from the result list's cursor, selectedContacts from its marked items;
     * each may be a PIM Contact or an IntObjectMap.
     */
    Object selectedContact;
    private Object[] selectedContacts;
    public FormField searchField;
    /**
     * Either MODE_SEARCH or MODE_RECIPIENT; it decides which items and commands showContactList
     * builds.
     */
    public int mode;
    Z7Socrates client;
    private boolean pimSupported;
    /**
     * When true, the list copies its commands into the parent canvas instead of showing a screen
     * of its own.
     */
    public boolean embedded = false;
    private static final int MODE_SEARCH = 0;
    private static final int MODE_RECIPIENT = 1;

    private TextBox queryBox;
    /**
     * Set after onSendTimedOut reschedules a task, so only one reschedule happens; onHide resets
     * it.
     */
    private boolean cancelled = false;
    String textBoxTitle;
    ContactManager self;
    LogViewer log = LogViewer.getDefault();

    /**
     * Starts in recipient mode. PIM support is detected by whether the JSR 75 property
     * microedition.pim.version is set at all.
     */
    public ContactManager(Displayable parentDisplay) {
        self = this;
        this.parentDisplay = parentDisplay;
        this.mode = MODE_RECIPIENT;
        client = Z7Socrates.getInstance();
        pimSupported = System.getProperty("microedition.pim.version") != null;
    }

    /**
     * Pushes a Dialog popup; the type value and the screen are passed to Dialog as they are.
     */
    static void showMessage(String text, int type, Screen screen) {
        CommandCanvas.pushPopup(new Dialog(text, type, screen));
    }

    /**
     * Routes first on the displayable (contact list or MailListScreen, detail screen, picker, SMS
     * text box) and then on the command. List commands act on the cursor contact, or on the marked
     * contacts when any are marked.
     */
    public void commandAction(Command cmd, Displayable display) {
        if (display == contactList || display instanceof MailListScreen) {
            if (cmd == searchCommand) {
                // A query of only spaces trims to empty and is then treated like a missing one.
                if ( searchField.title != null )
                    searchField.title = searchField.title.trim();
                if (searchField.title == null || searchField.title.length() == 0)
                {
                    // Moves focus back to the search field at item 0 instead of searching.
                    contactList.selectItem(0);
                    showMessage(Strings.get("contact_search.missing_query"), 256, null);
                }
                else {
                    // A fresh empty list is needed before the search because appendSorted merges
                    // each response into contacts.
                    contacts = new ObjectList();
                    showMessage(Strings.get("searchAll"), 128, this);
                    startSearch();
                }
            } else if (cmd == exitCommand) {
                // Exit is only forwarded when the list lives inside a MailListScreen; on the
                // standalone list it does nothing here.
                if (display instanceof MailListScreen) {
                    ((MailListScreen)display).commandAction(cmd, display);
                }
            } else if (cmd == cancelCommand) {
                Z7Socrates.showScreen(contactList.getDisplayable());
            } else if (cmd == backCommand) {
                // Back from search results drops the result list and detail screen and rebuilds
                // the list of stored contacts in recipient mode.
                mode = MODE_RECIPIENT;
                resultList = null;
                detailScreen = null;
                showContactList();
            } else if (cmd == addContactsCommand) {
                // Both are loaded because the marked set wins when it is non-empty, and the cursor
                // contact is used otherwise.
                loadSelectedContact();
                loadSelectedContacts();
                // return to the composer with all added emails
                if (parentDisplay instanceof MessageComposer) {
                    String emails[];
                    if (selectedContacts.length == 0) {
                        emails = getEmails(selectedContact);
                    } else {
                        emails = collectEmails(selectedContacts);
                    }
                    // The picker opens when there are more addresses than contacts. For example,
                    // two marked contacts with three addresses between them give 3 > 2, and so do
                    // two addresses on a lone unmarked cursor contact (2 > 1). Equal counts go
                    // straight to the composer.
                    if (emails.length > (selectedContacts.length == 0 ? 1 : selectedContacts.length) ) {
                        showChoices(emails, display, cmd);
                    } else if (emails.length == 0) {
                        CommandCanvas.pushPopup(new Dialog(Strings.get("contact_detail.noEmail"), 1024));
                    } else {
                        ((MessageComposer)parentDisplay).appendRecipients(emails);
                        // With nothing marked the array is empty, so no contact is saved on this
                        // path.
                        saveContacts(selectedContacts);
                        Z7Socrates.showScreen(parentDisplay);
                    }
                } else {
                    log.debug("ContactManager: The back destination is not a composer.");
                }    
            } else if (cmd == detailCommand) {
                loadSelectedContact();
                showContactDetail();
            } else if (cmd == savePimCommand) {
                // A PIM Contact already lives in the phone book; only contacts from the store or
                // from search results are saved, on a separate thread.
                loadSelectedContact();
                if (selectedContact instanceof Contact) {
                    showMessage(Strings.get("contactAreadyInPim"), 256, null );
                } else {
                    new Thread(new SaveContactTask(this)).start();
                }
            } else if (cmd == sendToCommand) {
                // Unlike adding to a composer, any address count above one opens the picker, even
                // with several contacts marked.
                loadSelectedContact();
                loadSelectedContacts();
                String emails[];
                if (selectedContacts.length == 0) {
                    emails = getEmails(selectedContact);
                } else {
                    emails = collectEmails(selectedContacts);
                }
                if (emails == null || emails.length == 0) {
                    CommandCanvas.pushPopup(new Dialog(Strings.get("contact_detail.noEmail"), 256));
                    log.debug("No email for the contacts");
                } else if (emails.length > 1) {
                    saveContacts(selectedContacts);
                    showChoices(emails, display, cmd);
                } else {
                    // Exactly one address: only the cursor contact is saved, not the marked ones.
                    saveContact(selectedContact);
                    AccountStore acctStore = Z7Socrates.getInstance().getStore();
                    // With no store, or at most one entry in getAccountList, the composer
                    // opens directly on the current account's session. Otherwise a ChoiceScreen
                    // receives the addresses.
                    if (acctStore == null || acctStore.getAccountList().size() <= 1) {
                        MessageComposer composer = new MessageComposer(null, Z7Socrates.getInstance().getAppModel().getCurrentAccount().getSession());
                        composer.appendRecipients(emails);
                        Z7Socrates.showScreen(composer);
                    } else {
                        ChoiceScreen screen = new ChoiceScreen(acctStore, Z7Socrates.getInstance());
                        // The addresses are assigned to the field directly, whereas the detail and
                        // picker paths call setChoices.
                        screen.choices = emails;
                        Z7Socrates.showScreen(screen);
                    }
                }
            } else if (cmd == callCommand) {
                loadSelectedContact();
                // With no type filter, every non-empty number of the contact is a candidate.
                String phones[] = getPhoneNumbers(selectedContact, null);
                if (phones == null || phones.length == 0) {
                    CommandCanvas.pushPopup(new Dialog(Strings.get("contact_detail.noPhone"), 256));
                    log.debug("No phone for the contact");
                } else if (phones.length > 1) {
                    showChoices(phones, display, cmd);
                } else {
                    try {
                        saveContact(selectedContact);
                        // Only the filtered digits go into the tel: URI; the log keeps the number
                        // as stored.
                        client.platformRequest("tel:" + PimContactManager.filterPhoneDigits(phones[0]));
                        log.info("calling to tel:" + phones[0]);
                    } catch (ConnectionNotFoundException e) {
                        showMessage(Strings.get("cannotCallNumber"), 1024, null);
                    }
                    // Called after the call attempt whether platformRequest succeeded or threw.
                    client.resumeRequest();
                }
            } else if (cmd == smsCommand) {
                loadSelectedContact();
                // Only numbers typed CELL qualify; at most one goes straight into the text box,
                // more open the picker.
                String cells[] = getPhoneNumbers(selectedContact, "CELL");                
                if (cells.length <= 1 ) {                    
                    showTextBox(PimContactManager.filterPhoneDigits(cells[0]));
                }
                else {
                    showChoices(cells, display, cmd);
                }
            }
        } else if (display == detailScreen) {
            if (cmd == backCommand) {
                // Embedded lists return to the hosting screen; otherwise
                // detailScreen.getDisplayable() is shown, and detailScreen was built with
                // contactList as its parent.
                if (embedded) {
                    Z7Socrates.showScreen(parentDisplay);
                } else {
                    Z7Socrates.showScreen(detailScreen.getDisplayable());
                }
            } else if (cmd == sendToCommand) {
                // The highlighted row decides the target: an email row sends to that single
                // address, and any other row sends to all of the contact's addresses.
                ImageTextItem item = (ImageTextItem)detailScreen.getSelectedItem();
                MessageComposer composer = parentDisplay instanceof MessageComposer ? (MessageComposer)parentDisplay : null;
                String emails[] = null;
                // The row label is matched against the localized "email" string as a prefix.
                if (item.title2.startsWith(Strings.get("email"))) {
                    emails = new String[]{item.title};
                } else {
                    emails = getEmails(selectedContact);
                    if (emails.length > 1) {
                        saveContact(selectedContact);
                        showChoices(emails, display, cmd);
                        return;
                    }
                }
                saveContact(selectedContact);
                AccountStore acctStore = null;
                // With no composer behind this screen, a new composer or an account chooser is
                // opened, following the same account count rule as on the list.
                if (composer == null) {
                    acctStore = Z7Socrates.getInstance().getStore();
                    if (acctStore == null || acctStore.getAccountList().size() <= 1) {
                        composer = new MessageComposer(null, Z7Socrates.getInstance().getAppModel().getCurrentAccount().getSession());
                        composer.appendRecipients(emails);
                        Z7Socrates.showScreen(composer);
                    } else {
                        ChoiceScreen screen = new ChoiceScreen(acctStore, Z7Socrates.getInstance());
                        screen.setChoices(emails);
                        Z7Socrates.showScreen(screen);
                    }
                } else {
                    composer.appendRecipients(emails);
                    Z7Socrates.showScreen(composer);
                }
            } else if (cmd == callCommand) {
                // A row whose label starts with HOME, WORK, CELL or the localized phone label is
                // called directly; the compare is done in upper case on both sides.
                ImageTextItem item = (ImageTextItem)detailScreen.getSelectedItem();
                String lblUpper = item.title2.toUpperCase();
                if ( lblUpper.startsWith("HOME".toUpperCase()) ||
                     lblUpper.startsWith("WORK".toUpperCase()) ||
                     lblUpper.startsWith("CELL".toUpperCase()) ||
                     lblUpper.startsWith(Strings.get("contactPhone").toUpperCase()) ) {
                String phone = item.title;
                try {
                    saveContact(selectedContact);
                    client.platformRequest("tel:" + PimContactManager.filterPhoneDigits(phone));
                    log.info("calling to PN tel:" + phone);
                } catch (ConnectionNotFoundException e) {
                    CommandCanvas.pushPopup(new Dialog(Strings.get("cannotCallNumber"), 1024));
                }
                } else {
                    // Other rows fall back to all of the contact's numbers, opening the picker
                    // when there is more than one.
                    String phones[] = getPhoneNumbers(selectedContact, null);
                    if (phones == null) {
                        CommandCanvas.pushPopup(new Dialog(Strings.get("cannotCallNumber"), 1024));
                    } else if (phones.length > 1) {
                        showChoices(phones, display, cmd);
                    } else {
                        try {
                            saveContact(selectedContact);
                            client.platformRequest("tel:" + PimContactManager.filterPhoneDigits(phones[0]));
                            log.trace("calling to tel:" + phones[0]);
                        } catch (ConnectionNotFoundException e) {
                            CommandCanvas.pushPopup(new Dialog(Strings.get("cannotCallNumber"), 1024));
                        }
                    }
                }
                // Reached after every call branch of the detail screen, including the picker
                // branch.
                client.resumeRequest();
            } else if (cmd == smsCommand) {
                ImageTextItem item = (ImageTextItem)detailScreen.getSelectedItem();
                // Only a label exactly equal to "CELL" sends to that row's number.
                if (item.title2.equals("CELL")) {
                    showTextBox(PimContactManager.filterPhoneDigits(item.title));
                } else {
                    String cells[] = getPhoneNumbers(selectedContact, "CELL");
                    if (cells.length <= 1 ) {
                        showTextBox(PimContactManager.filterPhoneDigits(cells[0]));
                    } else {
                        showChoices(cells, display, cmd);
                    }
                }
            }
        } else if (display == pickerScreen) {
            // showChoices always puts the ChoiceList at item 0 of the picker.
            ChoiceList choiceList = (ChoiceList)pickerScreen.getItemAt(0);
            if (cmd == okCommand) {
                // Both email commands read every marked address, falling back to the cursor row.
                if (pendingCommand == addContactsCommand ||
                    pendingCommand == sendToCommand ) {
                    String emails[] = choiceList.getSelectedItems();
                    // if the user picks an item without marking it, the
                    // cursor item is used instead
                                   if (emails == null) {
                                       emails = new String[1];
                                       emails[0] = choiceList.getCursorItem();
                                   }                               
                    if (pendingCommand == addContactsCommand) {
                        // The cast holds because addContactsCommand only reaches showChoices when
                        // parentDisplay is a MessageComposer.
                        MessageComposer composer = (MessageComposer)parentDisplay;
                        composer.appendRecipients(emails);
                                                Z7Socrates.showScreen(composer);
                    } else {                    
                        AccountStore acctStore = Z7Socrates.getInstance().getStore();
                        if (acctStore == null || acctStore.getAccountList().size() <= 1) {
                            BaseScreen message = new MessageComposer(null, Z7Socrates.getInstance().getAppModel().getCurrentAccount().getSession());
                            BaseScreen screen = message;
                            ((MessageComposer)message).appendRecipients(emails);                        

                            // The new composer is given the picker's displayable through
                            // setDisplayable before it is shown.
                            screen.setDisplayable(pickerScreen.getDisplayable()); 
                            Z7Socrates.showScreen(screen);
                        } else {
                            ChoiceScreen choiceScreen = new ChoiceScreen(acctStore, Z7Socrates.getInstance());
                            choiceScreen.setChoices(emails);  
                            
                            BaseScreen screen = choiceScreen;
                            choiceScreen.setDisplayable(pickerScreen.getDisplayable()); 
                            Z7Socrates.showScreen(screen);

                            }
                    }
                    // Clearing the picker means later commands no longer match the picker branch.
                    pickerScreen = null;
                } else if (pendingCommand == callCommand) {
                    // Calls use the single selected item, not the marked list.
                    String number = choiceList.getSelectedItem();
                    // if the user picks an item without marking it, the
                    // cursor item is used instead
                                   if (number == null) {
                                       number = choiceList.getCursorItem();
                                   }                                   
                    try {
                        client.platformRequest("tel:" + PimContactManager.filterPhoneDigits(number));
                    } catch (ConnectionNotFoundException e) {
                        CommandCanvas.pushPopup(new Dialog(Strings.get("cannotCallNumber"), 1024));
                    }
                    client.resumeRequest();
                } else if (pendingCommand == smsCommand) {
                    String number = choiceList.getSelectedItem();
                    // if the user picks an item without marking it, the
                    // cursor item is used instead
                                   if (number == null) {
                                       number = choiceList.getCursorItem();
                                   }                                   
                    showTextBox(PimContactManager.filterPhoneDigits(number));
                }
            } else if (cmd == cancelCommand) {
                // Cancel shows the displayable the picker was built over and forgets the picker.
                Z7Socrates.showScreen(pickerScreen.getDisplayable());
                pickerScreen = null;
            }
        } else if (display == queryBox) {
            // Send hands the typed text to a DisplayMessageTask on a new thread; every command,
            // send or exit, then returns to the saved screen and drops the box.
            if (cmd == sendCommand) {
                String sendTo = queryBox.getString();
                Thread thread = new Thread(new DisplayMessageTask(this, sendTo));
                thread.start();
            }
            Z7Socrates.showScreen(returnDisplay);
            queryBox = null;
        }
    }

    private static String[] getEmails(Object contact) {
        if (contact instanceof IntObjectMap) {
            IntObjectMap zimbraContact = (IntObjectMap)contact;
            ObjectList emailsList = zimbraContact.getList(5);
            if (emailsList == null) {
                return new String[0];
            }

            // the list holds (type, address) pairs
            int emailsCount = emailsList.size() / 2;
            Vector emailVector = new Vector();
            for (int i = 0; i < emailsCount; i++) {
                if (emailsList.get((i << 1) + 1) != null &&
                    ((String)emailsList.get((i << 1) + 1)).length() > 5) {
                    emailVector.addElement((String)emailsList.get((i << 1) + 1));
                }
            }
            String emails[] = new String[emailVector.size()];
            for (int i = 0; i < emailVector.size(); i++) {
                emails[i] = (String)emailVector.elementAt(i);
            }
            return emails;
        } else {
            // Any object that is not an IntObjectMap is handed to PimContactManager; a null answer
            // becomes an empty array.
            String emails[] = PimContactManager.getInstance().getEmails(contact);
            if (emails == null) {
                return new String[0];
            } else {
                return emails;
            }
        }
    }

    /**
     * Store contacts keep (type map, number) pairs under key 4. A type filter requires the type
     * map's list at key 0 to contain the type string. For example, [{0:[CELL,HOME]}, "555",
     * {0:[WORK]}, "777"] with "CELL" gives ["555"].
     */
    private String[] getPhoneNumbers(Object contact, String phoneType) {
        if (contact instanceof IntObjectMap) {
            IntObjectMap zimbraContact = (IntObjectMap)contact;
            ObjectList phonesFullList = zimbraContact.getList(4);
            // For store contacts, a missing key gives an empty array, while a list with no
            // matching number gives null below; callers test for both.
            if (phonesFullList == null) {
                return new String[0];
            }
            // the list holds (type map, number) pairs
            int phonesCount = phonesFullList.size() / 2;
            Vector phonesVector = new Vector();
            if (phoneType == null || phoneType.length() <= 0) {
                for (int i = 0; i < phonesCount; i++) {
                    if (phonesFullList.get((i << 1) + 1) != null &&
                        ((String)phonesFullList.get((i << 1) + 1)).length() > 0) {
                        phonesVector.addElement((String)phonesFullList.get((i << 1) + 1));
                    }
                }
            } else {
                for (int i = 0; i < phonesCount; i++) {
                    if (phonesFullList.get((i << 1) + 1) != null &&
                        ((String)phonesFullList.get((i << 1) + 1)).length() > 0 &&
                        ((IntObjectMap)phonesFullList.get((i << 1))).getList(0).contains(phoneType)) {
                        phonesVector.addElement((String)phonesFullList.get((i << 1) + 1));
                    }
                }
            }
            int count = phonesVector.size();
            if (count == 0) {
                return null;
            }

            String phones[] = new String[count];
            for (int i = 0; i < count; i++) {
                phones[i] = (String)phonesVector.elementAt(i);
            }
            return phones;
        } else {
            PimContactManager pcm = PimContactManager.getInstance();
            // Only "cell", in any case, is translated: it becomes 16, the value of
            // Contact.ATTR_MOBILE in the PIM API. Any other type becomes 0.
            int phoneType2 = 0;
            if (phoneType != null && phoneType.length() != 0) {
                if ("cell".equals(phoneType.toLowerCase())) {
                    phoneType2 = 16;
                }
            }
            String phones[] = pcm.getPhoneNumbers(contact, phoneType2);
            if (phones == null) {
                return new String[0];
            } else {
                return phones;
            }
        }
    }

    /**
     * Concatenates each contact's addresses in contact order; duplicates across contacts are kept.
     */
    private String[] collectEmails(Object[] contacts) {
        Vector emailVector = new Vector();
        for (int i = 0; i < contacts.length; i++) {
            String email[] = getEmails(contacts[i]);
            for (int j = 0; j < email.length; j++) {
                emailVector.addElement(email[j]);
            }
        }
        String emails[] = new String[emailVector.size()];
        for (int i = 0; i < emails.length; i++) {
            emails[i] = (String)emailVector.elementAt(i);
        }
        return emails;
    }

    private void saveContacts(Object[] contacts) {
        for (int i = 0; i < contacts.length; i++) {
           saveContact(contacts[i]);
        }
    }

    /**
     * Adds the contact to the local contact store, or merges it into the
     * stored contact with the same display name.
     */
    public void saveContact(Object contact) {
        // A PIM Contact is first converted to the store's map form; if the conversion gives null,
        // nothing is saved.
        IntObjectMap newContact;
        if (contact instanceof Contact) {
            newContact = PimContactManager.getInstance().toZ7Contact(contact);
            if (newContact == null) return;
        } else {
            newContact = (IntObjectMap)contact;
        }
        AccountStore store = client.getStore();
        IntObjectMap existing = null;
        boolean found = false;
        // Linear scan that stops at the first stored contact whose display name is exactly equal
        // (case-sensitive) to the new one.
        Enumeration stored = store.contacts.elements();
        while (stored.hasMoreElements() && !found) {
            existing = (IntObjectMap)stored.nextElement();
            found = getDisplayName(newContact).equals(getDisplayName(existing));
        }
        if (!found) {
            store.log.debug("Adding contact " + newContact);
            try {
                // key 4098 holds the record id of the stored contact
                newContact.put(4098, new Integer(store.stores[1].getNextRecordId()));
                byte[] data = ObjectSerializer.serialize(newContact);
                store.stores[1].addRecord(data, 0, data.length);
                // The in-memory store is updated only after addRecord succeeds; any exception
                // leaves both unchanged apart from the logged error.
                store.addContact(newContact);
            } catch (IOException e) {
                store.log.error("[SystemDataCache.addContact]", e);
            } catch (DataException e) {
                store.log.error("[SystemDataCache.addContact]", e);
            } catch (RecordStoreFullException e) {
                store.log.error("[SystemDataCache.addContact]", e);
            }
            return;
        }
        store.log.debug("Updating contact " + existing + " with " + newContact);
        try {
            // The record id is read before putAll, because the merged-in map may carry an id of
            // its own under the same key.
            Integer recordId = (Integer)existing.get2(4098);
            existing.putAll(newContact);
            byte[] data = ObjectSerializer.serialize(existing);
            // Overwrites the existing record in place and then refreshes the in-memory entry
            // through addContact.
            store.stores[1].setRecord(recordId.intValue(), data, 0, data.length);
            store.addContact(existing);
        } catch (IOException e) {
            store.log.error("[SystemDataCache.updateContact]", e);
        } catch (DataException e) {
            store.log.error("[SystemDataCache.updateContact]", e);
        } catch (RecordStoreFullException e) {
            store.log.error("[SystemDataCache.updateContact]", e);
        }
    }

    /**
     * Remembers the command so the picker's OK knows what to do. Email commands get roll mode 2
     * and phone calls get mode 3. Any other command, such as SMS, keeps mode 1 with an empty
     * title.
     */
    private void showChoices(final String[] choices, final Displayable parent, Command command) {
        pendingCommand = command;
        pickerScreen = new BaseScreen(parent);

        String title = "";
        int rollMode = 1;

        if (command == sendToCommand ||
            command == addContactsCommand) {
            title = Strings.get("chooseEmails");
            rollMode = 2;
        } else if (command == callCommand) {
            title = Strings.get("choosePhone");
            rollMode = 3;
        }

        // A fresh local array with every choice unmarked, separate from the field of the same
        // name.
        boolean selectedFlags[] = new boolean[choices.length];
        ChoiceList choiceList = new ChoiceList(title, choices, selectedFlags, parent.getWidth(), rollMode);
        pickerScreen.setItem(0, choiceList);

        pickerScreen.addCommand(okCommand);
        pickerScreen.addCommand(cancelCommand);
        pickerScreen.setCommandListener(this);
        Z7Socrates.showScreen(pickerScreen);
    }

    /**
     * Rebuilds the list screen from scratch. Item 0 is the search field in recipient mode, item 1
     * the info message when there are no contacts, item 2 the too-many notice, and item 3 the
     * result list. The commands depend on mode, on parentDisplay and on the first result's
     * numbers.
     */
    public void showContactList() {
        System.gc();    // we're drawing a big screen, so clean up first
        int saved_highlight = -1;
        // heightOverride is carried over because a new BaseScreen replaces the old one on every
        // rebuild.
        if (embedded && contactList != null) {
            // preserve highlight position in embedded mode
            saved_highlight = contactList.heightOverride;
        }
        contactList = new BaseScreen(parentDisplay);
        if (saved_highlight != -1) {
            contactList.setHeightOverride(saved_highlight);
        }
        contactList.setTitle(Strings.get("contacts"));
        contactList.enableKeyRepeat(true);

        String message = null;
        if (mode == MODE_SEARCH) {
            if (contacts== null || contacts.size() == 0) {
                message = Strings.get("contact_search.no_matches");
            } else {
               log.debug("Showing results with " + contacts.size() + " contacts");                                                
               message = Strings.get("searchResults");
               contactList.addCommand(detailCommand);

                // A composer parent gets only detail and back here; adding recipients is offered
                // later, through handle.
                if (parentDisplay != null && parentDisplay instanceof MessageComposer)
                {
                   // no send/call commands when picking recipients for a composer
                }
                else
                {
                   if (pimSupported) {
                       contactList.addCommand(savePimCommand);
                    }

                    contactList.addCommand(sendToCommand);
                    // Call and SMS availability is judged from the first result, matching the
                    // cursor that starts at 0 in search mode.
                    String[] phoneNums = getPhoneNumbers(contacts.get(0), null);
                    String[] cellNums = getPhoneNumbers(contacts.get(0), "CELL");
                    if (phoneNums != null && phoneNums.length > 0) {
                            contactList.addCommand(callCommand);
                    }
                    if (cellNums != null && cellNums.length > 0) {
                            contactList.addCommand(smsCommand);
                    }
                }
            }
            contactList.addCommand(backCommand);
        } else if (mode == MODE_RECIPIENT) {
            // The query text survives the rebuild; it is empty when no search field existed yet.
            String defaultValue = searchField != null ? searchField.title : "";
            searchField = new FormField(contactList.getInnerWidth(),
                                          Strings.get("searchContacts"), defaultValue,
                                          2, 0, true);
            searchField.addCommand(searchCommand);
            contactList.setItem(0, searchField);
            searchField.setParent(this);

            contacts = null;
            AccountStore store = client.getStore();
            // An empty store leaves contacts null, which later shows the info message instead of a
            // list.
            if (store.contacts.size() >= 1) {
                // build the list sorted by display name
                contacts = new ObjectList(store.contacts.size());
                Enumeration enum2 = store.contacts.elements();
                while (enum2.hasMoreElements()) {
                    int i = 0;
                    IntObjectMap zContact = (IntObjectMap) enum2.nextElement();
                    String zDisplayName = getDisplayName(zContact);
                    boolean found = false;
                    for (i = 0; i < contacts.size(); i++)
                    {
                        IntObjectMap contact = (IntObjectMap)contacts.get(i);
                        String contactName =     getDisplayName(contact);
                        if (contactName.compareTo(zDisplayName)  > 0) {
                            contacts.insert(i, zContact);
                            found=true;
                            break;
                        }
                    }
                    if (found == false) {
                        contacts.add(zContact);
                    }
                }
            }

            message = Strings.get("recentContacts");
            if (embedded) {
                contactList.addCommand(exitCommand);
            } else {
                contactList.addCommand(cancelCommand);
            }
        }
        // Reaching 25 means the cap in appendSorted may have cut results, so a notice is shown.
        if (mode == MODE_SEARCH && contacts != null && contacts.size() >= 25) {
            ImageTextItem tooMany = new ImageTextItem(contactList.getInnerWidth(), null, Strings.get("contact_search.too_many"), null);
            contactList.setItem(2, tooMany);
        }

        if (contacts == null || contacts.size() < 1) {
            ImageTextItem info = new ImageTextItem(contactList.getInnerWidth(), null, message, null);
            contactList.setItem(1, info);
        } else {
            int size = contacts.size();
            labels = new String[size];
            selectedFlags = new boolean[size];
            for (int i = 0; i < size; i++) {
                Object obj = contacts.get(i);
                log.debug("CONTACT:" + obj);
                // PIM contacts take their label from PimContactManager, and store maps from
                // getDisplayName.
                if (obj instanceof Contact) {
                   labels[i] = PimContactManager.getInstance().getDisplayName(contacts.get(i));
                } else {
                    labels[i] = getDisplayName((IntObjectMap)contacts.get(i));
                }
            }
            // Composer parents use the same roll mode showChoices uses for emails, and other
            // parents the one it uses for phone calls.
            if (parentDisplay != null && parentDisplay instanceof MessageComposer) {
                resultList = new ChoiceList(message, labels, selectedFlags, contactList.getInnerWidth(), 2);
            } else {
                resultList = new ChoiceList(message, labels, selectedFlags, contactList.getInnerWidth(), 3);
            }
            resultList.setParent(this);
            // pre-highlight the first item of search results
            if (mode == MODE_SEARCH
                && contacts.size() > 0) {
                resultList.cursor = 0;
            } else {
                resultList.setCursor(-1); // start without any item selected
            }
            contactList.setItem(3, resultList);
        }

        contactList.setCommandListener(this);
        /*
         * If embedded mode enabled, update the command list in the parent
         * canvas.
         */
        if (!embedded) {
            Z7Socrates.showScreen(contactList);
            contactList.repaint();
        } else if (parentDisplay instanceof CommandCanvas) {
            contactList.copyCommandsTo((CommandCanvas)parentDisplay);
            ((CommandCanvas)parentDisplay).repaint();
        }
        System.gc();
    }

    /**
     * <p>For a selected contact in the contact list, show the detailed
     * information for the contact, including all of their contact methods
     * (for example, office phone, home phone, email addresses, etc.)</p>
     */
    private void showContactDetail() {
        log.trace("showing contact: " + selectedContact);
        // Rows are added in order: given and family name, nickname, email addresses, then phone
        // numbers. count is the next free item index.
        detailScreen = new BaseScreen(contactList);
        CommandCanvas.clearPopups();
        detailScreen.addCommand(backCommand);
        int count    = 0,
            width    = detailScreen.getInnerWidth(),
            headerRow;

        String name  = null,
               title = null;
        ObjectList phones, emails;
        IntObjectMap zContact = null;
        Collection types;

        if (selectedContact instanceof Contact) {
            PimContactManager pcm = PimContactManager.getInstance();
            // A PIM contact is converted so that one map layout serves both sources below.
            zContact = pcm.toZ7Contact(selectedContact);
        } else {
            zContact = (IntObjectMap)selectedContact;
        }
        name = getDisplayName(zContact);
        title = name;
        detailScreen.setTitle(title);

        ObjectList contactNameList = zContact.getList(1);
        IntObjectMap contactName = null;
        // Key 1 holds [type, name map]; the name map keeps the given name under 1 and the family
        // name under 0.
        if (contactNameList != null && contactNameList.size() > 1) {
            contactName = (IntObjectMap) contactNameList.get(1);
        }
        // given and family names
        if (contactName != null) {
            ImageTextItem firstName = new ImageTextItem(width, Strings.get("contact_detail.given_name"), contactName.getStringOr(1, ""), null);
            firstName.markChanged(true);
            detailScreen.setItem(count++, firstName);

            ImageTextItem lastName = new ImageTextItem(width, Strings.get("contact_detail.family_name"), contactName.getStringOr(0, ""), null);
            lastName.markChanged(true);
            detailScreen.setItem(count++, lastName);
        }

        // nick name
        ObjectList nicknames = zContact.getList(3);
        if (nicknames != null) {
            // The nickname is read from index 1 of the key 3 list.
            ImageTextItem nicknameField = new ImageTextItem(width, Strings.get("contact_detail.nick_name"), (String)nicknames.get(1), null);
            nicknameField.markChanged(true);
            detailScreen.setItem(count++, nicknameField);
        }

        // email addresses
        if (zContact.containsKey(5)) {
            emails = zContact.getList(5);
            String dispName = Strings.get("contact_detail.email");
            headerRow = count;
            for (int i = 0; i < emails.size(); i++) {
                // The pre-increment together with the loop's own increment reads only odd indices:
                // i = 0 reads 1, and the next pass reads 3, so each pair's address.
                String email = (String)emails.get(++i);
                if (email != null && email.trim().length() != 0) {
                    UiComponent emailField = new ImageTextItem(width, dispName, email, null);
                    emailField.markChanged(true);
                    emailField.addCommand(sendToCommand);
                    detailScreen.setItem(count++, emailField);
                }
            }
            // Selects the first email row, if any was added, as the initial highlight.
            if (headerRow < count) {
                detailScreen.selectItem(headerRow);
            }
        }

        // phone numbers
        if (zContact.containsKey(4)) {
            phones = zContact.getList(4);
            for (int i = 0; i < phones.size(); ) {
                // Each pass consumes one (type map, number) pair; the types come from key 0 of the
                // type map.
                types = ((IntObjectMap)phones.get(i++)).getList(0);
                String phone = (String)phones.get(i++);
                if (phone != null && phone.trim().length() != 0) {
                    // Numbers with no matching type are labelled "phone". With types [HOME, CELL]
                    // the label is CELL, because CELL is tested before HOME.
                    String phoneType = "phone";
                    // the order of the tests here is important
                    if (types.contains("FAX")) {
                        phoneType = "FAX";
                    } else if (types.contains("CELL")) {
                        phoneType = "CELL";
                    } else if (types.contains("HOME")) {
                        phoneType = "HOME";
                    } else if (types.contains("WORK")) {
                        phoneType = "WORK";
                    } else if (types.contains("PAGER")) {
                        phoneType = "PAGER";
                    }

                    // The label key is built from the type, for example "contact_detail.cell".
                    String dispName = Strings.get("contact_detail." + phoneType.toLowerCase());
                    UiComponent phoneField = new ImageTextItem(width, dispName, phone, null);
                    phoneField.markChanged(true);
                    // SMS is offered for any number typed CELL, even when it is shown as FAX.
                    if (types.contains("CELL")) {
                        phoneField.addCommand(smsCommand);
                    }
                    phoneField.addCommand(callCommand);
                    detailScreen.setItem(count++, phoneField);
                }
            }
        }

        detailScreen.setCommandListener(this);
        Z7Socrates.showScreen(detailScreen);
    }

    /**
     * Drops the failed token and finds the account through the task's getCount, or through the
     * source when the task is gone. Popups are cleared once no token remains. After a type without
     * its own case, the list is rebuilt in search mode when this was the last token.
     */
    public void onSendFailed(CompositeId source, Object senderToken, byte messageType) {
        pendingTokens.removeElement(senderToken);
            Screen task = TaskScheduler.getInstance().findActiveTask(senderToken);
            MailAccount acct = null;
            if (task != null) {
                acct = Z7Socrates.getInstance().getStore().getAccount(task.getCount());
            } else {
                acct = Z7Socrates.getInstance().getStore().findAccount(source);
            }
            if (pendingTokens.isEmpty()) {
                CommandCanvas.clearPopups();
            }
            // Fills the "{0}" placeholder with the account name; without an account the
            // placeholder stays unfilled.
            Hashtable params = new Hashtable();
            if (acct != null) {
                params.put("{0}", acct.accountName);
            }

        switch (messageType) {
        case 16:
            if (acct != null) {
                acct.refreshDisplay((byte)2);
            }
            showMessage(Strings.getErrorText(EventCode.Code106), 1024, null);
            break;
        case 25:
            log.warn("Received RELOGIN NACK from " + source);
            break;
        case 26:
            if (acct != null) {
                acct.refreshDisplay((byte)3);
            }
            log.warn("Destination host not found");
            showMessage(Strings.getFormatted("connectorNotFound", params), 1024, null);
            break;
        default:
            if (acct != null) {
                acct.refreshDisplay((byte)2);
            }
            if (pendingTokens.isEmpty()) {
                mode = MODE_SEARCH;
                showContactList();
            }
            break;
        }
    }

    /**
     * Only refreshes the account's display with value 1; pendingTokens is not changed here.
     */
    public void onSendSucceeded(CompositeId source, Object senderToken) {
        Screen task = TaskScheduler.getInstance().findActiveTask(senderToken);
        MailAccount acct;
        if (task != null) {
            acct = Z7Socrates.getInstance().getStore().getAccount(task.getCount());
        } else {
            acct = Z7Socrates.getInstance().getStore().findAccount(source);
        }
        if (acct != null) {
            acct.refreshDisplay((byte)1);
        }
        log.debug("Contact MGR sendSucceeded");
    }

    /**
     * A timed-out task is put back once with a new token, unless it is in state 3. The cancelled
     * flag stops any further reschedules until cancel() clears it. The old token stays in
     * pendingTokens; handleResponse accounts for that.
     */
    public void onSendTimedOut(CompositeId source, Object senderToken) {
        Screen task;
        // reschedule a timed out task once with a fresh token
        if (!cancelled && (task = TaskScheduler.getInstance().findActiveTask(senderToken)) != null
                && task.getModel().getValue() != 3) {
            // The task is taken out under its old token, given a fresh sequence and state 0, and
            // scheduled again. The new token is not added to pendingTokens.
            TaskScheduler.getInstance().takeTask(senderToken);
            task.getModel().first = Z7Socrates.nextSequence();
            task.getModel().setValue(0);
            TaskScheduler.getInstance().schedule(task);
            cancelled = true;
            log.warn("ContactManager.sendTimedOut: " + source);
        }
    }

    /**
     * Plain data and requests are only logged and not processed.
     */
    public ValueType handleData(Object token, TransportHeader header, short s, short s1, InputStream stream) {
        log.debug("Contact MGR received data");
        return null;
    }

    public ValueType handleRequest(Object token, TransportHeader header, short s, short s1, InputStream stream) {
        log.debug("Contact MGR received request");
        return null;
    }

    /**
     * Consumes one pending token per response. It decodes the payload; on success it merges the
     * results and rebuilds the list once the last token is gone. A login error reschedules the
     * task behind a login screen.
     */
    public ValueType handleResponse(Object token, TransportHeader header, short s, short s1, InputStream stream) {
        Screen task = TaskScheduler.getInstance().findActiveTask(token);
        log.debug("Contact MGR received response " + task + " token:" + token);
        // A token that is not pending, such as one made by a timeout reschedule, removes the
        // oldest pending token instead, so the count still drops by one. For example, with [A, B]
        // pending and A rescheduled as A', the response for A' removes A and leaves [B].
        if (!pendingTokens.removeElement(token) && pendingTokens.size() != 0) {
            pendingTokens.removeElementAt(0);
        }
        IntObjectMap response = null;
        try {
            // A decode failure leaves response null, which is handled as an error below.
            response = (IntObjectMap)Serializer.read(stream);
        } catch (IOException e) {
            log.error("FAILED to decode contact search response, ", e);
        }
        log.info("Received Contact MGR response:" + response);
        // Only a task in state 2 is processed. Any other state, or no task at all, ends in
        // NULL_CODE.
        if (task != null && task.getModel().getValue() == 2) {
            if (response != null && response.get2(Keys.ERROR) == null) {
                log.debug("ContactManager.responseReceived Result:" + response);
                // Any successful response switches the screen to search mode, even one with no
                // results.
                mode = MODE_SEARCH;
                ObjectList results;
                if (response instanceof IntObjectMap && (results = (ObjectList)response.get2(Keys.RESULTS)) != null
                        && results.size() > 0) {
                    appendSorted(results);
                }
                // The task is marked done; setData redraws only after the last outstanding
                // response.
                task.setData(ValueType.OK);
                if (pendingTokens.isEmpty()) {
                    setData(ValueType.OK);
                }
                if (response.get2(Keys.ERROR) != null) {
                    Hashtable params = new Hashtable();
                    params.put("{0}", ((ContactSearchTask)task).searchCallback.accountName);
                    showMessage(Strings.getFormatted("remoteSearchUnavailable", params), 1024, null);
                }
                return ValueType.OK;
            }
            if (response != null) {
                ServiceException error = response.getStatus(Keys.ERROR);
                log.error("Contact search Got error: " + error);
                if (error != null) {
                    if (error.code.equals(EventCode.LOGIN_REQUIRED)) {
                        CommandCanvas.clearPopups();
                        ContactSearchTask searchTask = (ContactSearchTask)task;
                        AccountSetupScreen loginScreen = new AccountSetupScreen(searchTask.searchCallback.callback, searchTask.searchCallback);
                        // retry the search with a fresh token after logging in again
                        TaskScheduler.getInstance().cancelTask(task.getModel().first);
                        task.getModel().first = Z7Socrates.nextSequence();
                        task.getModel().setValue(0);
                        pendingTokens.addElement(task.getModel().first);
                        TaskScheduler.getInstance().scheduleRetry(task);
                        // A dirty callback with a user name starts the login at once; otherwise
                        // the login screen is shown for input.
                        if (searchTask.searchCallback.dirty && searchTask.searchCallback.userName != null
                                && searchTask.searchCallback.userName.length() > 0) {
                            loginScreen.startLogin(true, true);
                        } else {
                            Z7Socrates.setScreen(loginScreen, true);
                        }
                        return ValueType.OK;
                    }
                }
            } else {
                log.error("Contact search Got error: response is null");
            }
            // On the last outstanding response, the service 261 handler is cleared, the task is
            // marked done and the list is redrawn.
            if (pendingTokens.isEmpty()) {
                client.getMessageRouter().globalHandler((byte)0, (short)261, null);
                task.setData(ValueType.OK);
                CommandCanvas.clearPopups();
                showContactList();
            }
            log.debug("ContactManager.responseReceived returning Z7_E_FAIL");
            return ValueType.CODE_1_5;
        }
        log.trace("No need to process response. Task is canceled or done");
        // Responses for cancelled or finished tasks still clear the service 261 handler once no
        // tokens remain.
        if (pendingTokens.isEmpty()) {
            client.getMessageRouter().globalHandler((byte)0, (short)261, null);
        }
        return ValueType.NULL_CODE;
    }

    /**
     * Merges the received contacts into the displayed list, keeping it
     * sorted by display name and limited to 25 entries.
     */
    private void appendSorted(ObjectList results) {
        log.debug("appendSorted()");
        // The caller only calls this with a non-empty results list, so the first next() has an
        // element to return.
        ObjectIterator iterator = results.iterator();
        IntObjectMap next = (IntObjectMap)iterator.next();
        int i = 0;
        // Walks at most 25 positions. Each result is inserted before the first entry whose
        // lowercase name is greater or equal, and the walk resumes after it. For example, [ann,
        // dan] and [bob, cat] give [ann, bob, cat, dan]. Results are consumed in arrival order, so
        // full order holds only when they arrive sorted.
        while (i < 25) {
            if (i < contacts.size()) {
                log.debug("getting new compared size" + contacts.size() + " i:" + i + " "
                        + contacts.get(i).getClass().getName());
                Object existing;
                String existingName;
                if ((existing = contacts.get(i)) instanceof IntObjectMap) {
                    existingName = getDisplayName((IntObjectMap)existing).toLowerCase();
                } else {
                    // An entry of unknown type stops the merge; results not yet inserted are
                    // dropped.
                    if (!(contacts.get(i) instanceof Contact)) {
                        log.warn("Unknown class type for contact: " + contacts.get(i).getClass().getName());
                        break;
                    }
                    existingName = PimContactManager.getInstance().getDisplayName(existing).toLowerCase();
                }
                if (existingName.compareTo(getDisplayName(next).toLowerCase()) >= 0) {
                    log.debug("Adding to " + i + " ");
                    contacts.insert(i, next);
                    if (!iterator.hasNext()) {
                        break;
                    }
                    log.trace("getting next new");
                    next = (IntObjectMap)iterator.next();
                }
                i++;
                continue;
            }
            // Past the end of the list, the current result is appended unless already present,
            // then every remaining result is appended without that check.
            if (next != null && !contacts.contains(next)) {
                contacts.add(next);
            }
            while (iterator.hasNext()) {
                log.debug("Adding new " + i);
                contacts.add((IntObjectMap)iterator.next());
            }
            break;
        }
        // Keeps only the first 25 entries in sorted order.
        if (contacts.size() > 25) {
            contacts = contacts.copyPrefix(0, 25);
        }
    }

    private void loadSelectedContact() {
        // The result list's cursor indexes directly into contacts.
        int cursor = resultList.cursor;
        selectedContact = contacts.get(cursor);
    }

    private void loadSelectedContacts() {
        // Builds the marked contacts in index order; an empty array means nothing is marked.
        int[] indexes = resultList.getSelectedIndices();
        selectedContacts = new Object[indexes.length];
        for (int i = 0; i < selectedContacts.length; i++) {
            selectedContacts[i] = contacts.get(indexes[i]);
        }
    }

    public void handle(UiComponent item, int event) {
        // Command changes go to the list screen, or to the current screen when embedded.
        CommandCanvas screen = this.contactList;
        if (embedded) {
            screen = (CommandCanvas)Z7Socrates.getCurrentScreen();
        }
        // When this event comes from the search field and contacts are loaded, the result commands
        // replace the search command and the remembered cursor becomes 0.
        if (item == this.searchField && event == 6 && contacts != null && contacts.size() > 0) {
            if (!(parentDisplay instanceof MessageComposer)) {
                if (pimSupported) {
                    screen.addCommand(savePimCommand);
                }
                screen.addCommand(callCommand);
                screen.addCommand(sendToCommand);
            }
            screen.removeCommand(searchCommand);
            if (!embedded) {
                screen.addCommand(cancelCommand);
            }
            screen.addCommand(detailCommand);
            lastSelection = 0;
            return;
        }
        // In recipient mode, events from the result list juggle the search command, the remembered
        // cursor, the focus and the adding of recipients.
        if (item == this.resultList && mode != MODE_SEARCH) {
            if (event == 1) {
                // A cursor that moved since the last remembered position is only recorded.
                // Otherwise the commands are reset to search plus cancel, or plus exit when
                // embedded.
                if (this.resultList.cursor != lastSelection && lastSelection != -1) {
                    lastSelection = this.resultList.cursor;
                    return;
                }
                screen.clearCommands();
                screen.addCommand(searchCommand);
                if (!embedded) {
                    screen.addCommand(cancelCommand);
                } else {
                    screen.addCommand(exitCommand);
                }
                lastSelection = -1;
                return;
            }
            if (event == 6) {
                lastSelection = this.resultList.cursor;
                return;
            }
            // Returns focus to the search field at item 0.
            if (event == 2) {
                this.contactList.selectItem(0);
                return;
            }
            if (event == 8) {
                // For a composer parent, add-contacts is offered only while at least one contact
                // is marked; other parents open the detail screen instead.
                if (parentDisplay instanceof MessageComposer) {
                    if (this.resultList.getSelectedIndices().length > 0) {
                        screen.addCommand(addContactsCommand);
                        return;
                    }
                    screen.removeCommand(addContactsCommand);
                    return;
                }
                loadSelectedContact();
                showContactDetail();
                return;
            }
        } else if (mode == MODE_SEARCH) {
            // In search mode, every event re-evaluates call, SMS and send for the cursor contact;
            // a composer parent only toggles add-contacts.
            int cursor = this.resultList.cursor;
            Object selected = contacts.get(cursor);
            String[] phoneNums;
            if ((phoneNums = getPhoneNumbers(selected, null)) != null && phoneNums.length > 0) {
                screen.addCommand(callCommand);
            } else {
                screen.removeCommand(callCommand);
            }
            String[] cellNums;
            if ((cellNums = getPhoneNumbers(selected, "CELL")) != null && cellNums.length > 0) {
                screen.addCommand(smsCommand);
            } else {
                screen.removeCommand(smsCommand);
            }
            if (parentDisplay instanceof MessageComposer) {
                if (event == 8) {
                    if (this.resultList.getSelectedIndices().length > 0) {
                        screen.addCommand(addContactsCommand);
                        return;
                    }
                    screen.removeCommand(addContactsCommand);
                    return;
                }
            } else {
                if (getEmails(selected).length > 0) {
                    screen.addCommand(sendToCommand);
                    return;
                }
                screen.removeCommand(sendToCommand);
            }
        }
    }

    /**
     * Returns the name shown for a contact: the display name, else the given
     * and family names, else the nick name, else the first email address.
     */
    public static String getDisplayName(IntObjectMap contact) {
        ObjectList displayNames;
        // First choice: index 1 of the key 0 list, when it is not blank.
        if ((displayNames = contact.getList(0)) != null && displayNames.size() > 1 && displayNames.get(1) != null
                && ((String)displayNames.get(1)).trim().length() > 0) {
            return (String)displayNames.get(1);
        }
        ObjectList names = contact.getList(1);
        IntObjectMap name = null;
        if (names != null && names.size() > 1) {
            name = (IntObjectMap)names.get(1);
        }
        if (name != null) {
            // The given name (key 1), a space only when the given name is non-empty, then the
            // family name (key 0). For example, "Ann" and "Lee" give "Ann Lee", and "" and "Lee"
            // give "Lee".
            String fullName = name.getStringOr(1, "").trim()
                    + (name.getStringOr(1, "").trim().length() > 0 ? " " : "")
                    + name.getStringOr(0, "").trim();
            if (fullName.trim().length() > 0) {
                return fullName;
            }
        }
        ObjectList nicknames;
        if ((nicknames = contact.getList(3)) != null && nicknames.size() > 1
                && ((String)nicknames.get(1)).trim().length() > 0) {
            return ((String)nicknames.get(1)).trim();
        }
        ObjectList emails;
        // Returns the first non-empty String at any index of the key 5 list; non-String type
        // slots, such as the null that toContact stores, are skipped.
        if ((emails = contact.getList(5)) != null && emails.size() > 0) {
            for (int i = 0; i < emails.size(); i++) {
                if (emails.get(i) instanceof String && ((String)emails.get(i)).length() > 0) {
                    return (String)emails.get(i);
                }
            }
            return (String)emails.get(1);
        }
        // A contact with none of these fields yields the empty string.
        return "";
    }

    private void startSearch() {
        // Each call starts a fresh set of tokens, discarding those of any earlier round.
        pendingTokens = new Vector();
        // Without a connection, this object schedules itself as the task. onShow() then connects
        // and calls startSearch again, and pendingTask keeps the token so setData() can cancel it.
        if (Z7Socrates.getInstance().getPoller().getState() != 2) {
            // connect first; the search starts from onShow()
            pendingTask = new ValueHolder();
            pendingTask.first = Z7Socrates.nextSequence();
            TaskScheduler.getInstance().schedule(this);
            return;
        }
        ObjectList accounts = client.getStore().getAccountList();
        // The local PIM search runs as a task with no account.
        if (pimSupported) {
            ContactSearchTask localTask = new ContactSearchTask(this, null);
            localTask.getModel().first = Z7Socrates.nextSequence();
            pendingTokens.addElement(localTask.getModel().first);
            log.debug("Local with token:" + localTask.getModel().first);
            TaskScheduler.getInstance().schedule(localTask);
        }
        SyncSession dispatcher = client.getMessageRouter();
        // The handler for service 261 is registered before the remote searches are scheduled, so
        // their responses reach handleResponse.
        dispatcher.globalHandler((byte)0, (short)261, this);
        for (int i = 0; i < accounts.size(); i++) {
            MailAccount acct;
            // Accounts pending removal, or whose service 261 state is not 1, are skipped. Accounts
            // with error code 4 get a popup instead of a search task.
            if (!(acct = (MailAccount)accounts.get(i)).pendingRemoval && acct.getServiceState((short)261) == 1) {
                if (acct.errorCode == 4) {
                    Hashtable params = new Hashtable();
                    params.put("{0}", acct.accountName);
                    CommandCanvas.pushPopup(new Dialog(Strings.getFormatted("authenticationFailed", params), 1024));
                } else {
                    ContactSearchTask searchTask = new ContactSearchTask(this, acct);
                    searchTask.getModel().first = Z7Socrates.nextSequence();
                    pendingTokens.addElement(searchTask.getModel().first);
                    log.debug("SEnding with token:" + searchTask.getModel().first);
                    TaskScheduler.getInstance().schedule(searchTask);
                }
            }
        }
        // When no task was scheduled at all, the list is shown in search mode right away.
        if (pendingTokens.isEmpty()) {
            mode = MODE_SEARCH;
            CommandCanvas.removeClosedPopups();
            showContactList();
        }
    }

    /**
     * Builds a store-style map from a mail address in the layout getDisplayName and getEmails
     * read. Key 0 is [{}, name], key 1 is [{}, {1: name}], key 4 is empty and key 5 is [null,
     * address]. The name falls back to the address when the display name is null or empty.
     */
    public static IntObjectMap toContact(MailAddress recipient) {
        IntObjectMap contact = new IntObjectMap();
        String name;
        if ((name = recipient.getDisplayName()) == null || name.length() == 0) {
            name = recipient.getAddress();
        }
        Collection displayNames = new ObjectList();
        displayNames.add(new IntObjectMap());
        displayNames.add(name);
        contact.put(0, displayNames);
        Collection names = new ObjectList();
        names.add(new IntObjectMap());
        IntObjectMap nameEntry = new IntObjectMap();
        nameEntry.put(1, name);
        names.add(nameEntry);
        contact.put(1, names);
        contact.put(4, new ObjectList(2));
        Collection emails = new ObjectList(2);
        String address = recipient.getAddress();
        emails.add(null);
        emails.add(address);
        contact.put(5, emails);
        return contact;
    }

    private void showTextBox(String title) {
        // The number becomes the box title; 65535 is the maximum size and 0 is TextField.ANY, so
        // any text is accepted.
        queryBox = new TextBox(title, "", 65535, 0);
        queryBox.addCommand(sendCommand);
        queryBox.addCommand(exitCommand);
        queryBox.setCommandListener(this);
        this.textBoxTitle = title;
        // Remembers the current screen so that closing the box returns to it.
        returnDisplay = Z7Socrates.getCurrentScreen();
        Z7Socrates.showScreen(queryBox);
    }

    /**
     * Reported as -1 for this object.
     */
    public int getCount() {
        return -1;
    }

    /**
     * Runs when the scheduler starts this object as a task. It marks its state 1 and asks the
     * poller to connect, ignoring any failure. It then waits for every account in the cache to
     * reach connection state 1. startSearch runs either way; it rechecks the poller and schedules
     * this object again if still not connected.
     */
    public void onShow() {
        pendingTask.setValue(1);
        try {
            Z7Socrates.getInstance().getPoller().isConnected(false);
        } catch (Exception e) {}
        // Up to five checks, one second apart. For example, ready on the third check logs "3
        // retries", since retries has then counted down from 5 to 2.
        int retries = 5;
        AccountCacheHolder appModel = Z7Socrates.getInstance().getAppModel();
        Collection endpoints = appModel.cache.getAccountList();
        // wait up to 5 seconds for the endpoints to come up
        while (retries-- != 0) {
            ObjectIterator iterator = endpoints.iterator();
            // Reads endpoints while they are in state 1. If the loop stops at an endpoint not in
            // state 1, the endpoints count as not ready, and the task waits one second and tries
            // again.
            boolean ready = true;
            while (ready && iterator.hasNext()) {
                ready = ((MailAccount)iterator.next()).connectionState == 1;
            }
            if (!ready) {
                log.trace("Waiting...");
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {}
                continue;
            }
            log.trace("Endpoints up in " + (5 - retries) + " retries.");
            break;
        }
        startSearch();
    }

    public ValueHolder getModel() {
        // Null once setData has cancelled the waiting task.
        return pendingTask;
    }

    /**
     * Called when the last response is handled and from onHide; it cancels any task that is
     * waiting for a connection, then redraws the list.
     */
    public void setData(Object result) {
        if (pendingTask != null) {
            TaskScheduler.getInstance().cancelTask(pendingTask.first);
            pendingTask = null;
        }
        CommandCanvas.removeClosedPopups();
        showContactList();
    }

    /**
     * Cancels every outstanding search: each token is removed and its task, if still active, gets
     * onHide. It then resets the reschedule guard and redraws the list through setData.
     */
    public void onHide() {
        log.trace("TaskManager.Cancel() " + pendingTokens.size() + " " + pendingTokens);
        while (!pendingTokens.isEmpty()) {
            Object token = pendingTokens.firstElement();
            Screen task = TaskScheduler.getInstance().findActiveTask(token);
            pendingTokens.removeElement(token);
            if (task != null) {
                log.trace("cancelling task " + task);
                task.onHide();
            }
        }
        CommandCanvas.clearPopups();
        cancelled = false;
        setData(null);
    }
}
