import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 场景: 画出每个画面, 跑比赛
final class GameScreen2 {
	private GameScreen game;
	public Actor[] actors = new Actor[6];
	public int titleVariant;
	public int upgradeSelection;
	public int leftSoftKeyAnchor = Graphics.BOTTOM | Graphics.LEFT;
	public int rightSoftKeyAnchor = Graphics.BOTTOM | Graphics.RIGHT;
	private Image buffer;  // 菜单背景
	private static final String[] MENU_ITEMS = {"新游戏", "继续游戏", "设置", "帮助", "关于", "更多游戏", "退出"};
	private static final byte[] MENU_SCREENS = {13, 14, 6, 5, 7, 8, 16};

	public GameScreen2(GameScreen game) {
		this.game = game;
	}

	// 读取全部图片: 车 0..47, 特效 57..72, 地图块 100..104, 标题 150..152
	private void loadImages() {
		for (int i = 0; i < 48; ++i) {
			DigitRenderer.loadImage(i / 8, i, "/car");
		}
		for (int i = 0; i < 8; ++i) {
			DigitRenderer.loadImage(0, 57 + i, "/fx");      // 氮气火焰
		}
		DigitRenderer.loadImage(1, 65, "/fx");              // 导弹
		for (int i = 0; i < 3; ++i) {
			DigitRenderer.loadImage(2, 66 + i, "/fx");      // 爆炸
		}
		DigitRenderer.loadImage(2, 88, "/fx");
		for (int i = 0; i < 4; ++i) {
			DigitRenderer.loadImage(3, 69 + i, "/fx");      // 地雷
		}
		this.loadTiles();
		for (int i = 0; i < 3; ++i) {
			DigitRenderer.loadImage(i, 150 + i, "/title");
		}
	}

	// 地图块: 路 0, 机关 1, 墙 2, 起终点线 3, 景物 4
	private void loadTiles() {
		for (int i = 0; i < 5; ++i) {
			DigitRenderer.loadImage(i, 100 + i, "/tile");
		}
	}

	// 菜单背景
	public final void createBuffer() {
		int w = this.game.screenWidth;
		int h = this.game.screenHeight;
		this.buffer = Image.createImage(w, h);
		Graphics bg = this.buffer.getGraphics();
		DigitRenderer.fillGradient(bg, 0, 0, w, h, 0x203080, 0x000010);
		bg.drawImage(this.game.backImage, w / 2, h / 2, 3);
	}

	private void drawBack(Graphics g, String title) {
		if (this.buffer == null) {
			DigitRenderer.fillColorRect(g, 0, 0, this.game.screenWidth, this.game.screenHeight, 0);
		} else {
			g.drawImage(this.buffer, 0, 0, 20);
		}
		this.game.hud.drawShadowString(g, this.game.centerX, 12, title, 17, 0xFFDD00, 0);
	}

	private void text(Graphics g, String str, int y, int color) {
		this.game.hud.drawString(g, this.game.centerX, y, str, 17, color);
	}

	// 画面1: 读取图片和存档
	public final void updateScreen(Graphics g) {
		DigitRenderer.fillColorRect(g, 0, 0, this.game.screenWidth, this.game.screenHeight, 0);
		switch (this.game.subState) {
			case 0:
				if (this.game.frameCounter > 0) {
					this.loadImages();
					this.game.loadGame();
					this.createBuffer();
					this.game.subState = 2;
				}
				this.game.hud.drawLoading(g, this.game.screenWidth, this.game.screenHeight / 2, this.game.frameCounter);
				return;
			case 2:
				this.text(g, "按确定键继续", this.game.screenHeight / 2, 0xFFFFFF);
				return;
			case 3:
				this.game.screen = 0;
				return;
			default:
				return;
		}
	}

