import static org.junit.Assert.*;

import org.junit.Test;

public class StageFileTest extends GameTestCase {
	@Test
	public void eachStageLoadsThroughTheWaitScreen() {
		String[] names = { "第一关：老城区", "第二关：滨江路", "第三关：机场高速" };
		int[][] declared = { // WIDTH, LimitedTime, PLATFORM_NUM, CLOGNUM, first platform column
			{ 180, 90, 2, 12, 30 }, { 300, 120, 3, 22, 30 }, { 300, 150, 4, 24, 25 } };
		for (int n = 1; n <= 3; n++) {
			int[] d = declared[n - 1];
			startRace(n);
			assertEquals(GameCanvas.GAME_SCREEN, GameCanvas.currentScreen);
			assertTrue(Stage.loaded);
			assertEquals(names[n - 1], Stage.stageName);
			assertEquals(d[0], Stage.mapCols);
			assertEquals(8, Stage.mapRows);
			assertEquals(d[1], Stage.timeLimit);
			// creeping the whole road at speed 3 (2 px a frame, 10 frames a second) runs out of time
			assertTrue(Stage.mapCols * 20 / 2 / 10 > Stage.timeLimit);
			assertEquals(2 * d[2], Stage.platformX.length);
			assertEquals(d[2], Stage.goodsKind.length);
			assertEquals(d[4] * 20, Stage.platformX[0]);
			assertEquals(3 + d[3] / 2, Stage.vehicles.length);
			for (int i = 1; i < Stage.vehicles.length; i++) {
				assertNotNull("stage " + n + " slot " + i, Stage.vehicles[i]);
			}
			// the platform tiles stand at their cells: 'f' (24) for pick-ups, 'g' (25) for drop-offs
			for (int i = 0; i < Stage.platformX.length; i++) {
				int tile = Stage.getBits(Stage.tileGrid[Stage.platformY[i] / 20][Stage.platformX[i] / 20], 8, 0);
				assertEquals(24 + i % 2, tile);
			}
		}
	}

	@Test
	public void textResourceFindsKeysAndValues() {
		TextResource tr = new TextResource("/1.md", "18wheels");
		assertTrue(tr.findKey("stagename"));
		assertEquals("第一关：老城区", tr.getValue());
		assertTrue(tr.findKey("PLATFORM_X"));
		assertEquals("", tr.getValue());
		assertTrue(tr.nextLine());
		assertEquals("30", tr.getValue());
		assertEquals(30, tr.getInt());
		// a line without '=' is never a key, and its value is the whole line
		assertFalse(tr.findKey("30"));
		assertTrue(tr.findKey("DATA"));
		tr.nextLine();
		assertEquals(tr.getLine(), tr.getValue());
		assertEquals(180, tr.getLine().length());
		assertFalse(tr.findKey("NOSUCHKEY"));
	}
}
