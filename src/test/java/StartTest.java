/*
 * Checks that start-up reaches the main menu with the sound and three-byte high-score records in
 * place, and that help pages and returns to the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameTestCase {
	@Test
	public void startReachesMainMenuAndCreatesRecords() throws Exception {
		// The high-score store is deleted first, so the start path has to create it anew with a
		// score of 0.
		toMainMenuWithoutHighScore();
		assertEquals(GameCanvas.MM_SCREEN, GameCanvas.currentScreen);
		assertTrue(RecordStorage.hasRecord("声音", 0));
		assertTrue(RecordStorage.hasRecord("最高分", 3));
		assertEquals(0, Stage.loadHighScore());
	}

	@Test
	public void helpPagesAndReturnsToTheMenu() {
		toMainMenu();
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(GameCanvas.HELP_SCREEN, GameCanvas.currentScreen);
		press(Canvas.DOWN);
		assertEquals(2, GameCanvas.pageIndex);
		assertEquals(6, GameCanvas.selection);
		press(Canvas.UP);
		press(Canvas.UP);
		assertEquals(1, GameCanvas.pageIndex);
		command(GameCanvas.backCommand);
		assertEquals(GameCanvas.MM_SCREEN, GameCanvas.currentScreen);
	}
}
