/*
 * Checks the main-menu branches: continue without a save, the overwrite prompt on new game, the
 * help paging, the sound setting with its player object, about and more-games text, and the pause
 * while the canvas is hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenuTest {
	@Test
	public void continueNeedsASaveAndNewGameAsksBeforeOverwriting() throws Exception {
		GameScreen game = Phone.menu();
		game.hasSave = false;
		Phone.press(-2, -5);
		Phone.waitFor(2, 3001);
		assertTrue(Phone.frame().contains("没有存档"));
		Phone.press(-7);
		Phone.waitFor(2, 1);
		game.hasSave = true;
		Phone.press(-1, -5);
		Phone.waitFor(2, 4001);
		// Key code 50 is the 2 key in MIDP, answering no to the overwrite prompt.
		Phone.press(50);
		Phone.waitFor(2, 1);
		game.money = 12345;
		// Key code 49, the 1 key, accepts; resetGame then leaves 500 money and no save.
		Phone.press(-5, 49);
		Phone.waitFor(13, -1);
		assertEquals(500, game.money);
		assertFalse(game.hasSave);
	}

	@Test
	public void helpTurnsItsThreePages() throws Exception {
		GameScreen game = Phone.menu();
		Phone.press(-2, -2, -2, -5);
		Phone.waitFor(5, 2);
		assertEquals(3, game.dialog.pageCount);
		assertTrue(Phone.frame().contains("方向键: 朝车头方向加速"));
		Phone.press(-4, -4, -4);
		Phone.waitFor(5, 2);
		// Three presses stop at the last page, index 2, rather than going past it.
		assertEquals(2, game.selection);
		assertTrue(Phone.frame().contains("生涯赛输一场失去一条命"));
		Phone.press(-3);
		Phone.waitFor(5, 2);
		assertTrue(Phone.frame().contains("圈数赛: 跑完规定圈数"));
		Phone.press(-7);
		Phone.waitFor(2, 1);
		// Back from help, the menu highlights help, item 3.
		assertEquals(3, game.selection);
		// 十个空行, 末行没有换行
		game.dialog.loadText("/pages");
		assertEquals(11, game.dialog.pageCount);
	}

	@Test
	public void settingsTurnTheMusicOnAndOff() throws Exception {
		GameScreen game = Phone.menu();
		// Reads the private player field by reflection to see whether sound playback exists.
		Field player = GameScreen.class.getDeclaredField("player");
		player.setAccessible(true);
		game.soundOn = false;
		Phone.press(-2, -2, -5);
		Phone.waitFor(6, 2);
		assertTrue(Phone.frame().contains("声音: < 关 >"));
		Phone.press(-4);
		Phone.waitFor(6, 2);
		assertTrue(game.soundOn);
		assertTrue(Phone.frame().contains("声音: < 开 >"));
		// The sleeps give the sound change time to take effect before the field is read.
		Thread.sleep(300L);
		assertNotNull(player.get(game));
		Phone.press(-3);
		Thread.sleep(300L);
		assertNull(player.get(game));
		Phone.press(-7);
		Phone.waitFor(2, 1);
	}

	@Test
	public void aboutAndMoreGamesShowTheirTextAndGoBack() throws Exception {
		GameScreen game = Phone.menu();
		Phone.press(-2, -2, -2, -2, -5);
		Phone.waitFor(7, 2);
		assertTrue(Phone.frame().contains("版本 1.0.0"));
		Phone.press(-7);
		Phone.waitFor(2, 1);
		Phone.press(-2, -5);
		Phone.waitFor(8, 2);
		assertTrue(Phone.frame().contains("1键: 访问"));
		Phone.press(50);
		Phone.waitFor(2, 1);
		// Back from more games, the menu highlights item 5.
		assertEquals(5, game.selection);
	}

	@Test
	public void hidingTheCanvasPausesUntilAKey() throws Exception {
		GameScreen game = Phone.menu();
		Display.getDisplay(Phone.midlet).setCurrent(new Form("x"));
		// Screen 99 is the pause the game enters once another displayable replaces the canvas.
		Phone.waitFor(99, -1);
		Display.getDisplay(Phone.midlet).setCurrent(game);
		assertTrue(Phone.frame().contains("暂停,按任意键"));
		Phone.press(-5);
		Phone.waitFor(2, 1);
	}
}
