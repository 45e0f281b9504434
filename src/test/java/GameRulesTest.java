import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameRulesTest extends GameTestCase {
	/** Moves a vehicle to (x, y) and gives it a speed, as the program's own update would find it. */
	static Vehicle put(Vehicle v, int x, int y, int speed) {
		v.unmark();
		v.posX = x;
		v.posY = y;
		v.speed = speed;
		return v;
	}

	@Test
	public void mapTilesAndVehiclesBlock() {
		startRace(1);
		Vehicle taxi = Stage.vehicles[1];
		// another vehicle right in front stops the taxi and takes 3 off its speed
		put(Stage.vehicles[2], 140, 40, 0);
		put(taxi, 96, 40, 9);
		taxi.update();
		assertEquals(6, taxi.speed);
		assertEquals(100, taxi.posX); // its front meets the rear of the other at x 112
		// a kind 8 pothole (row 3, column 25) stops a taxi dead
		put(Stage.vehicles[2], 300, 100, 0);
		put(taxi, 480, 60, 9);
		taxi.update();
		assertEquals(0, taxi.speed);
		assertTrue(taxi.posX + 12 < 500);
		// the police car drops a passenger of kind 3 and fines the taxi
		startRace(2);
		taxi = Stage.vehicles[1];
		Vehicle police = null;
		for (int i = 3; i < Stage.vehicles.length; i++) {
			if (Stage.vehicles[i].kind == 37) {
				police = Stage.vehicles[i];
			}
		}
		put(police, 800, 60, 0);
		put(taxi, 756, 60, 9);
		taxi.goods = 3;
		taxi.update();
		assertEquals(0, taxi.goods);
		assertTrue(taxi.fined);
		// any other passenger rides on
		put(taxi, 756, 60, 9);
		taxi.fined = false;
		taxi.goods = 2;
		taxi.update();
		assertEquals(2, taxi.goods);
		assertFalse(taxi.fined);
	}

	@Test
	public void platformWindowNeedsTheRightSpotAndAStop() {
		startRace(1);
		Vehicle taxi = Stage.vehicles[1];
		int pickUp = Stage.platformX[0];
		put(Stage.vehicles[2], 40, 100, 0);
		put(taxi, pickUp - 18, 40, 0);
		taxi.update();
		assertEquals(0, taxi.goods);
		put(taxi, pickUp - 7, 40, 1); // moving forward
		taxi.update();
		assertEquals(0, taxi.goods);
		put(taxi, pickUp - 7, 60, 0); // a row too low
		taxi.update();
		assertEquals(0, taxi.goods);
		put(taxi, pickUp - 17, 40, 0);
		taxi.update();
		assertEquals(Stage.goodsKind[0], taxi.goods);
		assertEquals(GameCanvas.SUB_STATE_5, GameCanvas.subState);
	}

	@Test
	public void paintMapDrawsTheLastVehicleSlot() {
		startRace(1);
		// the last slot's bottom edge in row 7, the last row drawn, so it is the last thing drawn
		put(Stage.vehicles[Stage.vehicles.length - 1], 100, 125, 0);
		GameCanvas.graphics = graphics;
		Stage.paintMap();
		assertEquals(Stage.tileW[43], graphics.getClipWidth()); // a 40 px vehicle, not a 20 px tile
	}

	@Test
	public void winNeedsHalfThePairsBeforeTheRival() {
		assertEquals(850, Stage.scoreFor(40, 3));
		startRace(2); // three pairs: two deliveries needed
		finish(1);
		assertFalse(Stage.won);
		startRace(2);
		finish(2);
		assertTrue(Stage.won);
		startRace(1);
		Stage.vehicles[2].finishScore = 1; // the rival is already through
		finish(2);
		assertEquals(GameCanvas.SUB_STATE_3, GameCanvas.subState);
		assertFalse(Stage.won);
	}

	@Test
	public void recordsAreFoundByTheirLength() {
		RecordStorage.saveRecord("rules", new byte[] { 1, 2 });
		RecordStorage.saveRecord("rules", new byte[] { 3, 4, 5 });
		RecordStorage.saveRecord("rules", new byte[] { 9, 8 });
		assertArrayEquals(new byte[] { 9, 8 }, RecordStorage.loadRecord("rules", 2));
		assertArrayEquals(new byte[] { 3, 4, 5 }, RecordStorage.loadRecord("rules", 3));
		assertFalse(RecordStorage.hasRecord("rules", 4));
		assertNull(RecordStorage.loadRecord("rules", 4));
		assertNull(RecordStorage.loadInts("rules", 4));
		RecordStorage.saveInts("rules", new int[] { -5, 100, 200, 7 });
		assertArrayEquals(new int[] { -5, 100, -56, 7 }, RecordStorage.loadInts("rules", 4));
	}

	@Test
	public void highScoreKeepsThreeBase100Digits() throws Exception {
		toMainMenuWithoutHighScore();
		Stage.saveHighScore(12345);
		assertArrayEquals(new byte[] { 1, 23, 45 }, RecordStorage.loadRecord("最高分", 3));
		Stage.saveHighScore(12344);
		assertEquals(12345, Stage.loadHighScore());
		Stage.saveHighScore(20001);
		assertEquals(20001, Stage.loadHighScore());
		// with no high score record, any score is kept
		RecordStore.deleteRecordStore("最高分");
		Stage.saveHighScore(300);
		assertEquals(300, Stage.loadHighScore());
	}
}
