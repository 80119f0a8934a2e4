/*
 * Runs the game's single full-screen canvas. A background thread repaints it at a fixed pace and
 * starts or stops looping MIDI music. paint dispatches on the byte field screen to drawing methods
 * of the scene object, and keyPressed advances a two-level state machine of screen and subState.
 * Player progress lives in public fields shared with the scene, dialog and renderer objects, and
 * is stored in one record in a fixed field order. hideNotify and the screen 99 branch of
 * keyPressed form a suspend and resume pair, and directionIndex and updatePlayer are movement
 * helpers used by race code.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so this same object drives its own repaint loop in run.
 */
final class GameScreen extends Canvas implements Runnable {
	public Midlet midlet;
	public DigitRenderer hud = new DigitRenderer(this);
	public GameScreen2 scene = new GameScreen2(this);      // 场景管理器
	public DialogBox dialog = new DialogBox(this);
	private SaveStore saveStore = new SaveStore(this);     // rms存档工具
	private Random random = new Random();
	public int screenWidth = 240;   // 屏幕宽度
	public int screenHeight = 320;  // 屏幕高度
	/**
	 * Computed once from the default width of 240, giving 120, so it does not follow later changes
	 * to screenWidth.
	 */
	public int centerX = screenWidth / 2;  // 中心x坐标
	public int originX;
	public int originY;
	public int trackX;
	public int trackY;
	public int trackLength;
	/**
	 * Step within the current screen; codes such as 1000, 4000, 5000 and 6000 are tested by
	 * keyPressed, and paint sets it back to 0 whenever screen changes.
	 */
	public int subState;
	/**
	 * Frames since the last screen or subState change; paint increments it before the change
	 * checks, so the first frame of a new state sees 0.
	 */
	public int frameCounter;
	private int lastSubState;
	public int stage;
	/**
	 * Cursor shared by every menu; each handler keeps it in its own range, and in race subState 1
	 * it holds negative prompt codes instead.
	 */
	public int selection;
	public int previousMenu;
	/**
	 * Used only while screen is 12; the default of 1 picks a 60 ms sleep per race frame.
	 */
	private int speedIndex = 1;
	public boolean soundOn;
	public byte screen = 1; // 屏幕状态
	private byte lastScreen;
	public int score;
	public int money;
	public int highScore;
	public int[] savedValues = new int[10];  // 存档 十个变量
	public boolean hasSave = false;
	public int distance;
	public int nitroCount;
	public int weaponOneCount;
	public int weaponTwoCount;
	public int armor;
	public int fuel;
	public int maxArmor;
	public int maxFuel;
	public int shield;
	public int maxShield;
	public byte upgradeOne;
	public byte upgradeTwo;
	public byte upgradeThree;
	public int lives;
	public byte[] levelUnlocked = new byte[6];  // 关卡解锁 6关
	public int lapOption;
	public int rivalOption;
	public int stageType;
	public int raceResult;
	public int roadOffset;
	public int roadCurve;
	public int spawnTimer;
	public int spawnIndex;
	public int enemyCount;
	public int bonusTimer;
	public int bonusValue;
	public int comboCount;
	public boolean bonusActive;
	public boolean warningActive;
	public int[] pickupX = new int[6];
	public int[] pickupY = new int[6];
	public boolean[] pickupVisible = new boolean[6];
	public boolean[] pickupTaken = new boolean[6];
	public byte lineDir;
	public int countdown;
	public boolean wrongWay;
	public boolean finalLap;
	public int finishX;
	public int finishY;
	public int lapCount;
	public int lapTarget;
	public int checkpoint;
	public boolean lapDone;
	public boolean finished;
	public int raceKind;
	public int prize;
	public int bonus;
	public int fuelTimer;
	public int fuelInterval;
	public int heading;
	public int tilt;
	public boolean tilting;
	public byte tiltLevel;
	public int notifyCount;
	public int exitPage;
	/**
	 * Set to true when the race help pages in subState 4020 are closed, together with the dialog
	 * reset.
	 */
	public boolean needsReload = false;
	/**
	 * Four rows of seven values, each row rising by column; engineLevel picks the row according to
	 * its comment.
	 */
	public static final byte[][] SPEED_TABLE;
	private Player player = null;
	/**
	 * Filled by hideNotify and read back by the screen 99 key handler to resume where the canvas
	 * was hidden.
	 */
	private int savedScreen;
	private int savedSubState;
	/**
	 * When true, hideNotify still mutes and saves state but leaves the current screen in place
	 * instead of switching to 99.
	 */
	boolean keepScreenOnHide;
	/**
	 * Sound flag captured before a pause mutes the music; both the race pause subState 5000 and
	 * the screen 99 resume restore from it.
	 */
	private boolean soundWasOn;
	/**
	 * MIDP system face, plain style and small size; paint sets it at the start of every frame.
	 */
	public final Font font = Font.getFont(0, 0, 8);
	Thread thread;
	/**
	 * Race-frame sleep times in milliseconds, indexed by speedIndex.
	 */
	private static int[] FRAME_DELAYS;
	/**
	 * Counts how many times run has tried to start the music.
	 */
	private int musicStarts;
	private Image rightButtonImage;
	private Image leftButtonImage;
	Image backImage;
	private static byte[] ATAN_TABLE;  // 角度数据
	public int viewHalf;        // 画车区域的半边长
	public int engineLevel;     // 速度表的行 0..3 (引擎)
	public int itemRate;        // 对手用氮气、导弹、地雷的频率
	public int playerPoints;    // 玩家的积分
	public int nextPlace;       // 下一个完赛名次
	public int lastPlace;       // 最后的空名次(撞毁的对手)
	public int[] finishOrder = new int[6]; // 完赛顺序: 名次 -> 车
	public boolean[] placed = new boolean[6];
	public boolean[] wrecked = new boolean[6];
	public int playerPlace;     // 玩家名次
	public boolean paused;
	public boolean onPad;       // 压到路面机关
	public int padKind;         // 机关种类
	public int padTimer;
	public int padHeading;      // 压到机关时车头方向
	public int hitTimer;        // 玩家被撞
	public int rivalHits;       // 对手1被击中次数
	public int duelMode;        // 对决方式: 1 甩开, 0 截停
	public boolean rivalNear;   // 对手1靠近
	public int rivalDx;         // 对手1到玩家的 dx
	public int rivalDy;         // 对手1到玩家的 dy
	public boolean duelWon;     // 对决胜利

