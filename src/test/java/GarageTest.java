/*
 * Drives the garage hub and checks the shop's prices and saving, the stats panel, and the
 * free-race settings, plus the item that each screen highlights on return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class GarageTest {
	/**
	 * Forces hasSave so continue opens the garage instead of the no-save box.
	 */
	private static GameScreen hub() throws Exception {
		GameScreen game = Phone.menu();
		game.hasSave = true;
		Phone.press(-2, -5);
		Phone.waitFor(14, 1);
		return game;
	}

	@Test
	public void theShopSellsAnEngineAndRefusesWithoutMoney() throws Exception {
		GameScreen game = hub();
		game.money = 1000;
		Phone.press(-2, -5);
		Phone.waitFor(19, 2);
		Phone.press(-5);
		Phone.waitFor(19, 12);
		Phone.press(-5);
		Phone.waitFor(19, 12);
		assertEquals(1, game.upgradeOne);
		// The first engine level costs (0 + 1) * 400, leaving 600.
		assertEquals(600, game.money);
		assertTrue(Phone.frame().contains("购买成功"));
		Phone.press(-5);
		Phone.waitFor(19, 12);
		assertEquals(1, game.upgradeOne);
		assertEquals(600, game.money);
		// The next level costs 800, more than the 600 left, so nothing changes.
		assertTrue(Phone.frame().contains("金钱不足"));
		game.money = 0;
		// Reloading the save restores 600, which shows the purchase was written.
		game.loadGame();
		assertEquals(600, game.money);
		Phone.press(-7, -7);
		Phone.waitFor(14, 1);
		// goBack returns from the shop with item 1, the shop entry, highlighted.
		assertEquals(1, game.selection);
	}

	@Test
	public void statsPanelShowsTheSavedValues() throws Exception {
		GameScreen game = hub();
		game.money = 4321;
		game.levelUnlocked[0] = 1;
		Phone.press(-4, -5);
		Phone.waitFor(20, 2);
		List<String> texts = Phone.frame();
		assertTrue(texts.contains("金钱 4321"));
		assertTrue(texts.contains("已过关 1/6"));
		assertTrue(texts.contains("装甲 " + game.armor + "/" + game.maxArmor));
		Phone.press(-7);
		Phone.waitFor(14, 1);
		// The garage highlights the stats entry, index 3.
		assertEquals(3, game.selection);
	}

	@Test
	public void aFreeRaceIsSetUpWithItsLapsAndRivals() throws Exception {
		GameScreen game = hub();
		game.upgradeOne = 2;
		Phone.press(-4, -2, -5);
		Phone.waitFor(21, 1);
		Phone.press(-4, -2, -4, -4, -5);
		Phone.waitFor(12, 1);
		assertEquals(11, game.stage);
		assertEquals(11, game.raceKind);
		// The options set here give lapOption + 2 = 3 laps and rivalOption + 1 = 3 rivals.
		assertEquals(3, game.lapTarget);
		assertEquals(3, game.enemyCount);
		assertEquals(2, game.engineLevel);
	}
}
