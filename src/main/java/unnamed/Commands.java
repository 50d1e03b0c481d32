/*
 * Holds the shared soft-key and menu commands that the program's screens and dialogs add, each a
 * javax.microedition.lcdui.Command built once when the interface is first initialized. Each label
 * comes from Strings.get with a key, so the string table must be loadable by the time any field
 * here is first read. The type (OK, SCREEN, BACK, CANCEL, EXIT) and the priority are hints that
 * the device uses to place the command, and under the MIDP rules a lower priority number means a
 * more important command. Six fields are built through the static factory methods at the end
 * rather than inline.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Simple interface for commands displayed in different dialogs.
 */
public interface Commands
{
    /**
     * Interface fields are implicitly public, static and final, so every screen that adds
     * agreeCommand adds this same object and can recognise it by reference.
     */
    static final Command agreeCommand = new Command(Strings.get("commandAgree"), Command.OK, 1);
    static final Command registerCommand = new Command(Strings.get("commandRegister"), Command.SCREEN, 1);
    /**
     * Shares its label key with closeCommand but is a SCREEN command, so a device may put it in a
     * menu rather than on a back key; the two are separate objects and do not compare as the same
     * command.
     */
    static final Command closeItemCommand = new Command(Strings.get("commandClose"), Command.SCREEN, 1);
    static final Command signInCommand = new Command(Strings.get("commandSignIn"), Command.OK, 1);
    /**
     * Calls a static method of this interface while the fields are still being initialized, which
     * works because the method reads no other field.
     */
    static final Command savePimCommand = createSavePimCommand();
    static final Command closeCommand = new Command(Strings.get("commandClose"), Command.BACK, 1);
    static final Command backCommand = new Command(Strings.get("commandBack"), Command.BACK, 1);
    static final Command addContactsCommand = new Command(Strings.get("commandAddContacts"), Command.SCREEN, 1);
    static final Command searchCommand = new Command(Strings.get("commandSearch"), Command.SCREEN, 1);
    static final Command stopCommand = new Command(Strings.get("commandStop"), Command.SCREEN, 1);
    static final Command playCommand = new Command(Strings.get("commandPlay"), Command.SCREEN, 1);
    static final Command moveMarkedCommand = new Command(Strings.get("commandMoveMarked"), Command.SCREEN, 1);
    static final Command hideCommand = new Command(Strings.get("commandHide"), Command.SCREEN, 1);
    /**
     * Shares the "commandDelete" label with deleteCommand but has priority 1 instead of 2, so when
     * both kinds appear it tends to be ranked first.
     */
    static final Command deleteAltCommand = new Command(Strings.get("commandDelete"), Command.SCREEN, 1);
    /**
     * The only two labels with dotted keys are the license accept and decline pair; decline is
     * CANCEL with priority 2 while acceptLicenseCommand is OK with priority 1.
     */
    static final Command declineLicenseCommand = new Command(Strings.get("license_page.button_label.decline"), Command.CANCEL, 2);
    static final Command doneCommand = new Command(Strings.get("commandDone"), Command.OK, 2);
    static final Command nextCommand = new Command(Strings.get("commandNext"), Command.SCREEN, 3);
    static final Command contactsCommand = new Command(Strings.get("commandContacts"), Command.SCREEN, 4);
    static final Command previousCommand = new Command(Strings.get("commandPrevious"), Command.SCREEN, 4);
    /**
     * Same label as replyCommand but priority 4 against 10, so this variant ranks higher in a
     * menu.
     */
    static final Command replyAltCommand = new Command(Strings.get("commandReply"), Command.SCREEN, 4);
    static final Command generalSettingsCommand = new Command(Strings.get("commandGeneralSettings"), Command.SCREEN, 4);
    static final Command addBccCommand = new Command(Strings.get("commandAddBCC"), Command.SCREEN, 6);
    static final Command smsCommand = new Command(Strings.get("commandSMS"), Command.SCREEN, 6);
    static final Command saveCommand = new Command(Strings.get("commandSave"), Command.SCREEN, 6);
    static final Command forwardCommand = new Command(Strings.get("commandForward"), Command.SCREEN, 6);
    static final Command markMessagesCommand = new Command(Strings.get("commandMarkMessages"), Command.SCREEN, 6);
    static final Command sendCommand = new Command(Strings.get("commandSend"), Command.SCREEN, 5);
    static final Command checkForUpdateCommand = new Command(Strings.get("commandCheckForUpdate"), Command.SCREEN, 5);
    static final Command replyAllCommand = new Command(Strings.get("commandReplyAll"), Command.SCREEN, 5);
    static final Command callCommand = createCallCommand();
    static final Command clearAttachmentCommand = new Command(Strings.get("commandClearAttachment"), Command.SCREEN, 5);
    static final Command saveSenderCommand = new Command(Strings.get("commandSaveSender"), Command.SCREEN, 7);
    static final Command moveToCommand = new Command(Strings.get("commandMoveTo"), Command.SCREEN, 9);
    static final Command markReadCommand = new Command(Strings.get("commandMarkRead"), Command.SCREEN, 8);
    static final Command markUnreadCommand = new Command(Strings.get("commandMarkUnread"), Command.SCREEN, 8);
    static final Command infoCommand = new Command(Strings.get("commandInfo"), Command.SCREEN, 3);
    static final Command okCommand = new Command(Strings.get("commandOk"), Command.SCREEN, 2);
    static final Command deleteCommand = new Command(Strings.get("commandDelete"), Command.SCREEN, 2);
    static final Command deleteMarkedCommand = new Command(Strings.get("commandDeleteMarked"), Command.SCREEN, 2);
    /**
     * Priority 11 places send-and-receive after almost every other SCREEN command.
     */
    static final Command sendAndReceiveCommand = new Command(Strings.get("commandSendnreceive"), Command.SCREEN, 11);
    /**
     * CANCEL with priority 10, unlike noCommand, which is CANCEL with priority 2.
     */
    static final Command cancelCommand = new Command(Strings.get("commandCancel"), Command.CANCEL, 10);
    static final Command helpCommand = new Command(Strings.get("commandHelp"), Command.SCREEN, 10);
    static final Command replyCommand = new Command(Strings.get("commandReply"), Command.SCREEN, 10);
    static final Command acceptLicenseCommand = new Command(Strings.get("license_page.button_label.accept"), Command.OK, 1);
    /**
     * Priority 99 is the largest used here, so exit ranks behind every other command, with
     * minimizeCommand at 98 just ahead of it.
     */
    static final Command exitCommand = new Command(Strings.get("commandExit"), Command.EXIT, 99);
    static final Command sendLogCommand = new Command(Strings.get("commandSendLog"), Command.SCREEN, 2);
    static final Command aboutCommand = new Command(Strings.get("commandAbout"), Command.SCREEN, 9);
    static final Command manageAccountCommand = createManageAccountCommand();
    /**
     * Settings uses type OK, not SCREEN, with priority 12.
     */
    static final Command settingsCommand = new Command(Strings.get("commandSettings"), Command.OK, 12);
    static final Command refreshDataCommand = new Command(Strings.get("commandRefreshData"), Command.SCREEN, 3);
    static final Command viewLogCommand = createViewLogCommand();
    static final Command yesCommand = new Command(Strings.get("commandYes"), Command.SCREEN, 2);
    /**
     * yesCommand and noCommand share priority 2 but differ in type, SCREEN against CANCEL, which
     * lets a device map "no" to its cancel key.
     */
    static final Command noCommand = new Command(Strings.get("commandNo"), Command.CANCEL, 2);
    static final Command detailCommand = createDetailCommand();
    static final Command goUrlCommand = new Command(Strings.get("commandGoURL"), Command.SCREEN, 1);
    static final Command minimizeCommand = new Command(Strings.get("commandMinimize"), Command.SCREEN, 98);
    static final Command downloadAttachmentCommand = createDownloadAttachmentCommand();
    static final Command nextMailCommand = new Command(Strings.get("commandNextMail"), Command.SCREEN, 3);
    static final Command sendToCommand = new Command(Strings.get("commandSendTo"), Command.SCREEN, 3);
    static final Command retryCommand = new Command(Strings.get("commandRetry"), Command.SCREEN, 1);

