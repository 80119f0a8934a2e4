/*
 * Drives a single headless MicroEmulator run of the game for the tests. start boots it once and
 * caches the MIDlet and GameScreen in static fields, which later calls read and write. Tests send
 * key codes with press, poll game.screen and game.subState with waitFor, run code on the display's
 * serial event queue with run, and capture painted text with frame. menu, race and put build on
 * these to jump straight into a known state.
 */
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
		// Polls every 25 ms, up to 600 times, so it waits about 15 seconds before the
		// AssertionError below reports the actual and wanted states.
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

	// 在事件线程上执行, 和按键、画面不冲突
	static void run(final Runnable task) throws Exception {
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				task.run();
				done[0] = true;
			}
		});
		// Waits at most about 2 seconds (200 x 10 ms), then returns whether or not the task has
		// run.
		for (int i = 0; i < 200 && !done[0]; ++i) {
			Thread.sleep(10L);
		}
	}

	// 画一帧, 返回画出的字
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
		run(new Runnable() {
			public void run() {
				game.paint(g);
			}
		});
		return texts;
	}

	// 从读取画面进入比赛, 跳过提示
	static Actor[] race(int stage) throws Exception {
		menu();
		game.armor = game.maxArmor;
		game.stage = stage;
		game.screen = 33;
		waitFor(12, 1);
		game.selection = 0;
		waitFor(12, 2);
		return game.scene.actors;
	}

	// 把车放到地图块 (c, r) 的中心
	static void put(final Actor actor, final int c, final int r, final int dir, final int speed) throws Exception {
		run(new Runnable() {
			public void run() {
				// Map tiles are 20 pixels and numbered from 1, so the centre of column c is at (c
				// - 1) * 20 + 10 in map coordinates, and subtracting originX gives actor
				// coordinates; for example, c = 6 gives 110 - originX.
				actor.posX = (c - 1) * 20 + 10 - game.originX;
				actor.posY = (r - 1) * 20 + 10 - game.originY;
				actor.dir = dir;
				actor.speedLevel = speed;
			}
		});
	}
}
