/*
 * Saves the sender of the viewer's message to the PIM contact store on its own thread, then shows
 * the contactSaved or contactAreadyInPim string for results 0 and 1; any other result shows
 * nothing.
 */
package unnamed;

final class ContactSaveThread extends Thread
{
	private final MessageViewer source;

	ContactSaveThread(MessageViewer source)
	{
	 	this.source = source;
	}

	public final void run()
	{
		int la = PimContactManager.
			getInstance().
				saveContact(ContactManager.toContact(source.message.getSender()));

		if (la == 0)
		{
			CommandCanvas.
				pushPopup(new Dialog(Strings.get("contactSaved"),256));
		}
		else if (la == 1)
		{
			CommandCanvas.
				pushPopup(new Dialog(Strings.get("contactAreadyInPim"),256));
		}
	}
}
