import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts CrazyTaxiMIDlet once per JVM in headless MicroEmulator (records in memory), ends its game
 * thread, and then runs the frames from the test thread, so no test waits on the clock.
 */
public abstract class GameTestCase {
	static Graphics graphics;

	@Before
	public final void startMidlet() throws Exception {
		if (graphics == null) {
			Headless.main(new String[] { "--appclassloader", "system", "CrazyTaxiMIDlet" });
			Field threadField = GameCanvas.class.getDeclaredField("gameThread");
			threadField.setAccessible(true);
			for (int i = 0; i < 500 && (GameCanvas.instance == null || threadField.get(GameCanvas.instance) == null); i++) {
				Thread.sleep(20);
			}
			Thread thread = (Thread) threadField.get(GameCanvas.instance);
			GameCanvas.instance.stopGameThread();
			thread.interrupt();
			thread.join(5000);
			graphics = Image.createImage(176, 208).getGraphics();
		}
		Field randomField = GameCanvas.class.getDeclaredField("random");
		randomField.setAccessible(true);
		randomField.set(null, new Random(7));
		GameCanvas.running = true;
		GameCanvas.clearKeyFlags();
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			GameCanvas.instance.updateScreen();
			GameCanvas.instance.paint(graphics);
		}
	}

	/** Presses and releases a game action key (Canvas.UP, Canvas.FIRE, ...) around one frame. */
	static void press(int gameAction) {
		int keyCode = GameCanvas.instance.getKeyCode(gameAction);
		GameCanvas.instance.keyPressed(keyCode);
		frames(1);
		GameCanvas.instance.keyReleased(keyCode);
	}

	static void command(Command c) {
		GameCanvas.instance.commandAction(c, GameCanvas.instance);
		frames(1);
	}

	/** Whether the canvas carries c, read through MIDP's package-private Displayable.getCommands. */
	static boolean shows(Command c) throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return ((Vector) getCommands.invoke(GameCanvas.instance)).contains(c);
	}

	/** Moves the screen's start time back, as if ms had passed. */
	static void elapse(long ms) {
		GameCanvas.screenStartMillis -= ms;
	}

	static void toMainMenu() {
		GameCanvas.instance.changeScreen(GameCanvas.LOAD_SCREEN, -1, 0);
		frames(151);
	}

	/** Deletes the high score store, which the logo screen then creates anew, and goes on to the menu. */
	static void toMainMenuWithoutHighScore() throws Exception {
		RecordStore.deleteRecordStore("最高分");
		toMainMenu();
	}

	/** Enters the race of stage n as a won stage does, through the wait screen; the intro box is past. */
	static Vehicle startRace(int n) {
		Stage.stageIndex = n;
		GameCanvas.startMode = 4;
		GameCanvas.instance.changeScreen(GameCanvas.WAIT_SCREEN, GameCanvas.GAME_SCREEN, GameCanvas.GAME_SCREEN);
		frames(1);
		elapse(3000);
		return Stage.vehicles[1];
	}

	/** Drives the taxi forward at speed 3 (2 px a frame) until posX reaches x, then stops it. */
	static void driveTo(int x) {
		press(Canvas.RIGHT);
		for (int i = 0; i < 2000 && Stage.vehicles[1].posX < x; i++) {
			frames(1);
		}
		press(Canvas.LEFT);
	}

	/** Puts the taxi two columns before the finish with the deliveries given, and drives on. */
	static void finish(int deliveries) {
		Vehicle taxi = Stage.vehicles[1];
		taxi.deliveries = deliveries;
		taxi.posX = (Stage.mapCols - 2) * 20;
		press(Canvas.RIGHT);
		for (int i = 0; i < 20 && GameCanvas.subState == GameCanvas.SUB_STATE_1; i++) {
			frames(1);
		}
	}
}