    // each factory below also builds one command that is discarded

    static Command createCallCommand()
    {
        new Command(Strings.get("commandBack"), Command.SCREEN, 1);
        // The returned call command is SCREEN with priority 5.
        return new Command(Strings.get("commandCall"), Command.SCREEN, 5);
    }

    /**
     * Returns the manage-account command as a SCREEN command with priority 1.
     */
    static Command createManageAccountCommand()
    {
        new Command(Strings.get("commandLocalDelete"), Command.SCREEN, 5);
        return new Command(Strings.get("commandManageAccount"), Command.SCREEN, 1);
    }

    /**
     * Returns the save-PIM command as SCREEN with priority 4.
     */
    static Command createSavePimCommand()
    {
        new Command(Strings.get("commandSaveHere"), Command.SCREEN, 3);
        return new Command(Strings.get("commandSavePIM"), Command.SCREEN, 4);
    }

    /**
     * Returns the detail command as SCREEN with priority 1.
     */
    static Command createDetailCommand()
    {
        new Command(Strings.get("contacts"), Command.SCREEN, 3);
        return new Command(Strings.get("commandDetail"), Command.SCREEN, 1);
    }

    /**
     * Returns the view-log command as SCREEN with priority 1.
     */
    static Command createViewLogCommand()
    {
        new Command(Strings.get("commandView"), Command.SCREEN, 2);
        return new Command(Strings.get("commandViewLog"), Command.SCREEN, 1);
    }

    /**
     * Returns the download-attachment command as SCREEN with priority 2.
     */
    static Command createDownloadAttachmentCommand()
    {
        new Command(Strings.get("commandReadMore"), Command.SCREEN, 1);
        return new Command(Strings.get("commandDownloadAttachment"), Command.SCREEN, 2);
    }
}
