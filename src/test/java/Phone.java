import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// 测试用: MicroEmulator 无界面启动游戏, 按键, 读画面上的字
final class Phone {
	static Midlet midlet;
	static GameScreen game;

	static GameScreen start() throws Exception {
		if (game == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "Midlet"});
			midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
			game = midlet.game;
		}
		return game;
	}

	// 到主菜单: 第一次按键走过开场
	static GameScreen menu() throws Exception {
		if (game == null) {
			start();
			waitFor(1, 2);
			press(-5);
			waitFor(0, 0);
			press(-7);
			waitFor(54, 1);
			press(-5);
		} else {
			game.previousMenu = 0;
			game.subState = 0;
			game.screen = 2;
		}
		waitFor(2, 1);
		return game;
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			Thread.sleep(120L);
		}
	}

	// 等到画面和子状态(-1 为任意)都到了
	static void waitFor(int screen, int subState) throws Exception {
		for (int i = 0; i < 600 && !at(screen, subState); ++i) {
			Thread.sleep(25L);
		}
		if (!at(screen, subState)) {
			throw new AssertionError("screen " + game.screen + "/" + game.subState + ", want " + screen + "/" + subState);
		}
	}

	private static boolean at(int screen, int subState) {
		return game.screen == screen && (subState < 0 || game.subState == subState);
	}

	// 在事件线程上画一帧, 返回画出的字
	static List<String> frame() throws Exception {
		final List<String> texts = new ArrayList<String>();
		J2SEMutableImage image = new J2SEMutableImage(240, 320);
		Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, 240, 320);
		final Graphics g = new J2SEDisplayGraphics(awt, image) {
			public void drawString(String str, int x, int y, int anchor) {
				texts.add(str);
				super.drawString(str, x, y, anchor);
			}
		};
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				game.paint(g);
				done[0] = true;
			}
		});
		for (int i = 0; i < 200 && !done[0]; ++i) {
			Thread.sleep(10L);
		}
		return texts;
	}
}