	// 画面0: 是否开启声音
	public static void drawMusicPrompt(Graphics g) {
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.drawString("是否开启声音?", w / 2, h / 2, 0x21);
		g.drawString("是", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("否", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// 画面54: 标题
	public final void paintTitle(Graphics g) {
		DigitRenderer.fillColorRect(g, 0, 0, this.game.screenWidth, this.game.screenHeight, 0);
		DigitRenderer.draw(150 + this.titleVariant, g, this.game.centerX, this.game.screenHeight / 2, 3);
		this.game.hud.drawShadowString(g, this.game.centerX, 40, "狂飙赛车", 17, 0xFFDD00, 0);
		switch (this.game.subState) {
			case 0:
				this.game.subState = 1;
				return;
			case 1:
				if ((this.game.frameCounter & 8) == 0) {
					this.text(g, "按任意键开始", this.game.screenHeight - 40, 0xFFFFFF);
				}
				return;
			case 1000:
				this.game.previousMenu = 0;
				this.game.screen = 2;
				return;
			default:
				return;
		}
	}

	// 面板和两行字
	private void box(Graphics g, String line1, String line2) {
		DigitRenderer.fillColorRect(g, 20, 110, this.game.screenWidth - 40, 70, 0x000040);
		DigitRenderer.drawOutline(g, 20, 110, this.game.screenWidth - 40, 70, 0xFFFFFF);
		this.text(g, line1, 125, 0xFFFFFF);
		this.text(g, line2, 150, 0xFFDD00);
	}

	// 文本页: 0 读取, 1 画, 2 等按键
	private void drawText(Graphics g, String title, String fileName, int firstPage) {
		if (this.game.subState == 0) {
			this.game.dialog.loadText(fileName);
			this.game.selection = firstPage;
		}
		if (this.game.subState < 2) {
			this.game.subState = 2;
		}
		this.drawBack(g, title);
		this.game.dialog.drawLines(g, this.game.selection, 0xFFFFFF, this.game.centerX, 50, 14, false);
	}

	// 画面2: 主菜单
	public final void paintMenu(Graphics g) {
		GameScreen game = this.game;
		this.drawBack(g, "狂飙赛车");
		for (int i = 0; i < 7; ++i) {
			int y = 70 + i * 28;
			if (i == game.selection) {
				DigitRenderer.fillColorRect(g, game.centerX - 50, y - 3, 100, 22, 0xC04000);
			}
			this.text(g, MENU_ITEMS[i], y, 0xFFFFFF);
		}
		switch (game.subState) {
			case 0:
				game.selection = game.previousMenu;
				game.subState = 1;
				return;
			case 1000:
				game.previousMenu = game.selection;
				if (game.selection == 0) {
					game.subState = game.hasSave ? 4001 : 5000;
				} else if (game.selection != 1) {
					game.screen = MENU_SCREENS[game.selection];
				} else if (game.hasSave) {
					game.previousMenu = 0;
					game.screen = 14;
				} else {
					game.subState = 3001;
				}
				return;
			case 3001:
				this.box(g, "没有存档", "按任意软键返回");
				return;
			case 4001:
				this.box(g, "覆盖原有存档?", "1键 是   2键 否");
				return;
			case 5000:
				game.resetGame();
				game.screen = 13;
				return;
			default:
				return;
		}
	}

	private void backToMenu(int subState, int item) {
		if (this.game.subState == subState) {
			this.game.previousMenu = item;
			this.game.screen = 2;
		}
	}

	// 画面5: 帮助, 三页
	public final void paintHelp(Graphics g) {
		this.drawText(g, "帮助", "/help", 0);
		this.text(g, "< " + (this.game.selection + 1) + "/" + this.game.dialog.pageCount + " >", 270, 0xFFDD00);
		this.backToMenu(1000, 3);
	}

	// 画面6: 设置
	public final void drawSettings(Graphics g) {
		if (this.game.subState == 0) {
			this.game.selection = 0;
		}
		if (this.game.subState < 2) {
			this.game.subState = 2;
		}
		this.drawBack(g, "设置");
		DigitRenderer.fillColorRect(g, this.game.centerX - 60, 97, 120, 22, 0xC04000);
		this.text(g, "声音: < " + (this.game.soundOn ? "开" : "关") + " >", 100, 0xFFFFFF);
		this.text(g, "左右键切换", 140, 0xC0C0C0);
		this.backToMenu(999, 2);
	}

	// 画面7: 关于
	public final void drawAbout(Graphics g) {
		this.drawText(g, "关于", "/about", 0);
		this.backToMenu(1000, 4);
	}

	// 画面8: 更多游戏
	public final void drawRecommend(Graphics g) {
		this.drawText(g, "更多游戏", "/about", 1);
		this.backToMenu(1000, 5);
	}

	// 画面16: 退出
	public final void drawExitPrompt(Graphics g) {
		if (this.game.subState == 0) {
			this.game.exitPage = 0;
			this.game.subState = 1;
		}
		this.drawBack(g, "退出");
		this.box(g, this.game.exitPage == 0 ? "退出游戏?" : "看看更多游戏?", "");
		this.game.hud.drawString(g, 2, this.game.screenHeight - 2, "是", Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
		this.game.hud.drawString(g, this.game.screenWidth - 2, this.game.screenHeight - 2, "否", Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF);
	}

	public final void paintState(Graphics g) {
	}

	public final void turn(int d) {
	}

	public final void initScene() {
	}

	public final void drawCarSelect(Graphics g) {
	}

	public final void drawModeSelect(Graphics g) {
	}

	public final void drawUpgradeStep(Graphics g) {
	}

	public final void drawStatsPanel(Graphics g) {
	}

	public final void drawStats(Graphics g) {
	}

	public final void paint(Graphics g) {
	}

	public final void advanceLoading(Graphics g) {
	}

	public final void drawMissionStep(Graphics g) {
	}

	public final void updateMenu(Graphics g) {
	}

	public final void drawStage(Graphics g) {
	}

	public final void paintState2(Graphics g) {
	}

	public final void paintDialog(Graphics g) {
	}
}
