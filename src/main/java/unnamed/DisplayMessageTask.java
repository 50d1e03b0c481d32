package unnamed;

/**
 * passes the given text together with the text box title to CommonUtils.sendSms
 */
final class DisplayMessageTask implements Runnable {

    private final ContactManager display;
    private final String text;

    DisplayMessageTask(ContactManager display, String text) {
        this.display = display;
        this.text = text;
    }

    /**
     * textBoxTitle is read when the task runs, not when it is created.
     */
    public final void run() {
        CommonUtils.sendSms(display.textBoxTitle, text);
    }
}
