/*
 * Creates the game screen and the menu canvas at construction and shows the menu on start, showing
 * the game screen only when no menu exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	protected MenuCanvas menu;
	protected GameScreen game;
	private Display display = Display.getDisplay(this);

	public Midlet() {
		game = new GameScreen(this);
		menu = new MenuCanvas(this);
	}

	protected void startApp() {
		if (menu != null) {
			display.setCurrent(menu);
		} else
			display.setCurrent(game);
	}

	protected void destroyApp(boolean flag) {
	}

	protected void pauseApp() {
	}
}
