/*
 * Shows one mail message: a header block with time, sender, recipients, attachment count and
 * subject above the body text, with commands to reply, forward, delete, toggle read state, step to
 * neighbouring messages and save attachments. The header rows are painted only while selectedLine
 * is below lineCount; both start equal, so UP at the top of the body brings the header in, and
 * FIRE on a row opens the header text, the subject or the attachment list. When the local body is
 * shorter than the message, a readMore line is appended; onEnter then creates downloadState and
 * schedules this object, and onShow fetches the next 5120-byte chunk either from pages cached in
 * the account store or through a downloader sink whose callbacks store the page and append it.
 * Answers to the delete and attachment-saving dialogs come back through onCommand, steered by the
 * inherited extraFlag.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.CommandListener;

public final class MessageViewer extends unnamed.Form2 implements unnamed.Commands, unnamed.SyncListener, unnamed.Screen, unnamed.CommandListener2, CommandListener
 {
	private unnamed.LogViewer log = unnamed.LogViewer.getDefault();
	/**
	 * Progress holder created anew by onEnter: its first field keeps the task sequence that onHide
	 * cancels, and its value becomes 4 after a chunk is in, 3 on cancel or hard failure, 0 before
	 * a retry.
	 */
	private unnamed.ValueHolder downloadState;
	unnamed.MailAccount folder;
	unnamed.MailSummary header;
	unnamed.MailMessage message;
	/**
	 * Bytes of body held locally, counted as two per character to match the two-byte chunk
	 * encoding; chunk offsets start from here.
	 */
	private int estimatedSize;
	private int fullSize;
	/**
	 * Ranges from 0 to lineCount: values below lineCount highlight that header row, while
	 * lineCount itself means the body has focus and no header is painted.
	 */
	private int selectedLine = 0;
	private int lineCount = 0;
	/**
	 * Row index of the subject, the last header row.
	 */
	private int lastLine;
	javax.microedition.lcdui.Displayable returnScreen;
	unnamed.ObjectList attachments;
	/**
	 * Built on the first FIRE on the attachment row and reused afterwards.
	 */
	unnamed.BaseScreen attachmentScreen;
	unnamed.AttachmentTransfer attachmentSaver;
	private java.lang.String[] attachmentNames;
	private unnamed.FileBrowser directoryPicker;
	unnamed.SyncAttachment attachment;
	java.lang.String attachmentFolderUrl;
	javax.microedition.io.file.FileConnection attachmentFile;
	private unnamed.RequestSink downloader;
	private unnamed.IntObjectMap downloadParams;
	/**
	 * Number of body chunks appended so far; it is also the slot in header.toRecipients and
	 * header.ccRecipients that holds that chunk's record id and page sequence.
	 */
	private int currentChunk;
	/**
	 * Starts as the shared command and is replaced in the constructor when the folder has its own
	 * label.
	 */
	private javax.microedition.lcdui.Command markUnreadCommand = unnamed.Commands.markUnreadCommand;
	/**
	 * Null unless paintMessage drew the header rows; handlePointerPressed only maps taps inside
	 * it.
	 */
	private unnamed.Rect touchArea;

	public MessageViewer(unnamed.MailSummary header, unnamed.MailAccount folder)
	{
		super(true);
		this.header = header;
		this.folder = folder;
		message = folder.getSession().getMail(this.header.mailId, this.header.folderId);
		java.lang.String body = message.getBody();
		if(body == null) {
			body = "";
		}
		if(message.hasBodyInfo()) {
			unnamed.PartialSyncData bodyInfo = message.getBodyInfo();
			// Example: a 1000-character body gives estimatedSize 2000; a fullSize of 12000 logs 2
			// estimated chunks, since 12000 / 5120 is 2.
			estimatedSize = (body.length() << 1);
			fullSize = bodyInfo.getFullSize();
			log.info("Message added. Full size:" + fullSize + " estimated chunks #" + (fullSize / 5120));
			// The marker is added only while the server copy is larger; appendChunk later removes
			// exactly this newline plus marker before adding text.
			if(fullSize > estimatedSize) {
				body = (new java.lang.StringBuffer()).append(body).append("\n").append(unnamed.Strings.get("readMore")).toString();
			}
		}
		if(body == null) {
			body = "";
		}
		super.setText(body, true);
		java.lang.String markUnreadLabel;
		if((markUnreadLabel = unnamed.Strings.getOrDefault("menu.mark_unread",this.folder.iconName, null)) != null) {
			markUnreadCommand = new javax.microedition.lcdui.Command(markUnreadLabel, javax.microedition.lcdui.Command.SCREEN, 8);
		}
		java.lang.String accountName = this.folder.accountName;
		java.lang.String labelPart;
		java.lang.String accountPart;
		// Each title half gets half of the width left after 22 pixels and the account icon.
		int halfWidth = ((getWidth()  - 22) - this.folder.getIcon(0).getWidth()) / 2;
		// An accountKey longer than five characters becomes the whole title; otherwise the label
		// up to its first '@' (or all of it) is joined to "@" plus accountName, each part
		// ellipsized to halfWidth.
		if((this.folder.accountKey != null) && (this.folder.accountKey.length() > 5)) {
			setTitle(((this.folder.accountKey)));
		} else {
			labelPart = unnamed.UiHelper.ellipsize(this.folder.label.substring(0, (this.folder.label.indexOf('@') > 0 ? this.folder.label.indexOf('@') : this.folder.label.length())),halfWidth, super.font);
			accountPart = unnamed.UiHelper.ellipsize((new java.lang.StringBuffer()).append("@").append(accountName).toString(), halfWidth, super.font);
			setTitle((new java.lang.StringBuffer()).append(labelPart).append(accountPart).toString());
		}
		// The icon index is the account's position in the store's list, matched by identity; if it
		// is not found no title icon is set.
		unnamed.ObjectList accounts = ((Z7Socrates.getInstance().getStore())).getAccountList();
		for(int k = 0; k < accounts.size(); k++) {
			if(accounts.get(k) == this.folder) {
				setTitleIcon(this.folder.getIcon(k));
				break;
			}
		}
		if(Z7Socrates.getInstance().mainCanvas.hasNextMessage()) {
			addCommand(unnamed.Commands.nextMailCommand);
		}
		if(Z7Socrates.getInstance().mainCanvas.hasPrevious()) {
			addCommand(unnamed.Commands.previousCommand);
		}
		addCommand(unnamed.Commands.replyAltCommand);
		addCommand(unnamed.Commands.replyAllCommand);
		addCommand(unnamed.Commands.forwardCommand);
		addCommand(unnamed.Commands.deleteCommand);
		if(unnamed.Strings.get("show_online_help_option").equals("1")) {
			addCommand(unnamed.Commands.helpCommand);
		}
		if(unnamed.CommandCanvas.isNotNokia) {
			addCommand(unnamed.Commands.closeItemCommand);
		} else {
			addCommand(unnamed.Commands.closeCommand);
		}
		// Save-sender is offered only when the device reports a PIM version.
		if(java.lang.System.getProperty("microedition.pim.version") != null) {
			addCommand(unnamed.Commands.saveSenderCommand);
		}
		// Exactly one of mark-read and mark-unread is on the menu; commandAction swaps them on
		// each toggle.
		if(this.header.unread) {
			addCommand(unnamed.Commands.markReadCommand);
		} else {
			addCommand(markUnreadCommand);
		}
		// Starting at lineCount keeps the header hidden and the body focused when the message
		// opens.
		selectedLine = (lineCount = visibleLineCount());
		lastLine = (lineCount - 1);
		returnScreen = Z7Socrates.getCurrentScreen();
		setCommandListener(this);
		log.debug((new java.lang.StringBuffer()).append("OPENED MESSAGE F:").append(this.header.folderId).append(" ID:" ).append(this.header.localId).toString());
	}

	protected final void paintMessage(javax.microedition.lcdui.Graphics g)
	{
		int translateX = 0;
		touchArea = null;
		g.setColor(0);
		// Row height is font height plus two; example: a 14-pixel font gives 16-pixel rows, so
		// selectedLine 2 is highlighted at y 32.
		int cellSize = (super.font.getHeight() + 2);
		g.setFont(super.font);
		super.visibleRows = getHeight()  / cellSize;
		// The header block is drawn only while a header row is selected.
		if(selectedLine < lineCount) {
			int translateY = g.getTranslateY();
			g.setColor(11842740);
			g.fillRect(translateX, (selectedLine * cellSize), getWidth() , cellSize);
			g.setColor(0);
			g.drawString(header.formatDeliveryTime(), unnamed.UiHelper.first(2, getWidth()), translateX, unnamed.UiHelper.same(20));
			// translateX carries the y position of the next row and grows by cellSize per drawn
			// row.
			translateX += cellSize;
			unnamed.MailAddress sender = message.getSender();
			// The From row exists only for folderId 1, which is why visibleLineCount subtracts one
			// otherwise.
			if(header.folderId == 1) {
				g.drawString(unnamed.UiHelper.ellipsize((new java.lang.StringBuffer()).append(unnamed.Strings.get("frm")).append(":").append((sender.getDisplayName() == null ? (new java.lang.StringBuffer()).append("<").append(sender.getAddress()).append(">").toString() : (new java.lang.StringBuffer()).append(sender.getDisplayName()).append(" <").append(sender.getAddress()).append(">").toString())).toString(), getWidth() , g.getFont()), unnamed.UiHelper.first(2, getWidth()), translateX, unnamed.UiHelper.same(20));
				translateX += cellSize;
			}
			g.drawString(unnamed.UiHelper.ellipsize((new java.lang.StringBuffer()).append(unnamed.Strings.get("to")).append(":").append(formatRecipients(0)).toString(), getWidth() , g.getFont()), unnamed.UiHelper.first(2, getWidth()), translateX, unnamed.UiHelper.same(20));
			translateX += cellSize;
			g.drawString(unnamed.UiHelper.ellipsize((new java.lang.StringBuffer()).append(unnamed.Strings.get("cc")).append(":").append(formatRecipients(1)).toString(), getWidth() , g.getFont()), unnamed.UiHelper.first(2, getWidth()), translateX, unnamed.UiHelper.same(20));
			translateX += cellSize;
			if(header.hasAttachments) {
				unnamed.ObjectList attachmentList;
				g.drawString((new java.lang.StringBuffer()).append((attachmentList = message.getAttachmentList()).items.size()).append(" ").append((attachmentList = message.getAttachmentList()).items.size() == 1 ? unnamed.Strings.get("attachment") : unnamed.Strings.get("attachments")).toString(),unnamed.UiHelper.first(2, getWidth()), translateX, unnamed.UiHelper.same(20));
				translateX += cellSize;
			}
			java.lang.String subject = message.getSubject() == null ? "" : ((message.getSubject()));
			g.drawString(unnamed.UiHelper.ellipsize((new java.lang.StringBuffer()).append(unnamed.Strings.get("sub")).append(":").append(subject).toString(), getWidth() , g.getFont()), unnamed.UiHelper.first(2, getWidth()), translateX, unnamed.UiHelper.same(20));
			translateX += cellSize;
			g.drawLine(0, translateX, getWidth() , translateX);
			// The separator line takes one extra pixel before the body starts.
			translateX++;
			// Covers exactly visibleLineCount rows, so a tap divides evenly into header rows.
			touchArea = new unnamed.Rect(0, translateY, getWidth() , (visibleLineCount() * cellSize));
		}
		// The body starts below the separator, or at 0 when the header is hidden.
		paintContent(g, translateX, cellSize, getHeight() );
	}

	/**
	 * Type 0 gives To and type 1 gives Cc; entries read "Name <addr1>; <addr2>", with the name
	 * left out when it is null.
	 */
	private java.lang.String formatRecipients(int type)
	{
		java.lang.StringBuffer sb = new java.lang.StringBuffer();
		int toCount = message.getRecipientCount(type);
		for(int i = 0; i < toCount; i++) {
			if(message.getRecipient(type, i).getDisplayName() != null) {
				sb.append(message.getRecipient(type, i).getDisplayName()).append(" ");
			}
			sb.append((new java.lang.StringBuffer()).append("<").append(message.getRecipient(type, i).getAddress()).append(">").toString());
			if(i + 1 < toCount) {
				sb.append("; ");
			}
		}
		return sb.toString();
	}

	/**
	 * Multi-line header for the full-header form; To and Cc sections appear only when non-empty,
	 * and every Cc entry, the last included, ends with "; ".
	 */
	private java.lang.String buildHeaderText()
	{
		java.lang.StringBuffer sb = new java.lang.StringBuffer();
		sb.append(unnamed.Strings.get("date")).append(": ");
		sb.append(header.formatDeliveryTime());
		sb.append("\n\n");
		if(header.folderId == 1) {
			sb.append(unnamed.Strings.get("from")).append(":\n");
			if(message.getSender().getDisplayName() != null) {
				sb.append(message.getSender().getDisplayName());
			}
			sb.append(" <").append(message.getSender().getAddress()).append(">");
			sb.append("\n\n");
		}
		int count;
		if((count = message.getRecipientCount(0)) > 0) {
			sb.append(unnamed.Strings.get("to")).append(":\n");
			for(int i = 0; i < count; i++) {
				if(message.getRecipient(0, i).getDisplayName() != null) {
					sb.append(message.getRecipient(0, i).getDisplayName()).append(" ");
				}
				sb.append((new java.lang.StringBuffer()).append("<").append(message.getRecipient(0, i).getAddress()).append(">").toString());
				if(i + 1 < count) {
					sb.append("; ");
				}
			}
			sb.append("\n\n");
		}
		if(message.getRecipientCount(1) > 0) {
			sb.append(unnamed.Strings.get("cc")).append(":\n");
			int ccCount = message.getRecipientCount(1);
			for(int i = 0; i < ccCount; i++) {
				if(message.getRecipient(1, i).getDisplayName() != null) {
					sb.append(message.getRecipient(1, i).getDisplayName()).append(" ");
				}
				sb.append((new java.lang.StringBuffer()).append("<").append(message.getRecipient(1, i).getAddress()).append(">; ").toString());
			}
			sb.append("\n\n");
		}
		return sb.toString();
	}

	/**
	 * Counts the header rows paintMessage draws: time, To, Cc and subject, plus From for folderId
	 * 1 and one for attachments. Example: folder 1 with attachments gives 6, folder 2 without
	 * gives 4.
	 */
	private int visibleLineCount()
	{
		int result = 5;
		if(header.hasAttachments) {
			result++;
		}
		if(header.folderId != 1) {
			result--;
		}
		return result;
	}

	public final void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable displayable)
	{
		if(command == unnamed.Commands.closeItemCommand || command == unnamed.Commands.backCommand || command == unnamed.Commands.closeCommand) {
			// Sub-screens built here (attachment list, header and subject forms) use this listener
			// too, so closing one returns to the message, while closing the message goes to
			// returnScreen.
			if(displayable == this) {
				Z7Socrates.showScreen(returnScreen);
			} else {
				Z7Socrates.showScreen(this);
			}
		} else if(command == unnamed.Commands.deleteCommand) {
			// Marks the pending delete that onCommand checks when the type-2 dialog is answered.
			header.deletePending = true;
			unnamed.Dialog dialog = new unnamed.Dialog(unnamed.Strings.get("deleteConfirmation"), 2);
			dialog.parentListener = this;
			unnamed.CommandCanvas.pushPopup(dialog);
		} else if(command == unnamed.Commands.nextMailCommand) {
			Z7Socrates.getInstance().mainCanvas.moveDown();
		} else if(command == unnamed.Commands.helpCommand) {
			Z7Socrates.openHelpUrl("help");
		} else if(command == unnamed.Commands.previousCommand) {
			Z7Socrates.getInstance().mainCanvas.moveUp();
		} else if(command == unnamed.Commands.replyAltCommand || command == unnamed.Commands.replyAllCommand || command == unnamed.Commands.forwardCommand) {
			unnamed.MailSummary reply;
			(reply = new unnamed.MailSummary(header)).folderId = -1;
			if(command == unnamed.Commands.replyAltCommand) {
				reply.type = 2;
			} else {
				if(command == unnamed.Commands.replyAllCommand) {
					reply.type = 5;
				} else {
					reply.type = 3;
				}
			}
			unnamed.MessageComposer composer;
			(composer = new unnamed.MessageComposer(reply, folder.getSession())).setReplyText(super.getBodyBuffer());
			Z7Socrates.showScreen(composer);
		} else if(command == unnamed.Commands.saveSenderCommand) {
			new unnamed.ContactSaveThread(this).start();
		} else if (command == unnamed.Commands.markReadCommand || command == markUnreadCommand) {
			// After toggling, the menu offers only the opposite action; the folder index is
			// acquired when the mail becomes unread and released when read, then both index and
			// header are saved.
			header.unread =  !header.unread;
			unnamed.HeaderIndex headerIndex =	(unnamed.HeaderIndex)folder.getSession().getFolders(false).get2(header.folderId);
			if(header.unread) {
				removeCommand(markUnreadCommand);
				addCommand(unnamed.Commands.markReadCommand);
				headerIndex.acquire();
			}
			else {
				addCommand(markUnreadCommand);
				removeCommand(unnamed.Commands.markReadCommand);
				headerIndex.release();
			}
			folder.getSession().saveFolder(headerIndex);
			folder.getSession().updateHeader(header);
		}
		// A separate if, not part of the chain above, so it is checked after any command.
		if((displayable == attachmentScreen) && (command == unnamed.Commands.downloadAttachmentCommand)) {
			unnamed.ChoiceList choice = (unnamed.ChoiceList)attachmentScreen.getItemAt(1);
			// A selected name containing ".jar" anywhere is refused unless the SonyEricsson flag
			// is set.
			if((choice.getSelectedItem()).indexOf(".jar") != -1 && !unnamed.CommandCanvas.isSonyEricsson) {
				unnamed.CommandCanvas.pushPopup(new unnamed.Dialog(unnamed.Strings.get("notSupportedFileType"), 1024));
			} else {
				directoryPicker = new unnamed.FileBrowser(1);
				directoryPicker.source = this;
				directoryPicker.setTitle(unnamed.Strings.get("chooseDirectory"));
				directoryPicker.reload();
			}
		}
	}

	/**
	 * extraFlag 1 and 2 drive the attachment-save questions, 0 leaves delete confirmation, and any
	 * other value is passed to the superclass.
	 */
	public final void onCommand(javax.microedition.lcdui.Command command, unnamed.Dialog dialog)
	{
		if(command == dialog.primaryCommand) {
			// With extraFlag 1, the primary answer downloads into attachmentFile as already
			// opened, after the free-space check.
			if(extraFlag == 1) {
				extraFlag = 0;
				unnamed.CommandCanvas.popPopup(dialog);
				if(!checkFreeSpace()) {
					return;
				}
				if(attachment.isAttachmentEnabled()) {
					attachmentSaver.setAttachment(attachment, attachmentFile);
					attachmentSaver.startDownload();
				} else {
					unnamed.CommandCanvas.pushPopup(new unnamed.Dialog(unnamed.Strings.get("attachmentCannotBeDownloaded"), 1024));
				}
				return;
			} else if(extraFlag == 2) {
				extraFlag = 0;
				javax.microedition.io.file.FileConnection folderConn = null;
				try {
					folderConn = ((javax.microedition.io.file.FileConnection)javax.microedition.io.Connector.open(attachmentFolderUrl, javax.microedition.io.Connector.READ_WRITE));
					// Example: "docs/report.pdf" is tried as "report(1).pdf", then
					// "report(2).pdf", and so on.
					java.lang.String candidate = withIndex(attachment.getSyncFilename(), 1);
					int suf = 2;
					// try "name(1).ext", "name(2).ext", ... until no file in the folder has that name
					nextName: while(true) {
						// The listing is fetched again on every pass, so each candidate is checked
						// against the whole folder.
						java.util.Enumeration files = folderConn.list();
						while(files.hasMoreElements()) {
							if(candidate.equals(files.nextElement())) {
								candidate = withIndex(attachment.getSyncFilename(), suf);
								suf++;
								continue nextName;
							}
						}
						try {
							// The old connection is closed before attachmentFile is replaced with
							// the one for the free name.
							attachmentFile.close();
						} catch(java.io.IOException e2) {
						}
						attachmentFile = ((javax.microedition.io.file.FileConnection)javax.microedition.io.Connector.open((new java.lang.StringBuffer()).append(attachmentFolderUrl).append(candidate).toString()));
						if(checkFreeSpace()) {
							attachmentSaver.setAttachment(attachment, attachmentFile);
							attachmentSaver.startDownload();
						}
						return;
					}
				} catch(java.io.IOException e1) {
				} catch(java.lang.IllegalArgumentException e) {
				} finally {
					if(folderConn != null) {
						try {
							folderConn.close();
						} catch(java.io.IOException e2) {
						}
					}
				}
				// Reached only after an IOException or IllegalArgumentException, since the loop
				// otherwise returns.
				unnamed.CommandCanvas.pushPopup(new unnamed.Dialog(unnamed.Strings.get("cannotOpenAttachment"), 1024));
				unnamed.CommandCanvas.popPopup(dialog);
			} else if(extraFlag != 0) {
				super.onCommand(command, dialog);
				return;
			}
			if(dialog.type == 2) {
				// header.deletePending is set by the delete command and cleared by the other answer, so a
				// primary answer from some other type-2 dialog deletes nothing.
				if(header.deletePending) {
					folder.getSession().deleteMail(header);
					unnamed.CommandCanvas.popPopup(dialog);
					Z7Socrates.showScreen(returnScreen);
				} else {
					log.warn("Received delete confirmation from non-delete dialog");
				}
				return;
			}
		} else {
			// With extraFlag 1, the other answer moves to state 2 and asks the createNewName
			// question instead of writing.
			if(extraFlag == 1) {
				extraFlag = 2;
				unnamed.Dialog confirmDialog = new unnamed.Dialog(unnamed.Strings.get("createNewName"), 32);
				confirmDialog.parentListener = this;
				unnamed.CommandCanvas.pushPopup(confirmDialog);
				return;
			} else if(extraFlag == 2) {
				// With extraFlag 2, the other answer drops the save and falls through to close the
				// dialog.
				extraFlag = 0;
			} else if(extraFlag != 0) {
				super.onCommand(command, dialog);
				unnamed.CommandCanvas.popPopup(dialog);
				return;
			}
			// Any other answer that reaches here closes the dialog and cancels a pending delete.
			unnamed.CommandCanvas.popPopup(dialog);
			header.deletePending = false;
		}
	}

	protected final boolean interceptKey(int keycode)
	{
		// Key -11 closes the message; key -8 asks for delete and then still goes through the
		// game-action checks below.
		if(keycode == -11) {
			commandAction(unnamed.Commands.closeCommand, this);
			return false;
		}
		if(keycode == -8) {
			commandAction(unnamed.Commands.deleteCommand, this);
		} else 
			if((selectedLine >= lineCount) && ((keycode == 51) || (keycode == 57))) {
			return false;
		}
		int action;
		if((action = getGameAction(keycode)) == DOWN) {
			// DOWN stops at lineCount; reaching it moves focus to the body and hides the header.
			if(selectedLine == lineCount) {
				return false;
			}
			selectedLine++;
		} else {
			if(action == FIRE) {
				int index = selectedLine;
				// Folders 2 and 5 have no From row, so the index is shifted to line up with folder
				// 1. Example: in folder 2 the attachment row is selectedLine 3, giving index 4.
				if((header.folderId == 2) || (header.folderId == 5)) {
					index++;
				}
				if((header.hasAttachments) && (index == 4)) {
					this.attachments = message.getAttachmentList();
					int size = this.attachments.items.size();
					// The list is built only once; later FIREs show the cached screen.
					if((size > 0) && (this.attachmentScreen == null)) {
						attachmentNames = new java.lang.String[size];
						java.lang.String[] sizes = new java.lang.String[size];
						for(int i = 0; i < size; i++) {
							unnamed.SyncAttachment sa = new unnamed.SyncAttachment((unnamed.IntObjectMap)attachments.get(i));
							unnamed.PartialSyncData info = sa.getAttachmentDataInfo();
							int fullSize = info.getFullSize();
							int estimatedSize = info.getEstSize();
							// Sizes are the larger of full and estimated, in KB rounded up only
							// above half a kilobyte, at least 1. Example: 1536 bytes gives 1K,
							// 1537 gives 2K, 300 gives 1K.
							int maxsize = fullSize > estimatedSize ? fullSize : estimatedSize;
							int kb = (maxsize / 1024) + (maxsize % 1024 > 512 ? 1 : 0);
							if(kb == 0) {
								kb = 1;
							}
							sizes[i] = (new java.lang.StringBuffer()).append(java.lang.String.valueOf(kb)).append("K").toString();
							attachmentNames[i] = sa.getSyncFilename();
						}
						boolean[] checked = new boolean[size];
						checked[0] = true;
						attachmentScreen = new unnamed.BaseScreen(this);
						unnamed.ChoiceList choice = new unnamed.ChoiceList(unnamed.Strings.get("attachmentList"), attachmentNames, sizes, checked, attachmentScreen.getInnerWidth(), 1);
						attachmentScreen.setTitle(unnamed.Strings.get("attachmentList"));
						attachmentScreen.setItem(1, choice);
						attachmentScreen.addCommand(unnamed.Commands.backCommand);
						// Download is offered only outside folders 2 and 5.
						if((header.folderId != 2) && (header.folderId != 5)) {
							attachmentScreen.addCommand(unnamed.Commands.downloadAttachmentCommand);
						}
						attachmentScreen.setCommandListener(this);
					}
					Z7Socrates.showScreen(attachmentScreen);
				} else 
					if(selectedLine == lastLine) {
					unnamed.Form2 mailContent = new unnamed.Form2();
					mailContent.setTitle(unnamed.Strings.get("subject"));
					mailContent.setText((new java.lang.StringBuffer()).append(unnamed.Strings.get("subject")).append(":\n").append(message.getSubject()).toString(), true);
					mailContent.addCommand(unnamed.Commands.backCommand);
					mailContent.setCommandListener(this);
					Z7Socrates.showScreen(mailContent);
				} else 
					if((index == 1) || (index == 2) || (index == 3) || (index == 0)) {
					unnamed.Form2 mailContent = new unnamed.Form2();
					mailContent.setTitle(unnamed.Strings.get("header"));
					mailContent.setText(buildHeaderText(), true);
					mailContent.addCommand(unnamed.Commands.backCommand);
					mailContent.setCommandListener(this);
					Z7Socrates.showScreen(mailContent);
				}
				// True only while a header row is selected.
				return selectedLine < lineCount;
			} else 
				if(action == UP) {
				// UP moves into the header only when the body is scrolled to its top; each
				// negative step from computeStep moves one row up, never below 0.
				if(super.isAtTop()) {
					if(selectedLine > 0) {
						for(int step = unnamed.Form2.computeStep(action, 1); step < 0; step++) {
							if(selectedLine > 0) {
								selectedLine--;
							}
						}
					}
				}
				return false;
			} else 
				if(action == LEFT) {
				// LEFT and RIGHT move to the previous and next message in the main list.
				Z7Socrates.getInstance().mainCanvas.moveUp();
			} else 
				if(action == RIGHT) {
				Z7Socrates.getInstance().mainCanvas.moveDown();
			}
		}
		return true;
	}

	protected final boolean handlePointerPressed(int x, int y)
	{
		if((touchArea != null) && (touchArea.contains(x, y))) {
			// delta is the row height; example: a 96-pixel area with 6 rows gives 16, so a tap 50
			// pixels down is row 3.
			int delta = ((touchArea.bottom - touchArea.top) / visibleLineCount());
			int kic;
			if((kic = ((y - touchArea.top) / delta)) == selectedLine) {
				handleKey(getKeyCode(FIRE));
				return true;
			}
			// selectedLine is set one row short and a DOWN or UP key is synthesized, so
			// interceptKey performs the move onto the tapped row.
			if(selectedLine < kic) {
				selectedLine = kic - 1;
				handleKey(getKeyCode(DOWN));
			} else {
				selectedLine = kic + 1;
				handleKey(getKeyCode(UP));
			}
			return true;
		}
		return super.handlePointerPressed(x, y);
	}

	/**
	 * Needs directoryPicker and attachment already set; on shortage it goes back to the attachment
	 * list and shows the no-space notice.
	 */
	boolean checkFreeSpace()
	{
		int availableMemory = directoryPicker.availableSize;
		unnamed.PartialSyncData info = attachment.getAttachmentDataInfo();
		int fullSize = info.getFullSize();
		int estimatedSize = info.getEstSize();
		int maxsize = (fullSize > estimatedSize ? fullSize : estimatedSize);
		log.debug((new java.lang.StringBuffer()).append("Available size: ").append(availableMemory).toString());
		log.debug((new java.lang.StringBuffer()).append("Max size of est and full sizes: ").append(maxsize).toString());
		if(maxsize > availableMemory) {
			Z7Socrates.showScreen(attachmentScreen);
			unnamed.CommandCanvas.pushPopup(new unnamed.Dialog(unnamed.Strings.get("noEnoughSpace"), 1024));
			return false;
		}
		return true;
	}

	public final void onShow()
	{
		unnamed.CommandCanvas.pushPopup(new unnamed.Dialog(unnamed.Strings.get("pleaseWait"), this));
		// Uses the downloadState created by onEnter; the sequence stored in first is what onHide
		// cancels.
		downloadState.first = Z7Socrates.nextSequence();
		unnamed.ObjectList toIndex;
		unnamed.ObjectList ccIndex;
		// When the poller is inactive the wait popup pushed above stays up and nothing is fetched.
		if(!Z7Socrates.getInstance().getPoller().isActive()) {
			return;
		}
		// The two header lists are used as parallel lists of record id and page sequence per
		// chunk, and are trusted only when both exist with equal length.
		if((toIndex = header.toRecipients) != null && (ccIndex = header.ccRecipients) != null &&
			toIndex.size() == ccIndex.size()) {
			if(currentChunk < toIndex.size()) {
				unnamed.AccountStore store = Z7Socrates.getInstance().getStore();
				int recId = ((int)(((java.lang.Integer)toIndex.get(currentChunk))).intValue());
				long pageSeq = ((long)(((java.lang.Long)ccIndex.get(currentChunk))).longValue());
				byte[] data;
				// A record id of 0 marks a page that could not be saved, so that chunk is fetched
				// again.
				if((recId > 0) && ((data = store.readPage(recId, pageSeq)) != null)) {
					downloadState.setValue(4);
					unnamed.CommandCanvas.clearPopups();
					currentChunk++;
					appendChunk(data);
					return;
				}
			}
			requestChunk();
		} else {
			// Fresh empty lists are attached to the header, and bodyCached is set before the first
			// request.
			toIndex = new unnamed.ObjectList();
			ccIndex = new unnamed.ObjectList();
			header.toRecipients = toIndex;
			header.ccRecipients = ccIndex;
			header.bodyCached = true;
			requestChunk();
		}
	}

	private void appendChunk(byte[] data)
	{
		// chunk bytes are 16-bit chars, low byte first
		char[] buffer2 = new char[(data.length) / 2];
		for(int i = 0; i < buffer2.length; i++) {
			buffer2[i] = ((char)((data[(i * 2)] & 255) + ((data[(i * 2 + 1)] & 255) << 8)));
		}
		java.lang.String str = new java.lang.String(buffer2);
		java.lang.StringBuffer text = getBodyBuffer();
		// Removes the newline and readMore marker, which is present because onEnter only fetches
		// while the same size test that added it holds.
		text.delete(text.length() - unnamed.Strings.get("readMore").length() - 1, text.length());
		text.append(str);
		// currentChunk already counts this chunk. Example: fullSize 12000 and estimatedSize 2000:
		// after chunk 1, 7120 < 12000 keeps the marker; after chunk 2, 12240 does not.
		if(fullSize > estimatedSize + (currentChunk) * 5120) {
			text.append("\n").append(unnamed.Strings.get("readMore"));
		}
		super.setText(text.toString(), true);
		unnamed.CommandCanvas.clearPopups();
		repaint();
	}

	public final void setData(java.lang.Object result)
	{
		log.debug((new java.lang.StringBuffer()).append("result:").append(result).toString());
		unnamed.CommandCanvas.clearPopups();
	}

	public final void onHide()
	{
		// Marks the download cancelled and cancels the scheduled task by the sequence saved in
		// onShow.
		downloadState.setValue(3);
		unnamed.TaskScheduler.getInstance().cancelTask(downloadState.first);
	}

	public final unnamed.ValueHolder getModel()
	{
		return downloadState;
	}

	public final int getCount()
	{
		return folder.accountId;
	}

	protected final void onEnter(int dir)
	{
		// Only while body remains to fetch, the same test that adds the "readMore" suffix.
		if(fullSize <= estimatedSize + (currentChunk) * 5120) {
			return;
		}
		downloadState = new unnamed.ValueHolder();
		unnamed.TaskScheduler.getInstance().schedule(this);
	}

	/**
	 * The sink and its parameters are made once and reused; the handler is added on every call
	 * because each callback removes it.
	 */
	private void requestChunk()
	{
		if(downloader == null) {
			downloader = folder.getPingHandler().createSink((short)256, (byte)folder.accountId, folder.callback);
			downloadParams = new unnamed.IntObjectMap();
			int[] index = new int[1];
			// The header's position in the sync map is sent as its id.
			folder.getSyncTask().getSyncMap().getItemIndex(header.getItemKey(), index);
			downloadParams.put(unnamed.Keys.HEADER_ID, new java.lang.Integer(index[0]));
			unnamed.PartialSyncData bodyInfo = message.getBodyInfo();
			downloadParams.put(unnamed.Keys.FULL_SIZE, new java.lang.Integer(bodyInfo.getFullSize()));
			downloadParams.put(unnamed.Keys.EST_SIZE, new java.lang.Integer(bodyInfo.getEstSize()));
		}
		downloader.addHandler(this);
		// Example: estimatedSize 2000 and currentChunk 1 request 5120 bytes from offset 7120.
		int offset = estimatedSize + (currentChunk) * 5120;
		unnamed.ValueType result;
		if(unnamed.ValueType.isFlagged(result = downloader.send(downloadParams, offset, 5120))) {
			unnamed.CommandCanvas.pushPopup(new unnamed.Dialog(unnamed.Strings.get("downloadFailed"), 1024));
		}
	}

	/**
	 * Inserts "(n)" before the last dot, or at the end when there is none: "notes" with 2 becomes
	 * "notes(2)".
	 */
	private static java.lang.String withIndex(java.lang.String filename, int index)
	{
		filename = fileNamePart(filename);
		int dot = filename.lastIndexOf('.');
		if(dot < 0) {
			dot = filename.length();
		}
		return (new java.lang.StringBuffer()).append(filename.substring(0, dot)).append("(").append(index).append(")").append(filename.substring(dot)).toString();
	}

	static java.lang.String fileNamePart(java.lang.String filename)
	{
		// With neither separator both searches give -1, so the whole name is returned; "a/b\c.txt"
		// gives "c.txt".
		int cut = java.lang.Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return filename.substring(cut + 1);
	}

	/**
	 * Failure callback for a chunk: folder.errorCode 4 resets state and schedules a retry, any
	 * other code ends the download with an error dialog.
	 */
	public final void onProgress(int recId, int percent, unnamed.ServiceException error)
	{
		releaseDownloader();
		log.warn((new java.lang.StringBuffer()).append("chunkDownloadFailed: ").append(error).toString());
		if(folder.errorCode == 4) {
			log.debug("ChunkDownload added to retriables");
			downloadState.setValue(0);
			unnamed.TaskScheduler.getInstance().scheduleRetry(this);
			return;
		}
		downloadState.setValue(3);
		unnamed.CommandCanvas.clearPopups();
		unnamed.CommandCanvas.pushPopup(new unnamed.Dialog(unnamed.Strings.getErrorText(error.code), 1024, error.code));
	}

	public final void onDataReceived(int dataType, byte[] data, boolean last)
	{
		releaseDownloader();
		int recId = 0;
		long pageSeq = 0;
		try {
			unnamed.AccountStore store = Z7Socrates.getInstance().getStore();
			// If storing fails, recId and pageSeq stay 0, so onShow fetches this chunk again next
			// time.
			recId = store.writePage(data, 0, (data).length);
			pageSeq = ((long)store.pageSequence);
			log.trace((new java.lang.StringBuffer()).append("chunkDownloaded and saved in RecID ").append(recId).append(" seq:").append(pageSeq ).toString());
		} catch(javax.microedition.rms.RecordStoreFullException e1) {
			log.error((new java.lang.StringBuffer()).append("MessageViewer.chunkDownloaded, m_fullSize=").append(fullSize).append(" m_currChunk=").append(currentChunk).toString(), e1);
			unnamed.CommandCanvas.clearPopups();
		} catch(java.io.IOException e1) {
			log.error((new java.lang.StringBuffer()).append("MessageViewer.chunkDownloaded m_fullSize=").append(fullSize).append(" m_currChunk=").append(currentChunk).toString(), e1);
			unnamed.CommandCanvas.clearPopups();
		} finally {
			downloadState.setValue(4);
		}
		unnamed.ObjectList toIndex = header.toRecipients;
		unnamed.ObjectList ccIndex = header.ccRecipients;
		// A slot already present for this chunk is overwritten; otherwise a new pair is appended.
		if(currentChunk < toIndex.size()) {
			toIndex.set(currentChunk, new java.lang.Integer(recId));
			ccIndex.set(currentChunk, new java.lang.Long(pageSeq));
		} else {
			toIndex.add(new java.lang.Integer(recId));
			ccIndex.add(new java.lang.Long(pageSeq));
		}
		log.trace((new java.lang.StringBuffer()).append("HeaderRecord ID list  ").append(toIndex).append(" with seq:").append(ccIndex).toString());
		currentChunk++;
		// The header is saved with the updated lists before the text is appended.
		folder.getSession().saveHeader(header);
		appendChunk(data);
	}

	/**
	 * Like the other completion callbacks, it detaches this handler from the sink.
	 */
	public final void onItemSent(unnamed.ServiceException error)
	{
		log.debug("downloadCancelFailed");
		releaseDownloader();
		unnamed.CommandCanvas.clearPopups();
	}

	public final void onError()
	{
		log.debug("downloadCanceled");
		releaseDownloader();
		unnamed.CommandCanvas.clearPopups();
	}

	public final void onItemReceived(unnamed.ServiceException error)
	{
		log.debug("infoDownloadFailed");
		releaseDownloader();
		unnamed.CommandCanvas.pushPopup(new unnamed.Dialog(unnamed.Strings.getErrorText(error.code), 1024, error.code));
	}

	public final void onFinished()
	{
		log.debug("infoDownloaded");
		releaseDownloader();
	}

	/**
	 * Only detaches the handler; the sink and its parameters stay for the next requestChunk.
	 */
	private void releaseDownloader()
	{
		if(downloader != null) {
			downloader.removeHandler(this);
		}
	}
}
