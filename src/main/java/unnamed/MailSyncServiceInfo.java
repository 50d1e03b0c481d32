/*
 * Schedules and performs sending of sync changes for one account type through TaskScheduler.
 * onTimeout and ordinary completions call ensurePending, and onShow then polls, marks the holder
 * as running and asks sender2 to send, rescheduling while more work remains. Completions carrying
 * the CODE_5_FF00 bits instead poll and arm a ResendTask timer. pendingSend and resendTimer are
 * shared state, and sender2 must be set before onShow runs.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Timer;

public final class MailSyncServiceInfo 
extends 
	OutboundTask
implements 
	Screen
{
	private LogViewer log = 
		LogViewer.getDefault();

	private short serviceType;
	public SyncContentHandler2 sender2;

	private boolean forceSend = 
		false;

	private int retryCount = 
		0;
	
	private Timer resendTimer;

	public 
		ValueHolder pendingSend = null;

	public MailSyncServiceInfo(
			AbstractPacketConnection connector,
			CompositeId address,
			byte type,
			MessageSink service,
			SendListener listener,
			AccountDataCache store,
			AccountDataCache user,
			short serviceType)
	{
		super(connector,address,type,service,null,store,user);
		this.serviceType = serviceType;
	}

	public final 
	SyncEngine createTask()
	{
		return new SyncEngine(
			serviceType,this,true,true);
	}

	public final ValueType onTimeout(boolean force)
	{
		this.forceSend = force;

		log.debug("Z7ClientMailSyncServiceInfo.scheduleSend(), force = " + force);

		ensurePending();
		return ValueType.NULL_CODE;
	}

	public final ValueType onComplete(ValueType reasonCode)
	{
		log.debug("Z7ClientMailSyncServiceInfo.scheduleResend(), reasonCode = " + reasonCode.getValue());
		
		// True only when every bit of CODE_5_FF00's value is also set in the reason code.
		if ((reasonCode.getValue() & ValueType.CODE_5_FF00.getValue()) == ValueType.CODE_5_FF00.getValue())
		{
			try
			{
				Z7Socrates.getInstance().getPoller().poll(false);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			AccountCacheHolder 
				loata = Z7Socrates.getInstance().getAppModel();
			MailAccount 
				lacct = loata.cache.getAccount(type);

			retryCount = lacct.getSession().getNackCount();
			// A negative NACK count schedules no resend, and this branch still returns without
			// calling ensurePending.
			if (retryCount >= 0)
			{
				log.info("DO RESEND!!!!!!! After NACK retry:" + retryCount);
				if (resendTimer != null)
				{
					resendTimer.cancel();
				}
				resendTimer = new Timer();				
				
				// The delay in milliseconds grows quadratically: a retry count of 0 waits 10000, 1
				// waits 20000 and 3 waits 100000.
				long delay = (1L+retryCount*retryCount)*10000L; 
				log.info("Waiting " + delay + " seconds to retry");

				resendTimer.schedule(
					new ResendTask(this), delay);
			}

			return ValueType.NULL_CODE;
		}
		
		ensurePending();
		return ValueType.NULL_CODE;
	}

	/**
	 * At most one send is pending: a non-null pendingSend means this task is already scheduled, or
	 * (value 1) sending now, which may have missed this request: then one more run is scheduled.
	 */
	void ensurePending()
	{
		if (pendingSend == null || pendingSend.getValue() == 1)
		{
			pendingSend = new ValueHolder();

			pendingSend.first = 
				Z7Socrates.nextSequence();

			TaskScheduler.getInstance().
				schedule(this);
		}
	}

	public final void onHide()
	{
	}

	public final void setData(Object data)
	{
		pendingSend = null;
	}

	public final ValueHolder getModel()
	{
		return pendingSend;
	}

	/**
	 * Returns the account type
	 */
	public final int getCount()
	{
		return type;
	}

	public final void onShow()
	{
		try
		{
			// Without forceSend, a poll that returns false skips the send and leaves pendingSend
			// as it is; poll exceptions are printed and the send goes ahead.
			if (!Z7Socrates.
					getInstance().
						getPoller().
							poll(false) && !forceSend)
			{
				return;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ServiceException ef)
		{
			ef.printStackTrace();
		}

		ValueHolder running = pendingSend;
		// This relies on ensurePending having set pendingSend before scheduling; the value 1 lets
		// a concurrent ensurePending queue another run.
		pendingSend.setValue(1);

		// A true result means changes remain, so the holder is reset to 0 and the task schedules
		// itself again.
		if (sender2.sendChanges(forceSend))
		{
			pendingSend.setValue(0);
			
			TaskScheduler.getInstance().
				schedule(this);
		}
		else
		{
		    log.info(
				"All Changes sent");
			if (pendingSend == running) {
				pendingSend = null;
			}
			retryCount = 0;
			if (resendTimer != null)
			{
				resendTimer.cancel();
				resendTimer = null;
			}
		}
	}

	public final void setConnection(CompositeId connection)
	{
		this.address = connection;
	}
}
