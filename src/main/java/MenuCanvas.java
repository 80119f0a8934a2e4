/*
 * Shows a black title screen with centred white text, then hands the display to the game screen
 * after two seconds or the first key press. Whichever comes first switches screens and starts the
 * game thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// 开场画面: 片刻或按键后进入游戏
final class MenuCanvas extends Canvas implements Runnable {
	private Midlet midlet;

	public MenuCanvas(Midlet midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
	}

	protected final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(0xFFFFFF);
		// Anchor 0x21 is HCENTER|BOTTOM, so the text's bottom edge sits on the vertical centre.
		graphics.drawString("狂飙赛车", this.getWidth() / 2, this.getHeight() / 2, 0x21);
	}

	protected final void showNotify() {
		new Thread(this).start();
	}

	public final void run() {
		try {
			Thread.sleep(2000L);
		} catch (InterruptedException ignored) {
		}
		this.close();
	}

	protected final void keyPressed(int key) {
		this.close();
	}

	// 显示游戏画面并启动游戏线程
	private synchronized void close() {
		// Clearing menu makes later calls do nothing, so the game thread starts only once.
		if (this.midlet.menu == this) {
			this.midlet.menu = null;
			Display.getDisplay(this.midlet).setCurrent(this.midlet.game);
			this.midlet.game.thread.start();
		}
	}
}
