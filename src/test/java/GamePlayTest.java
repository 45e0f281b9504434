/*
 * Each test drives the game from the test thread through GameTestCase helpers: each frame runs one
 * update and one paint, key presses and soft commands each add a frame, and elapse fakes time
 * passing. Results are read straight from the static fields of GameCanvas, Stage and the taxi
 * Vehicle, which carry over between tests. Each test first puts the game where it needs it with
 * toMainMenu or startRace. The tests cover the intro, steering and the timer, passengers, the
 * pause menu, won and lost stages, the ending, the high score and quitting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GamePlayTest extends GameTestCase {
	@Test
	public void introScenePagesOrSkipsIntoTheRace() throws Exception {
		toMainMenu();
		// FIRE on the first menu entry opens the intro, which is SUB_STATE_4 one frame later.
		press(Canvas.FIRE);
		frames(1);
		assertEquals(GameCanvas.SUB_STATE_4, GameCanvas.subState);
		frames(20); // the first car drives in
		// Each okCommand pages the intro; scrollRow and selection show how far it has gone.
		command(GameCanvas.okCommand);
		assertEquals(3, Stage.scrollRow);
		command(GameCanvas.okCommand);
		assertEquals(2, GameCanvas.selection);
		command(GameCanvas.okCommand);
		command(GameCanvas.okCommand);
		command(GameCanvas.okCommand);
		frames(80); // the rival drives past
		assertEquals(4, GameCanvas.selection);
		command(GameCanvas.okCommand);
		frames(1);
		assertEquals(GameCanvas.SUB_STATE_1, GameCanvas.subState);
		assertTrue(shows(GameCanvas.menuCommand));

		// In the second pass skipCommand goes from the intro straight to the race, with no paging.
		toMainMenu();
		press(Canvas.FIRE);
		frames(1);
		command(GameCanvas.skipCommand);
		frames(1);
		assertEquals(GameCanvas.SUB_STATE_1, GameCanvas.subState);
		assertTrue(shows(GameCanvas.menuCommand));
	}

	@Test
	public void raceSteersAndTheTimerCountsDown() {
		Vehicle taxi = startRace(1);
		assertEquals(40, taxi.posX);
		// One RIGHT press sets speed 3, or 2 px a frame; the press frame plus 4 more frames is 5
		// frames, so posX goes from 40 to 50.
		press(Canvas.RIGHT);
		frames(4);
		assertEquals(3, taxi.speed);
		assertEquals(50, taxi.posX);
		// Each LEFT press takes 3 off the speed, so two presses go from 3 to -3.
		press(Canvas.LEFT);
		press(Canvas.LEFT);
		frames(2);
		assertEquals(-3, taxi.speed);
		assertTrue(taxi.posX < 50);
		// up stops at the kerb in row 1, down changes row
		for (int i = 0; i < 4; i++) {
			press(Canvas.UP);
		}
		assertEquals(36, taxi.posY);
		press(Canvas.DOWN);
		assertEquals(40, taxi.posY);
		// Moving the start time back 5000 ms makes raceTime 5 after one frame; with stage 1's
		// limit of 90 s, 85 s are left.
		elapse(5000);
		frames(1);
		assertEquals(5, Stage.raceTime);
		assertEquals(85, Stage.timeLimit - Stage.raceTime);
	}

	@Test
	public void passengersBoardAtPickUpsAndLeaveAtDropOffs() {
		Vehicle taxi = startRace(1);
		driveTo(584); // the pick-up at column 30
		assertEquals(GameCanvas.SUB_STATE_5, GameCanvas.subState);
		assertEquals(1, taxi.goods);
		// The boarding scene lasts 11 frames before the race goes on.
		frames(11);
		assertEquals(GameCanvas.SUB_STATE_1, GameCanvas.subState);
		assertEquals(1, Stage.queueState); // stopped at a pick-up with a passenger aboard
		driveTo(1304); // the drop-off at column 66
		assertEquals(GameCanvas.SUB_STATE_5, GameCanvas.subState);
		assertEquals(0, taxi.goods);
		assertEquals(1, taxi.deliveries);
		frames(11);
		assertEquals(2, Stage.queueState); // stopped at a drop-off with nobody aboard
	}

	@Test
	public void pauseMenuResumesOpensHelpAndExits() throws Exception {
		// The high-score store is deleted first, so the 777 saved on exit below is what
		// loadHighScore reads back.
		toMainMenuWithoutHighScore();
		Vehicle taxi = startRace(1);
		press(Canvas.RIGHT);
		frames(3);
		command(GameCanvas.menuCommand);
		assertEquals(GameCanvas.SUB_STATE_2, GameCanvas.subState);
		int x = taxi.posX;
		// While paused, 3 frames leave posX unchanged; after okCommand the taxi, still at speed 3,
		// moves on.
		frames(3);
		assertEquals(x, taxi.posX);
		command(GameCanvas.okCommand);
		assertEquals(GameCanvas.SUB_STATE_1, GameCanvas.subState);
		assertTrue(taxi.posX > x);

		command(GameCanvas.menuCommand);
		press(Canvas.DOWN);
		command(GameCanvas.okCommand);
		assertEquals(GameCanvas.HELP_SCREEN, GameCanvas.currentScreen);
		command(GameCanvas.backCommand);
		assertEquals(GameCanvas.GAME_SCREEN, GameCanvas.currentScreen);
		assertEquals(GameCanvas.SUB_STATE_2, GameCanvas.subState);
		// Help returns to the paused race with the same taxi object and the stage still loaded.
		assertSame(taxi, Stage.vehicles[1]);
		assertTrue(Stage.loaded);

		// hiding the canvas during the race lands in the pause menu
		command(GameCanvas.noCommand);
		assertEquals(GameCanvas.SUB_STATE_1, GameCanvas.subState);
		// Hiding and showing the canvas while racing turns SUB_STATE_1 into the pause menu.
		GameCanvas.instance.hideNotify();
		GameCanvas.instance.showNotify();
		assertEquals(GameCanvas.SUB_STATE_2, GameCanvas.subState);

		press(Canvas.UP); // wraps to the exit entry
		command(GameCanvas.okCommand);
		assertTrue(Stage.confirmExit);
		command(GameCanvas.noCommand);
		assertEquals(GameCanvas.SUB_STATE_1, GameCanvas.subState);
		assertFalse(Stage.confirmExit);

		command(GameCanvas.menuCommand);
		press(Canvas.UP);
		command(GameCanvas.okCommand);
		// The score is set just before the exit is confirmed; the exit saves it, goes through the
		// wait screen and, after one frame, reaches the main menu.
		Stage.score = 777;
		command(GameCanvas.yesCommand);
		assertEquals(GameCanvas.WAIT_SCREEN, GameCanvas.currentScreen);
		frames(1);
		assertEquals(GameCanvas.MM_SCREEN, GameCanvas.currentScreen);
		assertEquals(777, Stage.loadHighScore());
		assertEquals(1, RecordStorage.loadRecord("关数", 1)[0]);
	}

	@Test
	public void wonStageContinuesToTheNext() {
		startRace(1);
		// Resetting the score means the result holds only scoreFor of the time left and one
		// delivery; with stage 1's two pairs, one delivery is enough to win.
		Stage.score = 0;
		finish(1);
		assertEquals(GameCanvas.SUB_STATE_3, GameCanvas.subState);
		assertTrue(Stage.won);
		int timeLeft = Stage.timeLimit - Stage.raceTime;
		assertEquals(Stage.scoreFor(timeLeft, 1), Stage.score);
		// continueCommand loads stage 2, whose map is 300 columns wide.
		command(GameCanvas.continueCommand);
		frames(1);
		assertEquals(GameCanvas.GAME_SCREEN, GameCanvas.currentScreen);
		assertEquals(2, Stage.stageIndex);
		assertEquals(300, Stage.mapCols);
		assertEquals(GameCanvas.SUB_STATE_1, GameCanvas.subState);
	}

	@Test
	public void lostStageSavesTheScoreAndReturnsToTheMenu() throws Exception {
		toMainMenuWithoutHighScore();
		startRace(1);
		Stage.score = 0;
		finish(0);
		assertEquals(GameCanvas.SUB_STATE_3, GameCanvas.subState);
		assertFalse(Stage.won);
		// After a loss, continueCommand saves the score as the high score and returns to the main
		// menu.
		command(GameCanvas.continueCommand);
		frames(1);
		assertEquals(GameCanvas.MM_SCREEN, GameCanvas.currentScreen);
		assertEquals(Stage.score, Stage.loadHighScore());

		// running out of time loses too
		startRace(2);
		// Moving the start back by the whole time limit ends the race as a loss.
		elapse(Stage.timeLimit * 1000);
		frames(1);
		assertEquals(GameCanvas.SUB_STATE_3, GameCanvas.subState);
		assertFalse(Stage.won);
	}

	@Test
	public void winningStage3PlaysTheEndingAndRestartsFaster() throws Exception {
		startRace(3);
		Stage.level = 0;
		// Winning stage 3 starts the ending (SUB_STATE_6), raises level from 0 to 1 and sets
		// stageIndex back to 1.
		finish(2);
		assertEquals(GameCanvas.SUB_STATE_6, GameCanvas.subState);
		assertEquals(1, Stage.level);
		assertEquals(1, Stage.stageIndex);
		frames(60); // the first car drives in
		assertEquals(1, GameCanvas.selection);
		command(GameCanvas.okCommand);
		frames(90); // the second car drives in
		assertEquals(3, GameCanvas.selection);
		command(GameCanvas.okCommand);
		assertEquals(3, Stage.scrollRow);
		command(GameCanvas.okCommand);
		command(GameCanvas.okCommand);
		assertEquals(4, GameCanvas.selection);
		frames(30);
		assertEquals(GameCanvas.SUB_STATE_3, GameCanvas.subState);
		assertTrue(Stage.won);
		frames(1);
		assertTrue(shows(GameCanvas.continueCommand));
		command(GameCanvas.continueCommand);
		frames(1);
		// After the ending, the next race is stage 1 (180 columns) at level 1.
		assertEquals(180, Stage.mapCols);
		assertEquals(1, Stage.level);

		// the other soft key skips the ending to the result
		startRace(3);
		finish(2);
		command(GameCanvas.skipCommand);
		assertEquals(GameCanvas.SUB_STATE_3, GameCanvas.subState);
		frames(1);
		assertTrue(shows(GameCanvas.continueCommand));
	}

	@Test
	public void highScoreEntryShowsTheBestScore() {
		// With 99999 saved, the third menu entry opens the high-score screen and backCommand
		// returns to the menu.
		Stage.saveHighScore(99999);
		toMainMenu();
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(GameCanvas.HIGHSCORE_SCREEN, GameCanvas.currentScreen);
		assertEquals(99999, Stage.loadHighScore());
		command(GameCanvas.backCommand);
		assertEquals(GameCanvas.MM_SCREEN, GameCanvas.currentScreen);
	}

	@Test
	public void quitFromTheMenuEndsTheMidlet() {
		toMainMenu();
		assertSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
		press(Canvas.UP); // wraps to the last entry
		press(Canvas.FIRE);
		// Quitting destroys the MIDlet, so MIDletBridge no longer returns it as the current one.
		assertNotSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
