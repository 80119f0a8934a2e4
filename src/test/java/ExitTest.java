/*
 * Checks the two-step exit prompt: a first answer of -7 returns to the menu, while -6 turns to the
 * more-games question, and -7 there closes the MIDlet.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksTwiceThenCloses() throws Exception {
		Phone.menu();
		Phone.press(-1, -5);
		Phone.waitFor(16, 1);
		assertTrue(Phone.frame().contains("退出游戏?"));
		Phone.press(-7);
		Phone.waitFor(2, 1);
		Phone.press(-2, -2, -2, -2, -5);
		Phone.waitFor(16, 1);
		Phone.press(-6);
		// The page change does not alter screen or subState, so the test sleeps instead of calling
		// waitFor.
		Thread.sleep(100L);
		assertTrue(Phone.frame().contains("看看更多游戏?"));
		Phone.press(-7);
		Thread.sleep(500L);
		// The MIDlet is no longer the current one once the game has closed.
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
