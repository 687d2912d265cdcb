/*
 * Entry point that stores itself in a static instance, shows a full-screen GameCanvas on start,
 * and lets quit() end the application from anywhere.
 */
package elrofen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet 
{
	public static MIDlet1 instance;

	GameCanvas canvas = new GameCanvas();
	
	public MIDlet1() {
		instance = this;
	}

	public void startApp() 
	{
		canvas.setFullScreenMode(true); 
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Clears instance afterwards, so a second call would find it null.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
