/*
 * Plays the career through the emulated phone: key presses go in, and waitFor checks the screen
 * and subState numbers that GameScreen2 uses. The first test starts a new game, picks a car, wins
 * stage 0 and reads the prize and story, then restarts loading to show the progress came back from
 * the save. The second test wrecks the car twice to spend both lives and reach game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
	@Test
	public void newGameThroughStageZeroIsSavedAndContinuedAfterARestart() throws Exception {
		GameScreen game = Phone.menu();
		Phone.press(-5);
		Phone.waitFor(13, 1);
		Phone.press(-4, -5);
		Phone.waitFor(50, 2);
		assertEquals(1, game.savedValues[0]);
		assertTrue(Phone.frame().contains("城市地下赛车联盟"));
		Phone.press(-5, -5);
		Phone.waitFor(37, -1);
		Phone.waitFor(35, -1);
		assertTrue(Phone.frame().contains("跑完2圈 进入前三名"));
		Phone.waitFor(12, 1);
		// A non-negative selection skips the hint box, so the countdown starts.
		game.selection = 0;
		Phone.waitFor(12, 2);
		Actor player = game.scene.actors[0];
		// setupRace gives the player set (1 + 0) % 6 = 1, the car chosen above.
		assertEquals(1, player.spriteSet);
		// Puts the player on the final lap of the 2-lap stage so the race can finish quickly.
		player.laps = 1;
		player.checkpoints = 4;
		Phone.put(player, 6, 26, 0, 1);
		Phone.waitFor(22, 50);
		assertEquals(0, game.raceResult);
		assertTrue(Phone.frame().contains("1.  玩家"));
		// 1200 is the 500 left by resetGame plus the stage-0 first-place prize of 500 + (2 - 0) *
		// 100.
		assertEquals(1200, game.money);
		assertEquals(1, game.levelUnlocked[0]);
		Phone.press(-5);
		Phone.waitFor(22, 100);
		Phone.press(-5);
		Phone.waitFor(22, 503);
		assertTrue(Phone.frame().contains("你在新人赛中脱颖而出"));
		Phone.press(-5);
		Phone.waitFor(14, 1);
		assertTrue(Phone.frame().contains("下一关: 第2关"));

		// Clears the values in memory; returning to the loading screen runs loadGame, so the
		// asserts below prove they were saved.
		game.money = 0;
		game.levelUnlocked[0] = 0;
		game.savedValues[0] = 0;
		game.screen = 1;
		Phone.waitFor(1, 2);
		Phone.press(-5, -7, -5);
		Phone.waitFor(2, 1);
		Phone.press(-2, -5);
		Phone.waitFor(14, 1);
		assertEquals(1200, game.money);
		assertEquals(1, game.levelUnlocked[0]);
		assertEquals(1, game.savedValues[0]);
	}

	@Test
	public void aLostStageCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
		GameScreen game = Phone.menu();
		game.lives = 2;
		Phone.race(0);
		// Zero armor wrecks the player in race, and the result screen shows the wrecked title.
		game.armor = 0;
		Phone.waitFor(22, 50);
		assertTrue(Phone.frame().contains("赛车报废"));
		Phone.press(-5, -5);
		Phone.waitFor(14, 1);
		assertEquals(1, game.lives);
		assertEquals(game.maxArmor, game.armor);
		Phone.race(0);
		game.armor = 0;
		Phone.waitFor(22, 50);
		Phone.press(-5, -5);
		Phone.waitFor(49, -1);
		assertTrue(Phone.frame().contains("游戏结束"));
		Phone.waitFor(2, 1);
		// resetGame on game over restores 3 lives and clears hasSave.
		assertEquals(3, game.lives);
		assertFalse(game.hasSave);
	}
}
