/*
 * Platform entry point: the constructor builds the game canvas, startApp stores the Display and
 * starts the game thread, and setScreen relies on startApp having set disp first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CrazyTaxiMIDlet extends MIDlet
{
	public Display     disp;
	public GameCanvas game;
	public static boolean debugMode = true;

	public CrazyTaxiMIDlet() 
	{
		game = new GameCanvas(this);
	}

	public final void startApp() 
	{
	    disp = Display.getDisplay(this);

	    game.startGameThread();

	}

	public final void pauseApp() {}
	public final void destroyApp(boolean unconditional) {}
	public final void setScreen(Displayable d) { disp.setCurrent(d); }
	public final void quit() { notifyDestroyed(); }
}
