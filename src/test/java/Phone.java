import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// 测试用: MicroEmulator 无界面启动游戏, 按键, 等画面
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

	static void press(int... keys) {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		}
	}

	// 等到画面和子状态都到了
	static void waitFor(int screen, int subState) throws Exception {
		for (int i = 0; i < 400 && (game.screen != screen || game.subState != subState); ++i) {
			Thread.sleep(25L);
		}
		if (game.screen != screen || game.subState != subState) {
			throw new AssertionError("screen " + game.screen + "/" + game.subState + ", want " + screen + "/" + subState);
		}
	}

	// 在事件线程上画一帧, 返回画面
	static int[] frame() throws Exception {
		final Image image = Image.createImage(240, 320);
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				game.paint(image.getGraphics());
				done[0] = true;
			}
		});
		for (int i = 0; i < 200 && !done[0]; ++i) {
			Thread.sleep(10L);
		}
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}
}
