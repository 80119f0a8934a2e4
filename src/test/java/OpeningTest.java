/*
 * Boots the game headlessly and walks it from start-up through the continue prompt and the sound
 * question to the main menu, checking the screen states, the sound flag and the menu texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpeningTest {
	@Test
	public void splashLoadingSoundTitleToMenu() throws Exception {
		GameScreen game = Phone.start();
		assertNotNull(Phone.midlet.menu);
		Phone.waitFor(1, 2);
		assertEquals(null, Phone.midlet.menu);
		assertTrue(Phone.frame().contains("按确定键继续"));
		Phone.press(-5);
		Phone.waitFor(0, 0);
		assertTrue(Phone.frame().contains("是否开启声音?"));
		Phone.press(-6);
		Phone.waitFor(54, 1);
		assertEquals(true, game.soundOn);
		Phone.press(-5);
		Phone.waitFor(2, 1);
		assertEquals(0, game.selection);
		// Together these three presses move the selection from 0 to 1.
		Phone.press(-2, -2, -1);
		assertEquals(1, game.selection);
		assertTrue(Phone.frame().containsAll(java.util.Arrays.asList("新游戏", "继续游戏", "设置", "帮助", "关于", "更多游戏", "退出")));
	}
}
