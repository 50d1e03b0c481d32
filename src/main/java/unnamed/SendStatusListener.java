package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

/**
 * Logs the outcome of sends and tells the user about failed ones.
 *
 * @see SendListener
 */
public final class SendStatusListener
implements 
	SendListener
{
	/**
	 * called when a send failed
	 *
	 * @param conn the connection that was associated with the failed message
	 * @param cuid the client unique identifier that was associated with the message
	 * @param status the reason code
	 */
	public final void onSendFailed(CompositeId conn, Object cuid, byte status)
	{
		LogViewer.getDefault().debug(">> Send failed for " + cuid );
		// Popups appear only over a CommandCanvas. On any other screen, failures are only logged.
		if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas)
		{
			MailAccount acct = null;
			String text = null;

			// The account comes from the active task's account type if the task exists, otherwise
			// from the connection.
			Screen tasker =
				TaskScheduler.getInstance().findActiveTask(cuid);

			if (tasker != null)
			{
				acct = Z7Socrates.
						getInstance().
							getStore().
								getAccount(tasker.getCount());
			}
			else
			{
				acct = Z7Socrates.
					getInstance().
						getStore().
							findAccount(conn);
			}
			
			
			Hashtable ht = new Hashtable();
			// {0} in the formatted texts is replaced with the account name.
			ht.put("{0}", acct != null ? acct.accountName : "");
			switch (status)
			{
				case 16: 
				{
					if(acct!=null)
						acct.refreshDisplay((byte) 2);
					// A negative retry count is the case where MailSyncServiceInfo schedules no
					// resend; only then does the user see an error. Otherwise the failure is just
					// logged.
					if(acct == null || acct.getSession().getNackCount()<0)
					{
						LogViewer.getDefault().warn("Destination host not connected");
						text = Strings.getErrorText(EventCode.Code106);
					}
					else
						LogViewer.getDefault().warn("Destination host not connected. Retries count: "
								+ acct.getSession().getNackCount());
					break;
				}
				case 26:
					LogViewer.getDefault().warn("Destination host not found");
					text = Strings.getFormatted("connectorNotFound", ht);
					break;
				case 67:
					LogViewer.getDefault().warn("Routing is not allowed to the destination. Likely reson is invalid subscription.");
					text = Strings.getFormatted("507_text", ht);
					break;

				// The ack variant shows the same text as 67.
				case 68:
					LogViewer.getDefault().warn("Routing (of ack) is not allowed to the destination. Likely reson is invalid subscription.");
					text = Strings.getFormatted("507_text", ht);
					break;

				default:
				{
					LogViewer.getDefault().warn("Data delivery failed with reason code: " + status);
					// For example, the netWorkError text followed by ": 42".
					text = Strings.get("netWorkError") + ": " + status;
					break;
				}
			}

			// text stays null for status 16 while retries remain, so no popup is shown.
			if (text != null)
			{
				//
				// Bring up a popup with the error
				//
				CommandCanvas.pushPopup(new Dialog(text, 1024));
			}
		}
	}

	/**
	 * called when the message has been transmitted
	 *
	 * @param conn the connection that was associated with the message
	 * @param cuid the client unique identifier that was associated with the message
	 */
	public final void onSendSucceeded(CompositeId conn, Object cuid)
	{
		LogViewer.getDefault().debug(">> Send Succeeded for " + cuid);
	}

	/**
	 * called when a timeout occurs on a send
	 *
	 * @param conn the connection that was associated with the message
	 * @param cuid the client unique identifier that was associated with the message
	 */
	public final void onSendTimedOut(CompositeId conn, Object cuid)
	{
		LogViewer.getDefault().debug(">> Send TIMEDOUT for " + cuid);
	}
}
