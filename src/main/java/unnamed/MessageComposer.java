/*
 * Runs the mail composing screen for four cases: a new message, a reply (types 2 and 5, where 5
 * also copies the original To and CC recipients), a forward (type 3), or a stored draft. The
 * constructor fills the draft, message, bodyText, quotedText and attachments fields, and then
 * buildFields lays out the form slots: To 1, CC 2, BCC 3, separator 4, Subject 5, body 6, original
 * 7, attachments 8 and forwarded attachments 9. Commands lead to save or send. Both first check
 * the recipient fields with moveSelection and copy the form into the draft with readFields, then
 * have buildMessage turn the draft and the fields into a fresh MailMessage. Send saves that
 * message in folder 2 and drops the old draft record, while save writes it to folder 4 or updates
 * the stored draft.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Create a new Mail object from the data entered into a form.
 */
public final class MessageComposer extends BaseScreen 
        implements Commands, CommandListener2, Listener, CommandListener {

    /**
     * Replaces bodyText and the text in the body field in slot 6. The rich editor flag is set
     * before setTextAndMeasure runs, so the measuring call already sees it.
     */
    public final void setBody(String str, boolean saveStartup) {
        this.bodyText = str;
        ((FormField)getItemAt(6)).useRichEditor = true;
        ((FormField)getItemAt(6)).setTextAndMeasure(str);
    } 

    /**
     * Returns true when any of To, Subject, CC, BCC (slot 3 may be null), body or the attachment
     * list text is non-empty. This result decides whether Save is offered and whether Back asks
     * before discarding.
     */
    private boolean hasContent() {
        return (getItemAt(1).title.length() > 0) 
        || (getItemAt(5).title.length() > 0) 
        || (getItemAt(2).title.length() > 0) 
        || (getItemAt(3) != null && getItemAt(3).title.length() > 0) 
        || (getItemAt(6).title.length() > 0) || (getItemAt(8).title.length() > 0);
    }   
        
    private static final String[] separators = {";", ",", " "};    
    	
    private LogViewer log;
    private AccountDataCache mailStore;
    

    /**
     * Starts as the draft type (set at the end of the constructor). It is set to 4 while a discard
     * confirmation is open and reset to 0 by the dialog's primary command. readFields copies it
     * back into draft.type.
     */
    private byte action;
    
    /**
     * Header record for the message being composed; save and send change its folderId, subject,
     * addressLine and type.
     */
    private MailSummary draft;
    private MailMessage message;
    private String bodyText;
    /* Text of the original message, shown below the body. */
    private String quotedText;
    /**
     * When set, send quotes this text after the reply prefix instead of the full body of the
     * original message.
     */
    private StringBuffer replyText;
    
    /**
     * True when no stored draft record exists yet. It decides between saveNewMail and updateMail
     * in save, and whether send deletes an old draft after sending.
     */
    private boolean isNewDraft;
    
    /**
     * Attachment maps listed in slot 8. For a stored draft they come from the stored message;
     * otherwise the list starts empty.
     */
    ObjectList attachments; 

    /**
     * Only for forwards with attachments: one SyncAttachment per attachment of the forwarded mail,
     * in the same order as the choice list in slot 9; otherwise null.
     */
    private ObjectList newAttachments;
    
    /**
     * Construct a new MessageComposer for the given draft header and mail store.
     */
    public MessageComposer(MailSummary item, AccountDataCache mailStore) {
        super(Z7Socrates.getCurrentScreen());
        this.log = LogViewer.getDefault();
        this.action = 0;
        this.mailStore = mailStore;
        this.attachments = new ObjectList();
        this.newAttachments = null;
        if (item != null) {
            this.draft = item;
            // Placeholder message in the draft's folder. It collects the reply recipients and the
            // subject until buildFields reads it. A stored draft replaces it further down.
            ItemChange sc = new ItemChange();
            sc.setParentId(draft.folderId);
            sc.setDataType((short)101);
            sc.setOperation((short)0);
            sc.setFlag((short)0);
            sc.setTimestamp(0);
            this.message = new MailMessage(sc);
            Hashtable params = new Hashtable();
            params.put("{0}", draft.subject != null ? draft.subject : ""); 
            params.put("{1}", draft.addressLine != null ? draft.addressLine : "");
           params.put("{2}", draft.formatDeliveryTime() != null ? draft.formatDeliveryTime() : "");
            MailMessage originalMessage = null;
            String originalSubject = "";
            String originalBody = "";
            // The source message is loaded only when the draft points at one, so originalMessage
            // stays null for a plain new message.
            if (draft.sourceLocalId != -1) {
                MailSummary originalMail = mailStore.readHeader(draft.sourceLocalId, draft.sourceFolderId);
                originalMessage = mailStore.getMail(originalMail.mailId, originalMail.folderId);
                if (originalMessage != null && originalMessage.getBody() != null) {
                    originalBody = originalMessage.getBody();
                }
                if (originalMessage != null && originalMessage.getSubject() != null) {
                    originalSubject = originalMessage.getSubject();
                }
                // The quote keeps at most the first 200 characters and then adds the truncation
                // notice. For example, a 350-character body shows characters 0 to 199, a blank
                // line and the notice.
                if (originalBody.length() > 200) {
                    quotedText = originalBody.substring(0, 200);
                    quotedText = quotedText + "\n\n" + Strings.get("messageTruncated");
                } else {
                    quotedText = originalBody;
                }
            }
            // A folderId of -1 marks a draft with no stored record. It is placed in folder 4 and
            // treated as new.
            if (draft.folderId == -1) {
                draft.folderId = 4;
                this.isNewDraft = true;
                String prefix = "";
                // Types 2 and 5 read originalMessage, which is only loaded when sourceLocalId is
                // not -1, so these drafts need a source.
                if (draft.type == 2
                        || draft.type == 5) {
                    // Add the message's sender to the TO list.
                    this.message.addRecipient(0, originalMessage.getSender());
                    if (draft.type == 5) {
                        int toRcpts = originalMessage.getRecipientCount(0);
                        // Add the TO recipients other than the original sender
                        for (int i = 0; i < toRcpts; i++) {
                            // Addresses are compared as strings, so the original sender, already
                            // added above, is not added a second time from the To list.
                            if (! originalMessage.getSender().getAddress().equals(originalMessage.getRecipient(0, i).getAddress())) {
                                this.message.addRecipient(0, originalMessage.getRecipient(0, i));
                            }
                        }
                        int ccRcpts = originalMessage.getRecipientCount(1);
                        // Add the CC recipients other than the original sender
                        for (int i = 0; i < ccRcpts; i++) {
                            if (! originalMessage.getSender().getAddress().equals(originalMessage.getRecipient(1, i).getAddress())) {
                                this.message.addRecipient(1, originalMessage.getRecipient(1, i));
                            }
                        }
                    }
                    // Add prefix for reply.
                    setSubtitle(Strings.get("reply"));
                    prefix = Strings.get("replySubjectPrefix") + " ";
                } else if (draft.type == 3) {
                    setSubtitle(Strings.get("forward"));
                    prefix = Strings.get("forwardSubjectPrefix") + " ";
                    // A forward starts with an empty draft.addressLine.
                    draft.addressLine = "";
                } else {
                    // Plain compose: use the draft's subject.
                    this.message.setSubject(draft.subject); 
                }
                // The prefix is added only if the original subject does not already start with it,
                // ignoring case. With a prefix "Re: ", "Hello" becomes "Re: Hello" and "RE: Hello"
                // stays as it is. For a plain compose the prefix is empty, so the original subject
                // is copied unchanged.
                if (originalMessage != null) {
                    if (! originalSubject.toLowerCase().startsWith(prefix.toLowerCase())) {
                        draft.subject = prefix + originalSubject;
                        this.message.setSubject(prefix + originalSubject); 
                    } else {
                        draft.subject = originalSubject;
                        this.message.setSubject(originalSubject); 
                    }
                }
                this.bodyText = "";
            } else {
                // Stored draft: the message, the body and the attachments are all reloaded from
                // the store instead of being built.
                this.isNewDraft = false;
                this.message = mailStore.getMail(draft.mailId, draft.folderId);
                this.bodyText = message.getBody();
                if (draft.type == 2
                || draft.type == 5) {
                    setSubtitle(Strings.get("reply"));
                } else if (draft.type == 3) {
                    setSubtitle(Strings.get("forward"));
                } else {
                    setSubtitle(mailStore.getAccount().localizeKey("commandCompose"));
                }               
                this.attachments = message.getAttachmentList();
            }
        } else {
            this.isNewDraft = true;

            if (item == null) {
                // No header was given, so a fresh MailSummary is made and the message stays null;
                // buildFields then takes the subject from this summary.
                this.draft = new MailSummary((short)4);
            } else {
                this.draft = item;
            }
            this.bodyText = "";
            setSubtitle(mailStore.getAccount().localizeKey("commandCompose"));
        }       
        
        setTitle(mailStore.getAccount().accountName);
		setTitleImage(UiHelper.loadTitleImage(mailStore.getAccount().iconName));
        // Replies, forwards and new drafts all start with action equal to the draft type, which
        // readFields later writes back.
        this.action = draft.type; 
        
        // Must run after message, bodyText, quotedText and attachments are set, because
        // buildFields reads all of them.
        buildFields();
       
        
        // Add command to show BCC field.
        addCommand(Commands.addBccCommand);
        // The composer handles its own commands; popups report back through onCommand and forms
        // through the Form2 branch of commandAction.
        setCommandListener(this);        
    }
       
    
    /**
     * {@inheritDoc} 
     */
    protected final void showNotify() {
        // Show/hide "send" command if the to/cc/bcc field has been populated
        if (getItemAt(1).title.length() > 0 || getItemAt(2).title.length() > 0 
                || (getItemAt(3) != null && getItemAt(3).title.length() > 0)) {
            // Send is offered as soon as any of To, CC or BCC holds text. This check runs each
            // time the screen is shown, for example after returning from the contact list.
            addCommand(Commands.sendCommand);
        } else {
            removeCommand(Commands.sendCommand);
        }       
        
        // Add/remove Save command based on whether or not there is any content
        if (hasContent()) {
			this.addCommand(Commands.saveCommand);
		} else {
			this.removeCommand(Commands.saveCommand);
		}
    }
    
    /**
     * Replaces the list and redraws slot 8 from it at once.
     */
    public final void setAttachments(ObjectList attachments) {
    	this.attachments = attachments;
    	refreshAttachmentList();
    }
    
    /**
     * Shows the part of each attachment's sync filename after the last '/', one per line, so
     * "/a/b/report.pdf" appears as "report.pdf". The field position is set to the attachment count
     * plus one. The clear command is offered only while the list has entries.
     */
    private void refreshAttachmentList() {
        FormField field = (FormField)getItemAt(8);
        ObjectIterator it = attachments.iterator();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            SyncAttachment file = new SyncAttachment((IntObjectMap)it.next());
            String filename = file.getSyncFilename();
            sb.append(filename.substring(filename.lastIndexOf('/') + 1));
            sb.append("\n");
        }
        field.position = attachments.items.size() + 1;
        field.setTextAndMeasure(sb.toString());
        if (attachments.items.size() > 0) {
            field.addCommand(Commands.clearAttachmentCommand);
        } else {
            field.removeCommand(Commands.clearAttachmentCommand);
            this.removeCommand(Commands.clearAttachmentCommand);
        }
        super.setItem(8, field);
    }
    
    /**
     * {@inheritDoc} 
     */
	public final void commandAction(Command command, Displayable d) {
        // Return from any forms created by this screen back to this screen
        if (d instanceof Form2) {
            // Any Form2 shown from this screen returns control here.
            Z7Socrates.showScreen(this);
            
        // Single-option "Back" command
        } else if (command == Commands.backCommand) {
            // With content present, Back sets action to 4 and asks for confirmation; onCommand
            // handles the answer. Without content it leaves at once.
            if (hasContent()) {
                action = 4;
                Dialog confirm = new Dialog(Strings.get("discardConfirmation"), 4);
                confirm.parentListener = this;
                CommandCanvas.pushPopup(confirm);
            } else {
                Z7Socrates.showScreen(this.getDisplayable());
            }
        } else if (command == Commands.addBccCommand) {
            // Show a BCC field
            // BCC is created on demand into slot 3, which stays null until now or until a draft
            // with BCC recipients is loaded; a loaded one is kept.
            if (getItemAt(3) == null) {
                // The new BCC field gets only the contacts command; addBccCommand is removed from
                // every item just below, since BCC can only be shown once.
                FormField field = new FormField(getInnerWidth(), Strings.get("bcc"), "", 2, TextField.EMAILADDR, true);
                field.addCommand(Commands.contactsCommand);
                this.setItem(3, field);
            }

            // Remove this command from all items
            for (int i = 0; i < getItemCount(); i++) {
	           	this.getItem(i).removeCommand(Commands.addBccCommand);
            } 
            this.removeCommand(Commands.addBccCommand);
            
            // Set the focus to the newly shown field
            this.selectItem(3);
            
        // Save command
        } else if (command == Commands.saveCommand) {
            // The confirmation popup and the screen change happen only when save returns true; on
            // failure save has already shown its error popup.
            if (save()) {
                CommandCanvas.pushPopup(new Dialog(Strings.get("messageSaved"), 256));
                Z7Socrates.showScreen(this.getDisplayable());
            }
        // Send command
        } else if (command == Commands.sendCommand) {
            // The wait popup is cleared here only on success. On failure send() clears it itself
            // and shows the address or full-store error.
            CommandCanvas.pushPopup(new Dialog(Strings.get("pleaseWait"), 128));
            if (send()) {
                CommandCanvas.clearPopups();
				Z7Socrates.showScreen(this.getDisplayable());
			}
        } else if (command == Commands.contactsCommand) {
            // The contact manager is given this screen, and picked addresses come back through
            // appendRecipients or appendRecipientsToField.
            ContactManager contactManager = new ContactManager(this);
            contactManager.showContactList();

        } else if (command == Commands.clearAttachmentCommand) {
        	// Empties the list before redrawing, so refreshAttachmentList removes the field's
        	// clear command; the screen-level command is removed as well.
        	attachments.clear();
        	refreshAttachmentList();
        	FormField field = (FormField)getItemAt(8);
        	field.removeCommand(Commands.clearAttachmentCommand);
            this.removeCommand(Commands.clearAttachmentCommand);
        }
    }
    
    /**
     * Appends to whichever item is selected; the cast requires that item to be a FormField.
     */
    public final void appendRecipients(String[] recipients) {
        appendToField(recipients, (FormField)this.getSelectedItem());
    }

    /**
     * A special case of appendRecipients(String[]) which forces
     * the use of the "to" field.
     * 
     * @param recipients - the addresses to attach to the message
     * @param field - ignored
     */
    public final void appendRecipientsToField(String[] recipients, int field) {
        // Always targets the To field in slot 1, whatever the field argument holds.
        appendToField(recipients, (FormField)this.getItemAt(1));
    }

    private static void appendToField(String[] recipients, FormField field) {
        StringBuffer builder = new StringBuffer();
        // Make sure there's a semicolon before we append the new address
        builder.append(field.title);
        if (field.title.length() > 0 && ! field.title.endsWith(";")) {
            builder.append(';');
        }
        for (int i = 0; i < recipients.length; i++) {
            builder.append(recipients[i]);
            builder.append(';');
        }
        field.setTextAndMeasure(builder.toString());
    }
     
    /**
     * {@inheritDoc} 
     */
	public final void onCommand(Command command, Dialog source) {
        // Primary command: action 1 deletes the draft. Action 4 with the box ticked saves the
        // dialog type as a settings flag. In both cases the popup closes, action resets to 0 and
        // the screen changes. Any other command only closes the popup.
        if (command == source.primaryCommand) {
			// Delete the item immediately 
            if (action == 1) {
	            mailStore.deleteMail(draft); 
			} else if (action == 4 && source.isChecked() == true) {
                Z7Socrates.settings.addFlags(source.type);
                Z7Socrates.getInstance().appModel.cache.saveSettings(Z7Socrates.settings);
            }
            CommandCanvas.popPopup(source);
            action = 0;
            Z7Socrates.showScreen(this.getDisplayable());
       } else {
           CommandCanvas.popPopup(source);
       }
   }

    /**
     * {@inheritDoc} 
     */
    public final void handle(UiComponent component, int resultCode) {
        (new PendingTaskThread(this, component, resultCode)).start();
    }


    /**
     * Builds a fresh message from the current fields and draft, with draft.folderId as its
     * folder. It replaces this.message.
     */
    private void buildMessage() {
        // The new message's parent folder is draft.folderId, which is why send sets the folder to
        // 2 before calling this.
        ItemChange sc = new ItemChange();
        sc.setParentId(draft.folderId);
        sc.setDataType((short)101);
        sc.setOperation((short)0);
        sc.setFlag((short)0);
        sc.setTimestamp(0);
        MailMessage newMessage = new MailMessage(sc);
        newMessage.setBody(bodyText);   
        // If the draft is associated with another discussion (if another message was replied or forwarded)
        if (draft.originalMsgId != -1) {
            // A linked original gets action 3 here. The block below overwrites both values when
            // the source sits in folder 1.
            newMessage.setOriginalMsgId(draft.originalMsgId);
            newMessage.setOriginalMsgAction(3);
        }

        // For a source in folder 1, the original id becomes that message's map slot, with action 3
        // for a forward and 1 for any other type.
        if (draft.sourceLocalId != -1 && draft.sourceFolderId == 1) {
            MailSummary orig = mailStore.readHeader(draft.sourceLocalId, draft.sourceFolderId);
            newMessage.setOriginalMsgId(mailStore.findMapItem(orig).getSlot());
            if (draft.type == 3) {
                newMessage.setOriginalMsgAction(3);
            } else {
                newMessage.setOriginalMsgAction(1);
            }
        }
        // The sender address is the account key, not any address typed into the form.
        MailAddress sender = new MailAddress();
        sender.setAddress(this.mailStore.getAccount().accountKey);
        newMessage.setSender(sender);   
        
        // To tokens become recipients of kind 0; CC below become kind 1 and BCC kind 2, matching
        // what addRecipientField reads back.
        if (getItemAt(1).title.length() > 0) {
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(getItemAt(1).title, separators);
            while (tokenizer.hasMoreTokens()) {
	            MailAddress address = new MailAddress();
	            address.setAddress(tokenizer.nextToken().trim());
	            if (address.getAddress().length() > 0) {
	                newMessage.addRecipient(0, address);
	            }
            }
        }      
        
        if (getItemAt(2).title.length() > 0) {
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(getItemAt(2).title, separators);
            while (tokenizer.hasMoreTokens()) {
	        	MailAddress address = new MailAddress();
	            address.setAddress(tokenizer.nextToken().trim());
	            if (address.getAddress().length() > 0) {
	                newMessage.addRecipient(1, address);
	            }        
            }
        }
        // Slot 3 is null until BCC is shown, so it is checked before reading its text.
        if (getItemAt(3) != null && getItemAt(3).title.length() > 0) {
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(getItemAt(3).title, separators);
            while (tokenizer.hasMoreTokens()) {
	        	MailAddress address = new MailAddress();
	            address.setAddress(tokenizer.nextToken().trim());
	            if (address.getAddress().length() > 0) {
	                newMessage.addRecipient(2, address);
	            }        
            }
        }

        // Add subject and the unread flag
        newMessage.setSubject(draft.subject);
        newMessage.setUnread(true);
        
        if (attachments != null) {
        	newMessage.setAttachmentList(attachments);
        }
        
        // Replaces any message loaded earlier; only this rebuilt message reaches the store.
        this.message = newMessage;
    }     
    
    
    /**
     * Copies the form into the draft: To text into draft.addressLine and Subject text into
     * draft.subject. hasAttachments becomes true exactly when at least one attachment is listed.
     */
    private void readFields() {
        // Only the To text goes into addressLine; CC and BCC live only in the built message.
        draft.addressLine = ((FormField)getItemAt(1)).title;
        draft.subject = ((FormField)getItemAt(5)).title;
        draft.hasAttachments = !(attachments.items.size() <= 0);
        bodyText = ((FormField)getItemAt(6)).title;
        // Stores the current action as the draft type, so a later load picks the reply, forward or
        // compose subtitle again.
        draft.type = action;
    }

    public final void setReplyText(StringBuffer replyText) {
        this.replyText = replyText;
    }

    /**
     * Creates the recipient field at the given index, filled with the
     * current message's recipients of the given type.
     */
    private void addRecipientField(int index, int recipientType, String label) {
        // Lists the current message's addresses of the given kind, each followed by ';'. With no
        // message, the field starts empty.
        int width = getInnerWidth();
        UiComponent field = null;
        StringBuffer addresses = new StringBuffer();
        if (message != null) {
            int count = message.getRecipientCount(recipientType);
            for (int i = 0; i < count; i++) {
                String address = message.getRecipient(recipientType, i).getAddress();
                if (address.length() > 0) {
                    addresses.append(address).append(';');
                }
            }
        }
        // The BCC field is only created when it has content
        if (index != 3 || addresses.length() > 0) {
            field = new FormField(width, label, addresses.toString(), 2, TextField.ANY, true);
            field.addCommand(Commands.contactsCommand);
            field.addCommand(Commands.addBccCommand);
        }
        setItem(index, field);
    }

    private void buildFields() {
        addRecipientField(1, 0, Strings.get("to"));
        addRecipientField(2, 1, Strings.get("cc"));
        addRecipientField(3, 2, Strings.get("bcc"));
        int width = getInnerWidth();
        setItem(5, new FormField(width, Strings.get("subject"),
                message != null ? message.getSubject() : draft.subject.trim(), 2, TextField.ANY, true));
        setItem(4, new ListSeparator(width));
        setItem(6, new FormField(width, Strings.get("body"), bodyText, 4, TextField.ANY, true));
        // The quoted original field exists only when the draft has a source; it shows the
        // 200-character quotedText.
        if (draft.sourceLocalId != -1) {
            FormField originalField = new FormField(width, Strings.get("originalMessage"), quotedText, 4, TextField.ANY, true);
            originalField.useRichEditor = true;
            setItem(7, originalField);
        }
        FormField attachmentField = new FormField(width, attachments, true);
        attachmentField.setParent(this);
        setItem(8, attachmentField);
        refreshAttachmentList();
        // Forward: reads the source header, which needs sourceLocalId and sourceFolderId to be
        // set. Slot 9 appears only if that header reports attachments.
        if (action == 3) {
            // Offer the forwarded message's attachments for selection
            this.newAttachments = null;
            ObjectList originalAttachments = null;
            MailSummary orig = mailStore.readHeader(draft.sourceLocalId, draft.sourceFolderId);
            if (orig.hasAttachments) {
                originalAttachments = mailStore.getMail(orig.mailId, orig.folderId).getAttachmentList();
            }
            if (originalAttachments != null) {
                this.newAttachments = new ObjectList();
                String[] names = new String[originalAttachments.items.size()];
                for (int i = 0; i < originalAttachments.items.size(); i++) {
                    IntObjectMap data = (IntObjectMap) originalAttachments.get(i);
                    SyncAttachment file = new SyncAttachment(data);
                    this.newAttachments.add(file);
                    names[i] = file.getSyncFilename();
                }
                // Every forwarded attachment starts ticked; for example, 3 attachments give 3
                // ticked entries, and send copies only those still ticked.
                boolean[] selected = new boolean[names.length];
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = true;
                }
                ChoiceList list = new ChoiceList(Strings.get("originalAttachments"), names, selected, width, 2);
                list.setParent(this);
                setItem(9, list);
            }
        }
        // Replies focus the body in slot 6 and forwards focus To in slot 1; other types keep the
        // default selection.
        if (draft.type != 2 && draft.type != 5) {
            if (draft.type == 3) {
                selectItem(1);
            }
        } else {
            selectItem(6);
        }
        addCommand(Commands.backCommand);
    }

    /**
     * Records all recipients of the message in the contact store.
     */
    private void addAllRecipients() {
        // Saves each To, CC and BCC recipient as a contact. send calls this after buildMessage, so
        // the freshly split field addresses are used.
        ContactManager contactManager = new ContactManager(this);
        int count = message.getRecipientCount(0);
        for (int i = 0; i < count; i++) {
            contactManager.saveContact(ContactManager.toContact(message.getRecipient(0, i))); 
        }
        count = message.getRecipientCount(1);
        for (int i = 0; i < count; i++) {
			contactManager.saveContact(ContactManager.toContact(message.getRecipient(1, i))); 
        }
        count = message.getRecipientCount(2);
        for (int i = 0; i < count; i++) {
            contactManager.saveContact(ContactManager.toContact(message.getRecipient(2, i))); 
        }
    }
        
    private boolean send() {
        // Only add non-empty fields to the message
        if (moveSelection(1) && moveSelection(2) && moveSelection(3)) {
	        readFields();

        	if (mailStore.getAccount().serviceSettings.useSignature
                    && mailStore.getAccount().serviceSettings.signature.length() > 0) {
                // The signature follows a blank line. Since readFields reloads bodyText from the
                // body field, a retried send does not add it twice.
                bodyText = bodyText + "\n\n" + mailStore.getAccount().serviceSettings.signature;
            }
            if (draft.sourceLocalId != -1) { 
		    	MailSummary orm = mailStore.readHeader(draft.sourceLocalId, draft.sourceFolderId);

		    	// Replies mark the source as replied. Forwards mark it forwarded and merge the
		    	// ticked forwarded attachments into the list.
		    	if (action == 2 || action == 5) {
                    orm.replied = true;
                    mailStore.updateHeader(orm);
		    	} else if (action == 3) {
                    orm.forwarded = true;
                    mailStore.updateHeader(orm);
                    if (this.newAttachments != null) {
				        if (this.attachments == null) {
			        		this.attachments = new ObjectList();
			        	}
                    
				        ChoiceList list = (ChoiceList)this.getItemAt(9);
				        boolean[] flags = list.selected;
				        // The flags line up index by index with newAttachments, because both were
				        // built from the same loop in buildFields.
				        for (int i = 0; i < flags.length; i++) {
				        	if (flags[i]) {
				        		this.attachments.add(newAttachments.get(i));
				        	}
				        }

				        if (this.attachments.items.size() > 0) {
				        	this.draft.hasAttachments = true;
				        	// When the source is in folder 1, its map slot becomes the draft's
				        	// originalMsgId, which buildMessage then puts on the message.
				        	if (orm.folderId == 1) {
				        		ChangeRecord ci = mailStore.findMapItem(orm);
				        		this.draft.originalMsgId = ci.getSlot();
				        	}
				        }
                    }
                }
                // Placeholders for replyPrefix: {0} subject, {1} sender display name, {2} delivery
                // time, each empty when missing.
                Hashtable params = new Hashtable();
                MailMessage mailMessage = mailStore.getMail(orm.mailId, orm.folderId);
                
                params.put("{0}", mailMessage.getSubject() != null ? mailMessage.getSubject() : ""); 
                params.put("{1}", mailMessage.getSender().getDisplayName() != null ? mailMessage.getSender().getDisplayName() : "");    
                params.put("{2}", mailMessage.getDeliveryTime() != null ? mailMessage.getDeliveryTime().toString() : "");
                // The sent body quotes replyText when it was set; otherwise it quotes the full
                // original body, not the 200-character preview.
                if (replyText != null) {
                    bodyText = bodyText + "\n" + Strings.getFormatted("replyPrefix", params) + "\n"
                            + replyText.toString();
                } else {
                    bodyText = bodyText + "\n" + Strings.getFormatted("replyPrefix", params) + "\n"
                            + (mailMessage.getBody() != null ? mailMessage.getBody() : "");
                }                
            }

            // The folder id is kept so the old draft record can still be deleted after the sent
            // copy is saved in folder 2.
            short previousMessageId = this.draft.folderId;
            // Set before buildMessage, because buildMessage copies draft.folderId into the new
            // message.
            this.draft.folderId = 2;
            this.buildMessage();
            // Contacts are saved before the store write, so they are kept even if saving the mail
            // then fails.
            this.addAllRecipients();
			this.log.debug("Sending with original id:" 
					+ this.message.getOriginalMsgId() 
					+ " orig action:" + this.message.getOriginalMsgAction());
            try {
            	this.mailStore.saveNewMail(this.draft, this.message);
                // A stored draft is deleted using its old folder id once the sent copy exists in
                // folder 2.
                if (!this.isNewDraft) {
                    this.draft.folderId = previousMessageId;
                    this.mailStore.deleteMail(this.draft);
                }
            } catch (RecordStoreFullException rsfe) {
            	this.draft.folderId = previousMessageId;
            	// A second send adds the ticked attachments again.
            	if (this.newAttachments != null && this.attachments != null) {
            		// Removes the forwarded attachments merged in above, so a retry starts from
            		// the attachments the user listed.
            		for (int i = 0; i < this.newAttachments.size(); i++) {
            			this.attachments.remove(this.newAttachments.get(i));
            		}
            	}
            	CommandCanvas.clearPopups();
            	CommandCanvas.pushPopup(new Dialog(Strings.get("recordStoreFull"), 2048));
            	return false;
            }
            // Returns true once the sent copy has been saved.
            return true;
        } 
		
		// Invalid address: clears the wait popup that commandAction pushed before send, then shows
		// the address error.
		CommandCanvas.clearPopups(); 
        CommandCanvas.pushPopup(new Dialog(Strings.get("checkEmail"), 1024));
		return false;
    }


    /**
     * Saves or updates the draft after the same address check as send. A full store shows a popup
     * and returns false.
     */
    private boolean save() {
    	// Only add non-empty fields to the message
        if (moveSelection(1) && moveSelection(2) && moveSelection(3)) {
	        this.log.debug("Saving mail ");
	        // The address check passes before readFields runs, so nothing is copied from a form
	        // that fails validation.
	        this.readFields();
	        if (this.isNewDraft) {
	            // We're saving a new draft for later
	            this.draft.folderId = 4;
	            // New drafts go to folder 4. If the store is full, space is freed with
	            // ensureFreeSpace and the save is tried once more before giving up.
	            this.buildMessage();
	            try {
	            	this.mailStore.saveNewMail(this.draft, this.message); 
	            } 
	            catch (RecordStoreFullException rsfe) {
	            	// Try freeing up some space and try once more
	            	this.mailStore.ensureFreeSpace();
	                try {
		            	this.mailStore.saveNewMail(this.draft, this.message); 		                	
	                }
	                catch (RecordStoreFullException rsfe2) {
	                	CommandCanvas.pushPopup(new Dialog(Strings.get("recordStoreFull"), 2048));
	                	this.log.error("Drafts RecordStore full");
	                	return false;
	                }
	            }
	        } 
			else {
	            this.message = mailStore.getMail(this.draft.mailId, this.draft.folderId);
	            this.buildMessage();
	            // We're updating an existing draft
	            try {
	            	// A stored draft is updated in place, keeping its current folderId in the
	            	// rebuilt message.
	            	this.mailStore.updateMail(null, this.draft, this.message); 
	            } catch (RecordStoreFullException rsfe) {
	            	CommandCanvas.pushPopup(new Dialog(Strings.get("recordStoreFull"), 2048));
	                this.log.error("[" + this.draft.folderId + "] RecordStore full");
	                return false;
	            } 
	        }
            return true;
        } 
		
		// No clearPopups here, since the save command pushes no wait popup.
		CommandCanvas.pushPopup(new Dialog(Strings.get("checkEmail"), 1024));
		return false;
    }
    
    
    /**
     * Validate the entries in a specified field
     *
     * @return false if the field holds an invalid address, true otherwise
     */
    private boolean moveSelection(int index) {
        // If the field is unused for some reason, simply use it as is
		if (this.getItemAt(index) == null) return true;

        if (this.getItemAt(index).title.length() > 0) {
            DelimitedTokenizer tokenizer = 
                    new DelimitedTokenizer(this.getItemAt(index).title, MessageComposer.separators);
            while (tokenizer.hasMoreTokens()) {
                String s = tokenizer.nextToken().trim();
                if (0 < s.length() && !EmailValidator.isValidEmail(s)) {
                    return false;
                }
            }
        }
        return true;
    }  

}
