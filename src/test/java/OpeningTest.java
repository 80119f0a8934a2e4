import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class OpeningTest {
	@Test
	public void splashLoadingSoundTitleToMenu() throws Exception {
		GameScreen game = Phone.start();
		assertNotNull(Phone.midlet.menu);
		Phone.waitFor(1, 2);
		assertEquals(null, Phone.midlet.menu);
		Phone.press(-5);
		Phone.waitFor(0, 0);
		Phone.press(-6);
		Phone.waitFor(54, 1);
		assertEquals(true, game.soundOn);
		Phone.press(-5);
		Phone.waitFor(2, 1);
		assertEquals(0, game.selection);
		Phone.press(-2);
		Thread.sleep(100L);
		assertEquals(1, game.selection);
		int[] rgb = Phone.frame();
		assertEquals(0xC04000, rgb[(70 + 28) * 240 + 75] & 0xFFFFFF);
	}
}
