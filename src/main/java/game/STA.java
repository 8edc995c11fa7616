/*
 * MIDlet entry point. The first start creates the game canvas, shows it and runs it on its own
 * thread. Later starts only call showNotify, and destroying the app saves the game.
 */
package game;

import core.engine.ui.Display2;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class STA extends MIDlet
{
	public static Display display;
	public static Display2 gameCanvas;
	public static STA instance;

	public STA() {
		instance = this;
	}

	public void startApp()
	{
		if (gameCanvas != null)
		{
			gameCanvas.showNotify();
			return;
		}

		instance = this;
		gameCanvas = new Display2();
		display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);

		Thread gameThread = new Thread(gameCanvas);
		gameThread.start();
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		StoryScreen.saveGame();
	}
}
