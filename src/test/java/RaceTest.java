/*
 * Plays races in the shared headless game through Phone and checks the race rules: a full free
 * race steered by direction tiles, lap counting through ordered checkpoints, wall damage and the
 * wrong-way warning, missile and mine hits, wrecking at zero armor, duel endings and the in-race
 * menu. The GameScreen and its state carry over between tests, so each test re-enters through
 * Phone.menu or Phone.race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class RaceTest {
	// 按方向块自动驾驶, 跑完自由赛
	@Test
	public void freeRaceDrivenByKeysToTheResult() throws Exception {
		GameScreen game = Phone.menu();
		game.stage = 11;
		game.lapOption = 0;
		game.rivalOption = 4;
		game.screen = 33;
		Phone.waitFor(12, 1);
		assertTrue(Phone.frame().contains("方向键驾驶 5键氮气"));
		Phone.press(-5);
		Thread.sleep(1200L);
		Phone.press(-5);
		Thread.sleep(800L);
		Phone.press(-5);
		Phone.waitFor(12, 2);
		assertEquals(5, game.enemyCount);
		Actor player = game.scene.actors[0];
		int want = game.lineDir;  // 线和检查点上照最后一块方向块开
		for (int i = 0; i < 1000 && game.screen == 12; ++i) {
			// Reverses Phone.put: it adds the origin back, divides by the 20-pixel tile size, adds
			// 1 for the 1-based column and row, and indexes the row-major tile array; for example,
			// map x 110 gives column 6.
			int tile = game.dialog.tiles[(player.posX + game.originX) / 20 + 1 + ((player.posY + game.originY) / 20 + 1) * game.dialog.width];
			// Only tile values 1 to 8 name a direction (the value minus 1, so 0 to 7); any other
			// tile keeps the last wanted direction.
			want = tile > 0 && tile < 9 ? tile - 1 : want;
			if (want != player.dir || player.speedLevel < player.targetSpeed) {
				// Directions share keys in pairs, so want 0 and 1 both press -1, and want 6 and 7
				// both press -3.
				Phone.press(new int[] {-1, -1, -4, -4, -2, -2, -3, -3}[want]);
			} else {
				Thread.sleep(60L);
			}
		}
		Phone.waitFor(22, -1);
		// Two laps are expected, the finish-order entry at the player's place must be actor 0, and
		// raceResult is 0 only for the first three places.
		assertEquals(2, player.laps);
		assertEquals(0, game.finishOrder[game.playerPlace]);
		assertEquals(game.playerPlace < 3 ? 0 : 1, game.raceResult);
	}

	@Test
	public void aLapCountsOnlyAfterTheCheckpointsInOrder() throws Exception {
		final Actor player = Phone.race(11)[0];
		Phone.put(player, 6, 25, 0, 1);
		Thread.sleep(300L);
		assertEquals(0, player.laps);
		Runnable cooled = new Runnable() {
			public void run() {
				player.cooldown = false;
			}
		};
		// 停在后面的检查点上不算
		for (int i = 0; i < 4; ++i) {
			Phone.run(cooled);
			Phone.put(player, 10, 49, 6, 0);
			Thread.sleep(300L);
		}
		assertEquals(0, player.checkpoints);
		// Each row holds a column, a row and a heading; visiting the rows in this order, ending on
		// the start tile (6, 25), completes exactly one lap.
		int[][] checkpoints = {{16, 6, 2}, {37, 15, 4}, {37, 44, 4}, {10, 49, 6}, {6, 25, 0}};
		for (int[] at : checkpoints) {
			Phone.run(cooled);
			Phone.put(player, at[0], at[1], at[2], 1);
			Thread.sleep(300L);
		}
		assertEquals(1, player.laps);
		assertEquals(1, Phone.game.lapCount);
	}

	@Test
	public void wallsBounceAndDamageAndWrongWayIsShown() throws Exception {
		GameScreen game = Phone.menu();
		Actor player = Phone.race(11)[0];
		Phone.put(player, 6, 20, 4, 0);
		Thread.sleep(300L);
		assertTrue(game.wrongWay);
		assertTrue(Phone.frame().contains("逆行!"));
		int armor = game.armor;
		Phone.put(player, 8, 20, 2, 4);
		Thread.sleep(800L);
		// One wall hit at speed level 4 costs exactly 2 armor, and the wrong-way flag is off again
		// at the new heading.
		assertEquals(armor - 2, game.armor);
		assertTrue(player.posX + 120 < 8 * 20);
		assertFalse(game.wrongWay);
	}

	@Test
	public void missilesAndMinesHit() throws Exception {
		GameScreen game = Phone.menu();
		final Actor[] cars = Phone.race(11);
		Phone.put(cars[0], 6, 40, 0, 0);
		Phone.put(cars[1], 6, 36, 0, 0);
		game.weaponOneCount = 2;
		int missiles = 2;
		int armor = game.armor;
		int fuel = game.fuel;
		// With the rival four rows away in the same column, one press of key 49 uses one missile
		// and records one rival hit.
		Phone.press(49);
		Thread.sleep(300L);
		assertEquals(missiles - 1, game.weaponOneCount);
		assertEquals(1, game.rivalHits);
		Phone.run(new Runnable() {
			public void run() {
				// Plants the rival's mine on the player's position with its timer at zero; after
				// 800 ms it has cost 3 fuel and 3 armor.
				cars[1].mineActive = true;
				cars[1].mineTicks = 0;
				cars[1].mineX = cars[0].posX;
				cars[1].mineY = cars[0].posY;
			}
		});
		Thread.sleep(800L);
		assertEquals(fuel - 3, game.fuel);
		assertEquals(armor - 3, game.armor);
		// 没打中的导弹飞满时间后从第一帧爆炸画起
		final List<Image> drawn = new ArrayList<Image>();
		J2SEMutableImage image = new J2SEMutableImage(240, 320);
		final Graphics g = new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
			public void drawImage(Image img, int x, int y, int anchor) {
				drawn.add(img);
			}
		};
		Phone.run(new Runnable() {
			public void run() {
				cars[1].projectileActive = true;
				cars[1].projStage = 0;
				cars[1].projTicks = 20;
				cars[1].projX = cars[0].posX;
				cars[1].projY = cars[0].posY;
				cars[1].drawProjectile(g);
				cars[1].drawProjectile(g);
			}
		});
		// images is a private static array, so it is read by reflection; the second image drawn
		// must be entry 66 of that array.
		Field images = DigitRenderer.class.getDeclaredField("images");
		images.setAccessible(true);
		assertSame(((Image[]) images.get(null))[66], drawn.get(1));
	}

	@Test
	public void noArmorWrecksTheCar() throws Exception {
		GameScreen game = Phone.menu();
		Phone.race(11);
		game.armor = 0;
		Phone.waitFor(22, -1);
		assertEquals(1, game.raceResult);
	}

	@Test
	public void duelsEndAtTheLineOrAfterThreeHits() throws Exception {
		GameScreen game = Phone.menu();
		Actor[] cars = Phone.race(2);
		// Stage 2 starts a duel (raceKind 12): the player reaching the start tile wins, the rival
		// reaching it loses, and setting rivalHits to 3 also ends in a win.
		assertEquals(12, game.raceKind);
		Phone.put(cars[0], 6, 25, 0, 1);
		Phone.waitFor(22, -1);
		assertEquals(0, game.raceResult);
		cars = Phone.race(4);
		Phone.put(cars[1], 6, 25, 0, 0);
		Phone.waitFor(22, -1);
		assertEquals(1, game.raceResult);
		Phone.race(4);
		game.rivalHits = 3;
		Phone.waitFor(22, -1);
		assertEquals(0, game.raceResult);
	}

	@Test
	public void raceMenuHelpSoundPauseAndQuit() throws Exception {
		GameScreen game = Phone.menu();
		Phone.race(11);
		Phone.press(-6);
		// The in-race menu stays on screen 12 and steps through subStates 4000, 4020, 5000 and
		// 6000; the final exit lands on screen 14 with dialog.tiles set to null.
		Phone.waitFor(12, 4000);
		Phone.press(-2, -5);
		Phone.waitFor(12, 4020);
		assertTrue(Phone.frame().contains("方向键: 朝车头方向加速"));
		Phone.press(-7);
		Phone.waitFor(12, 4000);
		Thread.sleep(200L);
		assertFalse(game.needsReload);
		boolean sound = game.soundOn;
		Phone.press(-2, -5, -5, -7);
		assertEquals(!sound, game.soundOn);
		Phone.press(-7, 35);
		Phone.waitFor(12, 5000);
		Phone.press(-5);
		Phone.waitFor(12, 2);
		Phone.press(42, -1, -5);
		Phone.waitFor(12, 6000);
		Phone.press(-6);
		Phone.waitFor(14, -1);
		assertNull(game.dialog.tiles);
	}
}
