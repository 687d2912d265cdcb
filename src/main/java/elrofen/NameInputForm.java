/*
 * Form asking for the player's name: Save checks the trimmed input, then either stores it in
 * GameUtils.playerName and returns to the canvas or shows an error alert; Back returns to the
 * canvas without changes.
 */
package elrofen;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameInputForm extends Form 
                           implements CommandListener
{
	private TextField tf;
	private Command saveCmd;
	private Command backCmd;
    private GameCanvas canvas;
    private MIDlet1 midlet;

	public NameInputForm(MIDlet1 midlet, GameCanvas c) 
	{
		super("");
        this.midlet = midlet;
        this.canvas = c;

		// The field accepts at most 8 characters, matching the upper bound checked on save.
		tf = new TextField("請輸入您的姓名:", "", 8, TextField.ANY);
		append(tf);
		saveCmd = new Command("保存", Command.OK, 1);
		backCmd = new Command("返回", Command.CANCEL, 2);
		addCommand(saveCmd);
		addCommand(backCmd);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) 
	{
		if (c==saveCmd) 
		{
			Alert a;
			// Only a name that passes the check replaces playerName.
			String name = tf.getString().trim();
			char s[] = name.toCharArray();
			// Trimming runs before the length check, so surrounding spaces do not count toward the
			// 2 to 8 characters.
			if ((s.length < 2) || (s.length > 8))
			{
				a = new Alert("", "姓名不能少于2位或多于8位", null, AlertType.ERROR);
				a.setTimeout(3000);
				// Showing an Alert by itself returns to the current displayable, this form, after
				// the 3-second timeout, so the user can try again.
				Display.getDisplay(midlet).setCurrent(a);
			}
			else
			{
				GameUtils.playerName = name;
	            Display.getDisplay(midlet).setCurrent(canvas);
			} 
		} 
		else 
		{
            Display.getDisplay(midlet).setCurrent(canvas);
		}
	}
}
