/*
 * Draws every screen of the racing game and runs its per-frame logic through the shared GameScreen
 * fields. Each public paint or draw method handles one screen number (named in its comment). It
 * reads game.subState and moves the game on by writing a new screen or subState value back. The
 * screens chain in this order: loading, title, main menu, car select, story, stage banner,
 * mission, track loading, race and result, and then the garage hub with its shop, stats and
 * free-race setup. setupRace fills the race fields and the six actors from STAGES or from the
 * free-race options, and paintRace then calls race and drawRace on each frame. Many screens use
 * subState 0 to set up and subState 1000 to act on the highlighted selection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 场景: 画出每个画面, 跑比赛
final class GameScreen2 {
	private GameScreen game;
	/**
	 * Index 0 is the player and 1..5 are rivals, of which only 1..enemyCount race; actor 1 is the
	 * rival used for rivalNear and the duel checks.
	 */
	public Actor[] actors = new Actor[6];
	public int titleVariant;
	/**
	 * drawShop reads this as upgradeSelection / 10 - 1 to pick the group passed to buy, so values
	 * 13, 23 and 33 give groups 0, 1 and 2.
	 */
	public int upgradeSelection;
	public int leftSoftKeyAnchor = Graphics.BOTTOM | Graphics.LEFT;
	public int rightSoftKeyAnchor = Graphics.BOTTOM | Graphics.RIGHT;
	private Image buffer;  // 菜单背景
	private static final String[] MENU_ITEMS = {"新游戏", "继续游戏", "设置", "帮助", "关于", "更多游戏", "退出"};
	/**
	 * Runs parallel to MENU_ITEMS; paintMenu only indexes it for items 2 and up, since new game
	 * and continue have their own branches.
	 */
	private static final byte[] MENU_SCREENS = {13, 14, 6, 5, 7, 8, 16};
	private static final String[] CAR_NAMES = {"红色闪电", "蓝色旋风", "绿色猎豹"};
	private static final String[] HUB_ITEMS = {"生涯赛", "改装店", "自由赛", "赛车状态"};
	/**
	 * Runs parallel to HUB_ITEMS in garage grid order: career story, shop, free race, stats.
	 */
	private static final byte[] HUB_SCREENS = {50, 19, 21, 20};
	private static final String[] SHOP_GROUPS = {"赛车部件", "道具", "修理"};
	private static final String[] SHOP_ITEMS = {"引擎", "车身", "轮胎", "氮气", "导弹", "地雷", "装甲", "燃油", "护盾"};
	/**
	 * Flat prices of the three consumables in shop group 1, by item index.
	 */
	private static final int[] ITEM_PRICES = {150, 200, 150};
	private String message = "";  // 改装店提示
	private static final String[] RACE_MENU = {"继续", "帮助", "声音", "退出"};
	/**
	 * paintRace shows HINTS[-1 - selection] while selection is negative, so selection -1 shows the
	 * first hint.
	 */
	private static final String[] HINTS = {"方向键驾驶 5键氮气", "自由赛: 跑完全部圈数", "对决: 注意对手1"};
	// 生涯六关: 比赛种类, 对决方式, 圈数, 对手数, 道具频率
	private static final byte[][] STAGES = {{11, 0, 2, 3, 1}, {10, 0, 0, 5, 0}, {12, 1, 0, 2, 2}, {11, 0, 3, 5, 3}, {12, 0, 0, 3, 3}, {11, 0, 3, 5, 5}};

	public GameScreen2(GameScreen game) {
		this.game = game;
	}

	// 读取全部图片: 车 0..47, 特效 57..72, 地图块 100..104, 标题 150..152
	private void loadImages() {
		// Loads 48 car frames, six sprite sets of eight directions, so an id is spriteSet * 8 +
		// dir as drawRace uses it; for example set 1 facing 3 is id 11.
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
		// Tiles have their own loader so paintRace can reload just them after the in-race help
		// releases ids 100..104.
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
		// A full-screen offscreen image lets drawBack copy one bitmap instead of repainting the
		// gradient on every frame.
		this.buffer = Image.createImage(w, h);
		Graphics bg = this.buffer.getGraphics();
		DigitRenderer.fillGradient(bg, 0, 0, w, h, 0x203080, 0x000010);
		// Anchor 3 is HCENTER | VCENTER in MIDP, which centres the back image.
		bg.drawImage(this.game.backImage, w / 2, h / 2, 3);
	}

	private void drawBack(Graphics g, String title) {
		if (this.buffer == null) {
			DigitRenderer.fillColorRect(g, 0, 0, this.game.screenWidth, this.game.screenHeight, 0);
		} else {
			g.drawImage(this.buffer, 0, 0, 20);
		}
		// 17 is HCENTER | TOP, so the title is centred horizontally with its top at y 12.
		this.game.hud.drawShadowString(g, this.game.centerX, 12, title, 17, 0xFFDD00, 0);
	}

	private void text(Graphics g, String str, int y, int color) {
		this.game.hud.drawString(g, this.game.centerX, y, str, 17, color);
	}

	// 画面1: 读取图片和存档
	public final void paintLoading(Graphics g) {
		DigitRenderer.fillColorRect(g, 0, 0, this.game.screenWidth, this.game.screenHeight, 0);
		switch (this.game.subState) {
			case 0:
				// Waiting until frameCounter passes 0 lets the first frame show the loading bar
				// before the slow loading runs inside a later paint call.
				if (this.game.frameCounter > 0) {
					for (int i = 0; i < 6; ++i) {
						// The six actors are created once here and reused by every race through
						// setupRace's reset.
						this.actors[i] = new Actor(this.game, i);
					}
					this.loadImages();
					this.game.loadGame();
					this.createBuffer();
					// Jumping to 2 makes the whole load run only once; subState 3 later hands over
					// to screen 0.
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
		// 0x21 is HCENTER | BOTTOM, so the question sits just above the middle of the clip.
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
				// Bit 3 of the frame counter blinks the prompt: it shows for 8 frames and hides
				// for the next 8.
				if ((this.game.frameCounter & 8) == 0) {
					this.text(g, "按任意键开始", this.game.screenHeight - 40, 0xFFFFFF);
				}
				return;
			case 1000:
				// previousMenu 0 makes the main menu open on its first item.
				this.game.previousMenu = 0;
				this.game.screen = 2;
				return;
			default:
				return;
		}
	}

	// 面板和两行字
	private void box(Graphics g, String line1, String line2) {
		// The panel leaves 20 pixels at each side and spans y 110 to 180; the two lines sit at y
		// 125 and y 150.
		DigitRenderer.fillColorRect(g, 20, 110, this.game.screenWidth - 40, 70, 0x000040);
		DigitRenderer.drawOutline(g, 20, 110, this.game.screenWidth - 40, 70, 0xFFFFFF);
		this.text(g, line1, 125, 0xFFFFFF);
		this.text(g, line2, 150, 0xFFDD00);
	}

	// 文本页: 0 读取, 1 画, 2 等按键
	private void drawText(Graphics g, String title, String fileName, int firstPage) {
		// Text loads only in subState 0, and the jump to 2 below keeps later frames from reloading
		// it and resetting the page.
		if (this.game.subState == 0) {
			this.game.dialog.loadText(fileName);
			this.game.selection = firstPage;
		}
		if (this.game.subState < 2) {
			this.game.subState = 2;
		}
		this.drawBack(g, title);
		// selection holds the current page number on text screens.
		this.game.dialog.drawLines(g, this.game.selection, 0xFFFFFF, this.game.centerX, 50, 14, false);
	}

	// 竖排菜单, 选中项高亮
	private void drawItems(Graphics g, String[] items, int top) {
		for (int i = 0; i < items.length; ++i) {
			// Rows are 28 pixels apart, and the 160-wide highlight bar starts 3 pixels above the
			// text.
			int y = top + i * 28;
			if (i == this.game.selection) {
				DigitRenderer.fillColorRect(g, this.game.centerX - 80, y - 3, 160, 22, 0xC04000);
			}
			this.text(g, items[i], y, 0xFFFFFF);
		}
	}

	// 画面2: 主菜单
	public final void paintMenu(Graphics g) {
		GameScreen game = this.game;
		this.drawBack(g, "狂飙赛车");
		this.drawItems(g, MENU_ITEMS, 70);
		switch (game.subState) {
			case 0:
				// Restores the item last chosen, so backing out of a submenu lands on it again.
				game.selection = game.previousMenu;
				game.subState = 1;
				return;
			case 1000:
				// Stored first so that returning from the chosen screen highlights this item; the
				// continue branch then overrides it with 0 for the garage.
				game.previousMenu = game.selection;
				if (game.selection == 0) {
					// New game with a save asks to overwrite (4001); without a save it resets at
					// once (5000).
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
				// After resetGame the car select opens; MenuTest sees money 500 and hasSave false
				// at this point, until a car is picked.
				game.resetGame();
				game.screen = 13;
				return;
			default:
				return;
		}
	}

	// 在 subState 时回到 screen, 选中 item
	private void goBack(int subState, int screen, int item) {
		// Acts only in the given subState, so callers can invoke it every frame; item is the index
		// to highlight on the target screen, e.g. help returns with 3, its own main-menu entry.
		if (this.game.subState == subState) {
			this.game.previousMenu = item;
			this.game.screen = (byte) screen;
		}
	}

	// 画面5: 帮助, 三页
	public final void paintHelp(Graphics g) {
		this.drawText(g, "帮助", "/help", 0);
		// Shows the page 1-based: page 0 of 3 reads < 1/3 >.
		this.text(g, "< " + (this.game.selection + 1) + "/" + this.game.dialog.pageCount + " >", 270, 0xFFDD00);
		this.goBack(1000, 2, 3);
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
		// There is only one row, so the highlight bar is drawn at a fixed place.
		DigitRenderer.fillColorRect(g, this.game.centerX - 60, 97, 120, 22, 0xC04000);
		this.text(g, "声音: < " + (this.game.soundOn ? "开" : "关") + " >", 100, 0xFFFFFF);
		this.text(g, "左右键切换", 140, 0xC0C0C0);
		this.goBack(999, 2, 2);
	}

	// 画面7: 关于
	public final void drawAbout(Graphics g) {
		this.drawText(g, "关于", "/about", 0);
		this.goBack(1000, 2, 4);
	}

	// 画面8: 更多游戏
	public final void drawRecommend(Graphics g) {
		this.drawText(g, "更多游戏", "/about", 1);
		this.goBack(1000, 2, 5);
	}

	// 画面16: 退出
	public final void drawExitPrompt(Graphics g) {
		if (this.game.subState == 0) {
			// exitPage 0 asks about quitting; any other value shows the more-games question.
			this.game.exitPage = 0;
			this.game.subState = 1;
		}
		this.drawBack(g, "退出");
		this.box(g, this.game.exitPage == 0 ? "退出游戏?" : "看看更多游戏?", "");
		this.game.hud.drawString(g, 2, this.game.screenHeight - 2, "是", Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
		this.game.hud.drawString(g, this.game.screenWidth - 2, this.game.screenHeight - 2, "否", Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF);
	}

	// 设置比赛: 地图, 六辆车, 计数
	private void setupRace() {
		GameScreen game = this.game;
		// Career stages 0..5 read their STAGES row, and the free race (stage 11) builds its row
		// from the options; lapOption 1 with rivalOption 2 gives 3 laps, 3 rivals and item rate 2.
		byte[] stage = game.stage < 11 ? STAGES[game.stage] : new byte[] {11, 0, (byte) (game.lapOption + 2), (byte) (game.rivalOption + 1), 2};
		game.raceKind = stage[0];
		game.duelMode = stage[1];
		game.lapTarget = stage[2];
		game.enemyCount = stage[3];
		game.itemRate = stage[4];
		game.lineDir = 0;  // 起终点线朝上
		// The engine upgrade level picks the SPEED_TABLE row that drawHud reads.
		game.engineLevel = game.upgradeOne;
		game.viewHalf = 120;
		game.originX = 120;
		game.originY = 120;
		game.dialog.load("/track0");
		game.nextPlace = 0;
		game.lastPlace = 5;
		game.playerPlace = 0;
		game.onPad = false;
		game.wrongWay = false;
		game.lapDone = false;
		game.duelWon = false;
		game.rivalHits = 0;
		// 100 is past drawRace's 6-frame window, so no red hit border shows at the start.
		game.hitTimer = 100;
		game.countdown = 0;
		// 圈数赛在起终点线后起跑, 其余在线前
		int line = 0;
		// Finds the first tile 34, the start/finish line per tileImage; the track must contain
		// one.
		while (game.dialog.tiles[line] != 34) {
			++line;
		}
		// The -1 matches the one-tile shift drawRace uses for tiles, and subtracting originX
		// cancels the origin added when cars are drawn; a car at offset 0 therefore lands 25
		// pixels right of the line tile's left edge.
		int x = (line % game.dialog.width - 1) * 20 + 25 - game.originX;
		// Lap races start 60 pixels below the line's row and other kinds 92 pixels above it.
		int y = (line / game.dialog.width - 1) * 20 + (game.raceKind == 11 ? 60 : -92) - game.originY;
		for (int i = 0; i < 6; ++i) {
			Actor actor = this.actors[i];
			game.placed[i] = false;
			game.wrecked[i] = false;
			actor.reset();
			// The player gets the saved car and the rivals get the following sets: with saved car
			// 1, the player uses set 1 and rival 5 uses set 0.
			actor.spriteSet = (game.savedValues[0] + i) % 6;
			// The grid has two columns 50 apart and rows 36 apart; in lap races actor i takes slot
			// (i + 5) % 6, so the player starts in slot 5 (right column, third row) and rival 1 in
			// slot 0.
			int slot = game.raceKind == 11 ? (i + 5) % 6 : i;
			actor.posX = x + slot % 2 * 50;
			actor.posY = y + slot / 2 * 36;
			// Cars past enemyCount are parked in state 105 and left out of place's count and of
			// the static drawing.
			if (i > game.enemyCount) {
				actor.state = 105;  // 不参赛, 排在最后
				actor.tick = 16;
			}
		}
		// Drops the menu background during the race, so drawBack falls back to a black fill while
		// it is null.
		this.buffer = null;
	}

	// 画面33: 读取赛道
	public final void advanceLoading(Graphics g) {
		DigitRenderer.fillColorRect(g, 0, 0, this.game.screenWidth, this.game.screenHeight, 0);
		this.game.hud.drawLoading(g, this.game.screenWidth, this.game.screenHeight / 2, this.game.frameCounter);
		// Waits a few frames so the loading bar is drawn before the track is set up.
		if (this.game.frameCounter > 2) {
			this.setupRace();
			this.game.screen = 12;
		}
	}

	// 画面12: 比赛
	public final void paintRace(Graphics g) {
		GameScreen game = this.game;
		// needsReload brings the tile images back and drops the background that the in-race help
		// built.
		if (game.needsReload) {
			this.loadTiles();
			this.buffer = null;
			game.needsReload = false;
		}
		switch (game.subState) {
			case 0:
				// Sets up the race when the race screen is entered with no track loaded.
				if (game.dialog.tiles == null) {
					this.setupRace();
				}
				// -1 queues the first hint; a selection of 0 or more skips straight to the
				// countdown.
				game.selection = -1;
				game.subState = 1;
				this.drawRace(g, false);
				return;
			case 1:  // 提示, 倒数
				this.drawRace(g, false);
				if (game.selection < 0) {
					this.box(g, HINTS[-1 - game.selection], "按任意键继续");
				} else if (game.frameCounter < 30) {
					// Counts 3, 2, 1 while frameCounter runs 0-9, 10-19 and 20-29; at 30 the race
					// starts.
					this.game.hud.drawShadowString(g, game.centerX, 90, "" + (3 - game.frameCounter / 10), 17, 0xFFDD00, 0);
				} else {
					game.subState = 2;
				}
				return;
			case 2:
				this.race(g);
				return;
			case 10:
			case 999:
			case 1000:  // 完赛, 撞毁, 对决结束
				this.drawRace(g, false);
				if (game.subState == 1000) {
					// A duel is won or lost only by duelWon.
					game.raceResult = game.duelWon ? 0 : 1;
				} else {
					// A crash (999) or a 0-based place above 2, meaning fourth or worse, is a
					// loss; place 2, third, still wins.
					game.raceResult = game.subState == 999 || game.playerPlace > 2 ? 1 : 0;
				}
				game.screen = 22;
				return;
			case 4000:
				this.drawRace(g, false);
				this.drawItems(g, RACE_MENU, 100);
				return;
			case 4010:
				this.drawRace(g, false);
				this.box(g, "声音: " + (game.soundOn ? "开" : "关"), "确定键切换 右软键返回");
				return;
			case 4020:  // 帮助页挤出地图块
				if (game.frameCounter == 0) {
					// Releases the five tile images so the help background and text have room;
					// paintRace reloads them when needsReload is set.
					for (int i = 100; i < 105; ++i) {
						DigitRenderer.releaseImage(i);
					}
					this.createBuffer();
					game.dialog.loadText("/help");
				}
				this.drawBack(g, "帮助");
				game.dialog.drawLines(g, game.selection, 0xFFFFFF, game.centerX, 50, 14, false);
				return;
			case 5000:
				this.drawRace(g, false);
				this.box(g, "暂停", "按确定键继续");
				return;
			case 6000:
				this.drawRace(g, false);
				this.box(g, "退出比赛?", "左软键 是   右软键 否");
				return;
			default:
				return;
		}
	}

	// 比赛中的一帧
	private void race(Graphics g) {
		GameScreen game = this.game;
		Actor player = this.actors[0];
		// Points are ten per lap plus checkpoints: 1 lap and 4 checkpoints give 14, which place
		// compares against the rivals.
		player.points = player.checkpoints + player.laps * 10;
		game.lapCount = player.laps;
		game.checkpoint = player.checkpoints;
		game.playerPoints = player.points;
		game.rivalDx = this.actors[1].posX - player.posX;
		game.rivalDy = this.actors[1].posY - player.posY;
		// Near means within 150 pixels of rival 1 on both axes.
		game.rivalNear = Math.abs(game.rivalDx) < 150 && Math.abs(game.rivalDy) < 150;
		// Once the player has finished (state 112) the place stays frozen.
		if (player.state != 112) {
			game.playerPlace = this.place();
		}
		if (game.lapDone) {
			game.lapDone = false;
			// Shows the lap banner in drawRace for 20 frames.
			game.countdown = 20;
		}
		if (game.onPad) {  // 压到机关: 失控滑行
			game.onPad = false;
			// Only a moving car in state 98 starts sliding; fuelInterval grows by 5 per pad kind,
			// so kind 2 gives 20.
			if (player.state == 98 && player.speedLevel > 0) {
				player.state = 100;
				game.heading = game.padHeading;
				game.fuelTimer = game.padTimer;
				game.fuelInterval = 10 + game.padKind * 5;
			}
		}
		// Armor at or below 0 is clamped to 0 and wrecks the player (state 105).
		if (game.armor <= 0) {
			game.armor = 0;
			player.state = 105;
		}
		// In hit duels, three or more hits on rival 1 end the race as a win.
		if (game.raceKind == 12 && game.duelMode == 0 && game.rivalHits > 2) {
			game.duelWon = true;  // 截停对手
			game.subState = 1000;
		}
		this.drawRace(g, true);
	}

	// 玩家名次: 已完赛或积分更高的对手数
	private int place() {
		int place = 0;
		for (int i = 1; i <= this.game.enemyCount; ++i) {
			Actor actor = this.actors[i];
			// A rival counts if it has finished, or if it is still racing with more points; equal
			// points do not push the player down.
			if (actor.state == 112 || actor.state != 105 && actor.points > this.actors[0].points) {
				++place;
			}
		}
		return place;
	}

	// 画地图和车, running 时车跑一帧
	private void drawRace(Graphics g, boolean running) {
		GameScreen game = this.game;
		DialogBox map = game.dialog;
		map.cameraX = this.actors[0].posX;
		map.cameraY = this.actors[0].posY;
		// Clips the map to the top 240 pixels, because drawHud uses y 240..320.
		g.setClip(0, 0, game.screenWidth, 240);
		// Draws 15 rows and 15 columns of 20-pixel tiles, starting one tile before the camera's
		// tile.
		for (int r = map.cameraY / 20 - 1; r < map.cameraY / 20 + 14; ++r) {
			for (int c = map.cameraX / 20 - 1; c < map.cameraX / 20 + 14; ++c) {
				// Cells outside the map draw as tile 29, which tileImage maps to the wall image.
				int tile = c < 0 || r < 0 || c >= map.width || r >= map.height ? 29 : map.tiles[c + r * map.width];
				DigitRenderer.drawImage(tileImage(tile), g, (c - 1) * 20 - map.cameraX, (r - 1) * 20 - map.cameraY);
			}
		}
		for (int i = 0; i < 6; ++i) {
			Actor actor = this.actors[i];
			if (running) {
				// Each car moves one step; collisions are resolved only after all six have moved,
				// and then projectiles and mines are drawn over the cars.
				actor.updateAndDraw(g);
			} else if (i <= game.enemyCount) {
				// A still frame draws only racing cars, as image dir + spriteSet * 8 centred by
				// anchor 3.
				DigitRenderer.draw(actor.dir + actor.spriteSet * 8, g, game.originX + actor.posX - map.cameraX, game.originY + actor.posY - map.cameraY, 3);
			}
		}
		if (running) {
			for (int i = 0; i < 6; ++i) {
				this.actors[i].resolveCollisions(this.actors);
			}
			for (int i = 0; i < 6; ++i) {
				this.actors[i].drawProjectile(g);
				this.actors[i].drawMine(g);
			}
		}
		// While hitTimer is below 6 it counts up and draws a red border, so the border lasts at
		// most 6 frames.
		if (game.hitTimer < 6) {  // 被撞闪红框
			++game.hitTimer;
			DigitRenderer.drawOutline(g, 0, 0, game.screenWidth - 1, 239, 0xFF0000);
		}
		if (game.wrongWay) {
			this.game.hud.drawShadowString(g, game.centerX, 60, "逆行!", 17, 0xFF0000, 0);
		}
		if (game.countdown > 0) {
			--game.countdown;
			// lapCount + 1 is the lap in progress; when it reaches lapTarget the banner reads
			// final lap, e.g. lap 2 of 2.
			this.game.hud.drawShadowString(g, game.centerX, 80, game.lapCount + 1 < game.lapTarget ? "第" + (game.lapCount + 1) + "圈" : "最后一圈", 17, 0xFFDD00, 0);
		}
		// Restores the full clip so the HUD below y 240 can be drawn.
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		this.drawHud(g);
	}

	private static int tileImage(int tile) {
		// Maps raw track codes to the five tile images: 14..17 pads, 34 the line, 35..45 scenery,
		// other codes above 20 wall, and the rest road; 18 draws as road and 46 as wall.
		if (tile > 13 && tile < 18) {
			return 101;  // 机关
		}
		if (tile == 34) {
			return 103;  // 起终点线
		}
		if (tile > 34 && tile < 46) {
			return 104;  // 景物
		}
		return tile > 20 ? 102 : 100;  // 墙, 路
	}

	// 速度, 圈数, 名次, 装甲/燃油/护盾, 道具
	private void drawHud(Graphics g) {
		GameScreen game = this.game;
		Actor player = this.actors[0];
		DigitRenderer.fillColorRect(g, 0, 240, game.screenWidth, 80, 0);
		// A negative speed level reads column 0.
		String line = "速度 " + GameScreen.SPEED_TABLE[game.engineLevel][Math.max(player.speedLevel, 0)] * 8;
		if (game.raceKind == 11) {
			// Capped at lapTarget, so a finished 2-lap race shows 2/2 rather than 3/2.
			line += "  圈 " + Math.min(game.lapCount + 1, game.lapTarget) + "/" + game.lapTarget;
		}
		if (game.raceKind == 12 && game.duelMode == 0) {
			line += "  击中 " + game.rivalHits + "/3";
		}
		if (game.raceKind != 12) {
			line += "  名次 " + (game.playerPlace + 1) + "/" + (game.enemyCount + 1);
		}
		game.hud.drawString(g, 4, 244, line, 20, 0xFFFFFF);
		game.hud.drawString(g, 4, 262, "装甲 " + game.armor + "  燃油 " + game.fuel + "  护盾 " + game.shield, 20, 0x80FF80);
		game.hud.drawString(g, 4, 280, "氮气 " + game.nitroCount + "  导弹 " + game.weaponOneCount + "  地雷 " + game.weaponTwoCount, 20, 0xFFDD00);
		game.hud.drawString(g, 4, 298, "*菜单  #暂停", 20, 0xC0C0C0);
	}

	// 玩家转向: 朝向相同加速, 相反减速, 否则转一格
	public final void turn(int d) {
		Actor player = this.actors[0];
		// Adding 8 keeps diff non-negative for d and dir in 0..7; with dir 6, d 1 gives 3 and the
		// car steps to 7, while d 2 gives 4 and the car brakes.
		int diff = (8 + d - player.dir) % 8;
		if (diff == 0) {
			if (player.speedLevel < player.targetSpeed) {
				++player.speedLevel;
			}
		} else if (diff == 4) {
			if (player.speedLevel > 0) {
				--player.speedLevel;
			}
		} else {
			// diff 1..3 steps dir up by one and diff 5..7 steps it down, since adding 7 is -1 mod
			// 8.
			player.dir = (player.dir + (diff < 4 ? 1 : 7)) % 8;
		}
	}

	// 退出比赛, 回到车库
	public final void leaveRace() {
		this.game.screen = 14;
	}

	// 画面14: 车库, 2 x 2 选择
	public final void drawGarage(Graphics g) {
		GameScreen game = this.game;
		this.drawBack(g, "车库");
		for (int i = 0; i < 4; ++i) {
			// The grid runs 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right.
			int x = i < 2 ? 20 : 125;
			int y = i == 0 || i == 3 ? 70 : 150;
			DigitRenderer.fillColorRect(g, x, y, 95, 60, i == game.selection ? 0xC04000 : 0x303060);
			game.hud.drawString(g, x + 47, y + 22, HUB_ITEMS[i], 17, 0xFFFFFF);
		}
		int stage = 0;
		// The next stage is the first of stages 0..4 not yet won, capped at 5.
		while (stage < 5 && game.levelUnlocked[stage] != 0) {
			++stage;
		}
		this.text(g, "下一关: 第" + (stage + 1) + "关", 230, 0xFFDD00);
		this.text(g, "金钱 " + game.money + "   生命 " + game.lives, 255, 0xFFFFFF);
		switch (game.subState) {
			case 0:
				// % 4 keeps a main-menu index inside the four grid cells.
				game.selection = game.previousMenu % 4;
				game.subState = 1;
				return;
			case 1000:
				game.previousMenu = game.selection;
				// Career entries use this stage; the free-race screen later overwrites it with 11.
				game.stage = stage;
				game.screen = HUB_SCREENS[game.selection];
				if (game.selection == 1) {
					// The shop opens on its first group.
					game.previousMenu = 0;
				}
				return;
			default:
				// In subState 2000 this returns to the main menu with continue highlighted.
				this.goBack(2000, 2, 1);
				return;
		}
	}

	// 画面19: 改装店, 三组各三项
	public final void drawShop(Graphics g) {
		GameScreen game = this.game;
		// The tens digit minus 1 is the group, so 23 gives 1; values below 10 give -1, which no
		// case here uses.
		int group = game.subState / 10 - 1;
		switch (game.subState) {
			// Falls through into case 1 to reach the group list.
			case 0:
				game.selection = game.previousMenu;
			case 1:
				game.subState = 2;
				break;
			case 10:
			case 20:
			case 30:
				// Entering a group (10, 20, 30) clears the selection and message, then falls
				// through to the browse step.
				game.selection = 0;
				this.message = "";
			case 11:
			case 21:
			case 31:
				// The browse state is group * 10 + 12, so 21 becomes 22.
				game.subState = group * 10 + 12;
				break;
			case 13:
			case 23:
			case 33:
				this.message = this.buy(this.upgradeSelection / 10 - 1, game.selection);
				// After a purchase the state returns to x1, which moves to x2 on the next frame
				// without clearing the message.
				game.subState -= 2;
				break;
			default:
				this.goBack(1000, 14, 1);
				break;
		}
		this.drawBack(g, "改装店");
		this.text(g, "金钱 " + game.money, 40, 0xFFDD00);
		if (game.subState == 2) {
			this.drawItems(g, SHOP_GROUPS, 100);
			return;
		}
		group = game.subState / 10 - 1;
		String[] items = new String[3];
		for (int i = 0; i < 3; ++i) {
			// Each row shows the name, current value, the maximum for repairs, and the price, e.g.
			// 引擎 0  $400.
			items[i] = SHOP_ITEMS[group * 3 + i] + " " + this.value(group, i) + (group == 2 ? "/" + this.maxValue(i) : "") + "  $" + this.price(group, i);
		}
		this.drawItems(g, items, 100);
		this.text(g, this.message, 200, 0xFF8080);
	}

	// 0 部件等级, 1 道具数, 2 装甲/燃油/护盾
	private int value(int group, int item) {
		GameScreen game = this.game;
		// Rebuilt on each call so it reflects the current game values.
		int[][] values = {{game.upgradeOne, game.upgradeTwo, game.upgradeThree}, {game.nitroCount, game.weaponOneCount, game.weaponTwoCount}, {game.armor, game.fuel, game.shield}};
		return values[group][item];
	}

	private int maxValue(int item) {
		return item == 0 ? this.game.maxArmor : item == 1 ? this.game.maxFuel : this.game.maxShield;
	}

	private int price(int group, int item) {
		int value = this.value(group, item);
		// Parts cost (level + 1) * 400, items a flat price, and repairs 2 per missing point; an
		// engine at level 0 costs 400 and at level 1 costs 800.
		return group == 0 ? (value + 1) * 400 : group == 1 ? ITEM_PRICES[item] : (this.maxValue(item) - value) * 2;
	}

	private String buy(int group, int item) {
		GameScreen game = this.game;
		int price = this.price(group, item);
		// The checks run in order (max level 3, nothing to repair at price 0, then money), and
		// each refusal returns a message without changing anything.
		if (group == 0 && this.value(group, item) >= 3) {
			return "已到最高级";
		}
		if (price == 0) {
			return "无需修理";
		}
		if (price > game.money) {
			return "金钱不足";
		}
		game.money -= price;
		// group * 3 + item matches the SHOP_ITEMS index; the default covers index 8, the shield.
		switch (group * 3 + item) {
			case 0:
				++game.upgradeOne;
				break;
			case 1:
				++game.upgradeTwo;
				break;
			case 2:
				++game.upgradeThree;
				break;
			case 3:
				++game.nitroCount;
				break;
			case 4:
				++game.weaponOneCount;
				break;
			case 5:
				++game.weaponTwoCount;
				break;
			case 6:
				game.armor = game.maxArmor;
				break;
			case 7:
				game.fuel = game.maxFuel;
				break;
			default:
				game.shield = game.maxShield;
				break;
		}
		// Each purchase is saved at once, which GarageTest confirms by reloading.
		game.saveGame();
		return "购买成功";
	}

	// 画面20: 赛车状态
	public final void drawStatsPanel(Graphics g) {
		GameScreen game = this.game;
		if (game.subState < 2) {
			game.subState = 2;
		}
		int won = 0;
		// Counts won stages, since paintResult sets an entry to 1 on a career win.
		for (int i = 0; i < 6; ++i) {
			won += game.levelUnlocked[i];
		}
		this.drawBack(g, "赛车状态");
		String[] lines = {"金钱 " + game.money, "引擎 " + game.upgradeOne + "  车身 " + game.upgradeTwo + "  轮胎 " + game.upgradeThree,
				"氮气 " + game.nitroCount + "  导弹 " + game.weaponOneCount + "  地雷 " + game.weaponTwoCount,
				"装甲 " + game.armor + "/" + game.maxArmor, "燃油 " + game.fuel + "/" + game.maxFuel, "护盾 " + game.shield + "/" + game.maxShield,
				"得分 " + game.score, "最高分 " + game.highScore, "已过关 " + won + "/6", "生命 " + game.lives};
		for (int i = 0; i < lines.length; ++i) {
			this.text(g, lines[i], 45 + i * 22, 0xFFFFFF);
		}
	}

	// 画面21: 自由赛设置
	public final void drawFreeRace(Graphics g) {
		GameScreen game = this.game;
		switch (game.subState) {
			case 0:
				game.selection = 0;
				game.subState = 1;
				break;
			case 1000:
				// Stage 11 makes setupRace build the free-race settings, and screen 33 loads the
				// track.
				game.stage = 11;
				game.screen = 33;
				break;
			default:
				this.goBack(999, 14, 2);
				break;
		}
		this.drawBack(g, "自由赛");
		this.drawItems(g, new String[] {"圈数: < " + (game.lapOption + 2) + " >", "对手: < " + (game.rivalOption + 1) + " >"}, 100);
		this.text(g, "确定键开始", 200, 0xC0C0C0);
	}

	// 画面13: 选车, 存进存档
	public final void drawCarSelect(Graphics g) {
		GameScreen game = this.game;
		this.drawBack(g, "选择赛车");
		for (int i = 0; i < 3; ++i) {
			// Cars sit 80 pixels apart, and id i * 8 is frame 0 of set i.
			int x = 40 + i * 80;
			if (i == game.selection) {
				DigitRenderer.drawOutline(g, x - 30, 80, 60, 60, 0xFFDD00);
			}
			DigitRenderer.draw(i * 8, g, x, 110, 3);
			game.hud.drawString(g, x, 150, CAR_NAMES[i], 17, 0xFFFFFF);
		}
		switch (game.subState) {
			case 0:
				game.selection = 0;
				game.subState = 1;
				return;
			case 1000:
				// The chosen car is saved at once and becomes the player's sprite set in
				// setupRace.
				game.savedValues[0] = game.selection;
				game.hasSave = true;
				game.saveGame();
				game.stage = 0;
				game.screen = 50;
				return;
			default:
				return;
		}
	}

	// 画面50: 赛前故事
	public final void paintStory(Graphics g) {
		// The story file is /s + stage + a, e.g. /s0a; the win story after the race reads the b
		// file.
		this.drawText(g, "第" + (this.game.stage + 1) + "关", "/s" + this.game.stage + "a", 0);
		if (this.game.subState == 1000) {
			this.game.screen = 37;
		}
	}

	// 画面37: 第几关
	public final void drawStage(Graphics g) {
		this.drawBack(g, "");
		this.game.hud.drawShadowString(g, this.game.centerX, 140, "第 " + (this.game.stage + 1) + " 关", 17, 0xFFDD00, 0);
		// The banner shows for about 20 frames before the mission goal.
		if (this.game.frameCounter > 20) {
			this.game.screen = 35;
		}
	}

	// 画面35: 本关目标
	public final void drawMissionStep(Graphics g) {
		byte[] stage = STAGES[this.game.stage];
		// The goal follows the STAGES row: kind 11 means laps, 10 a run to the line, and 12 a duel
		// whose mode picks escape (non-zero) or three hits.
		String goal = stage[0] == 11 ? "跑完" + stage[2] + "圈 进入前三名" : stage[0] == 10 ? "冲过终点线 进入前三名" : stage[1] != 0 ? "甩开对手1 先到终点" : "对手1到终点前击中它三次";
		this.drawBack(g, "比赛目标");
		this.box(g, goal, "对手 " + stage[3] + " 名");
		if (this.game.frameCounter > 40) {
			this.game.screen = 33;
		}
	}

	// 画面22: 比赛结果
	public final void paintResult(Graphics g) {
		GameScreen game = this.game;
		boolean career = game.stage < 11;
		switch (game.subState) {
			case 0:  // 名次, 奖金, 解锁, 存档
				this.createBuffer();
				game.prize = 0;
				if (game.raceResult == 0) {
					// The career prize is 500 + 300 per stage and the free-race prize 100 per
					// rival, plus (2 - place) * 100 outside duels; first place in stage 0 gives
					// 500 + 200 = 700.
					game.prize = (career ? 500 + game.stage * 300 : 100 * game.enemyCount) + (game.raceKind == 12 ? 0 : (2 - game.playerPlace) * 100);
					if (career) {
						// Marking the stage won moves the garage's next stage on.
						game.levelUnlocked[game.stage] = 1;
					}
				}
				game.money += game.prize;
				game.score += game.prize;
				if (game.score > game.highScore) {
					game.highScore = game.score;
				}
				game.saveGame();
				// Falls through so the finishing order also draws on this frame.
				game.subState = 50;
			case 50:  // 完赛顺序
				this.drawBack(g, game.armor <= 0 ? "赛车报废" : game.raceResult == 0 ? "胜利!" : "失败");
				// Duels list nothing; lap races use finishOrder, and other kinds mark only the
				// player's row, with - for the rest.
				for (int i = 0; game.raceKind != 12 && i <= game.enemyCount; ++i) {
					int side = game.raceKind == 11 ? game.finishOrder[i] : i == game.playerPlace ? 0 : -1;
					// side 0 is the player, and a positive side is a rival number.
					this.text(g, (i + 1) + ".  " + (side == 0 ? "玩家" : side < 0 ? "-" : "对手" + side), 60 + i * 22, side == 0 ? 0xFFDD00 : 0xFFFFFF);
				}
				return;
			case 100:
				this.drawBack(g, "奖金");
				this.text(g, "奖金 " + game.prize, 90, 0xFFDD00);
				this.text(g, "金钱 " + game.money, 120, 0xFFFFFF);
				this.text(g, "最高分 " + game.highScore, 150, 0xFFFFFF);
				return;
			case 500:  // 胜利后的故事
				game.dialog.loadText("/s" + game.stage + "b");
				game.selection = 0;
				game.subState = 503;
				return;
			case 501:
			case 503:
				// 501 is folded into 503, so both draw the same page.
				game.subState = 503;
				this.drawBack(g, "第" + (game.stage + 1) + "关");
				game.dialog.drawLines(g, game.selection, 0xFFFFFF, game.centerX, 50, 14, false);
				return;
			case 1000:
				// Winning the sixth career stage (stage 5) leads to the ending.
				game.screen = career && game.stage == 5 ? (byte) 36 : 14;
				return;
			case 2000:  // 生涯赛输了失去一条命, 换新车
				game.screen = 14;
				if (career) {
					// Losing a career race costs a life and refills armor, fuel and shield, saved
					// at once; with no lives left the game goes to game over.
					--game.lives;
					game.armor = game.maxArmor;
					game.fuel = game.maxFuel;
					game.shield = game.maxShield;
					game.saveGame();
					if (game.lives <= 0) {
						game.screen = 49;
					}
				}
				return;
			default:
				return;
		}
	}

	// 画面36: 通关
	public final void paintEnding(Graphics g) {
		this.drawText(g, "通关", "/end", 0);
		// After 100 frames goBack returns to the main menu; drawText holds subState at 2, so this
		// happens without a key press.
		if (this.game.frameCounter > 100) {
			this.goBack(2, 2, 0);
		}
	}

	// 画面49: 游戏结束, 存档清零
	public final void paintGameOver(Graphics g) {
		this.drawBack(g, "");
		this.box(g, "游戏结束", "生命用完了");
		// After 50 frames the save is reset and written, and the main menu opens on its first
		// item.
		if (this.game.frameCounter > 50) {
			this.game.resetGame();
			this.game.saveGame();
			this.game.previousMenu = 0;
			this.game.screen = 2;
		}
	}
}