	static {
		SPEED_TABLE = new byte[][]
				{{0, 5, 10, 15, 17, 22, 25},
						{0, 6, 12, 17, 19, 24, 28},
						{0, 7, 13, 18, 21, 26, 30},
						{0, 8, 15, 20, 22, 28, 32}};
		FRAME_DELAYS = new int[]{120, 60, 30};
		// Ascending thresholds that directionIndex compares its 0..64 ratio against; the 46
		// entries cover every index its binary search can reach.
		ATAN_TABLE = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 22, 23, 24, 25,
				27, 28, 29, 31, 32, 34, 35, 36, 38, 39, 41, 43, 44, 46, 48, 50, 51, 53, 55, 57, 59, 61, 64};
	}

	/**
	 * Reads ZDAT in exactly the order saveGame writes it. A missing record or a stored flag other
	 * than 1 falls through to resetGame. A failed open leaves hasSave as it was. Every field after
	 * the flag is read before the flag is judged, so a record with flag 0 still overwrites them
	 * before resetGame replaces most of them.
	 */
	public final void loadGame() {
		if(this.saveStore.exists("ZDAT")) {
			if(this.saveStore.open("ZDAT", false)) {
				this.hasSave = this.saveStore.readInt() == 1;
				this.highScore = this.saveStore.readInt();
				this.score = this.saveStore.readInt();
				this.money = this.saveStore.readInt();
				this.distance = this.saveStore.readInt();
				this.nitroCount = this.saveStore.readInt();
				this.weaponOneCount = this.saveStore.readInt();
				this.weaponTwoCount = this.saveStore.readInt();
				this.maxFuel = this.saveStore.readInt();
				this.maxArmor = this.saveStore.readInt();
				this.maxShield = this.saveStore.readInt();
				this.armor = this.saveStore.readInt();
				this.fuel = this.saveStore.readInt();
				this.shield = this.saveStore.readInt();
				this.lives = this.saveStore.readInt();
				this.upgradeOne = (byte)this.saveStore.readInt();
				this.upgradeTwo = (byte)this.saveStore.readInt();
				this.upgradeThree = (byte)this.saveStore.readInt();

				for(int index = 0; index < 10; ++index) {
					this.savedValues[index] = this.saveStore.readInt();
				}

				this.saveStore.readBytes(this.levelUnlocked);
			}

			// Called whether or not open succeeded.
			this.saveStore.close();
			if(this.hasSave) {
				return;
			}
		}

		this.resetGame();
	}

	/**
	 * Sets new-game values: 500 money, two of each consumable, all three maxima at 100 with the
	 * current values filled to them, three lives and every level locked. highScore, distance and
	 * savedValues are left untouched, so a high score survives a reset.
	 */
	final void resetGame() {
		this.hasSave = false;
		this.score = 0;
		this.money = 500;
		this.nitroCount = 2;
		this.weaponOneCount = 2;
		this.weaponTwoCount = 2;
		this.maxFuel = 100;
		this.maxArmor = 100;
		this.maxShield = 100;
		this.armor = this.maxArmor;
		this.fuel = this.maxFuel;
		this.shield = this.maxShield;
		this.lives = 3;
		this.upgradeOne = 0;
		this.upgradeTwo = 0;
		this.upgradeThree = 0;

		for(int index = 0; index < 6; ++index) {
			this.levelUnlocked[index] = 0;
		}

	}

	/**
	 * Writes 18 ints, then the ten savedValues, then the six levelUnlocked bytes. loadGame must
	 * read them in the same order, or every later field shifts. The upgrade bytes are widened to
	 * int here and narrowed back on load.
	 */
	public final void saveGame() {
		if(this.saveStore.open("ZDAT", true)) {
			this.saveStore.writeInt(this.hasSave ? 1 : 0);
			this.saveStore.writeInt(this.highScore);
			this.saveStore.writeInt(this.score);
			this.saveStore.writeInt(this.money);
			this.saveStore.writeInt(this.distance);
			this.saveStore.writeInt(this.nitroCount);
			this.saveStore.writeInt(this.weaponOneCount);
			this.saveStore.writeInt(this.weaponTwoCount);
			this.saveStore.writeInt(this.maxFuel);
			this.saveStore.writeInt(this.maxArmor);
			this.saveStore.writeInt(this.maxShield);
			this.saveStore.writeInt(this.armor);
			this.saveStore.writeInt(this.fuel);
			this.saveStore.writeInt(this.shield);
			this.saveStore.writeInt(this.lives);
			this.saveStore.writeInt(this.upgradeOne);
			this.saveStore.writeInt(this.upgradeTwo);
			this.saveStore.writeInt(this.upgradeThree);

			for(int index = 0; index < 10; ++index) {
				this.saveStore.writeInt(this.savedValues[index]);
			}

			this.saveStore.writeBytes(this.levelUnlocked);
		}

		this.saveStore.close();
	}

	public final void paint(Graphics graphics) {
		graphics.setFont(this.font);
		++this.frameCounter;
		// A screen change also forces subState to 0, so any subState a caller set together with
		// the new screen is replaced before that screen is first drawn.
		if(this.screen != this.lastScreen) {
			this.frameCounter = 0;
			this.subState = 0;
			this.lastScreen = this.screen;
		}

		// Runs after the screen test, so after a screen change it also records the new subState 0
		// in the same frame.
		if(this.subState != this.lastSubState) {
			this.frameCounter = 0;
			this.lastSubState = this.subState;
		}

		// Screens without a case here draw nothing from this method.
		switch(this.screen) {
			case 0:
				GameScreen2.drawMusicPrompt(graphics);
				break;
			case 1: // 初始化
				this.scene.paintLoading(graphics);
				break;
			case 2: // 主菜单
				this.scene.paintMenu(graphics);
				break;
			case 5:
				this.scene.paintHelp(graphics);
				break;
			case 6:
				this.scene.drawSettings(graphics);
				break;
			case 7:
				this.scene.drawAbout(graphics);
				break;
			case 8:
				this.scene.drawRecommend(graphics);
				break;
			case 12:
				this.scene.paintRace(graphics);
				break;
			case 13:
				this.scene.drawCarSelect(graphics);
				break;
			case 14:
				this.scene.drawGarage(graphics);
				break;
			case 16:
				this.scene.drawExitPrompt(graphics);
				break;
			case 19:
				this.scene.drawShop(graphics);
				break;
			case 20:
				this.scene.drawStatsPanel(graphics);
				break;
			case 21:
				this.scene.drawFreeRace(graphics);
				break;
			case 22:
				this.scene.paintResult(graphics);
				break;
			case 33:
				this.scene.advanceLoading(graphics);
				break;
			case 35:
				this.scene.drawMissionStep(graphics);
				break;
			case 36:
				this.scene.paintEnding(graphics);
				break;
			case 37:
				this.scene.drawStage(graphics);
				break;
			case 49:
				this.scene.paintGameOver(graphics);
				break;
			case 50:
				this.scene.paintStory(graphics);
				break;
			case 54:
				this.scene.paintTitle(graphics);
				break;
			case 99: // 暂停
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(0xFFFFFF);
				// Anchor 0x21 is HCENTER plus BOTTOM in MIDP Graphics, so the two lines end just
				// above and below the vertical middle.
				graphics.drawString("暂停,按任意键", this.screenWidth / 2, this.screenHeight / 2 - 10, 0x21);
				graphics.drawString("返回游戏", this.screenWidth / 2, this.screenHeight / 2 + 10, 0x21);
				break;
			default:
				break;
		}

		// Runs after the screen painter so the soft-key images are drawn on top. Mode 0 draws only
		// the left image, 1 only the right and 2 both.
		switch(this.screen) {
			case 2:
				this.drawSoftKeys(0, graphics);
				return;
			case 5:
				this.drawSoftKeys(1, graphics);
				return;
			case 6:
				this.drawSoftKeys(1, graphics);
				return;
			case 7:
				this.drawSoftKeys(1, graphics);
				return;
			case 14:
				this.drawSoftKeys(2, graphics);
				return;
			case 19:
				this.drawSoftKeys(2, graphics);
				return;
			case 20:
				this.drawSoftKeys(1, graphics);
				return;
			case 21:
				this.drawSoftKeys(2, graphics);
				return;
			case 22:
				this.drawSoftKeys(0, graphics);
				return;
			case 50:
				this.drawSoftKeys(0, graphics);
				return;
			default:
				return;
		}
	}

	/**
	 * Each image is anchored one pixel in from a bottom corner, using anchor values kept by the
	 * scene object.
	 */
	private void drawSoftKeys(int mode, Graphics graphics) {
		switch(mode) {
			case 0:
				graphics.drawImage(this.leftButtonImage, 1, this.screenHeight - 1, this.scene.leftSoftKeyAnchor);
				return;
			case 1:
				graphics.drawImage(this.rightButtonImage, this.screenWidth - 1, this.screenHeight - 1, this.scene.rightSoftKeyAnchor);
				return;
			case 2:
				graphics.drawImage(this.leftButtonImage, 1, this.screenHeight - 1, this.scene.leftSoftKeyAnchor);
				graphics.drawImage(this.rightButtonImage, this.screenWidth - 1, this.screenHeight - 1, this.scene.rightSoftKeyAnchor);
				return;
			default:
				return;
		}
	}

	/**
	 * Only changes state: each case reads screen and then subState, updates fields and returns,
	 * leaving drawing to the next paint. Codes 48 to 57, 35 and 42 are the MIDP Canvas KEY_NUM,
	 * KEY_POUND and KEY_STAR values. Negative codes are device key codes and are used as they
	 * stand.
	 */
	public final void keyPressed(int key) {
		switch(this.screen) {
			case 0:
				// Both keys go to screen 54 with a random title variant from 0 to 2; they differ
				// only in the sound flag.
				if(key == -6) {
					this.screen = 54;
					this.scene.titleVariant = this.randomInt(3);
					this.soundOn = true;
				}

				if(key == -7) {
					this.screen = 54;
					this.scene.titleVariant = this.randomInt(3);
					this.soundOn = false;
				}

				return;
			case 1: // 初始化
				// Accepted only once the loading screen has reached subState 2.
				if((key == -5 || key == -6) && this.subState == 2) {
					this.subState = 3;
				}

				return;
			case 2:  // 菜单
			case 13:
				if(this.subState == 1) {
					switch(key) {
						case -6:
						case -5:
						case 53:
							this.subState = 1000;
							return;
						case -4:
						case -2:
						case 54:
						case 56:
							if(this.screen == 2) {
								// The main menu screen 2 wraps over seven entries; screen 13 wraps
								// over three.
								this.selection = (this.selection + 1) % 7;
							}

							if(this.screen != 2) {
								this.selection = (this.selection + 1) % 3;
							}

							return;
						case -3:
						case -1:
						case 50:
						case 52:
							if(this.screen == 2) {
								// Adding the count before subtracting keeps the operand
								// non-negative, because Java's % keeps the sign. Selection 0 on
								// screen 2 gives (7 - 1) % 7 = 6.
								this.selection += 7;
								this.selection = (this.selection - 1) % 7;
							}

							if(this.screen != 2) {
								this.selection += 3;
								this.selection = (this.selection - 1) % 3;
							}

							return;
						default:
							return;
					}
				}

				// 3001 returns to subState 1 on any of three keys; 4001 sends key 1 to 5000 and
				// key 2 back to 1.
				if(this.subState == 3001) {
					if(key == -6 || key == -7 || key == -5) {
						this.subState = 1;
					}

					return;
				}

				if(this.subState == 4001) {
					switch(key) {
						case 49:
							this.subState = 5000;
							return;
						case 50:
							this.subState = 1;
							return;
						default:
							return;
					}
				}

				return;

			case 5:  // 帮助
				// The page index is clamped to 0..2 rather than wrapped. Each change drops
				// subState to 1, so this handler ignores keys until subState is 2 again.
				if(this.subState == 2) {
					switch(key) {
						case -7:
							this.subState = 1000;
							return;
						case -4:
							++this.selection;
							this.subState = 1;
							if(this.selection > 2) {
								this.selection = 2;
							}

							return;
						case -3:
							--this.selection;
							this.subState = 1;
							if(this.selection < 0) {
								this.selection = 0;
							}

							return;
						default:
							return;
					}
				}

				return;

			case 6:
				// Every key except -7 ends by setting subState 1, including keys that change
				// nothing. The sound toggle works only on row 0, or through key 1, which also
				// moves the cursor there.
				if(this.subState == 2) {
					switch(key) {
						case -7:
							this.subState = 999;
							return;
						case -4:
							if(this.selection == 0) {
								this.soundOn = !this.soundOn;
							}
							break;
						case -3:
							if(this.selection == 0) {
								this.soundOn = !this.soundOn;
							}
							break;
						case 49:
							this.soundOn = !this.soundOn;
							this.selection = 0;
							break;
						default:
							break;
					}

					this.subState = 1;
				}

				return;

			case 7:  // 关于
				if(key == -7) {
					this.subState = 1000;
				}

				return;

			case 8:  // 更多
				// Key 1 passes a request to the platform and swallows any failure; key 2 leaves
				// through 1000.
				switch(key) {
					case 49:
						try {
							this.midlet.platformRequest("http://games.example/more");
						} catch (Exception ignored) {
						}
						return;
					case 50:
						this.subState = 1000;
						return;
					default:
						return;
				}

			case 12:
				if(this.subState == 2) {
					// Driving input is read only while the player actor at index 0 is in state 96,
					// 98 or 103; in any other state keys are ignored.
					switch(this.scene.actors[0].state) {
						case 96:
						case 98:
						case 103:
							switch(key) {
								case -7:
								case 35:
									this.subState = 5000;
									// Remembers the sound flag before muting so that leaving
									// subState 5000 can restore it.
									this.soundWasOn = this.soundOn;
									if(this.soundWasOn) {
										this.soundOn = false;
									}

									return;
								case -6:
								case 42:
									this.subState = 4000;
									this.selection = 0;
									return;
								case -5:
								case 53:
									// Nitro needs a charge and no boost already running. It sets
									// both target and current speed level to 6, the top of the
									// clamp in updatePlayer.
									if(this.nitroCount > 0 && !this.scene.actors[0].nitroActive) {
										this.scene.actors[0].nitroTicks = 0;
										this.scene.actors[0].nitroActive = true;
										this.scene.actors[0].targetSpeed = 6;
										this.scene.actors[0].speedLevel = 6;
										this.nitroCount--;
									}

									return;
								case -4:
								case 54:
									// Each key pair passes one of the even direction values 0, 2,
									// 4 or 6 to turn.
									this.scene.turn(2);
									return;
								case -3:
								case 52:
									this.scene.turn(6);
									return;
								case -2:
								case 56:
									this.scene.turn(4);
									return;
								case -1:
								case 50:
									this.scene.turn(0);
									return;
								case 49:
									// A missile starts at the player's position and direction.
									// Only one can be active, and the count drops only when one is
									// launched.
									if(this.weaponOneCount > 0 && !this.scene.actors[0].projectileActive) {
										this.scene.actors[0].projTicks = 0;
										this.scene.actors[0].projectileActive = true;
										this.weaponOneCount--;
										this.scene.actors[0].projX = this.scene.actors[0].posX;
										this.scene.actors[0].projY = this.scene.actors[0].posY;
										this.scene.actors[0].projDir = this.scene.actors[0].dir;
										this.scene.actors[0].projStage = 0;
									}

									return;
								case 51:
									if(this.weaponTwoCount > 0 && !this.scene.actors[0].mineActive) {
										this.scene.actors[0].mineTicks = 0;
										this.scene.actors[0].mineActive = true;
										this.weaponTwoCount--;
										this.scene.actors[0].mineX = this.scene.actors[0].posX;
										this.scene.actors[0].mineY = this.scene.actors[0].posY;
										// Halving a direction in 0..7 gives a mine direction in
										// 0..3.
										this.scene.actors[0].mineDir = this.scene.actors[0].dir / 2;
									}

									return;
								default:
									return;
							}
						default:
							return;
					}
				}

				// Pause menu of four rows. -2 and -1 wrap the cursor with the add-then-mod step,
				// confirm keys act on the current row, and digit keys 1 to 4 jump straight to the
				// same four actions.
				if(this.subState == 4000) {
					switch(key) {
						case -7:
							this.subState = 2;
							return;
						case -6:
						case -5:
							switch(this.selection) {
								case 0:
									this.subState = 2;
									return;
								case 1:
									this.subState = 4020;
									this.selection = 0;
									return;
								case 2:
									this.selection = 0;
									this.subState = 4010;
									return;
								case 3:
									this.subState = 6000;
									return;
								default:
									return;
							}
						case -2:
							this.selection = (this.selection + 1) % 4;
							return;
						case -1:
							this.selection += 4;
							this.selection = (this.selection - 1) % 4;
							return;
						case 49:
							this.selection = 0;
							this.subState = 2;
							return;
						case 50:
							this.subState = 4020;
							this.selection = 0;
							return;
						case 51:
							this.selection = 0;
							this.subState = 4010;
							return;
						case 52:
							this.subState = 6000;
							return;
						default:
							return;
					}
				}

				if(this.subState == 4010) {
					if(key == -5 || key == 49 || key == -6) {
						this.selection = 0;
						this.soundOn = !this.soundOn;
						return;
					}

					if(key == -7) {
						this.selection = 2;
						this.subState = 4000;
					}

					return;
				}

				// Help pages are clamped to 0..2. Leaving marks needsReload, resets the dialog,
				// requests garbage collection and returns to the pause menu with row 1 selected.
				if(this.subState == 4020) {
					switch(key) {
						case -7:
							this.subState = 4000;
							this.selection = 1;
							this.needsReload = true;
							this.dialog.reset();
							System.gc();
							return;
						case -4:
							++this.selection;
							if(this.selection > 2) {
								this.selection = 2;
							}

							return;
						case -3:
							--this.selection;
							if(this.selection < 0) {
								this.selection = 0;
							}

							return;
						default:
							return;
					}
				}

				if(this.subState == 5000) {
					if(key == -7 || key == -5 || key == 53) {
						this.subState = 2;
						if(this.soundWasOn) {
							this.soundOn = true;
							return;
						}

						this.soundOn = false;
					}

					return;
				}

				if(this.subState == 1) {
					// 按选择值(而非按键)处理提示计时
					switch(this.selection) {
						case -3:
							if(this.frameCounter > 10) {
								this.selection = 0;
								this.frameCounter = 0;
							}

							return;
						case -2:
							if(this.frameCounter > 10) {
								this.selection = 0;
								this.frameCounter = 0;
							}

							return;
						// These checks run inside keyPressed, so the timing only advances when a
						// key is pressed. After more than 15 frames, -1 chooses the next code: -2
						// from stage 11 up, -3 when raceKind is 12, otherwise 0. -3 and -2 fall
						// back to 0 after more than 10 frames.
						case -1:
							if(this.frameCounter > 15) {
								if(this.stage < 11) {
									if(this.raceKind == 12) {
										this.selection = -3;
									} else {
										this.selection = 0;
									}
								} else {
									this.selection = -2;
								}

								this.frameCounter = 0;
							}

							return;
						default:
							return;
					}
				}

				// Confirming the quit selects row 3, drops the dialog tiles and has the scene
				// leave the race and rebuild its buffer before collecting garbage; -7 returns to
				// the pause menu.
				if(this.subState == 6000) {
					switch(key) {
						case -7:
							this.subState = 4000;
							return;
						case -6:
							this.selection = 3;
							this.dialog.tiles = null;
							this.scene.leaveRace();
							this.scene.createBuffer();
							System.gc();
							return;
						default:
							return;
					}
				}

				return;

			case 14:
				// Four entries moved by a fixed table with no wrap. -4 takes 0 to 3, 1 to 2 and 2
				// to 3; -3 takes 0 to 1, 2 to 1 and 3 to 2; -2 takes 0 to 1, 1 to 2 and 3 to 2; -1
				// takes 1 to 0, 2 to 1 and 3 to 0. Any other pair leaves the cursor in place.
				if(this.subState == 1) {
					switch(key) {
						case -7:
							this.subState = 2000;
							return;
						case -6:
						case -5:
							this.subState = 1000;
							return;
						case -4:
							if(this.selection == 0) {
								this.selection = 3;
								return;
							}

							if(this.selection == 1) {
								++this.selection;
								return;
							}

							if(this.selection == 2) {
								++this.selection;
								return;
							}

							return;

						case -3:
							if(this.selection == 0) {
								++this.selection;
								return;
							}

							if(this.selection == 2) {
								--this.selection;
								return;
							}

							if(this.selection == 3) {
								--this.selection;
								return;
							}

							return;

						case -2:
							if(this.selection == 0) {
								++this.selection;
								return;
							}

							if(this.selection == 1) {
								++this.selection;
								return;
							}

							if(this.selection == 3) {
								--this.selection;
								return;
							}

							return;

						case -1:
							if(this.selection == 1) {
								--this.selection;
								return;
							}

							if(this.selection == 2) {
								--this.selection;
								return;
							}

							if(this.selection == 3) {
								this.selection = 0;
								return;
							}

							return;
						default:
							return;
					}
				}

				return;
			case 16:
				// On the first page, -7 returns to the main menu with row 2 and -6 turns the page.
				// On the second page, both soft keys end the MIDlet.
				if(this.exitPage == 0) {
					switch(key) {
						case -7:
							this.selection = 2;
							this.screen = 2;
							this.previousMenu = 2;
							return;
						case -6:
							++this.exitPage;
							return;
						default:
							return;
					}
				}

				switch(key) {
					case -7:
						this.midlet.destroyApp(false);
						this.midlet.notifyDestroyed();
						return;
					case -6:
						try {
							this.midlet.platformRequest("http://games.example/more");
							this.midlet.destroyApp(false);
							this.midlet.notifyDestroyed();
						} catch (Exception ignored) {
						} finally {
							this.midlet.destroyApp(false);
							this.midlet.notifyDestroyed();
						}
						return;
					default:
						return;
				}

			case 19:
				// Input is read only when subState ends in 2. At level 2, confirm jumps to 10, 20
				// or 30 according to the row. From a deeper level, back stores that level's index
				// in previousMenu and restarts the screen at 0; for example, 22 gives (22 - 2) /
				// 10 - 1 = 1.
				if(this.subState % 10 == 2) {
					switch(key) {
						case -7:
							if(this.subState == 2) {
								this.subState = 1000;
								return;
							}

							this.previousMenu = (this.subState - 2) / 10 - 1;
							this.subState = 0;
							return;
						case -6:
						case -5:
							if(this.subState == 2) {
								switch(this.selection) {
									case 0:
										this.subState = 10;
										return;
									case 1:
										this.subState = 20;
										return;
									case 2:
										this.subState = 30;
										return;
									default:
										return;
								}
							}

							// Outside level 2, confirm stores subState - 1 as the scene's upgrade
							// choice, so 12 gives 11, and then moves subState up by one.
							this.scene.upgradeSelection = this.subState - 1;
							++this.subState;
							return;

						case -4:
							// -4 and -3 move the cursor only below level 2, and -2 and -1 only at
							// level 2. Each move also lowers subState by one, so keys are ignored
							// until subState again ends in 2.
							if(this.subState != 2) {
								this.selection = (this.selection + 1) % 3;
								--this.subState;
							}

							return;

						case -3:
							if(this.subState != 2) {
								this.selection += 3;
								this.selection = (this.selection - 1) % 3;
								--this.subState;
							}

							return;

						case -2:
							if(this.subState == 2) {
								this.selection = (this.selection + 1) % 3;
								--this.subState;
							}

							return;

						case -1:
							if(this.subState == 2) {
								this.selection += 3;
								this.selection = (this.selection - 1) % 3;
								--this.subState;
							}

							return;
						default:
							return;
					}
				}

				return;
			case 20:
				if(this.subState == 2) {
					switch(key) {
						case -7:
							this.screen = 14;
							this.previousMenu = 3;
							return;
						default:
							return;
					}
				}

				return;

			case 21:
				if(this.subState == 1) {
					switch(key) {
						case -7:
							this.subState = 999;
							return;

						case -6:
						case -5:
							this.subState = 1000;
							return;

						case -4:
							if(this.selection == 0) {
								// Row 0 toggles the lap option between 0 and 1; row 1 cycles the
								// rival option through 0..4. Both use the add-then-mod wrap for
								// the reverse key.
								this.lapOption = (this.lapOption + 1) % 2;
								return;
							}

							this.rivalOption = (this.rivalOption + 1) % 5;
							return;

						case -3:
							if(this.selection == 0) {
								this.lapOption += 2;
								this.lapOption = (this.lapOption - 1) % 2;
								return;
							}

							this.rivalOption += 5;
							this.rivalOption = (this.rivalOption - 1) % 5;
							return;

						case -2:
							this.selection = (this.selection + 1) % 2;
							return;

						case -1:
							this.selection += 2;
							this.selection = (this.selection - 1) % 2;
							return;
						default:
							return;
					}
				}

				return;

			case 22:
				// Result flow: 50 goes to 100 on confirm. From 100, a raceResult of 1 goes to
				// 2000, stage 11 and up (except 14) goes to 1000, and anything else goes to 500.
				// 101 and 102 go to 500, and 503 pages the dialog.
				if(this.subState == 50) {
					if(key == -5 || key == -6) {
						this.subState = 100;
					}

					return;
				} else if(this.subState == 100) {
					if(key == -5 || key == -6) {
						if(this.raceResult == 1) {
							this.subState = 2000;
						} else if(this.stage >= 11 && this.stage != 14) {
							this.subState = 1000;
						} else {
							this.subState = 500;
						}
					}

					return;
				} else {
					if(this.subState == 101 || this.subState == 102) {
						if(key == -5 || key == -6) {
							this.subState = 500;
						}

						return;
					}

					if(this.subState != 503) {
						return;
					}

					if(key == -5 || key == -6) {
						// Confirm on page pageCount - 1 or later ends with 1000, so a pageCount of
						// 1 or less ends on the first press. Earlier pages advance selection and
						// return to 501; # skips straight to the end.
						if(this.selection >= this.dialog.pageCount - 1) {
							this.subState = 1000;
							return;
						}

						++this.selection;
						this.subState = 501;
						return;
					}

					if(key == 35) {
						this.subState = 1000;
					}

					return;
				}

			case 50:
				// Same paging as result subState 503, except that it returns to subState 1 between
				// pages.
				if(this.subState != 2) {
					return;
				}

				if(key == -5 || key == -6) {
					if(this.selection >= this.dialog.pageCount - 1) {
						this.subState = 1000;
						return;
					}

					++this.selection;
					this.subState = 1;
					return;
				}

				if(key == 35) {
					this.subState = 1000;
				}

				return;

			case 54:
				// Any key moves the title on to 1000 once it has reached subState 1.
				if(this.subState == 1) {
					this.subState = 1000;
				}

				return;
			case 99:  // 暂停
				// Restores the screen and subState saved by hideNotify and turns sound back on if
				// it was on. paint resets subState when the screen differs from the last one
				// painted.
				this.screen = (byte)this.savedScreen;
				this.subState = this.savedSubState;
				if(this.soundWasOn) {
					this.soundOn = true;
				}

				return;
			default:
				return;
		}
	}

	public final void keyReleased(int key) {
	}

	protected final void showNotify() {
	}

	/**
	 * Does nothing while already on screen 99, so the saved screen is never overwritten with 99.
	 * Sound is muted only after its state is saved. A race stays on screen 12 and moves to pause
	 * subState 5000; any other screen switches to 99 unless keepScreenOnHide is set.
	 */
	protected final void hideNotify() {
		if (this.screen != 99) {
			this.soundWasOn = this.soundOn;
			if (this.soundOn) {
				this.soundOn = false;
			}

			this.savedScreen = this.screen;
			this.savedSubState = this.subState;
			switch (this.screen) {
				case 12:
					this.subState = 5000;
					return;
				default:
					if (!this.keepScreenOnHide) {
						this.screen = 99;
					}
			}
		}
	}

	/**
	 * Each pass of the inner loop is one frame. Any exception ends that loop and the outer loop
	 * starts it again, so this method never returns.
	 */
	public final void run() {
		while(true) {
			try {
				while(true) {
					// Music is created only when sound is on, no player exists and stage is not
					// 22. A loop count of -1 repeats it without end. A failure leaves player null,
					// so the next pass tries again.
					if(this.soundOn && this.player == null && this.stage != 22) {
						++this.musicStarts;
						if(this.soundOn) {
							try {
								this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/00_m_intro.mid"), "audio/midi");
								this.player.setLoopCount(-1);
								this.player.start();
							} catch (Exception ignored) {
							}
						}
					}

					// Turning sound off closes and drops the player, so the next start creates a
					// new player from the beginning of the file.
					if(!this.soundOn) {
						try {
							if(this.player != null) {
								this.player.stop();
								this.player.close();
								this.player = null;
							}
						} catch (Exception ignored) {
						}
					}

					this.repaint();
					// serviceRepaints waits for the pending paint to finish, so each sleep starts
					// after a whole frame has been drawn.
					this.serviceRepaints();
					if(this.screen == 12) {
						// Race frames sleep for FRAME_DELAYS[speedIndex], which is 120, 60 or 30
						// ms; every other screen sleeps 50 ms.
						Thread.sleep(FRAME_DELAYS[this.speedIndex]);
					} else {
						Thread.sleep(50L);
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Loads the two soft-key images and the back image. An IOException is printed and leaves the
	 * images not yet loaded as null. The thread is created here but not started.
	 */
	public GameScreen(Midlet midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;

		try {
			if(this.rightButtonImage == null) {
				this.rightButtonImage = Image.createImage("/button0.png");
			}

			if(this.leftButtonImage == null) {
				this.leftButtonImage = Image.createImage("/button1.png");
			}

			if(this.backImage == null) {
				this.backImage = Image.createImage("/back.png");
			}
		} catch(IOException exception) {
			exception.printStackTrace();
		}

		if(this.thread == null) {
			this.thread = new Thread(this);
		}

	}

	// 根据位移(dx, dy)求出8方向之一
	public final int directionIndex(int dx, int dy) {
		// Angles here run from 0 to 359, with 0 for positive dx and 90 for positive dy; the array
		// maps each 45-degree slice to a direction code. Axis cases: dx 0 and dy 5 give 90, slice
		// 2, result 0; dx 3 and dy 0 give 0, result 6; dx -4 and dy 0 give 180, result 2.
		int[] directions = new int[]{6, 7, 0, 1, 2, 3, 4, 5};
		int angle = 90;
		int result;
		if(dx == 0) {
			result = dy > 0 ? 90 : 270;
		} else if(dy == 0) {
			result = dx > 0 ? 0 : 180;
		} else {
			int absX = Math.abs(dx);
			int absY = Math.abs(dy);
			int ratio;
			if(absX > absY) {
				// The smaller magnitude over the larger, scaled by 64, lies in 0..64; 64 means the
				// magnitudes are equal.
				ratio = (absY << 6) / absX;
			} else {
				ratio = (absX << 6) / absY;
			}

			int low = 0;
			int high = 45;
			// Five halvings of the 0..45 range; the last midpoint tested becomes the angle. Equal
			// magnitudes skip the search with 45: dx 5 and dy 5 give slice 1, result 7, while dx
			// -5 and dy -5 become 180 - 45 = 135, then 360 - 135 = 225, slice 5, result 3.
			if(ratio < 64) {
				// 在角度表中二分查找
				for(int step = 0; step < 5; ++step) {
					angle = low + high >> 1;
					if(ratio > ATAN_TABLE[angle]) {
						low = angle;
					} else {
						high = angle;
					}
				}
			} else {
				angle = 45;
			}

			// The search measured the angle from the longer axis, so a steeper vector is reflected
			// to 90 - angle. It is then mirrored into the left half for negative dx and past 180
			// for negative dy.
			if(absY > absX) {
				angle = 90 - angle;
			}

			if(dx < 0) {
				angle = 180 - angle;
			}

			if(dy < 0) {
				angle = 360 - angle;
			}

			result = angle;
		}

		return directions[result / 45];
	}

	/**
	 * The unsigned shift clears the sign bit, so the remainder lies in 0..bound-1; randomInt(3)
	 * gives 0, 1 or 2. A bound of 0 throws ArithmeticException.
	 */
	public final int randomInt(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * Draws the player car at the view origin and moves it along heading by a speed-dependent
	 * step. On a timer it burns one fuel unit and slows by one level.
	 */
	public final void updatePlayer(Graphics graphics) {
		// Wraps the direction into 0..7; + binds tighter than &, so -1 gives 7 and 8 gives 0. The
		// sprite index adds eight frames per sprite set.
		scene.actors[0].dir = 8 + scene.actors[0].dir & 7;
		DigitRenderer.draw(0 + scene.actors[0].dir + (scene.actors[0].spriteSet << 3), graphics, this.originX, this.originY, 3);
		this.heading = 8 + this.heading & 7;
		// Fuel ticks when fuelTimer exceeds fuelInterval - 2, which is every fuelInterval - 1
		// calls. With fuelInterval 10, the timer resets when it reaches 9.
		int interval = this.fuelInterval - 2;
		++this.fuelTimer;
		if(scene.actors[0].speedLevel < 0) {
			scene.actors[0].speedLevel = 0;
		}
		if(scene.actors[0].speedLevel > 6) {
			scene.actors[0].speedLevel = 6;
		}

		byte[] speeds = new byte[]{1, 1, 1, 1, 1, 3, 4, 1};
		// The step comes from the speeds array by level, minus one when bit 0 of upgradeThree is
		// set. Level 5 moves 3 normally and 2 with that bit; levels 0 to 4 then move 0.
		int step = speeds[scene.actors[0].speedLevel] - (this.upgradeThree & 1);
		// Movement follows heading, not dir, so the drawn frame and the direction of travel can
		// differ.
		scene.actors[0].posX += step * Actor.DIRS[this.heading][0];
		scene.actors[0].posY += step * Actor.DIRS[this.heading][1];
		if(this.fuelTimer > interval) {
			this.fuelTimer = 0;
			scene.actors[0].state = 137;
			// This drop can leave speedLevel at -1 until the clamp on the next call.
			scene.actors[0].speedLevel--;
			if(scene.actors[0].hitFlag) {
				scene.actors[0].hitFlag = false;
			}

			this.fuel--;
			if(this.fuel < 1) {
				this.fuel = 0;
			}
		}
	}
}
