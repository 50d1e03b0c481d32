/*
 * Routes Form2 command presses: call dials the number field's text, go-URL sets the owner's
 * extraFlag to 103 when checkUrl accepts the URL field, and both go-URL and exit then show the
 * owner screen.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class FormCommandListener implements CommandListener
{
  FormCommandListener(final Form2 var_owner)
  {
    m_owner = var_owner;
  }
  
  public final void commandAction(final Command var_Command, final Displayable var_Displayable)
  {
    // Matches by reference against the shared Commands instances; any other command does nothing.
    if(var_Command == Commands.callCommand)
    {
      Form2.dial(m_owner.numberField.getString());
    }
    else if (var_Command == Commands.goUrlCommand)
    {
      if(m_owner.checkUrl(m_owner.urlField.getString()))
      {
        m_owner.extraFlag = 103; 
      }
      Z7Socrates.showScreen(m_owner);
    }
    else if (var_Command == Commands.exitCommand) 
    {
      Z7Socrates.showScreen(m_owner);   
    }
  }
  
  private final Form2 m_owner;
  
}
