/*
 * Runs the game as a screen state machine on one MIDP Canvas. A background thread calls
 * updateScreen and then repaintNow at most once per 100 ms, and each of them dispatches on
 * currentScreen to that screen's update and paint routines. changeScreen is the only place
 * currentScreen is assigned: it resets sub-state and selection, swaps the screen's images, runs
 * the screen's init routine and restarts the screen clock. Key events and soft-key commands only
 * set static pressed and held flags, which the update routines read and clear on the game thread.
 * The game screen drives Stage through numbered sub-states and leaves through WAIT_SCREEN, which
 * releases stage data before opening screenParam.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener {
	/**
	 * Screen ids also index screenName's label table, where slots 0 and 8 hold error labels.
	 */
	public static final int LOAD_SCREEN = 1;
	public static final int MM_SCREEN = 2;
	public static final int OPTIONS_SCREEN = 3;
	public static final int HELP_SCREEN = 4;
	public static final int HIGHSCORE_SCREEN = 5;
	public static final int GAME_SCREEN = 6;
	public static final int WAIT_SCREEN = 7;
	/**
	 * Sub-state values matter on GAME_SCREEN and in the logo sequence on LOAD_SCREEN, which uses 0
	 * to 2. changeScreen resets the sub-state to SUB_STATE_0.
	 */
	public static final int SUB_STATE_0 = 0;
	public static final int SUB_STATE_1 = 1;
	public static final int SUB_STATE_2 = 2;
	public static final int SUB_STATE_3 = 3;
	public static final int SUB_STATE_4 = 4;
	public static final int SUB_STATE_5 = 5;
	public static final int SUB_STATE_6 = 6;
	/**
	 * Shared between the UI thread and the game thread: false parks the loop in its sleep, and
	 * updateLogo and paintLogo then do nothing.
	 */
	public static boolean running = false;
	/**
	 * Built once by startGameThread and never cleared, so later calls only set running.
	 */
	private volatile Thread gameThread = null;
	private static Random random = new Random();
	/**
	 * Set by the constructor. instance is set when the game thread is built, and every static
	 * routine that installs commands or changes screen goes through it.
	 */
	public static CrazyTaxiMIDlet midlet;
	public static GameCanvas instance;
	/**
	 * When non-null, updateWait switches the display back to midlet.game and clears it before
	 * leaving the wait screen.
	 */
	public static Form form;
	/**
	 * setSoftKeys uses OK-typed commands on the left and BACK-typed ones on the right.
	 */
	public static Command confirmCommand = new Command("确定", Command.OK, 1);
	public static Command returnCommand = new Command("返回", Command.BACK, 1);
	public static Command backCommand = new Command("返回", Command.BACK, 1);
	public static Command continueCommand = new Command("继续", Command.BACK, 1);
	public static Command menuCommand = new Command("菜单", Command.OK, 1);
	public static Command okCommand = new Command("确定", Command.OK, 1);
	public static Command skipCommand = new Command("跳过", Command.BACK, 1);
	public static Command yesCommand = new Command("是", Command.OK, 1);
	public static Command noCommand = new Command("否", Command.BACK, 1);
	/**
	 * Blank-labelled commands fill a soft-key slot with no action, since commandAction matches
	 * neither of them.
	 */
	public static Command blankBackCommand = new Command(" ", Command.BACK, 1);
	public static Command blankOkCommand = new Command(" ", Command.OK, 1);
	/**
	 * On GAME_SCREEN this works as a one-shot flag for installing a sub-state's soft keys.
	 * Sub-states 1, 2 and 4 install keys when it is true and then clear it, while 3 and 6 install
	 * keys when it is false and then set it.
	 */
	public boolean needsRedraw = true;
	public static int currentScreen;
	public static int previousScreen;
	/**
	 * Third argument of changeScreen. WAIT_SCREEN reads it both as the screen to open next and to
	 * choose its message.
	 */
	public static int screenParam;
	public static int subState;
	/**
	 * Base for elapsedUnits. It is reset by changeScreen after init, by showNotify, and whenever
	 * the game resumes into sub-state 1.
	 */
	public static long screenStartMillis;
	/**
	 * Per-screen counter: the item index on MM_SCREEN, a frame count on LOAD_SCREEN, the first
	 * visible line on HELP_SCREEN, and a menu item or page step in the GAME_SCREEN sub-states.
	 */
	public static int selection;
	/**
	 * Passed to Stage.initStage by initGame. The menu sets 1, initGame sets 3 when arriving from
	 * options or help, and a won stage sets 4.
	 */
	public static int startMode;
	/**
	 * Holds the Graphics only while paint runs and is nulled afterwards, so the static draw
	 * helpers work only from inside a paint routine.
	 */
	public static Graphics graphics;
	public static Image backgroundImage;
	public static Image arrowImage;
	public static Image tileImage;
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Computed once at class load and used as row heights throughout the layouts.
	 */
	public static final int largeFontHeight = largeFont.getHeight();
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int smallFontHeight = smallFont.getHeight();

	/**
	 * Sets running first so an existing, parked thread resumes. Only the first call builds and
	 * starts the thread and shows this canvas, and synchronized stops two concurrent callers from
	 * both building one.
	 */
	public final synchronized void startGameThread() {
		running = true;
		if (gameThread == null) {
			gameThread = new Thread() {
				public int frameCount = 0;
				public long lastMillis = 0L;
				public long elapsedMillis = 0L;

				{
					// The instance initializer runs before start(), so instance is already set
					// when the loop and the setScreen call below use it.
					instance = GameCanvas.this;
				}

				public final void run() {
					try {
						while (true) {
							long currentTimeMillis = System.currentTimeMillis();
							// paused while the canvas is hidden
							while (!running) {
								Thread.sleep(100L);
							}

							// Update comes before a synchronous repaint. serviceRepaints blocks
							// until paint has run, so each frame shows the state just computed and
							// painting never overlaps the next update.
							instance.updateScreen();
							instance.repaintNow();
							++this.frameCount;
							this.elapsedMillis = this.elapsedMillis
									+ (currentTimeMillis - this.lastMillis);
							if (this.elapsedMillis >= 100L) {
								this.frameCount = 0;
								this.elapsedMillis = 0L;
							}

							this.lastMillis = currentTimeMillis;
							// one frame per 100 ms at most, so vehicles move at the same pace on any host
							long frameMillis = System.currentTimeMillis() - currentTimeMillis;
							// Example: a frame that took 30 ms sleeps 70 ms, while a frame that
							// took over 100 ms does not sleep and the next one starts at once.
							if (frameMillis < 100L) {
								Thread.sleep(100L - frameMillis);
							}
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}

				}
			};
			this.gameThread.start();
			midlet.setScreen(instance);
		}

	}

	/**
	 * Only clears running; the thread keeps cycling through its 100 ms sleep instead of exiting.
	 */
	public final synchronized void stopGameThread() {
		running = false;
	}

	public final void hideNotify() {
		// Leaves Stage.resumeTime nonzero whenever the game is hidden outside sub-state 4, which
		// lets sub-state 1 skip its 3000 ms wait on resume. If raceTime equals resumeTime, both are
		// raised by one, so resumeTime still changes.
		if (currentScreen == GAME_SCREEN && subState != SUB_STATE_4) {
			if (Stage.raceTime <= 0) {
				Stage.resumeTime = 1;
			} else if (Stage.raceTime == Stage.resumeTime) {
				Stage.resumeTime = ++Stage.raceTime;
			} else {
				Stage.resumeTime = Stage.raceTime;
			}
		}

		// A key held when the canvas is hidden would never deliver its release, so all flags are
		// dropped.
		clearKeyFlags();
		stopGameThread();
	}

	/**
	 * Restarts the screen clock. If the game was in sub-state 1 or 5, it opens the pause menu at
	 * its first item, and needsRedraw makes the next update install that menu's soft keys. Setting
	 * running only resumes the loop if startGameThread has already built it.
	 */
	public final void showNotify() {
		running = true;
		if (currentScreen == GAME_SCREEN) {
			screenStartMillis = System.currentTimeMillis();
			if (subState == SUB_STATE_1 || subState == SUB_STATE_5) {
				subState = SUB_STATE_2;
				selection = 0;
				instance.needsRedraw = true;
			}
		}

		clearKeyFlags();
	}

	/**
	 * The shift pair clears the sign bit, so the result lies in 0..maxVal-1, and maxVal must be
	 * positive because % by zero throws ArithmeticException. Example: nextInt() = -7 becomes
	 * 2147483641, which with maxVal 10 gives 1.
	 */
	public static final int randomInt(int maxVal) {
		return (random.nextInt() << 1 >>> 1) % maxVal;
	}

	/**
	 * Returns the condition unchanged and prints only in debug mode. Several callers pass false on
	 * purpose to log a trace line.
	 */
	public static final boolean assertTrue(boolean condition, String message) {
		if (!condition) {
			if (CrazyTaxiMIDlet.debugMode) {
				System.out.println("Assert failure: " + message + " in "
						+ screenName(currentScreen));
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Counts whole units of msPerUnit since screenStartMillis; the cast to int happens before the
	 * division. elapsedUnits(1) is in milliseconds, so elapsedUnits(1) >= 3000 means three
	 * seconds.
	 */
	public static final int elapsedUnits(int msPerUnit) {
		return (int) (System.currentTimeMillis() - screenStartMillis)
				/ msPerUnit;
	}

	/**
	 * Resets all fifteen flags, so no input carries across a screen change, a hide or show, or a
	 * frame that has to ignore keys.
	 */
	public static final void clearKeyFlags() {
		if (upHeld) {
			upHeld = false;
		}

		if (downHeld) {
			downHeld = false;
		}

		if (leftHeld) {
			leftHeld = false;
		}

		if (rightHeld) {
			rightHeld = false;
		}

		if (fireHeld) {
			fireHeld = false;
		}

		if (softLeftHeld) {
			softLeftHeld = false;
		}

		if (softRightHeld) {
			softRightHeld = false;
		}

		if (upPressed) {
			upPressed = false;
		}

		if (downPressed) {
			downPressed = false;
		}

		if (leftPressed) {
			leftPressed = false;
		}

		if (rightPressed) {
			rightPressed = false;
		}

		if (firePressed) {
			firePressed = false;
		}

		if (softLeftPressed) {
			softLeftPressed = false;
		}

		if (softRightPressed) {
			softRightPressed = false;
		}

		if (keyAnyPressed) {
			keyAnyPressed = false;
		}

	}

	/**
	 * Used only for debug output. Ids outside 0..8 get a third, separate error label.
	 */
	public static final String screenName(int screenId) {
		String[] names = new String[] { "Error Screen small", "LOADING",
				"MAINMENU", "CONFIG", "HELP", "TOP", "GAMEWORLD", "WAIT",
				"Error Screen big" };
		return screenId < names.length && screenId >= 0 ? names[screenId]
				: "Error screen in Scr()";
	}

	/**
	 * Draws the w by h region of img that starts at (srcX, srcY) onto (x, y). The clip is set to
	 * the destination rectangle, and the whole image is drawn shifted by the source origin so only
	 * that region shows. Anchor 20 is TOP|LEFT.
	 */
	public static final void drawImageClipped(Image img, int x, int y,
			int srcX, int srcY, int w, int h) {
		if (CrazyTaxiMIDlet.debugMode
				&& !assertTrue(graphics != null, "Image.g = null")) {
			return;
		}

		if (CrazyTaxiMIDlet.debugMode
				&& !assertTrue(img != null, "image = null")) {
			return;
		}

		int right = x + w;
		int bottom = y + h;
		// nothing visible on the 176x208 screen
		if (x > 176 || y > 208 || right < 0 || bottom < 0) {
			return;
		}

		// Trims the right and bottom edges to the 176x208 screen.
		if (right > 176) {
			w = 176 - x;
		}

		if (bottom > 208) {
			h = 208 - y;
		}

		// A negative x moves the source origin right by the same amount and shortens the width.
		// Example: x = -5, srcX = 0, w = 20 become x = 0, srcX = 5, w = 15.
		if (x < 0) {
			srcX -= x;
			w += x;
			x = 0;
		}

		if (y < 0) {
			srcY -= y;
			h += y;
			y = 0;
		}

		graphics.setClip(x, y, w, h);
		graphics.drawImage(img, x - srcX, y - srcY, 20);
	}

	/**
	 * bgColor is the colour of the text face itself, and outlineColor is used for the 1-px offset
	 * copies drawn behind it. The font stays set on graphics afterwards. A maskCode outside 1..4
	 * is rejected only in debug mode.
	 */
	public static final void drawOutlinedText(String msg, int x, int y,
			int anchor, int bgColor, int outlineColor, int maskCode, Font font) {
		if (CrazyTaxiMIDlet.debugMode
				&& !assertTrue(graphics != null, "String.g = null")) {
			return;
		}

		if (CrazyTaxiMIDlet.debugMode
				&& !assertTrue(msg != null, "String = null")) {
			return;
		}

		if (CrazyTaxiMIDlet.debugMode
				&& !assertTrue(maskCode >= 1 && maskCode <= 4,
						"type is wrong")) {
			return;
		}

		graphics.setFont(font);
		int textWidth = font.stringWidth(msg);
		int textHeight = font.getHeight();
		// The clip box is the text bounds padded 2 px left and right and 4 px top and bottom,
		// placed by anchor: 20 TOP|LEFT, 36 BOTTOM|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT, 40
		// BOTTOM|RIGHT. Any other anchor leaves the box at 0,0.
		int clipX = 0;
		int clipY = 0;
		int clipW = textWidth + 4;
		int clipH = textHeight + 8;
		if (anchor == 20 || anchor == 36) {
			clipX = x - 2;
			clipY = y - 4;
			if (anchor == 36) {
				clipY -= textHeight;
			}
		}

		if (anchor == 17) {
			// Example: x = 88 with a 40-px string gives clipX = 88 - 20 - 2 = 66 and clipW = 44.
			clipX = x - textWidth / 2 - 2;
			clipY = y - 4;
		}

		if (anchor == 24 || anchor == 40) {
			clipX = x - textWidth - 2;
			clipY = y - 4;
			if (anchor == 40) {
				clipY -= textHeight;
			}
		}

		// These steps keep the box at least one pixel inside the screen edges.
		if (clipX + clipW >= 176) {
			clipW = 176 - clipX - 1;
		}

		if (clipX < 1) {
			clipX = 1;
			++clipW;
		}

		if (clipY + clipH >= 208) {
			clipH = 208 - clipY - 1;
		}

		if (clipY < 1) {
			clipY = 1;
			++clipH;
		}

		graphics.setClip(clipX, clipY, clipW, clipH);
		// mask 1: plain text, 2: shadow, 3: full outline, 4: shadow only
		if (maskCode != 1) {
			graphics.setColor(outlineColor);
			graphics.drawString(msg, x + 1, y, anchor);
			graphics.drawString(msg, x, y + 1, anchor);
			graphics.drawString(msg, x + 1, y + 1, anchor);
		}

		if (maskCode == 3) {
			graphics.setColor(outlineColor);
			graphics.drawString(msg, x - 1, y, anchor);
			graphics.drawString(msg, x, y - 1, anchor);
			graphics.drawString(msg, x - 1, y - 1, anchor);
		}

		if (maskCode != 4) {
			graphics.setColor(bgColor);
			graphics.drawString(msg, x, y, anchor);
		}

	}

	/**
	 * A non-negative mode is used as the fill colour. A negative mode instead draws an unfilled
	 * arc offset by 1 px in a fixed colour, and the w+2, h+2 clip leaves room for that offset. The
	 * outline in color is drawn last, on top.
	 */
	public static final void drawArcButton(int x, int y, int w, int h,
			int startA, int arcA, int color, int mode) {
		graphics.setClip(x, y, w + 2, h + 2);
		if (mode >= 0) {
			graphics.setColor(mode);
			graphics.fillArc(x, y, w, h, startA, arcA);
		} else {
			graphics.setColor(14540253);
			graphics.drawArc(x + 1, y + 1, w, h, startA, arcA);
		}

		graphics.setColor(color);
		graphics.drawArc(x, y, w, h, startA, arcA);
	}

	/**
	 * Rectangle counterpart of drawArcButton, with the same meaning for mode.
	 */
	public static final void drawRectButton(int x, int y, int w, int h,
			int color, int mode) {
		graphics.setClip(x, y, w + 2, h + 2);
		if (mode >= 0) {
			graphics.setColor(mode);
			graphics.fillRect(x, y, w, h);
		} else {
			graphics.setColor(14540253);
			graphics.drawRect(x + 1, y + 1, w, h);
		}

		graphics.setColor(color);
		graphics.drawRect(x, y, w, h);
	}

	/**
	 * Resets the clip to the full screen before filling, which also undoes any clip left behind by
	 * earlier helpers.
	 */
	public static final void fillScreen(int color) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

	public static final void drawMenuItems(String[] items, int x, int y,
			int anchor, int highlightColor, int textColor, int outlineColor,
			int maskCode, Font font) {
		// Each row is centred on x (anchor 17) and spaced font height + 7 apart.
		int lineHeight = font.getHeight() + 7;

		for (int index = 0; index < items.length; ++index) {
			drawOutlinedText(items[index], x, y + 1 + index * lineHeight, 17,
					textColor, outlineColor, maskCode, font);
		}

	}

	/**
	 * Builds a frame from tileImage in 10-px steps. Top and bottom strips are 8 px tall, taken
	 * from source (20, 11); side strips are 8 px wide, taken from (21, 0). The four 10x10 corners
	 * come from the 20x20 top-left block and are drawn last so they cover the strip ends. A zero
	 * or negative size draws nothing.
	 */
	public static final void drawFrameBorder(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			for (int tileX = x; tileX < x + w; tileX += 10) {
				int tileW = 10;
				// The last tile is cut to whatever remains. Example: w = 25 gives tiles of 10, 10
				// and 5.
				if (tileX + 10 > x + w) {
					tileW = x + w - tileX;
				}

				drawImageClipped(tileImage, tileX, y, 20, 11, tileW, 8);
				drawImageClipped(tileImage, tileX, y + h - 8, 20, 11, tileW, 8);
			}

			for (int tileY = y; tileY < y + h; tileY += 10) {
				int tileH = 10;
				if (tileY + 10 > y + h) {
					tileH = y + h - tileY;
				}

				drawImageClipped(tileImage, x, tileY, 21, 0, 8, tileH);
				drawImageClipped(tileImage, x + w - 8, tileY, 21, 0, 8, tileH);
			}

			drawImageClipped(tileImage, x, y, 0, 0, 10, 10);
			drawImageClipped(tileImage, x + w - 10, y, 10, 0, 10, 10);
			drawImageClipped(tileImage, x, y + h - 10, 0, 10, 10, 10);
			drawImageClipped(tileImage, x + w - 10, y + h - 10, 10, 10, 10, 10);
		}

	}

	/**
	 * Enters LOAD_SCREEN, which runs loadSettings, before the listener is set. changeScreen
	 * already resets subState, selection and the clock.
	 */
	public GameCanvas(CrazyTaxiMIDlet midlet) {
		GameCanvas.midlet = midlet;
		this.changeScreen(LOAD_SCREEN, -1, 0);
		subState = SUB_STATE_0;
		selection = 0;
		screenStartMillis = System.currentTimeMillis();
		this.setCommandListener(this);
	}

	/**
	 * The order of steps matters. State fields are set first so init routines see the new screen
	 * and its previousScreen, which initGame reads. Old images are dropped and collected before
	 * new ones load, key flags are cleared, and only then does init run. A failed image load is
	 * printed and the screen opens without that image.
	 */
	public final void changeScreen(int screenId, int previousScreenId,
			int param) {
		// Debug trace of the transition, logged through assertTrue(false, ...).
		if (CrazyTaxiMIDlet.debugMode) {
			assertTrue(false, "from " + screenName(previousScreenId) + " to "
					+ screenName(screenId) + "param = "
					+ screenName(param));
		}

		subState = SUB_STATE_0;
		selection = 0;
		currentScreen = screenId;
		previousScreen = previousScreenId;
		screenParam = param;

		try {
			if (backgroundImage != null) {
				backgroundImage = null;
			}

			if (tileImage != null) {
				tileImage = null;
			}

			if (arrowImage != null) {
				arrowImage = null;
			}

			// Collecting right after dropping the references lets the previous screen's images be
			// reclaimed before new ones are decoded.
			System.gc();
			if (screenId == LOAD_SCREEN) {
				backgroundImage = Image.createImage("/cmcc.png");
			}

			if (screenId == MM_SCREEN) {
				arrowImage = Image.createImage("/arrow.png");
			}

			if (screenId == MM_SCREEN || screenId == HIGHSCORE_SCREEN) {
				backgroundImage = Image.createImage("/cover.png");
			}

			if (screenId == OPTIONS_SCREEN) {
				arrowImage = Image.createImage("/arrow.png");
			}

			if (screenId == WAIT_SCREEN) {
				backgroundImage = Image.createImage("/boxlogo.png");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		clearKeyFlags();
		switch (screenId) {
		case LOAD_SCREEN:
			loadSettings();
			break;
		case MM_SCREEN:
			initMenu();
			break;
		case OPTIONS_SCREEN:
			initOptions();
			break;
		case HELP_SCREEN:
			initHelp();
			break;
		case HIGHSCORE_SCREEN:
			initScores();
			break;
		case GAME_SCREEN:
			initGame();
			break;
		case WAIT_SCREEN:
			initWait();
			break;
		default:
			if (CrazyTaxiMIDlet.debugMode) {
				assertTrue(false, "wrong newScr");
			}
		}

		// The clock restarts only after loading and init, so load time does not count toward a
		// screen's timers.
		screenStartMillis = System.currentTimeMillis();
		currentScreen = screenId;
	}

	/**
	 * Runs on the game thread every frame. OPTIONS_SCREEN has no update logic, and exceptions are
	 * printed so they do not reach the loop.
	 */
	public final void updateScreen() {
		try {
			switch (currentScreen) {
			case LOAD_SCREEN:
				updateLogo();
				break;
			case MM_SCREEN:
				updateMenu();
				break;
			case OPTIONS_SCREEN:
				break;
			case HELP_SCREEN:
				updateHelp();
				break;
			case HIGHSCORE_SCREEN:
				updateScores();
				break;
			case GAME_SCREEN:
				updateGame();
				break;
			case WAIT_SCREEN:
				updateWait();
				break;
			default:
				if (CrazyTaxiMIDlet.debugMode) {
					assertTrue(false, "wrong newScr");
				}
				break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Queues a repaint and blocks until paint has completed.
	 */
	public final void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Publishes g in the static graphics field for the helpers, then clears it and runs a
	 * collection after every frame.
	 */
	public final void paint(Graphics g) {
		try {
			graphics = g;
			switch (currentScreen) {
			case LOAD_SCREEN:
				paintLogo();
				break;
			case MM_SCREEN:
				paintMenu();
				break;
			case OPTIONS_SCREEN:
				break;
			case HELP_SCREEN:
				paintHelp();
				break;
			case HIGHSCORE_SCREEN:
				paintScores();
				break;
			case GAME_SCREEN:
				paintGame();
				break;
			case WAIT_SCREEN:
				paintWait();
				break;
			default:
				if (CrazyTaxiMIDlet.debugMode) {
					assertTrue(false, "wrong newScr");
				}
				break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		graphics = null;
		System.gc();
	}

	/**
	 * Creates the persistent records on first run. The sound record is loaded if present or saved
	 * empty, and the high-score record is seeded with three zero bytes when missing.
	 */
	public static final void loadSettings() {
		if (RecordStorage.hasRecord("声音", 2)) {
			RecordStorage.loadInts("声音", 2);
		} else {
			RecordStorage.saveInts("声音", new int[0]);
		}

		if (!RecordStorage.hasRecord("最高分", 3)) {
			byte[] emptyScore = new byte[] { 0, 0, 0 };
			RecordStorage.saveRecord("最高分", emptyScore);
		}

	}

	/**
	 * selection counts frames here. The second image appears after frame 50, the third after frame
	 * 100, and the main menu opens after frame 150, which is at least 15 seconds at one frame per
	 * 100 ms. Thresholds are tested from highest to lowest and each branch returns, so a frame
	 * advances at most one step. The subState checks make each image load only once, and load
	 * failures are ignored.
	 */
	public static final void updateLogo() {
		if (!running) {
			return;
		} else {
			++selection;

			try {
				if (selection > 150) {
					instance.changeScreen(MM_SCREEN, LOAD_SCREEN, 0);
					return;
				}

				if (selection > 100 && subState == SUB_STATE_1) {
					subState = SUB_STATE_2;
					backgroundImage = Image.createImage("/boxlogo.png");
					return;
				}

				if (selection > 50 && subState == SUB_STATE_0) {
					subState = SUB_STATE_1;
					backgroundImage = Image.createImage("/mobilelogo.png");
					return;
				}
			} catch (Exception exception) {
			}

		}
	}

	/**
	 * Centres backgroundImage on the screen (anchor 3, HCENTER|VCENTER) over a white fill.
	 */
	public static final void paintLogo() {
		if (!running) {
			return;
		} else {
			fillScreen(16777215);
			graphics.drawImage(backgroundImage, 88, 104, 3);
		}
	}

	public static final void initMenu() {
		setSoftKeys(okCommand, blankBackCommand);
		instance.setCommandListener(instance);
	}

	/**
	 * Images are reloaded here if they are null, so the menu still draws after a failed load in
	 * changeScreen.
	 */
	public static final void updateMenu() {
		try {
			if (backgroundImage == null) {
				backgroundImage = Image.createImage("/cover.png");
			}

			if (arrowImage == null) {
				arrowImage = Image.createImage("/arrow.png");
			}
		} catch (Exception exception) {
		}

		// Each pressed flag is consumed, so one press moves one row, with wrap-around. Example: up
		// at row 0 goes to row 3, and down at row 3 goes back to row 0.
		if (leftPressed || upPressed) {
			upPressed = false;
			leftPressed = false;
			if (selection > 0) {
				--selection;
			} else {
				selection = menuItems.length - 1;
			}
		}

		if (rightPressed || downPressed) {
			downPressed = false;
			rightPressed = false;
			if (selection < menuItems.length - 1) {
				++selection;
			} else {
				selection = 0;
			}
		}

		if (softLeftPressed || firePressed) {
			softLeftPressed = false;
			firePressed = false;
			// Starting goes through WAIT_SCREEN with param GAME_SCREEN, which releases old stage
			// data before initGame reads stageIndex and startMode.
			if (selection == 0) {
				Stage.stageIndex = 1;
				startMode = 1;
				instance.changeScreen(WAIT_SCREEN, MM_SCREEN, GAME_SCREEN);
				return;
			}

			if (selection == 1) {
				instance.changeScreen(HELP_SCREEN, MM_SCREEN, 0);
				return;
			}

			if (selection == 2) {
				instance.changeScreen(HIGHSCORE_SCREEN, MM_SCREEN, 0);
				return;
			}

			if (selection == 3) {
				midlet.quit();
			}
		}

	}

	/**
	 * Rows start at y = 59, are spaced smallFontHeight + 4 apart and are centred on x = 125. The
	 * selected row gets a different face colour and a full outline (mask 3); the others are plain
	 * (mask 1).
	 */
	public static final void paintMenu() {
		drawImageClipped(backgroundImage, 0, 0, 0, 0, 176, 208);

		for (int index = 0; index < menuItems.length; ++index) {
			if (index == selection) {
				drawOutlinedText(menuItems[index], 125,
						59 + (smallFontHeight + 4) * index, 17, 15820588,
						16776960, 3, smallFont);
			} else {
				drawOutlinedText(menuItems[index], 125,
						59 + (smallFontHeight + 4) * index, 17, 16776960,
						16776960, 1, smallFont);
			}
		}

	}

	public static final void initOptions() {
		setSoftKeys(okCommand, backCommand);
	}

	/**
	 * fullPageLines rounds the line count down to a multiple of six, and any remainder adds one
	 * more page. Example: 50 lines give 48, so 8 + 1 = 9 pages and a scroll thumb of 208 / 9 = 23
	 * px. pageIndex is 1-based.
	 */
	public static final void initHelp() {
		setSoftKeys(blankOkCommand, backCommand);
		// six help lines per page
		int fullPageLines = helpLines.length - helpLines.length % 6;
		pageCount = fullPageLines / 6;
		if (fullPageLines < helpLines.length) {
			++pageCount;
		}

		pageIndex = 1;
		pageHeight = 208 / pageCount;
	}

	/**
	 * selection is the first visible line and moves a whole page at a time, with pageIndex
	 * following it for the scroll bar. Back returns to previousScreen, so help opened from the
	 * pause menu reopens GAME_SCREEN, where initGame sees HELP_SCREEN as previous and sets
	 * startMode 3.
	 */
	public static final void updateHelp() {
		if (upPressed) {
			upPressed = false;
			if (selection > 0) {
				selection -= 6;
				--pageIndex;
			}
		}

		if (downPressed) {
			downPressed = false;
			if (selection < helpLines.length - 6) {
				selection += 6;
				++pageIndex;
			}
		}

		if (softRightPressed) {
			softRightPressed = false;
			instance.changeScreen(previousScreen, HELP_SCREEN, 0);
		}

	}

	/**
	 * A line whose index is a multiple of six is drawn as a centred heading at the top; the rest
	 * go below, spaced smallFontHeight + 5 apart. The empty strings in helpLines keep each section
	 * on that grid. The scroll bar and back label are drawn only when there is more than one page.
	 */
	public static final void paintHelp() {
		fillScreen(4809963);

		for (int line = selection; line < selection + 6 && line < helpLines.length; ++line) {
			if (line % 6 == 0) {
				drawOutlinedText(helpLines[line], 88, 3, 17, 0, 268435455, 3,
						smallFont);
			} else {
				drawOutlinedText(helpLines[line], 2,
						5 + (line - selection) * (smallFontHeight + 5), 20,
						16776960, 16711680, 3, smallFont);
			}
		}

		if (pageCount > 1) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(16711680);
			graphics.drawLine(174, 0, 174, 208);
			graphics.setColor(65280);
			// The thumb for page n spans (n - 1) * pageHeight to n * pageHeight.
			graphics.fillRect(172, (pageIndex - 1) * pageHeight, 4, pageHeight);
			drawOutlinedText("返回", 166, 208 - smallFontHeight - 4, 24,
					16777215, 0, 3, smallFont);
		}

	}

	/**
	 * Both commands are BACK-typed, and only backCommand sets a flag in commandAction.
	 */
	public static final void initScores() {
		setSoftKeys(blankBackCommand, backCommand);
	}

	public static final void updateScores() {
		if (softRightPressed) {
			softRightPressed = false;
			instance.changeScreen(previousScreen, HIGHSCORE_SCREEN, 0);
		}

	}

	/**
	 * The high score is read through Stage.loadHighScore on every paint.
	 */
	public static final void paintScores() {
		drawImageClipped(backgroundImage, 0, 0, 0, 0, 176, 208);
		drawOutlinedText("英豪榜", 88, 3, 17, 0, 268435455, 3, largeFont);
		drawOutlinedText("当前最高分数：", 1, 3 + largeFontHeight + 4, 20,
				16777215, 0, 3, largeFont);
		int bestScore = Stage.loadHighScore();
		drawOutlinedText(bestScore + "", 88, 3 + 2 * largeFontHeight + 4, 17,
				16777215, 0, 3, largeFont);
	}

	/**
	 * Because the condition is !debugMode, the stage index is printed only when debug mode is on.
	 * If border.png fails to load, the method returns with tileImage still null.
	 */
	public static final void initGame() {
		assertTrue(!CrazyTaxiMIDlet.debugMode, "curMiss = " + Stage.stageIndex);
		// changeScreen has already set previousScreen, so this checks the screen just left.
		if (previousScreen == OPTIONS_SCREEN || previousScreen == HELP_SCREEN) {
			startMode = 3;
		}

		Stage.loadImages();
		Stage.initStage(startMode);

		try {
			tileImage = Image.createImage("/border.png");
		} catch (Exception exception) {
			return;
		}

	}

	/**
	 * Handles input for the current GAME_SCREEN sub-state, then advances Stage while running.
	 * Sub-state 1 steers, 2 is a three-item menu, 3 ends the stage according to Stage.won, 4 and 6
	 * step through pages using selection and Stage.scrollRow, and 5 discards input until selection
	 * reaches 6.
	 */
	public static final void updateGame() {
		if (subState == SUB_STATE_1) {
			if (instance.needsRedraw) {
				setSoftKeys(menuCommand, blankBackCommand);
				instance.needsRedraw = false;
			}

			// Steering and the menu key are ignored for the first 3000 ms of sub-state 1 unless
			// Stage.resumeTime is nonzero; until then every key flag is discarded each frame.
			if (elapsedUnits(1) >= 3000 || Stage.resumeTime != 0) {
				if (tileImage != null) {
					// tileImage is released on the first frame that steering is allowed.
					tileImage = null;
					System.gc();
				}

				handleSteering();
				// The left soft key or fire opens the pause menu at its first item.
				if (softLeftPressed || firePressed) {
					instance.needsRedraw = true;
					softLeftPressed = false;
					firePressed = false;
					subState = SUB_STATE_2;
					selection = 0;
					clearKeyFlags();
				}
			} else {
				clearKeyFlags();
			}
		} else if (subState == SUB_STATE_2) {
			if (instance.needsRedraw) {
				setSoftKeys(okCommand, backCommand);
				instance.needsRedraw = false;
			}

			// Items run from 0 to 2, with wrap-around.
			if (upPressed) {
				upPressed = false;
				if (selection > 0) {
					--selection;
				} else {
					selection = 2;
				}
			}

			if (downPressed) {
				downPressed = false;
				if (selection < 2) {
					++selection;
				} else {
					selection = 0;
				}
			}

			if (softLeftPressed || firePressed) {
				softLeftPressed = false;
				firePressed = false;
				instance.needsRedraw = true;
				// While confirmExit is set, the left key confirms the exit: it saves the stage and
				// the high score and returns to the main menu.
				if (Stage.confirmExit) {
					RecordStorage.saveByte("关数", Stage.stageIndex);
					Stage.saveHighScore(Stage.score);
					instance.changeScreen(WAIT_SCREEN, GAME_SCREEN,
							MM_SCREEN);
				} else if (selection == 0) {
					// Resuming restarts the clock and makes resumeTime nonzero by the same rule as
					// hideNotify, so sub-state 1 skips its start-up wait. This rule appears in
					// three places, and the copies must stay in step.
					subState = SUB_STATE_1;
					screenStartMillis = System.currentTimeMillis();
					if (Stage.raceTime <= 0) {
						Stage.resumeTime = 1;
					} else if (Stage.raceTime == Stage.resumeTime) {
						Stage.resumeTime = ++Stage.raceTime;
					} else {
						Stage.resumeTime = Stage.raceTime;
					}

					clearKeyFlags();
				} else if (selection == 1) {
					instance.changeScreen(HELP_SCREEN, GAME_SCREEN, 0);
				} else if (selection == 2) {
					// needsRedraw was set true just above, so the yes and no keys are always
					// installed here.
					Stage.confirmExit = true;
					if (instance.needsRedraw) {
						setSoftKeys(yesCommand, noCommand);
						instance.needsRedraw = false;
					}
				}
			}

			// The right soft key cancels any pending exit confirmation and resumes driving in
			// either case.
			if (softRightPressed) {
				instance.needsRedraw = true;
				softRightPressed = false;
				if (Stage.confirmExit) {
					Stage.confirmExit = false;
				}

				subState = SUB_STATE_1;
				screenStartMillis = System.currentTimeMillis();
				if (Stage.raceTime <= 0) {
					Stage.resumeTime = 1;
				} else if (Stage.raceTime == Stage.resumeTime) {
					Stage.resumeTime = ++Stage.raceTime;
				} else {
					Stage.resumeTime = Stage.raceTime;
				}

				clearKeyFlags();
			}
		} else if (subState == SUB_STATE_3) {
			// The flag is used the other way round here: keys are installed once while it is
			// false, then it is set.
			if (!instance.needsRedraw) {
				setSoftKeys(blankOkCommand, continueCommand);
				instance.needsRedraw = true;
			}

			// On a win, startMode 4 is kept for the next initGame. The stage index is saved, or
			// reset to 1 and saved once it reaches 5, and WAIT_SCREEN then reopens the game
			// screen. Image slot 6 is released first.
			if (Stage.won) {
				startMode = 4;
				if (softRightPressed || firePressed) {
					instance.needsRedraw = true;
					softRightPressed = false;
					if (Stage.images[6] != null) {
						Stage.images[6] = null;
						System.gc();
					}

					if (Stage.stageIndex < 5) {
						RecordStorage.saveByte("关数", Stage.stageIndex);
					} else {
						Stage.stageIndex = 1;
						RecordStorage.saveByte("关数", Stage.stageIndex);
					}

					instance.changeScreen(WAIT_SCREEN, GAME_SCREEN, GAME_SCREEN);
				}
			} else if (softRightPressed || firePressed) {
				instance.needsRedraw = true;
				softRightPressed = false;
				if (Stage.images[7] != null) {
					Stage.images[7] = null;
					System.gc();
				}

				RecordStorage.saveByte("关数", Stage.stageIndex);
				Stage.saveHighScore(Stage.score);
				instance.changeScreen(WAIT_SCREEN, GAME_SCREEN,
						MM_SCREEN);
			}
		} else if (subState == SUB_STATE_4) {
			if (instance.needsRedraw) {
				setSoftKeys(okCommand, skipCommand);
				instance.needsRedraw = false;
			}

			// The right soft key skips straight to driving. Left or fire advances the pages: at
			// selection 1, scrollRow goes 0, 3 and then selection moves to 2; at selection 2,
			// scrollRow goes 0, 3, 6 and then selection moves to 3; selection 4 moves to 5 at
			// once.
			if (softRightPressed) {
				softRightPressed = false;
				subState = SUB_STATE_1;
				screenStartMillis = System.currentTimeMillis();
				instance.needsRedraw = true;
				System.gc();
			} else if (softLeftPressed || firePressed) {
				clearKeyFlags();
				if (selection == 1) {
					if (Stage.scrollRow == 3) {
						++selection;
						Stage.scrollRow = 0;
					} else {
						Stage.scrollRow += 3;
					}
				} else if (selection == 2) {
					if (Stage.scrollRow == 6) {
						++selection;
						Stage.scrollRow = 0;
					} else {
						Stage.scrollRow += 3;
					}
				} else if (selection == 4) {
					++selection;
					Stage.scrollRow = 0;
				} else if (selection == 5) {
					instance.needsRedraw = true;
				}
			}
		} else if (subState == SUB_STATE_5) {
			// While selection is below 6 all input is discarded; from 6 on, keys steer.
			if (selection < 6) {
				clearKeyFlags();
			} else {
				handleSteering();
			}
		} else if (subState == SUB_STATE_6) {
			if (!instance.needsRedraw) {
				setSoftKeys(okCommand, skipCommand);
				instance.needsRedraw = true;
			}

			// Skip loads image slot 6 if it is missing, then moves to sub-state 3.
			if (softRightPressed) {
				softRightPressed = false;
				instance.needsRedraw = false;

				try {
					if (Stage.images[6] == null) {
						Stage.images[6] = Image.createImage("/"
								+ Stage.imageNames[6]);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				subState = SUB_STATE_3;
			} else if (softLeftPressed || firePressed) {
				// Selection 1 moves to 2, and selection 2 is left as is. At selection 3, scrollRow
				// goes 0, 3, 6 and then selection moves to 4.
				clearKeyFlags();
				if (selection == 1) {
					++selection;
					Stage.scrollRow = 0;
				} else if (selection == 2) {
					;
				} else if (selection == 3) {
					if (Stage.scrollRow < 6) {
						Stage.scrollRow += 3;
					} else {
						++selection;
						Stage.scrollRow = 0;
					}
				}
			}
		}

		// Stage logic runs after input handling and not at all while paused.
		if (running) {
			Stage.updateState();
		}

	}

	public static final void paintGame() {
		fillScreen(4900426);
		Stage.paintStage();
	}

	/**
	 * Removes every soft key so none can act during the transition.
	 */
	public static final void initWait() {
		removeAllCommands();
	}

	/**
	 * The transition runs on the frame after entry, and the repaint in the same loop pass has
	 * already shown the wait screen at least once.
	 */
	public static final void updateWait() {
		try {
			if (backgroundImage == null) {
				backgroundImage = Image.createImage("/boxlogo.png");
			}
		} catch (Exception exception) {
		}

		// Vehicles and stage data are released so initGame starts from empty.
		if (screenParam == GAME_SCREEN) {
			if (form != null) {
				midlet.setScreen(midlet.game);
				form = null;
			}

			if (Stage.vehicles != null) {
				for (int index = 0; index < Stage.vehicles.length; ++index) {
					if (Stage.vehicles[index] != null) {
						Stage.vehicles[index] = null;
					}
				}
			}

			Stage.releaseStage();
			instance.changeScreen(screenParam, WAIT_SCREEN, 0);
			return;
		}

		if (screenParam == MM_SCREEN) {
			if (form != null) {
				midlet.setScreen(midlet.game);
				form = null;
			}

			for (int index = 0; index < Stage.vehicles.length; ++index) {
				if (Stage.vehicles[index] != null) {
					Stage.vehicles[index] = null;
				}
			}

			// Image slots 1 to 7 are dropped, with a collection after each.
			for (int index = 1; index < 8; ++index) {
				Stage.images[index] = null;
				System.gc();
			}

			// wait until all stage images have been released
			for (int index = 1; index < 8; ++index) {
				if (Stage.images[index] != null) {
					return;
				}
			}

			instance.changeScreen(screenParam, WAIT_SCREEN, 0);
		}

	}

	/**
	 * The message depends on screenParam; any other value keeps the default text.
	 */
	public static final void paintWait() {
		fillScreen(16777215);
		String message = "欢迎进入游戏世界";
		if (screenParam == GAME_SCREEN) {
			message = "正在进入游戏世界";
		}

		if (screenParam == MM_SCREEN) {
			message = "正在退出游戏世界";
		}

		graphics.drawImage(backgroundImage, 88, 104, 3);
		drawOutlinedText(message, 88, 208 - largeFontHeight - 5, 17, 16776960,
				4809963, 3, smallFont);
	}

	/**
	 * Runs on the UI thread and only sets flags. Pressed flags stay set until an update consumes
	 * them, while held flags last until keyReleased.
	 */
	public final void keyPressed(int keyCode) {
		if (CrazyTaxiMIDlet.debugMode) {
			assertTrue(false, "getGameAction(" + keyCode + ")= "
					+ this.getGameAction(keyCode));
		}

		switch (this.getGameAction(keyCode)) {
		case UP:
			upPressed = true;
			upHeld = true;
			break;
		case LEFT:
			leftPressed = true;
			leftHeld = true;
			break;
		case RIGHT:
			rightPressed = true;
			rightHeld = true;
			break;
		case DOWN:
			downPressed = true;
			downHeld = true;
			break;
		case FIRE:
			firePressed = true;
			fireHeld = true;
		}

		// The number keys map to the same flags as the game actions, and Math.abs lets a negative
		// code of the same magnitude match too.
		switch (Math.abs(keyCode)) {
		case KEY_NUM2:
			upPressed = true;
			upHeld = true;
			break;
		case KEY_NUM4:
			leftPressed = true;
			leftHeld = true;
			break;
		case KEY_NUM5:
			firePressed = true;
			fireHeld = true;
			break;
		case KEY_NUM6:
			rightPressed = true;
			rightHeld = true;
			break;
		case KEY_NUM8:
			downPressed = true;
			downHeld = true;
		}

		// soft keys may also report a left/right game action
		if (keyCode == -21) {
			softLeftPressed = true;
			softLeftHeld = true;
			leftPressed = false;
			leftHeld = false;
		}

		if (keyCode == -22) {
			softRightPressed = true;
			softRightHeld = true;
			rightPressed = false;
			rightHeld = false;
		}

		// Set for every key, including keys with no other mapping.
		keyAnyPressed = true;
	}

	/**
	 * Clears only held flags. Pressed flags stay set, so a press and release between two frames is
	 * still seen once.
	 */
	public final void keyReleased(int keyCode) {
		switch (this.getGameAction(keyCode)) {
		case UP:
			upHeld = false;
			break;
		case LEFT:
			leftHeld = false;
			break;
		case RIGHT:
			rightHeld = false;
			break;
		case DOWN:
			downHeld = false;
			break;
		case FIRE:
			fireHeld = false;
		}

		switch (Math.abs(keyCode)) {
		case KEY_NUM2:
			upHeld = false;
			break;
		case KEY_NUM4:
			leftHeld = false;
			break;
		case KEY_NUM5:
			fireHeld = false;
			break;
		case KEY_NUM6:
			rightHeld = false;
			break;
		case KEY_NUM8:
			downHeld = false;
		}

		if (keyCode == -21) {
			softLeftHeld = false;
		}

		if (keyCode == -22) {
			softRightHeld = false;
		}

	}

	/**
	 * okCommand, menuCommand and yesCommand act as the left soft key; backCommand,
	 * continueCommand, skipCommand and noCommand act as the right. The blank, confirm and return
	 * commands set nothing.
	 */
	public final void commandAction(Command cmd, Displayable displayable) {
		if (cmd == okCommand) {
			softLeftPressed = true;
			softLeftHeld = true;
		} else if (cmd == menuCommand) {
			softLeftPressed = true;
			softLeftHeld = true;
		} else if (cmd == yesCommand) {
			softLeftPressed = true;
			softLeftHeld = true;
		}

		if (cmd == backCommand) {
			softRightPressed = true;
			softRightHeld = true;
		} else if (cmd == continueCommand) {
			softRightPressed = true;
			softRightHeld = true;
		} else if (cmd == skipCommand) {
			softRightPressed = true;
			softRightHeld = true;
		} else if (cmd == noCommand) {
			softRightPressed = true;
			softRightHeld = true;
		}

	}

	/**
	 * The last matching check wins, so with several keys held, down beats up, up beats left, and
	 * left beats right. Pressed flags are consumed, while held flags keep setting the move of
	 * Stage.vehicles[1] every frame.
	 */
	public static final void handleSteering() {
		if (rightPressed || rightHeld) {
			rightPressed = false;
			Stage.vehicles[1].move = Stage.actAccelerate;
		}

		if (leftPressed || leftHeld) {
			leftPressed = false;
			Stage.vehicles[1].move = Stage.actBrake;
		}

		if (upPressed || upHeld) {
			upPressed = false;
			Stage.vehicles[1].move = Stage.actTurnLeft;
		}

		if (downPressed || downHeld) {
			downPressed = false;
			Stage.vehicles[1].move = Stage.actTurnRight;
		}

	}

	/**
	 * Removing a command that is not present has no effect in MIDP, so all eleven can be removed
	 * whatever is installed.
	 */
	public static final void removeAllCommands() {
		instance.removeCommand(confirmCommand);
		instance.removeCommand(returnCommand);
		instance.removeCommand(backCommand);
		instance.removeCommand(continueCommand);
		instance.removeCommand(menuCommand);
		instance.removeCommand(okCommand);
		instance.removeCommand(skipCommand);
		instance.removeCommand(yesCommand);
		instance.removeCommand(noCommand);
		instance.removeCommand(blankBackCommand);
		instance.removeCommand(blankOkCommand);
	}

	/**
	 * Replaces the whole soft-key set and registers this canvas as the listener again.
	 */
	public static final void setSoftKeys(Command cmdLeft, Command cmdRight) {
		removeAllCommands();
		instance.addCommand(cmdRight);
		instance.addCommand(cmdLeft);
		instance.setCommandListener(instance);
	}

	/**
	 * The order matches updateMenu's selection cases: 0 start, 1 help, 2 scores, 3 quit.
	 */
	public static final String[] menuItems = new String[] { "开始游戏",
			"游戏帮助", "英豪榜", "退出游戏" };
	/**
	 * paintHelp draws every entry at an index divisible by six as a page heading, and the empty
	 * strings keep each section aligned to that grid.
	 */
	public static final String[] helpLines = new String[] { "游戏背景",
			"    出租车司机小美是", "个财迷，为了多赚钱，", "经常飑车抢生意，可是", "最近出现了一个强大的", "",
			"", "对手小强，处处为难自", "己不算，居然还抢她生", "意，那还了得！为了自", "己心爱的钱，小美下定",
			"决心一定要战胜小强！", "胜利条件", "   你必须在规定的时", "间内抢在对手之前完成",
			"任务,否则等待你的只有", "失败!", "", "游戏操作", "导航键上/数字键2", "向上移动",
			"导航键左/数字键4", "减速", "", "", "导航键右/数字键6", "加速", "导航键下/数字键8",
			"向下移动", "", "", "功能左键", "确认或游戏菜单", "功能右键", "取消或跳过开场动画", "",
			"中国发行商", "示例发行公司", "", "", "", "", "客服", "Email:", "service@publisher.example", "客服电话",
			"4000000000", "" };
	/**
	 * Set by initHelp; they stay -1 until the help screen first opens.
	 */
	public static int pageCount = -1;
	public static int pageIndex = -1;
	public static int pageHeight = -1;
	/**
	 * Held flags follow the physical key between press and release, and handleSteering reads them
	 * every frame.
	 */
	public static boolean upHeld = false;
	public static boolean downHeld = false;
	public static boolean leftHeld = false;
	public static boolean rightHeld = false;
	public static boolean fireHeld = false;
	public static boolean softLeftHeld = false;
	public static boolean softRightHeld = false;
	/**
	 * Pressed flags record a single press until an update routine consumes it or clearKeyFlags
	 * drops it.
	 */
	public static boolean upPressed = false;
	public static boolean downPressed = false;
	public static boolean leftPressed = false;
	public static boolean rightPressed = false;
	public static boolean firePressed = false;
	public static boolean softLeftPressed = false;
	public static boolean softRightPressed = false;
	public static boolean keyAnyPressed = false;
}
