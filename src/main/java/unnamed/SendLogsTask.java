/*
 * Builds an e-mail draft that carries the dumped log as an HTML body, addresses it to the
 * configured send-logs recipient, and shows it in a composer for the settings screen's account.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

final class SendLogsTask implements Runnable {
    private final AccountSettingsScreen account;

    SendLogsTask(AccountSettingsScreen account) {
        this.account = account;
    }

    public final void run() {
        MailSummary summary = new MailSummary((short) -1);


        // The subject is the brand id followed by " Log".
        summary.subject = new StringBuffer()
                .append(Z7Socrates.settings.brandId).append(" Log").toString();


        String[] sendlogs_email = new String[]{Strings.get("general.sendlogs_email")};
        AccountSettingsScreen modelProvider = this.account;


        MessageComposer composer = new MessageComposer(summary, modelProvider.account.getSession());
        String debugOutput = LogViewer.dumpLog();
        boolean isHtml = true;


        composer.setBody(debugOutput, isHtml);
        composer.appendRecipientsToField(sendlogs_email, 1);

        // Any open popups are cleared before the composer becomes the current screen.
        CommandCanvas.clearPopups();
        Z7Socrates.showScreen(composer);
    }
}
