/*
 * Runs the game on one full-screen canvas. A thread loop calls updateState and then repaints
 * synchronously once per frame, and paint switches on the same state number. Key events set bits
 * in a mask held in arrays shared with GameUtils, and each handler clears the mask once it acts.
 * In map play, subState chooses between the isometric map, two status screens, battle, two screens
 * that draw the hero sprite centred, and cutscenes. Tile layers are read from map files into short
 * arrays and painted into a wrapping back buffer that follows the camera. Units, battles,
 * messages, story flags, script variables and looping MIDI tracks are kept here, and script pages
 * are entered through ScriptPlayer.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The constructor stores this object in the static field instance, which the static camera helpers
 * use to mark the view dirty. The canvas is also the Runnable for its own game thread and the
 * PlayerListener for every MIDI player it creates.
 */
public class GameScreen extends FullCanvas implements Runnable, PlayerListener {
	// States
	public final byte stateInit = 1;
	public final byte stateTitle = 2;
	public final byte stateLoading = 3;
	public final byte stateMainMenu = 5;
	public final byte stateMap = 6;
	public final byte stateSettings = 7;
	public final byte stateAbout = 8;
	public final byte stateHelp = 9;
	public final byte stateGameMenu = 20;
	public final byte statePause = 50;
	public final byte stateExit = 100;

	public final byte slotNone = 0;
	public final byte slotOne = 1;
	public final byte slotTwo = 2;
	public final byte slotThree = 3;
	public final byte slotFour = 4;
	public final byte slotFive = 5;
	public final byte slotSix = 6;
	public final byte slotSixAlt = 6;

	public final byte mixNone = 0;
	public final byte mixOne = 1;
	public final byte mixTwo = 2;
	public final byte mixThree = 3;
	public final byte mixFour = 4;
	public final byte mixFive = 5;
	public final byte mixSix = 6;

	public final byte dirNone = 0;
	public final byte dirOne = 1;
	public final byte dirTwo = 2;
	public final byte dirThree = 3;
	public final byte dirFour = 4;
	public final byte dirFive = 5;

	public final byte cellEight = 8;
	public final byte barTwo = 2;
	public final byte barTwoAlt = 2;

	int sceneA;
	int sceneB;
	int sceneC;
	int sceneD;
	int keyMaskTemp;
	int sceneE;

	/**
	 * Incremented once per loop pass. Key timing, popup timers and message timers count in these
	 * frames, not in milliseconds.
	 */
	long frameCount;
	long pressStart;
	long playTime;
	long keyPressTime;
	long keyReleaseTime;

	private int[] keyFlags;

	private boolean[] keyDown;

	/**
	 * needRedraw makes drawAbout and drawHelp paint their page once. fullRedraw gates the scene
	 * drawing in paint for the map state.
	 */
	boolean needRedraw;
	boolean fullRedraw;
	boolean active;
	int subMenuIndex = 0;
	/**
	 * Minimum length of one loop pass in milliseconds. At 83 ms the loop runs at most about 12
	 * passes per second.
	 */
	long frameTime = 83L;
	/**
	 * Durations given in seconds are multiplied by this, so 2 seconds last 18 frames. The icon
	 * blink in drawScene also flips every 9 paints.
	 */
	int messageTicks = 9;
	static GameScreen instance;
	static Graphics graphics;
	/**
	 * While false, showPopup returns at once; setPopupsEnabled sets it from an int.
	 */
	boolean popupsEnabled = true;
	SkillPanel hero;
	Mover cutsceneSprite;
	Mover attackMover;
	Sprite barSprite;
	Sprite digitSprite;
	Sprite pointerSprite;
	Sprite cursor;
	Sprite popup;
	/**
	 * sceneObjects holds the units of the current map layer in draw order. loadUnitsFor puts the
	 * hero in first, and sortUnits or reorderHero may move it later.
	 */
	Vector sceneObjects;
	/**
	 * Group-2 units of the object layer; drawUnits draws them only while objectLayerShown is true.
	 */
	Vector overlayObjects;
	/**
	 * Enemies of the running battle, as Tower objects; updateBattle removes an enemy once its
	 * death animation ends.
	 */
	Vector battleGroups;
	/**
	 * One sprite for each GameUtils.weaponCount entry; setPopupSize positions one and playFx draws
	 * it.
	 */
	Vector tabSprites;
	/**
	 * One sprite for each GameUtils.effectCount entry. setMenuLine and drawMenuLine address them
	 * by index, under this vector's lock.
	 */
	Vector menuItems;
	Vector extraSprites;

	// Colors
	int colorLight;
	/**
	 * enterMap sets colorBack, colorLight and colorDark for each map; colorMain, colorAccent,
	 * colorSelect, colorDim and colorText are fixed in loadWorld.
	 */
	int colorBack;
	int colorDark;
	int colorMain;
	int colorAccent;
	int colorSelect;
	int colorDim;
	int colorText;

	/**
	 * Page of the status screen, 0 or 1. The item strip moves only on page 1, and the select key
	 * opens the list only on page 0.
	 */
	int menuPage;
	/**
	 * Set after each strip move to pick the lit or the dim arrow sprite in drawScene; both are
	 * cleared on a frame with no key held.
	 */
	boolean hasMoreLeft;
	boolean hasMoreRight;
	int requestedState;
	int prevSubState;
	int spareWidth;
	int spareHeight;

	int lineIndex;
	/**
	 * Any non-zero value stops scene updates. In paint, 5 blacks out the screen above scrollBottom
	 * and below scrollTop, and 6 blacks out the whole screen; both draw two-tone lines at those
	 * edges.
	 */
	int viewMode;
	int[] cachedIdsA = new int[4];
	int[] cachedIdsB = new int[4];
	int scrollBottom;
	int scrollTop;
	int spareOffset;
	int visibleRows;

	// Message
	int messageMode;
	/**
	 * messageMode is 0 for none, 1 for a paged dialog, 2 for a toast and 3 for an icon. Any
	 * non-zero value makes updateScene read only the keys that close messages.
	 */
	int messageDuration;
	long messageStart;
	int messageKind;
	int textWidth;
	int textHeight;
	Rect textRect = new Rect();
	Rect menuRect = new Rect();
	int messageColor;
	int messageFill;
	int messageTimer;
	boolean messageBlink;
	boolean popupVisible;
	/**
	 * Key mask that closes the current popup; showPopup sets it from the popup's animation number.
	 */
	int popupCloseMask;
	int messageSource;
	int popupDuration;
	long popupStartTime;
	int popupX;
	int popupY;
	/**
	 * Compared with 1, where the script runs each frame in place of scene updates, and with 2,
	 * where a waiting script is resumed once a message, cutscene or battle ends.
	 */
	int scriptState;

	// Core State
	int state;
	/**
	 * subState picks the map-play screen: 0 map, 1 status, 2 list, 3 battle, 4 and 6 a centred
	 * hero picture, 5 cutscene.
	 */
	int subState;

	int unitCount;
	int spareCount;

	// Menus
	int prevState;
	int menuIndex;
	int optionIndex;
	int returnState;

	// Map
	int mapId;
	/**
	 * mapId selects the tile images and palette; enterMap keeps the previous one in lastMapId.
	 */
	int lastMapId;
	int unusedCounter;
	int reserveCounter;
	int extraCounter;
	/**
	 * Cutscene plays still owed after the current one finishes.
	 */
	int hideTicks;

	/**
	 * The isometric maths below uses these sizes as literals: a diamond tile spans 32x16 pixels,
	 * and the back buffer is painted in 16x8 cells, a quarter of a tile each.
	 */
	static final int TILE_WIDTH = 32;
	static final int TILE_HEIGHT = 16;
	static final int CELL_WIDTH = 16;
	static final int CELL_HEIGHT = 8;
	/**
	 * mapWidths, mapHeights, tileData, tileLookup and layerLengths are all indexed by layer slot,
	 * up to maxLayers (12).
	 */
	int[] mapWidths;
	int[] mapHeights;
	int curMapWidth;
	int curMapHeight;
	int maxLayers = 12;
	/**
	 * Each layer stores width * height shorts row by row, so cell (x, y) is at y * width + x. Each
	 * short packs bits 0-4 image number, 5-11 unit type code, 12 blocked and 13-15 a one-based
	 * index into tileLookup.
	 */
	short[][] tileData;

	int objectLayerIndex;

	// Map Layers
	int currentLayer;
	/**
	 * currentLayer is the layer every tile accessor reads. It equals mapIndex on the map and
	 * battleLayerIndex during battle; loadMap resets all of them to -1.
	 */
	int mapIndex;
	int battleLayerIndex;
	int layerCount;
	boolean objectLayerShown;
	int[] layerLengths;
	int[][] tileLookup;
	boolean hasMapFile;
	boolean hasObjectLayer;
	int unusedOffset;
	int unusedLimit;

	/**
	 * scrollTarget is scratch for projections and camera targets. viewSize holds the view's
	 * top-left in isometric pixel space and its 240x240 size, viewOffset is where the view sits on
	 * the screen, and cameraPos is the view's centre.
	 */
	static Rect scrollTarget = new Rect();
	static Rect viewOffset = new Rect();
	static Rect cameraPos = new Rect();
	int menuCursorSave;
	static Rect viewSize = new Rect();
	/**
	 * Six (x, y) cursor positions, one for each entry of the main menu and the in-game menu. Each
	 * entry's label is drawn 6 pixels above its pair.
	 */
	int[][] menuPositions = new int[][]{{67, 40}, {90, 81}, {113, 123}, {136, 164}, {160, 206}, {182, 247}};
	/**
	 * Static scratch cells overwritten on every projectIso call: the block coordinates go in A and
	 * the pixel within the block in B.
	 */
	static Rect scratchCellA = new Rect();
	static Rect scratchCellB = new Rect();
	/**
	 * One byte for each pixel of a 32x16 block, read from table.bin. stepByTileTable uses it to
	 * decide which cell a pixel belongs to.
	 */
	static byte[][] tileTable = new byte[16][32];
	/**
	 * 272x256 wrapping image of the tile layer. It is one tile width and one tile height larger
	 * than the 240x240 view, so the column and row just outside the view are already painted.
	 */
	Image backBuffer;
	Graphics backGraphics;
	int mapPixelWidth;
	int mapPixelHeight;
	/**
	 * Makes drawTilesRange repaint the whole back buffer on its next call.
	 */
	boolean viewDirty = true;
	/**
	 * Cell range last painted into the back buffer. drawTilesRange compares it with the new range
	 * so that only a new column or row is painted.
	 */
	int tileViewX;
	int tileViewXEnd;
	int tileViewY;
	int tileViewYEnd;
	boolean grantsRewards;
	Creature encounter;
	int damageDealt;
	/**
	 * Reward values filled by grantRewards.
	 */
	static int scoreA;
	static int scoreB;
	static int scoreC;
	static int scoreD;
	static int scoreE;
	static int scoreF;
	static int scoreG;
	/**
	 * Script variables. Several hold the script page numbers that interactAt, resolveVarIndex,
	 * grantRewards and loseBattle enter.
	 */
	int[] variables = new int[50];
	int flagCount = 50;
	/**
	 * One byte for each story flag, stored as 0 or 1 by setFlag.
	 */
	byte[] flagBuffer;
	/**
	 * currentTrack and lastTrack start at -1, meaning no track. loopsLeft is -1 for endless
	 * looping, 0 for no more plays, or the number of repeats still owed.
	 */
	int currentTrack = -1;
	int lastTrack = -1;
	int loopsLeft = 0;
	int playerCount = 3;
	/**
	 * soundFailed asks updateState to replay the track; soundAvailable follows the player's
	 * device-available events.
	 */
	boolean soundFailed;
	boolean soundAvailable;
	static Player[] players;

	/**
	 * The state starts at 1, and the first updateState pass moves to the title, which loads every
	 * resource. The game thread then runs run(), which owns all updates from here on.
	 */
	public GameScreen() {
		instance = this;
		System.gc();
		initLists();
		state = stateInit;
		frameCount = 0L;
		Display.getDisplay(GMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * keyFlags and keyDown are the arrays held by GameUtils, so every write here is seen there
	 * too. This class uses keyFlags[0] as the key mask, [4]/[5] as screen width and height,
	 * [6]/[7] as character width and line height, and [8]/[11] as the screen centre. keyDown[2]
	 * ends the game loop and keyDown[4] enables music.
	 */
	protected void initLists() {
		this.keyFlags = GameUtils.screenMetrics;
		this.keyDown = GameUtils.switches;
		// No key is held at the start, so the first press is latched too.
		this.keyDown[1] = true;
		// The six lists start empty; loadWorld and readMap fill them.
		this.sceneObjects = new Vector();
		this.overlayObjects = new Vector();
		this.battleGroups = new Vector();
		this.tabSprites = new Vector();
		this.menuItems = new Vector();
		this.extraSprites = new Vector();
		this.active = true;
		this.fullRedraw = true;
		this.needRedraw = true;
		this.flagBuffer = new byte[this.flagCount];
		// Text area for the about and help pages, inset 5 pixels. On a 240x320 screen it is 230
		// wide and 290 high.
		this.menuRect.set(5, 5, this.keyFlags[4] - 10, this.keyFlags[5] - 30);
	}

	/**
	 * When the canvas is hidden, music stops, and map play drops into pause, so the player must
	 * press the pause key to go on.
	 */
	protected void hideNotify() {
		stopMusic();
		if (this.state == stateMap) {
			changeState(statePause);
		}
	}

	/**
	 * On return the track is replayed unless the game is paused. Errors inside playTrack already
	 * set soundFailed for a later retry, so anything thrown here is ignored.
	 */
	protected void showNotify() {
		this.active = true;
		if (this.state != statePause) {
			try {
				replayTrack();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only the first key of a press is latched. keyDown[1] is cleared here and set again on
	 * release, so a second key pressed while one is held adds no bit. keyFlags[3] gets the number
	 * of frames since the last release.
	 */
	protected void keyPressed(int key) {
		if (this.keyDown[1]) {
			this.keyFlags[0] |= keyToMask(key);
			this.keyDown[0] = true;
			this.keyDown[1] = false;
		}
		this.keyPressTime = this.frameCount;
		this.keyFlags[3] = (int) (this.keyPressTime - this.keyReleaseTime);
	}

	/**
	 * Clears only the released key's bit, re-arms latching and stores the held time in
	 * keyFlags[2]. For example, a press at frame 100 and a release at frame 106 store 6.
	 */
	protected void keyReleased(int key) {
		this.keyFlags[0] &= ~keyToMask(key);
		this.keyDown[1] = true;
		this.keyDown[0] = false;
		this.keyReleaseTime = this.frameCount;
		this.keyFlags[2] = (int) (this.keyReleaseTime - this.keyPressTime);
	}

	/**
	 * Maps a key code to its bit in the key mask: '0'-'9' to bits 0-9, '*' to bit 10, '#' to bit 11,
	 * game keys 1-7 to the higher bits. Unmapped keys return the last mask.
	 */
	private int keyToMask(int key) {
		// abs folds negative device key codes into small positives, so codes -1 to -7 land in the
		// first switch.
		int t = Math.abs(key);
		if (t < KEY_POUND) {
			switch (t) {
				case 1:
					keyMaskTemp = 4096;
					break;
				case 2:
					keyMaskTemp = 16384;
					break;
				case 3:
					keyMaskTemp = 32768;
					break;
				case 4:
					keyMaskTemp = 8192;
					break;
				case 5:
					keyMaskTemp = 262144;
					break;
				case 6:
					keyMaskTemp = 65536;
					break;
				case 7:
					keyMaskTemp = 131072;
					break;
				default:
					break;
			}
		} else if (t < KEY_NUM0) {
			switch (t) {
				case 9:
					keyMaskTemp = 131072;
					break;
				case KEY_POUND:
					keyMaskTemp = 2048;
					break;
				case KEY_STAR:
					keyMaskTemp = 1024;
					break;
				default:
					break;
			}
		} else if (t <= KEY_NUM9) {
			// Digits use their offset from KEY_NUM0, so '5' (53) gives 1 << 5 = 32.
			keyMaskTemp = 1 << t - KEY_NUM0;
		}
		return keyMaskTemp;
	}

	/**
	 * The masks tested here come from keyToMask. 4100 is digit 2 or abs code 1, 16640 is digit 8
	 * or abs code 2, 262176 is digit 5 or abs code 5, 65536 is abs code 6, 131072 is abs code 7,
	 * and 1024 is '*'. Each handled key zeroes keyFlags[0], so a held key acts only once.
	 */
	void updateState() throws Exception {
		// Retries the music after a failure once the device is available, but only in states 5 and
		// above other than pause, so the title and loading screens stay silent.
		if (this.soundFailed && this.soundAvailable && this.state >= stateMainMenu && this.state != statePause) {
			this.soundFailed = false;
			replayTrack();
		}
		switch (this.state) {
			case stateInit:
				changeState(stateTitle);
				break;
			case stateTitle:
				// Abs code 6 starts the game with music on and abs code 7 with music off; both go
				// to the main menu.
				if ((this.keyFlags[0] & 65536) != 0) {
					this.keyDown[4] = true;
					changeState(stateMainMenu);
					this.keyFlags[0] = 0;
					break;
				}
				if ((this.keyFlags[0] & 131072) != 0) {
					this.keyDown[4] = false;
					changeState(stateMainMenu);
					this.keyFlags[0] = 0;
				}
				break;
			case stateMainMenu:
				if (this.keyFlags[0] != 0) {
					if ((this.keyFlags[0] & 4100) != 0) {
						// (i + 5) % 6 steps back through the six entries without going negative,
						// so 0 becomes 5.
						this.menuIndex = (this.menuIndex + 5) % 6;
					} else if ((this.keyFlags[0] & 16640) != 0) {
						this.menuIndex = (this.menuIndex + 1) % 6;
					} else if ((this.keyFlags[0] & 65536) != 0 || (this.keyFlags[0] & 262176) != 0) {
						// Plays the cursor's second animation to its end before acting. The loop
						// repaints on this thread, so no updates run until the animation finishes.
						this.cursor.startAnim(1);
						while (!this.cursor.finished) {
							repaintScreen();
						}
						switch (this.menuIndex) {
							case 0:
								// New game: story flags are cleared, the hero restarts and the
								// script page held in variables[0] is entered before map play
								// begins.
								resetAll();
								hero.start();
								ScriptPlayer.enterPage(this.variables[0], true);
								changeState(stateMap);
								break;
							case 1:
								startGame();
								break;
							case 2:
								changeState(stateSettings);
								break;
							case 3:
								changeState(stateAbout);
								break;
							case 4:
								changeState(stateHelp);
								break;
							case 5:
								changeState(stateExit);
								break;
							default:
								break;
						}
					}
					this.keyFlags[0] = 0;
				}
				// Loops the idle cursor animation (index 0) each time it ends.
				if (this.cursor.animIndex == 0 && this.cursor.finished) {
					this.cursor.restartAnim();
				}
				break;
			case stateMap:
				if ((this.keyFlags[0] & 65536) != 0) {
					changeState(stateGameMenu);
					this.keyFlags[0] = 0;
					break;
				}
				if ((this.keyFlags[0] & 131072) != 0) {
					changeState(statePause);
					this.keyFlags[0] = 0;
					break;
				}
				// A running script takes the whole frame, so scene input waits until the script
				// pauses or ends.
				if (this.scriptState == 1) {
					ScriptPlayer.runScript();
					break;
				}
				updateScene(this.subState);
				break;
			case stateSettings:
				if ((this.keyFlags[0] & 4100) != 0) {
					this.subMenuIndex = (this.subMenuIndex + 2) % 3;
					this.keyFlags[0] = 0;
					break;
				}
				if ((this.keyFlags[0] & 16640) != 0) {
					this.subMenuIndex = (this.subMenuIndex + 1) % 3;
					this.keyFlags[0] = 0;
					break;
				}
				if ((this.keyFlags[0] & 65536) != 0) {
					switch (this.subMenuIndex) {
						case 0:
							// Toggles music; turning it off also stops the current player at once.
							this.keyDown[4] = !this.keyDown[4];
							if (!this.keyDown[4]) {
								stopCurrent();
							}
							break;
						case 1:
							// saveGame stores the game with saveOrLoadRecord(true). It runs only when
							// this menu was entered from the in-game menu (20) and the scene is
							// the base map (subState 0).
							if (this.prevState == stateGameMenu && this.subState == 0) {
								saveGame();
							}
							// Leaving settings sets state directly instead of calling changeState,
							// so prevState is kept and no loading state is shown.
							replayTrack();
							this.state = this.prevState;
							cursor.startAnim(0);
							break;
						case 2:
							startGame();
							break;
						default:
							break;
					}
					this.keyFlags[0] = 0;
					break;
				}
				// When settings was opened from the in-game menu, the track is not replayed here;
				// leaving that menu replays it.
				if ((this.keyFlags[0] & 131072) != 0) {
					this.state = this.prevState;
					cursor.startAnim(0);
					this.keyFlags[0] = 0;
					if (this.prevState != stateGameMenu) {
						replayTrack();
					}
				}
				break;
			case stateAbout:
				if ((this.keyFlags[0] & 4100) != 0) {
					// retreatPage and advancePage move through the pages of captionText;
					// needRedraw makes drawAbout paint the new page once.
					GameUtils.retreatPage();
					this.needRedraw = true;
					this.keyFlags[0] = 0;
					break;
				}
				if ((this.keyFlags[0] & 16640) != 0) {
					GameUtils.advancePage(GameUtils.captionText);
					this.needRedraw = true;
					this.keyFlags[0] = 0;
					break;
				}
				if ((this.keyFlags[0] & 131072) != 0) {
					this.state = this.prevState;
					cursor.startAnim(0);
					this.keyFlags[0] = 0;
					this.needRedraw = true;
					this.active = true;
				}
				break;
			case stateHelp:
				if ((this.keyFlags[0] & 4100) != 0) {
					GameUtils.retreatPage();
					this.needRedraw = true;
					this.keyFlags[0] = 0;
					break;
				}
				if ((this.keyFlags[0] & 16640) != 0) {
					GameUtils.advancePage(GameUtils.footerText);
					this.needRedraw = true;
					this.keyFlags[0] = 0;
					break;
				}
				if ((this.keyFlags[0] & 131072) != 0) {
					this.state = this.prevState;
					cursor.startAnim(0);
					this.keyFlags[0] = 0;
					this.needRedraw = true;
					this.active = true;
				}
				break;
			case stateGameMenu:
				if (this.keyFlags[0] != 0) {
					if ((this.keyFlags[0] & 65536) != 0) {
						cursor.startAnim(1);
						while (!this.cursor.finished) {
							repaintScreen();
						}
						switch (this.optionIndex) {
							case 0:
								active = true;
								needRedraw = true;
								// Resuming sets state directly from returnState, so prevState and
								// the scene are left as they were.
								this.state = this.returnState;
								replayTrack();
								break;
							case 1:
								changeState(stateMainMenu);
								break;
							case 2:
								changeState(stateSettings);
								break;
							case 3:
								changeState(stateAbout);
								break;
							case 4:
								changeState(stateHelp);
								break;
							case 5:
								changeState(stateExit);
								break;
							default:
								break;
						}
					} else if ((this.keyFlags[0] & 131072) != 0) {
						active = true;
						needRedraw = true;
						this.state = this.returnState;
						replayTrack();
					} else if ((this.keyFlags[0] & 4100) != 0) {
						this.optionIndex = (this.optionIndex + 5) % 6;
					} else if ((this.keyFlags[0] & 16640) != 0) {
						this.optionIndex = (this.optionIndex + 1) % 6;
					}
					this.keyFlags[0] = 0;
				}
				if (this.cursor.animIndex == 0 && this.cursor.finished) {
					this.cursor.restartAnim();
				}
				break;
			case statePause:
				if ((this.keyFlags[0] & 131072) != 0) {
					// Only abs code 7 leaves pause; it replays the track and returns to the state
					// saved in returnState.
					replayTrack();
					active = true;
					needRedraw = true;
					this.state = this.returnState;
					this.keyFlags[0] = 0;
				}
				break;
			case stateExit:
				// Setting keyDown[2] ends run()'s loop, which releases the players and quits.
				this.keyDown[2] = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on the UI thread through repaintScreen. The Graphics is kept in the static field
	 * graphics for the draw helpers and set to null afterwards, so those helpers only work inside
	 * paint.
	 */
	protected void paint(Graphics g) {
		graphics = g;
		switch (this.state) {
			case stateTitle:
				drawTitle();
				break;
			case stateLoading:
				drawLoading();
				break;
			case stateMainMenu:
				drawMainMenu();
				break;
			case stateMap:
				if (this.fullRedraw) {
					drawScene(this.subState);
					// Places menu sprite 0 at the screen's horizontal centre, y 1, without drawing
					// it, and then draws it on layer 1.
					setMenuLine(0, 0, this.keyFlags[8], 1, false);
					drawMenuLine(0, 1);
				}
				// Every viewMode branch returns, so this case never falls into the stateSettings
				// label below.
				switch (this.viewMode) {
					case 5:
						graphics.setClip(0, 0, this.keyFlags[4], this.keyFlags[5]);
						graphics.setColor(0);
						// Mode 5 leaves the scene visible between scrollBottom and scrollTop and
						// blacks out the top and bottom bands.
						graphics.fillRect(0, 0, this.keyFlags[4], this.scrollBottom);
						graphics.fillRect(0, this.scrollTop, this.keyFlags[4], this.keyFlags[5] - this.scrollTop);
						graphics.setColor(this.colorDark);
						graphics.drawLine(0, this.scrollBottom - 1, this.keyFlags[4], this.scrollBottom - 1);
						graphics.drawLine(0, this.scrollTop + 1, this.keyFlags[4], this.scrollTop + 1);
						graphics.setColor(this.colorLight);
						graphics.drawLine(0, this.scrollBottom, this.keyFlags[4], this.scrollBottom);
						graphics.drawLine(0, this.scrollTop, this.keyFlags[4], this.scrollTop);
						graphics = null;
						return;
					// Mode 6 blacks out the whole screen and keeps only the edge lines.
					case 6:
						graphics.setClip(0, 0, this.keyFlags[4], this.keyFlags[5]);
						graphics.setColor(0);
						graphics.fillRect(0, 0, this.keyFlags[4], this.keyFlags[5]);
						graphics.setColor(this.colorDark);
						graphics.drawLine(0, this.scrollBottom - 1, this.keyFlags[4], this.scrollBottom - 1);
						graphics.drawLine(0, this.scrollTop + 1, this.keyFlags[4], this.scrollTop + 1);
						graphics.setColor(this.colorLight);
						graphics.drawLine(0, this.scrollBottom, this.keyFlags[4], this.scrollBottom);
						graphics.drawLine(0, this.scrollTop, this.keyFlags[4], this.scrollTop);
						graphics = null;
						return;
					default:
						graphics = null;
						return;
				}
			case stateSettings:
				drawSettings();
				break;
			case stateAbout:
				drawAbout();
				break;
			case stateHelp:
				drawHelp();
				break;
			case stateGameMenu:
				drawGameMenu();
				break;
			case statePause:
				drawPause();
				break;
			default:
				break;
		}
		graphics = null;
	}

	/**
	 * Runs once, from changeState(2), under the loading state; state returns to prevState at the
	 * end. Resources load in a fixed order: images, the tile table, text tables and animations,
	 * then the sprites, back buffer, per-layer arrays, script and players.
	 */
	void loadWorld() throws Exception {
		active = true;
		needRedraw = true;
		this.prevState = this.state;
		this.state = stateLoading;
		GameUtils.loadAllImages();
		loadTable();
		GameUtils.loadTextTables();
		GameUtils.loadAnimations();
		// Builds one tab sprite for each weapon index and one menu item for each effect index;
		// both are later addressed by index.
		for (int i = 0; i < GameUtils.weaponCount; i++) {
			addMenuEntry(7, i);
		}
		for (int i = 0; i < GameUtils.effectCount; i++) {
			addMenuEntry(8, i);
		}
		barSprite = new Sprite(9);
		digitSprite = new Sprite(10, 0);
		pointerSprite = new Sprite(6, 0);
		cutsceneSprite = new Mover(30, 0);
		attackMover = new Mover(32, 0);
		cursor = new Sprite(25, 0);
		popup = new Sprite(31, 0);
		hero = new SkillPanel(this);
		hero.start();
		colorMain = GameUtils.packRgb(102, 0, 51);
		colorAccent = GameUtils.packRgb(255, 102, 153);
		colorSelect = GameUtils.packRgb(254, 51, 102);
		colorDim = GameUtils.packRgb(153, 0, 51);
		colorText = GameUtils.packRgb(53, 0, 27);
		// 272 = 240 + 32 and 256 = 240 + 16, so the buffer is the view plus one tile in each
		// direction.
		mapPixelWidth = 272;
		mapPixelHeight = 256;
		viewSize.setSize(240, 240);
		// The 240x240 view is drawn 36 pixels below the top of the screen.
		viewOffset.setPosition(0, 36);
		menuCursorSave = 0;
		backBuffer = Image.createImage(mapPixelWidth, mapPixelHeight);
		backGraphics = backBuffer.getGraphics();
		// Per-layer arrays are allocated once, with maxLayers slots; loadMap clears them for each
		// map.
		tileData = new short[maxLayers][];
		tileLookup = new int[maxLayers][];
		layerLengths = new int[maxLayers];
		mapWidths = new int[maxLayers];
		mapHeights = new int[maxLayers];
		ScriptPlayer.init("/res/date/script.bin");
		loadPlayers();
		sleepMs(100);
		state = prevState;
	}

	/**
	 * Only the story flags are cleared; variables, items and the map are left as they are.
	 */
	void resetAll() {
		clearFlags();
	}

	/**
	 * After saveOrLoadRecord(false), saved chooses between restoring a save and starting a new game.
	 * The restore must load the map first, because loadMap clears the layer arrays read below. It
	 * then rebuilds units for the saved layer, since readMap built them for the default layer.
	 */
	void startGame() throws Exception {
		GameUtils.saveOrLoadRecord(false);
		if (GameUtils.saved) {
			enterMap(mapId);
			hero.setPosition(hero.hitBox.x, hero.hitBox.y);
			hero.setSpeed(hero.direction);
			hero.startAnim(hero.animIndex);
			hero.setState(0);
			setCameraNow(cameraPos.x, cameraPos.y);
			objectLayerShown = GameUtils.savedFlag;
			currentLayer = mapIndex = GameUtils.savedValue;
			curMapWidth = mapWidths[mapIndex];
			curMapHeight = mapHeights[mapIndex];
			loadUnitsFor(currentLayer);
			sortUnits();
			clearPopup();
		} else {
			resetAll();
			hero.start();
			ScriptPlayer.enterPage(variables[0], true);
		}
		changeState(stateMap);
	}

	void saveGame() {
		GameUtils.saveOrLoadRecord(true);
	}

	/**
	 * Pause (50) and the in-game menu (20) save the caller in returnState, so prevState, which the menus
	 * return to, survives. All other targets save the caller in prevState. While the switch runs,
	 * state is 3, so a repaint shows the loading screen.
	 */
	void changeState(int state) {
		try {
			// Pause and the in-game menu keep the caller in returnState; every other target
			// overwrites prevState.
			if (state != statePause && state != stateGameMenu) {
				this.prevState = this.state;
			} else {
				returnState = this.state;
			}
			this.active = true;
			this.needRedraw = true;
			this.state = stateLoading;
			switch (state) {
				case stateTitle:
					loadWorld();
					// Enters script page 0 with false as the second argument before running it.
					ScriptPlayer.enterPage(0, false);
					// Runs the startup script to completion before the title screen is shown.
					while (this.scriptState == 1) {
						ScriptPlayer.runScript();
					}
					break;
				case stateLoading:
					this.sceneD = 0;
					break;
				case stateMainMenu:
					// Drops the title image before the main menu opens.
					GameUtils.images[62] = null;
					this.menuIndex = 0;
					this.cursor.startAnim(0);
					this.cursor.setScreenPos(this.menuPositions[0][0], this.menuPositions[0][1]);
					GameUtils.setDrawMode(1);
					// Menu music is track 0, looped without end (-1).
					playTrack(0, -1);
					sleepMs(30);
					break;
				case stateMap:
					this.subState = 0;
					// Entering map play always shows the base map screen and starts looping track
					// 1.
					playTrack(1, -1);
					break;
				case stateSettings:
					this.subMenuIndex = 0;
					break;
				case stateAbout:
					GameUtils.setTextOrigin(menuRect.x, menuRect.y, menuRect.width, menuRect.height);
					break;
				case stateHelp:
					GameUtils.setTextOrigin(menuRect.x, menuRect.y, menuRect.width, menuRect.height);
					break;
				case stateGameMenu:
					this.optionIndex = 0;
					this.cursor.startAnim(0);
					this.cursor.setScreenPos(this.menuPositions[0][0], this.menuPositions[0][1]);
					GameUtils.setDrawMode(1);
					// The in-game menu and pause stop the music; leaving them replays it through
					// replayTrack.
					stopCurrent();
					break;
				case statePause:
					stopCurrent();
					break;
				default:
					break;
			}
			// Clearing the mask and both timing words drops any key still set from the screen
			// being left. If a step above throws, the exception is printed and state stays at 3.
			this.keyFlags[0] = this.keyFlags[1] = this.keyFlags[2] = this.keyFlags[3] = 0;
			this.state = state;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * prevSubState records the screen being left, so that startEncounter can fall back to it.
	 */
	public void enterSubState(int requestedState) {
		this.prevSubState = this.subState;
		this.requestedState = requestedState;
		switch (this.requestedState) {
			case 0:
				// Returns to the map layer and its size, and forces a full repaint of the back
				// buffer.
				this.currentLayer = this.mapIndex;
				this.curMapWidth = this.mapWidths[this.currentLayer];
				this.curMapHeight = this.mapHeights[this.currentLayer];
				this.menuCursorSave = 0;
				this.viewDirty = true;
				this.subState = this.requestedState;
				this.needRedraw = true;
				this.fullRedraw = true;
				break;
			case 1: {
				// Sets up the status screen. Menu items 10, 11 and 7-9 are the stat icons that
				// drawScene draws, and items 1 and 2 start in animations 1 and 0, the pair that
				// the page toggle swaps.
				this.needRedraw = true;
				this.menuPage = 0;
				this.menuCursorSave = 0;
				setPopupSize(0, 0, 104, 285);
				setMenuLine(10, 0, 12, 24, false);
				setMenuLine(11, 0, 12, 36, false);
				setMenuLine(7, 0, 218, 12, false);
				setMenuLine(8, 0, 218, 24, false);
				setMenuLine(9, 0, 218, 36, false);
				setMenuLine(3, 0, 120, 120, false);
				setMenuLine(1, 1, 30, 80, false);
				setMenuLine(2, 0, 210, 190, false);
				setMenuLine(23, 0, 120, 204, false);
				setMenuLine(4, 3, 1, 240, false);
				setMenuLine(4, 1, 239, 240, false);
				this.hero.selectedItem = 0;
				this.hero.firstVisibleItem = 0;
				// At most 12 items are visible, matching the 12 boxes drawn.
				this.hero.visibleItems = this.hero.itemTotal > 12 ? 12 : this.hero.itemTotal;
				// Selection box x = 12 + 18 * (selected - first), so selectedItem 0 puts it at x
				// 12.
				setMenuLine(24, 0, 12 + 18 * (this.hero.selectedItem - this.hero.firstVisibleItem), 224, false);
				// wrapBuffer gets the item's label, then label 70, then the count. A negative item
				// id leaves the buffer empty.
				int t = this.hero.getItemAt(this.hero.selectedItem);
				GameUtils.wrapBuffer.delete(0, GameUtils.wrapBuffer.length());
				if (t >= 0) {
					GameUtils.wrapBuffer.append(GameUtils.readLabelInto(GameUtils.tempText, t).toString());
					GameUtils.wrapBuffer.append(GameUtils.readLabelInto(GameUtils.tempText, 70).toString());
					GameUtils.wrapBuffer.append(this.hero.itemCounts[t]);
				}
				this.subState = this.requestedState;
				break;
			}
			case 2: {
				this.menuCursorSave = 0;
				setPopupSize(0, 0, 104, 285);
				setMenuLine(10, 0, 12, 24, false);
				setMenuLine(11, 0, 12, 36, false);
				setMenuLine(7, 0, 218, 12, false);
				setMenuLine(8, 0, 218, 24, false);
				setMenuLine(9, 0, 218, 36, false);
				this.hero.cursor = 0;
				this.hero.scroll = 0;
				this.hero.refreshSlots();
				// At most 8 list rows are visible, matching the 160-pixel list box with 20-pixel
				// rows.
				this.hero.visibleRows = this.hero.rowTotal > 8 ? 8 : this.hero.rowTotal;
				this.subState = this.requestedState;
				break;
			}
			default:
				break;
		}
		// Any popup is closed on every switch, including unknown ids.
		clearPopup();
		this.needRedraw = true;
		this.fullRedraw = true;
	}

	/**
	 * Scene input runs only while no message is open and viewMode is 0; otherwise only the keys
	 * that close messages are read. The popup expiry check runs in both cases.
	 */
	void updateScene(int scene) throws Exception {
		if (this.messageMode == 0 && this.viewMode == 0) {
			switch (scene) {
				case 0:
					updateUnits();
					break;
				case 1:
					updateWidgets();
					if (this.keyFlags[0] != 0) {
						// '*' returns to the base map screen.
						if ((this.keyFlags[0] & 1024) != 0) {
							enterSubState(0);
							this.keyFlags[0] = 0;
							break;
						}
						// Keys 4100 and 16640 flip the page, as handled below; any other key is
						// tested for strip moves and selection.
						if ((this.keyFlags[0] & 4100) == 0 && (this.keyFlags[0] & 16640) == 0) {
							if ((this.keyFlags[0] & 32784) != 0) {
								// On page 1, a left move (mask 32784) moves the selection. At the
								// left edge of the window the window scrolls one item left
								// instead, and at item 0 the left arrow goes dim.
								if (this.menuPage == 1) {
									if (this.hero.selectedItem > this.hero.firstVisibleItem) {
										this.hero.selectedItem--;
										this.hasMoreLeft = true;
									} else if (this.hero.firstVisibleItem > 0) {
										this.hero.firstVisibleItem--;
										this.hero.selectedItem = this.hero.firstVisibleItem;
										this.hasMoreLeft = true;
									} else {
										this.hasMoreLeft = false;
									}
									setMenuLine(24, 0, 12 + 18 * (this.hero.selectedItem - this.hero.firstVisibleItem), 224, false);
									int t = this.hero.getItemAt(this.hero.selectedItem);
									if (t >= 0) {
										GameUtils.wrapBuffer.delete(0, GameUtils.wrapBuffer.length());
										GameUtils.wrapBuffer.append(GameUtils.readLabelInto(GameUtils.tempText, t).toString());
										GameUtils.wrapBuffer.append(GameUtils.readLabelInto(GameUtils.tempText, 70).toString());
										GameUtils.wrapBuffer.append(this.hero.itemCounts[t]);
									}
								}
								this.keyFlags[0] = 0;
								break;
							}
							if ((this.keyFlags[0] & 8256) != 0) {
								if (this.menuPage == 1) {
									// Right move (mask 8256). With 15 items and 12 visible,
									// selection 11 at first 0 becomes first 1, selection 12; at
									// the last item the right arrow goes dim.
									if (this.hero.selectedItem < this.hero.firstVisibleItem + this.hero.visibleItems - 1) {
										this.hero.selectedItem++;
										this.hasMoreRight = true;
									} else if (this.hero.firstVisibleItem < this.hero.itemTotal - this.hero.visibleItems) {
										this.hero.firstVisibleItem++;
										this.hero.selectedItem = this.hero.firstVisibleItem + this.hero.visibleItems - 1;
										this.hasMoreRight = true;
									} else {
										this.hasMoreRight = false;
									}
									setMenuLine(24, 0, 12 + 18 * (this.hero.selectedItem - this.hero.firstVisibleItem), 224, false);
									int t2 = this.hero.getItemAt(this.hero.selectedItem);
									if (t2 >= 0) {
										GameUtils.wrapBuffer.delete(0, GameUtils.wrapBuffer.length());
										GameUtils.wrapBuffer.append(GameUtils.readLabelInto(GameUtils.tempText, t2).toString());
										GameUtils.wrapBuffer.append(GameUtils.readLabelInto(GameUtils.tempText, 70).toString());
										GameUtils.wrapBuffer.append(this.hero.itemCounts[t2]);
									}
								}
								this.keyFlags[0] = 0;
								break;
							}
							// The select key opens the list screen only from page 0.
							if ((this.keyFlags[0] & 262176) != 0) {
								if (this.menuPage == 0) {
									enterSubState(2);
								}
								this.keyFlags[0] = 0;
							}
							break;
						}
						// menuPage + 1 & 1 is evaluated as (menuPage + 1) & 1, which toggles
						// between 0 and 1.
						this.menuPage = this.menuPage + 1 & 1;
						if (this.menuPage == 1) {
							setMenuLine(1, 0, 30, 80, false);
							setMenuLine(2, 1, 210, 190, false);
						} else {
							setMenuLine(1, 1, 30, 80, false);
							setMenuLine(2, 0, 210, 190, false);
						}
						this.keyFlags[0] = 0;
						break;
					}
					// With no key held, both arrow hints go back to their idle sprites.
					this.hasMoreRight = false;
					this.hasMoreLeft = false;
					break;
				case 2:
					if (this.keyFlags[0] != 0) {
						if ((this.keyFlags[0] & 1024) != 0) {
							// '*' in the list goes back to the status screen; other keys are
							// passed to hero.updateSelection.
							enterSubState(1);
							this.keyFlags[0] = 0;
							break;
						}
						this.hero.updateSelection();
					}
					break;
				case 3:
					updateBattle();
					break;
				case 4:
					// The select key returns to the main menu, and the hero picture animation
					// loops.
					if ((this.keyFlags[0] & 262176) != 0) {
						changeState(stateMainMenu);
						this.keyFlags[0] = 0;
					}
					if (this.hero.finished) {
						this.hero.restartAnim();
					}
					break;
				case 5:
					// active, set by setupCutscene, is cleared on the first update.
					if (this.cutsceneSprite.active) {
						this.cutsceneSprite.active = false;
					}
					// Each time the animation finishes, one repeat is used from hideTicks; when
					// none remain, a waiting script resumes.
					if (this.cutsceneSprite.finished) {
						if (this.hideTicks > 0) {
							this.hideTicks--;
							this.cutsceneSprite.restartAnim();
							break;
						}
						if (this.scriptState == 2) {
							ScriptPlayer.resume();
						}
					}
					break;
				case 6:
					if ((this.keyFlags[0] & 262176) != 0) {
						changeState(stateMainMenu);
						this.keyFlags[0] = 0;
					}
					if (this.hero.finished) {
						this.hero.restartAnim();
					}
					break;
				default:
					break;
			}
		} else {
			switch (this.messageMode) {
				case 1:
				case 2:
					// Mask 262176 both closes a matching popup and drives the dialog.
					if ((this.keyFlags[0] & 262176) != 0) {
						dismissPopup(262176);
						// When GameUtils.hasMorePages returns true, the dialog is closed,
						// messageKind goes to -1 and a waiting script resumes; otherwise the next
						// page is shown.
						if (GameUtils.hasMorePages(GameUtils.textBuffer)) {
							GameUtils.clearTextDialog();
							this.messageMode = 0;
							this.messageKind = -1;
							if (this.scriptState == 2) {
								ScriptPlayer.resume();
							}
						} else {
							GameUtils.advancePage(GameUtils.textBuffer);
						}
						this.keyFlags[0] = 0;
					}
					break;
				case 3:
					// The icon message closes on the select key and resumes a waiting script.
					if ((this.keyFlags[0] & 262176) != 0) {
						dismissPopup(262176);
						this.messageMode = 0;
						if (this.scriptState == 2) {
							ScriptPlayer.resume();
						}
						this.keyFlags[0] = 0;
					}
					break;
				default:
					break;
			}
		}
		// A popup expires popupDuration frames after popupStartTime; 5 seconds give 45 frames.
		if (this.popupVisible && this.frameCount - this.popupStartTime > this.popupDuration) {
			clearPopup();
		}
	}

	/**
	 * Each scene paints a full background and then its content. Message boxes and the popup are
	 * drawn last, over any scene.
	 */
	void drawScene(int scene) {
		switch (scene) {
			case 0:
				fillScreen(this.colorBack);
				// Without a map file only the background is painted.
				if (this.hasMapFile) {
					GameUtils.setDrawMode(2);
					drawTilesRange(viewSize.x, viewSize.y);
					drawUnits();
					drawMapFrame(this.colorDark, this.colorLight);
				}
				break;
			case 1:
				// Status screen: stats are drawn with drawStatRow, rows 10 experience, 5 hit
				// points, 6 magic, and 7-9 damage, attack power and armor, each beside its menu
				// sprite.
				fillScreen(this.colorMain);
				playFx(0, 1);
				drawNumber(4, this.hero.level, 12, 10, 2);
				drawStatRow(10, this.hero.experience, this.hero.nextThreshold, 47, 13, 2);
				drawMenuLine(10, 2);
				drawStatRow(5, this.hero.hitPoints, this.hero.maxHitPoints, 47, 26, 2);
				drawMenuLine(11, 2);
				drawStatRow(6, this.hero.magic, this.hero.maxMagic, 47, 38, 2);
				GameUtils.drawRectMode(170, 10, 50, 40, 0);
				GameUtils.drawRectMode(171, 11, 48, 38, this.colorDim);
				drawMenuLine(7, 2);
				drawStatRow(7, this.hero.damage, this.hero.maxDamage, 174, 15, 2);
				drawMenuLine(8, 2);
				drawStatRow(8, this.hero.attackPower, this.hero.maxAttackPower, 174, 29, 2);
				drawMenuLine(9, 2);
				drawStatRow(9, this.hero.armor, this.hero.maxArmor, 174, 43, 2);
				drawMenuLine(3, 2);
				drawMenuLine(2, 2);
				drawMenuLine(1, 2);
				drawMenuLine(23, 2);
				GameUtils.drawOutlinedString(graphics, GameUtils.wrapBuffer.toString(), 120, 204, 17, Constants.COLOR_RED, 8421504, 2);
				// The arrow sprites are item 4 in animations 3 or 2 on the left and 1 or 0 on the
				// right, chosen by the last strip move.
				if (this.hasMoreLeft) {
					setMenuLine(4, 3, 1, 240, true);
				} else {
					setMenuLine(4, 2, 1, 240, true);
				}
				if (this.hasMoreRight) {
					setMenuLine(4, 1, 239, 240, true);
				} else {
					setMenuLine(4, 0, 239, 240, true);
				}
				// Twelve black boxes 18 pixels apart starting at x 13, then up to visibleItems
				// item icons starting at firstVisibleItem.
				for (int i = 0; i < 12; i++) {
					GameUtils.fillRectMode(12 + i * 18 + 1, 224, 16, 16, 0);
				}
				for (int i = 0; i < this.hero.visibleItems; i++) {
					drawPointerItem(this.hero.getItemAt(this.hero.firstVisibleItem + i), 12 + i * 18, 224, 2);
				}
				drawMenuLine(24, 2);
				drawFrame(this.colorSelect, this.colorAccent);
				break;
			case 2:
				fillScreen(this.colorMain);
				playFx(0, 1);
				drawNumber(4, this.hero.level, 12, 10, 2);
				drawStatRow(10, this.hero.experience, this.hero.nextThreshold, 47, 13, 2);
				drawMenuLine(10, 2);
				drawStatRow(5, this.hero.hitPoints, this.hero.maxHitPoints, 47, 26, 2);
				drawMenuLine(11, 2);
				drawStatRow(6, this.hero.magic, this.hero.maxMagic, 47, 38, 2);
				GameUtils.drawRectMode(170, 10, 50, 40, 0);
				GameUtils.drawRectMode(171, 11, 48, 38, this.colorDim);
				drawMenuLine(7, 2);
				drawStatRow(7, this.hero.damage, this.hero.maxDamage, 174, 15, 2);
				drawMenuLine(8, 2);
				drawStatRow(8, this.hero.attackPower, this.hero.maxAttackPower, 174, 29, 2);
				drawMenuLine(9, 2);
				drawStatRow(9, this.hero.armor, this.hero.maxArmor, 174, 43, 2);
				// List screen: a box with 20-pixel rows. The highlight is at y = 60 + (cursor -
				// scroll) * 20, so cursor 5 with scroll 2 gives y 120.
				GameUtils.fillRoundRectMode(10, 60, 220, 160, this.colorText);
				GameUtils.fillRoundRectMode(10, 60 + (this.hero.cursor - this.hero.scroll) * 20, 220, 20, Constants.COLOR_WHITE);
				for (int i2 = 0; i2 < this.hero.visibleRows; i2++) {
					TextLog inner = this.hero.getRow(this.hero.scroll + i2);
					// inner.mode picks the row icon (menu items 13-15, animation 2 on the cursor
					// row). Menu item 16 is drawn at x 30 when the slot state is 3, or, for mode
					// 2, when the row is hero.selectedC.
					switch (inner.mode) {
						case 0:
							if (this.hero.scroll + i2 != this.hero.cursor) {
								setMenuLine(13, 0, 18, 70 + i2 * 20, true);
							} else {
								setMenuLine(13, 2, 18, 70 + i2 * 20, true);
							}
							if (this.hero.slotStatesA[inner.style] == 3) {
								setMenuLine(16, 0, 30, 70 + i2 * 20, true);
							}
							break;
						case 1:
							if (this.hero.scroll + i2 != this.hero.cursor) {
								setMenuLine(14, 0, 18, 70 + i2 * 20, true);
							} else {
								setMenuLine(14, 2, 18, 70 + i2 * 20, true);
							}
							if (this.hero.slotStatesB[inner.style] == 3) {
								setMenuLine(16, 0, 30, 70 + i2 * 20, true);
							}
							break;
						case 2:
							if (this.hero.scroll + i2 != this.hero.cursor) {
								setMenuLine(15, 0, 18, 70 + i2 * 20, true);
							} else {
								setMenuLine(15, 2, 18, 70 + i2 * 20, true);
							}
							if (this.hero.selectedC == inner.style) {
								setMenuLine(16, 0, 30, 70 + i2 * 20, true);
							}
							break;
						default:
							break;
					}
					// Row text y is viewOffset.y + 61 + 20 per row, which is 97 for the first row.
					drawItemLine(inner, 45, viewOffset.y + 61 + i2 * 20, this.hero.scroll + i2 == this.hero.cursor);
				}
				drawFrame(this.colorSelect, this.colorAccent);
				break;
			case 3:
				// Battle: the battle layer, four cooldown rows (0-3), and the hit point and magic
				// bars at y 290 and 305, drawn before the enemies and the hero.
				fillScreen(this.colorBack);
				GameUtils.setDrawMode(2);
				drawTilesRange(viewSize.x, viewSize.y);
				drawStatRow(0, this.hero.cooldownA, 200, 170, 30, 2);
				drawStatRow(1, this.hero.cooldownB, 200, 170, 45, 2);
				drawStatRow(2, this.hero.cooldownC, 200, 170, 60, 2);
				drawStatRow(3, this.hero.cooldownD, 200, 170, 75, 2);
				playFx(0, 1);
				drawMenuLine(10, 1);
				drawStatRow(5, this.hero.hitPoints, this.hero.maxHitPoints, 75, 290, 1);
				drawMenuLine(11, 1);
				drawStatRow(6, this.hero.magic, this.hero.maxMagic, 75, 305, 1);
				GameUtils.setDrawMode(2);
				drawMenuLine(1, 2);
				drawBattle();
				drawFrame(this.colorDark, this.colorLight);
				break;
			case 4:
				// Scenes 4 and 6 clear the screen to black and draw the hero centred on the
				// screen.
				graphics.setColor(0);
				graphics.setClip(0, 0, this.keyFlags[4], this.keyFlags[5]);
				graphics.fillRect(0, 0, this.keyFlags[4], this.keyFlags[5]);
				this.hero.draw(this.keyFlags[8], this.keyFlags[11]);
				break;
			case 5:
				// Cutscene: the map under the cutscene sprite, then the bottom status strip.
				fillScreen(this.colorBack);
				drawTransition();
				drawMapFrame(this.colorDark, this.colorLight);
				break;
			case 6:
				graphics.setColor(0);
				graphics.setClip(0, 0, this.keyFlags[4], this.keyFlags[5]);
				graphics.fillRect(0, 0, this.keyFlags[4], this.keyFlags[5]);
				this.hero.draw(this.keyFlags[8], this.keyFlags[11]);
				break;
			default:
				break;
		}
		switch (this.messageMode) {
			case 1:
				// Kind 0 draws its tab sprite only over scenes 4 and 6 and uses layer 1; other
				// kinds draw their tab on layer 2 over any scene.
				if (this.messageKind == 0) {
					if (scene == 4 || scene == 6) {
						playFx(this.messageKind, 1);
					}
					GameUtils.setDrawMode(1);
				} else {
					playFx(this.messageKind, 2);
					GameUtils.setDrawMode(2);
				}
				GameUtils.drawWrappedText(graphics, GameUtils.textBuffer, this.textRect.x, this.textRect.y, this.textRect.width, this.textRect.height, this.messageColor, this.messageFill);
				break;
			case 2:
				GameUtils.setDrawMode(2);
				GameUtils.drawWrappedText(graphics, GameUtils.textBuffer, this.textRect.x, this.textRect.y, this.textRect.width, this.textRect.height, this.messageColor, this.messageFill);
				break;
			case 3:
				GameUtils.setDrawMode(2);
				GameUtils.fillRectMode(this.textRect.x, this.textRect.y, this.textRect.width, this.textRect.height, this.messageFill);
				GameUtils.drawRectMode(this.textRect.x, this.textRect.y, this.textRect.width, this.textRect.height, this.messageColor);
				// The pointer is drawn only in the blink's on phase.
				if (this.messageBlink) {
					this.pointerSprite.draw(this.pointerSprite.screenBox.x, this.pointerSprite.screenBox.y);
				}
				// messageTimer counts down once per paint. At 0 the blink flips and the count
				// restarts at messageTicks, so each phase lasts 9 paints.
				this.messageTimer = Math.max(0, this.messageTimer - 1);
				if (this.messageTimer == 0) {
					this.messageBlink = !this.messageBlink;
					this.messageTimer = this.messageTicks;
				}
				break;
			default:
				break;
		}
		if (this.popupVisible) {
			// The popup draws on layer 1 for message kind 0 and on layer 2 otherwise.
			drawPopup(this.popup.animIndex, this.popup.screenBox.x, this.popup.screenBox.y, this.messageKind == 0 ? 1 : 2);
		}
	}

	/**
	 * The game thread. Each pass updates, repaints and counts a frame, but only while active. The
	 * loop ends when keyDown[2] is set.
	 */
	public void run() {
		while (!this.keyDown[2]) {
			Thread.yield();
			if (this.active) {
				// The frame's start time; the wait below measures from here.
				long start = System.currentTimeMillis();
				try {
					updateState();
					// repaintScreen returns only after paint has run, so each pass draws the state
					// it just updated.
					repaintScreen();
					this.frameCount += 1L;
					long elapsed;
					// Hold each frame for at least frameTime milliseconds
					do {
						// The wait also ends if the clock steps backwards and elapsed turns
						// negative.
						Thread.yield();
					} while ((elapsed = System.currentTimeMillis() - start) < this.frameTime && elapsed >= 0L);
				} catch (Exception ex) {
					// An exception ends only the current pass; the loop keeps running.
					ex.printStackTrace();
				}
			}
		}
		// Reached once keyDown[2] is set: the players are released before the MIDlet quits.
		releasePlayers();
		GMIDlet.quit();
	}

	/**
	 * serviceRepaints blocks until the pending paint has finished. The blocking loops in
	 * updateState and animateCamera rely on this to show each step.
	 */
	public void repaintScreen() {
		repaint();
		serviceRepaints();
	}

	public void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Black screen with a fixed loading string centred 20 pixels above the bottom.
	 */
	void drawLoading() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.keyFlags[4], this.keyFlags[5]);
		graphics.setColor(65280);
		graphics.setFont(GameUtils.font);
		graphics.drawString("\u6570\u636e\u8f7d\u5165\u4e2d...", this.keyFlags[8], this.keyFlags[5] - 20, 17);
	}

	/**
	 * Title image 62 fills from the top-left; changeState(5) drops it later. Text 20 is centred
	 * two line heights above the bottom, and texts 21 and 22 sit in the bottom corners.
	 */
	void drawTitle() {
		graphics.drawImage(GameUtils.images[62], 0, 0, 20);
		GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, 20).toString(), this.keyFlags[8], this.keyFlags[5] - this.keyFlags[7] * 2, 17, Constants.COLOR_RED, Constants.COLOR_WHITE, 1);
		GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, 21).toString(), 2, this.keyFlags[5] - this.keyFlags[7], 20, Constants.COLOR_RED, Constants.COLOR_WHITE, 1);
		GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, 22).toString(), this.keyFlags[4] - 2, this.keyFlags[5] - this.keyFlags[7], 24, Constants.COLOR_RED, Constants.COLOR_WHITE, 1);
	}

	/**
	 * Background image 7 centred on the screen. The selected entry draws the cursor and, only
	 * while the cursor is idle (animation 0), its label in red; the others draw in white. Labels
	 * are text ids 0-5.
	 */
	void drawMainMenu() {
		graphics.drawImage(GameUtils.images[7], this.keyFlags[8], this.keyFlags[11], 3);
		for (int i = 0; i < 6; i++) {
			graphics.setFont(GameUtils.font);
			if (i == this.menuIndex) {
				this.cursor.draw(this.menuPositions[i][0], this.menuPositions[i][1]);
				if (this.cursor.animIndex == 0) {
					GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, i).toString(), this.menuPositions[i][0], this.menuPositions[i][1] - 6, 17, Constants.COLOR_RED, 8388608, 1);
				}
			} else {
				GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, i).toString(), this.menuPositions[i][0], this.menuPositions[i][1] - 6, 17, Constants.COLOR_WHITE, 8421504, 1);
			}
		}
	}

	/**
	 * Draws text 17 and the soft-key label from text 13 over colorMain.
	 */
	void drawPause() {
		graphics.setFont(GameUtils.font);
		graphics.fillRect(0, 0, this.keyFlags[4], this.keyFlags[5]);
		fillScreen(this.colorMain);
		GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, 17).toString(), this.keyFlags[8], this.keyFlags[12], 17, Constants.COLOR_WHITE, 8421504, 1);
		GameUtils.drawSoftKeyButton(graphics, 2, GameUtils.readTextInto(GameUtils.tempText, 13).toString(), false);
	}

	/**
	 * Three rows: the music label (text 14) with its on or off value (text 15 or 16, chosen by
	 * keyDown[4]), then texts 18 and 19. The row at subMenuIndex is drawn in the highlight colour.
	 */
	void drawSettings() {
		graphics.fillRect(0, 0, this.keyFlags[4], this.keyFlags[5]);
		graphics.setFont(GameUtils.font);
		fillScreen(this.colorMain);
		GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, 14).toString(), this.keyFlags[8] - this.keyFlags[6] * 2, 30, 20, this.subMenuIndex == 0 ? Constants.COLOR_RED : Constants.COLOR_WHITE, 8421504, 1);
		GameUtils.drawOutlinedString(graphics, this.keyDown[4] ? GameUtils.readTextInto(GameUtils.tempText, 15).toString() : GameUtils.readTextInto(GameUtils.tempText, 16).toString(), this.keyFlags[8] + this.keyFlags[6], 30, 20,
				this.subMenuIndex == 0 ? 65280 : Constants.COLOR_WHITE, 8421504, 1);
		GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, 18).toString(), this.keyFlags[8], 70, 17, this.subMenuIndex == 1 ? Constants.COLOR_RED : Constants.COLOR_WHITE, 8421504, 1);
		GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, 19).toString(), this.keyFlags[8], 110, 17, this.subMenuIndex == 2 ? Constants.COLOR_RED : Constants.COLOR_WHITE, 8421504, 1);
		GameUtils.drawSoftKeyButton(graphics, 2, GameUtils.readTextInto(GameUtils.tempText, 13).toString(), false);
	}

	/**
	 * Paints only when needRedraw is set, so a page stays on screen until a page change or a
	 * return sets it again.
	 */
	void drawHelp() {
		if (this.needRedraw) {
			graphics.setFont(GameUtils.font);
			fillScreen(this.colorMain);
			GameUtils.drawWrappedText(graphics, GameUtils.footerText, this.menuRect.x, this.menuRect.y, this.menuRect.width, this.menuRect.height, 0, Constants.COLOR_WHITE);
			GameUtils.drawSoftKeyButton(graphics, 2, GameUtils.readTextInto(GameUtils.tempText, 13).toString(), false);
			this.needRedraw = false;
		}
	}

	void drawAbout() {
		if (this.needRedraw) {
			graphics.setFont(GameUtils.font);
			fillScreen(this.colorMain);
			GameUtils.drawWrappedText(graphics, GameUtils.captionText, this.menuRect.x, this.menuRect.y, this.menuRect.width, this.menuRect.height, 0, Constants.COLOR_WHITE);
			GameUtils.drawSoftKeyButton(graphics, 2, GameUtils.readTextInto(GameUtils.tempText, 13).toString(), false);
			this.needRedraw = false;
		}
	}

	/**
	 * Same layout as drawMainMenu, with optionIndex and text ids 6-11.
	 */
	void drawGameMenu() {
		graphics.drawImage(GameUtils.images[7], this.keyFlags[8], this.keyFlags[11], 3);
		for (int i = 0; i < 6; i++) {
			graphics.setFont(GameUtils.font);
			if (i == this.optionIndex) {
				this.cursor.draw(this.menuPositions[i][0], this.menuPositions[i][1]);
				if (this.cursor.animIndex == 0) {
					GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, i + 6).toString(), this.menuPositions[i][0], this.menuPositions[i][1] - 6, 17, Constants.COLOR_RED, 8388608, 1);
				}
			} else {
				GameUtils.drawOutlinedString(graphics, GameUtils.readTextInto(GameUtils.tempText, i + 6).toString(), this.menuPositions[i][0], this.menuPositions[i][1] - 6, 17, Constants.COLOR_WHITE, 8421504, 1);
			}
		}
	}

	/**
	 * The row label is label id 29 + style, 34 + style or 21 + style, chosen by mode; mode 2
	 * appends label 70 and the item count. wrapBuffer is used as scratch for each label read.
	 */
	void drawItemLine(TextLog inner, int x, int y, boolean selected) {
		int color = 0;
		int lineOffset = 0;
		// GameUtils.tempText is reused as scratch, so its previous contents are lost.
		GameUtils.tempText.delete(0, GameUtils.tempText.length());
		switch (inner.mode) {
			case 0: {
				int id = 29 + inner.style;
				GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, id).toString());
				break;
			}
			case 1: {
				int id = 34 + inner.style;
				GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, id).toString());
				break;
			}
			case 2: {
				int id = 21 + inner.style;
				GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, id).toString());
				GameUtils.tempText.append(GameUtils.readLabelInto(GameUtils.wrapBuffer, 70).toString());
				GameUtils.tempText.append(this.hero.slotCountsC[inner.style]);
				break;
			}
			default:
				break;
		}
		// Count 3 stays red even on the cursor row. Otherwise the cursor row is black, count 1 is
		// white, count 2 is grey and any other count is black.
		if (inner.count == 3) {
			color = Constants.COLOR_RED;
		} else if (selected) {
			color = 0;
		} else {
			switch (inner.count) {
				case 1:
					color = Constants.COLOR_WHITE;
					break;
				case 2:
					color = 6316128;
					break;
				default:
					break;
			}
		}
		graphics.setColor(color);
		graphics.setFont(GameUtils.font);
		graphics.drawString(GameUtils.tempText.toString(), x, y, 20);
	}

	/**
	 * Also runs during play, from setupCutscene and startGame. Keys are cleared, the map loads
	 * under state 3, and the caller's state comes back from prevState, which is overwritten along
	 * the way.
	 */
	void enterMap(int map) throws Exception {
		this.keyFlags[0] = this.keyFlags[1] = this.keyFlags[2] = this.keyFlags[3] = 0;
		this.active = true;
		this.needRedraw = true;
		this.viewDirty = true;
		this.prevState = this.state;
		this.state = stateLoading;
		this.lastMapId = this.mapId;
		this.mapId = map;
		loadMap(map);
		// Per-map palette; map 0 and unknown ids keep the previous colours.
		switch (map) {
			case 1:
				this.colorBack = GameUtils.packRgb(0, 102, 102);
				this.colorLight = GameUtils.packRgb(76, 229, 229);
				this.colorDark = GameUtils.packRgb(0, 153, 153);
				break;
			case 2:
				this.colorBack = GameUtils.packRgb(184, 76, 0);
				this.colorLight = GameUtils.packRgb(255, 153, 0);
				this.colorDark = GameUtils.packRgb(102, 51, 0);
				break;
			case 3:
				this.colorBack = GameUtils.packRgb(62, 51, 16);
				this.colorLight = GameUtils.packRgb(204, 204, 51);
				this.colorDark = GameUtils.packRgb(102, 102, 0);
				break;
			case 4:
				this.colorBack = GameUtils.packRgb(51, 51, 0);
				this.colorLight = GameUtils.packRgb(228, 127, 77);
				this.colorDark = GameUtils.packRgb(153, 51, 0);
				break;
			case 5:
				this.colorBack = GameUtils.packRgb(0, 51, 0);
				this.colorLight = GameUtils.packRgb(78, 229, 78);
				this.colorDark = GameUtils.packRgb(0, 153, 0);
				break;
			case 6:
				this.colorBack = GameUtils.packRgb(0, 51, 51);
				this.colorLight = GameUtils.packRgb(102, 204, 204);
				this.colorDark = GameUtils.packRgb(25, 127, 127);
				break;
			case 7:
				this.colorBack = GameUtils.packRgb(64, 0, 64);
				this.colorLight = GameUtils.packRgb(102, 51, 153);
				this.colorDark = GameUtils.packRgb(204, 153, 255);
				break;
			default:
				break;
		}
		this.menuCursorSave = 0;
		this.messageMode = 0;
		this.state = this.prevState;
	}

	/**
	 * All 12 layer slots and indices are reset before reading, so nothing from the previous map
	 * survives. A map without a file leaves every layer empty and currentLayer at -1.
	 */
	void loadMap(int map) throws Exception {
		this.hasMapFile = false;
		this.hasObjectLayer = false;
		for (int i = 0; i < maxLayers; i++) {
			this.tileData[i] = null;
			this.tileLookup[i] = null;
			this.layerLengths[i] = 0;
		}
		this.mapIndex = -1;
		this.battleLayerIndex = -1;
		this.objectLayerIndex = -1;
		this.currentLayer = -1;
		this.objectLayerShown = false;
		switch (map) {
			case 0:
				this.hasMapFile = false;
				break;
			case 1:
				// GameUtils.reader is shared; it is closed and cleared after readMap.
				GameUtils.reader = GameUtils.openResource("/res/date/m1.dat");
				this.hasMapFile = true;
				break;
			case 2:
				this.hasMapFile = false;
				return;
			case 3:
				GameUtils.reader = GameUtils.openResource("/res/date/m3.dat");
				this.hasMapFile = true;
				break;
			case 4:
				GameUtils.reader = GameUtils.openResource("/res/date/m4.dat");
				this.hasMapFile = true;
				break;
			case 5:
				GameUtils.reader = GameUtils.openResource("/res/date/m5.dat");
				this.hasMapFile = true;
				break;
			case 6:
				GameUtils.reader = GameUtils.openResource("/res/date/m6.dat");
				this.hasMapFile = true;
				break;
			case 7:
				GameUtils.reader = GameUtils.openResource("/res/date/m7.dat");
				this.hasMapFile = true;
				break;
			default:
				break;
		}
		if (this.hasMapFile) {
			readMap();
			GameUtils.reader.close();
			GameUtils.reader = null;
		}
	}

	/**
	 * Reads the layers and then builds units from the map layer and overlays from the object
	 * layer. An index of -1 makes either builder do nothing.
	 */
	void readMap() throws Exception {
		int start = 0;
		this.layerCount = 0;
		// The first short selects the layout: 1 is one map layer; 2 is a map layer and an object
		// layer in slot 1; 3 is a map layer and a battle layer in slot 1; 4 is a layer count, that
		// many map layers and a battle layer after them.
		switch (GameUtils.reader.readShort()) {
			case 1:
				readSingleLayer(start);
				break;
			case 2:
				readObjectLayer(readSingleLayer(start));
				break;
			case 3:
				readBattleLayer(readSingleLayer(start));
				break;
			case 4:
				readBattleLayer(readMultiLayer(start));
				break;
			default:
				break;
		}
		loadUnitsFor(this.currentLayer);
		addOverlaysFor(this.objectLayerIndex);
	}

	/**
	 * Layer record: a short lookup count, that many ints, an int width, an int height, then width
	 * * height shorts row by row. Makes this slot the map and current layer and returns the next
	 * free slot.
	 */
	int readSingleLayer(int index) throws Exception {
		this.mapIndex = index;
		this.currentLayer = index;
		this.layerLengths[index] = GameUtils.reader.readShort();
		this.tileLookup[index] = new int[this.layerLengths[index]];
		for (int i = 0; i < this.layerLengths[index]; i++) {
			this.tileLookup[index][i] = GameUtils.reader.readInt();
		}
		this.curMapWidth = this.mapWidths[index] = GameUtils.reader.readInt();
		this.curMapHeight = this.mapHeights[index] = GameUtils.reader.readInt();
		this.tileData[index] = new short[this.mapWidths[index] * this.mapHeights[index]];
		for (int y = 0; y < this.mapHeights[index]; y++) {
			for (int x = 0; x < this.mapWidths[index]; x++) {
				this.tileData[index][y * this.mapWidths[index] + x] = GameUtils.reader.readShort();
			}
		}
		return index + 1;
	}

	/**
	 * Records land in slots 0 to layerCount - 1, and slot index becomes the map layer. Returns
	 * index + layerCount, so with 3 layers read from slot 0 the battle layer goes to slot 3.
	 */
	int readMultiLayer(int index) throws Exception {
		this.layerCount = GameUtils.reader.readShort();
		for (int z = 0; z < this.layerCount; z++) {
			this.layerLengths[z] = GameUtils.reader.readShort();
			this.tileLookup[z] = new int[this.layerLengths[z]];
			for (int i = 0; i < this.layerLengths[z]; i++) {
				this.tileLookup[z][i] = GameUtils.reader.readInt();
			}
			this.mapWidths[z] = GameUtils.reader.readInt();
			this.mapHeights[z] = GameUtils.reader.readInt();
			this.tileData[z] = new short[this.mapWidths[z] * this.mapHeights[z]];
			for (int y = 0; y < this.mapHeights[z]; y++) {
				for (int x = 0; x < this.mapWidths[z]; x++) {
					this.tileData[z][y * this.mapWidths[z] + x] = GameUtils.reader.readShort();
				}
			}
		}
		this.mapIndex = index;
		this.currentLayer = index;
		this.curMapWidth = this.mapWidths[this.currentLayer];
		this.curMapHeight = this.mapHeights[this.currentLayer];
		return index + this.layerCount;
	}

	/**
	 * Same record format. The previous overlays are cleared first.
	 */
	int readObjectLayer(int index) throws Exception {
		this.objectLayerIndex = index;
		this.hasObjectLayer = true;
		flushVector(this.overlayObjects);
		this.layerLengths[index] = GameUtils.reader.readShort();
		this.tileLookup[index] = new int[this.layerLengths[index]];
		for (int i = 0; i < this.layerLengths[index]; i++) {
			this.tileLookup[index][i] = GameUtils.reader.readInt();
		}
		// An object layer starts shown; interactAt kind 10 toggles it.
		this.objectLayerShown = true;
		this.mapWidths[index] = GameUtils.reader.readInt();
		this.mapHeights[index] = GameUtils.reader.readInt();
		this.tileData[index] = new short[this.mapWidths[index] * this.mapHeights[index]];
		for (int y = 0; y < this.mapHeights[index]; y++) {
			for (int x = 0; x < this.mapWidths[index]; x++) {
				this.tileData[index][y * this.mapWidths[index] + x] = GameUtils.reader.readShort();
			}
		}
		return index + 1;
	}

	/**
	 * Same record format. Storing the slot lets startEncounter check that a battle layer was
	 * loaded.
	 */
	int readBattleLayer(int index) throws Exception {
		this.battleLayerIndex = index;
		this.layerLengths[index] = GameUtils.reader.readShort();
		this.tileLookup[index] = new int[this.layerLengths[index]];
		for (int i = 0; i < this.layerLengths[index]; i++) {
			this.tileLookup[index][i] = GameUtils.reader.readInt();
		}
		this.mapWidths[index] = GameUtils.reader.readInt();
		this.mapHeights[index] = GameUtils.reader.readInt();
		this.tileData[index] = new short[this.mapWidths[index] * this.mapHeights[index]];
		for (int y = 0; y < this.mapHeights[index]; y++) {
			for (int x = 0; x < this.mapWidths[index]; x++) {
				this.tileData[index][y * this.mapWidths[index] + x] = GameUtils.reader.readShort();
			}
		}
		return index + 1;
	}

	/**
	 * Bits 0-4 are the image number; 0 means no image.
	 */
	int tileIndexBits(int raw) {
		return raw & 31;
	}

	/**
	 * Returns 0 for a missing layer or for a cell under a blocked object-layer cell. There is no
	 * bounds check here; drawTileRow checks tileIsValid first.
	 */
	int getTile(int x, int y) {
		if (this.tileData[this.currentLayer] == null) {
			return 0;
		}
		if (!isObjectLayerOpen(x, y)) {
			return 0;
		}
		return tileIndexBits(this.tileData[this.currentLayer][y * this.curMapWidth + x]);
	}

	/**
	 * ORs the low 5 bits of index into the cell; an empty field with index 7 becomes 7.
	 */
	void setTileIndex(int x, int y, int index) {
		if (this.tileData[this.currentLayer] == null) {
			return;
		}
		this.tileData[this.currentLayer][y * this.curMapWidth + x] |= index & 31;
	}

	/**
	 * Bits 5-11 hold the unit type code (0-127). Raw 4197 = 4096 + 3 * 32 + 5 gives type 3, image
	 * 5, and blocked.
	 */
	int tileTypeBits(int raw) {
		return raw >> 5 & 127;
	}

	int getTileType(int x, int y) {
		if (this.tileData[this.currentLayer] == null) {
			return 0;
		}
		return tileTypeBits(this.tileData[this.currentLayer][y * this.curMapWidth + x]);
	}

	/**
	 * ORs (index & 127) << 5 into the cell; placeTile uses it for group-3 codes.
	 */
	void setTileType(int x, int y, int index) {
		if (this.tileData[this.currentLayer] == null) {
			return;
		}
		this.tileData[this.currentLayer][y * this.curMapWidth + x] |= (index & 127) << 5;
	}

	/**
	 * Maps codes 47-65 to 0-18, the group-3 subtypes, so 50 gives 3; other codes give -1.
	 */
	int tileColumn(int code) {
		int t = code - 47;
		if (t < 19 && t >= 0) {
			return t;
		}
		return -1;
	}

	/**
	 * Returns the subtype index of the first enabled group-3 unit standing on (x, y), or -1 when
	 * there is none.
	 */
	int triggerAt(int x, int y) {
		int count = this.sceneObjects.size();
		for (int i = 0; i < count; i++) {
			Mover u = (Mover) this.sceneObjects.elementAt(i);
			if (u.type == 3 && u.hitBox.x == x && u.hitBox.y == y && u.enabled) {
				return u.index;
			}
		}
		return -1;
	}

	/**
	 * Writes type code col + 47 back into the cell, the inverse of tileColumn, for cols 0-18 only.
	 */
	void placeTile(int x, int y, int col) {
		if (col < 19 && col >= 0) {
			setTileType(x, y, col + 47);
		}
	}

	/**
	 * Type code of the object-layer cell, or 0 when there is no object layer; the row stride is
	 * curMapWidth.
	 */
	int getLayerTile(int x, int y) {
		if (!this.hasObjectLayer) {
			return 0;
		}
		return tileTypeBits(this.tileData[this.objectLayerIndex][y * this.curMapWidth + x]);
	}

	/**
	 * Bit 12 (4096) clear means open.
	 */
	boolean isPassable(int raw) {
		return (raw & 4096) == 0;
	}

	/**
	 * A missing layer is open everywhere; otherwise the object layer and the current cell must
	 * both be open.
	 */
	boolean isOpen(int x, int y) {
		if (this.tileData[this.currentLayer] == null) {
			return true;
		}
		return isObjectLayerOpen(x, y) && isPassable(this.tileData[this.currentLayer][y * this.curMapWidth + x]);
	}

	/**
	 * v = 1 sets bit 12, which isPassable reads as blocked, and v = 0 clears it. Only the low bit
	 * of v counts, so 2 clears it too.
	 */
	void setPassable(int x, int y, int v) {
		if (this.tileData[this.currentLayer] == null) {
			return;
		}
		int bit = v & 1;
		this.tileData[this.currentLayer][y * this.curMapWidth + x] &= ~4096;
		this.tileData[this.currentLayer][y * this.curMapWidth + x] |= bit << 12;
	}

	/**
	 * There is no bounds check here: x and y must already be inside the map. The object layer is
	 * indexed with curMapWidth, so it must have the same width as the current layer. Without an
	 * object layer, or while objectLayerShown is false, every cell counts as open.
	 */
	boolean isObjectLayerOpen(int x, int y) {
		if (this.hasObjectLayer && this.objectLayerShown) {
			return isPassable(this.tileData[this.objectLayerIndex][y * this.curMapWidth + x]);
		}
		return true;
	}

	/**
	 * Bits 13-15 pick a one-based entry in the current layer's lookup table, and 0 means no
	 * property. A field of 2 returns tileLookup[layer][1].
	 */
	int tileProp(int raw) {
		int idx = raw >> 13 & 7;
		if (idx > 0) {
			return this.tileLookup[this.currentLayer][idx - 1];
		}
		return 0;
	}

	/**
	 * Property word of a cell on the current layer, or 0 when that layer is missing.
	 */
	int tilePropAt(int x, int y) {
		if (this.tileData[this.currentLayer] == null) {
			return 0;
		}
		return tileProp(this.tileData[this.currentLayer][y * this.curMapWidth + x]);
	}

	/**
	 * viewDirty makes the back buffer repaint with the new hiding applied.
	 */
	void setObjectLayerShown(int v) {
		this.objectLayerShown = v != 0;
		this.viewDirty = true;
	}

	/**
	 * Reads 512 bytes, one for each pixel of a 32x16 block. A read failure is ignored and leaves
	 * the remaining entries 0, which add no step in stepByTileTable.
	 */
	void loadTable() {
		try {
			GameUtils.reader = GameUtils.openResource("/res/date/table.bin");
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 32; x++) {
					tileTable[y][x] = GameUtils.reader.readByte();
				}
			}
			GameUtils.reader.close();
			GameUtils.reader = null;
		} catch (Exception e) {
		}
	}

	static Rect cellCentre(Rect out, Rect target) {
		return cellCentreAt(out, target.x, target.y);
	}

	/**
	 * Screen-space centre of a cell: the diamond's top-left corner plus half a tile (16, 8). Cell
	 * (2,2) gives (0,32) + (16,8) = (16,40).
	 */
	static Rect cellCentreAt(Rect location, int tileX, int tileY) {
		isoToScreen(location, tileX, tileY);
		location.x += 16;
		location.y += 8;
		return location;
	}

	/**
	 * Inverse of isoToScreen: finds the cell under a world pixel. The 32x16 block gives a base
	 * cell by stepping, and tileTable's entry for the pixel inside the block adds at most one more
	 * step. (40,20) gives block (1,1) with remainder (8,4); the stepping reaches cell (2,0), and
	 * then tileTable[4][8] decides any extra step.
	 */
	static Rect projectIso(Rect out, int worldX, int worldY) {
		splitIntoBlock(worldX, worldY);
		stepToBlock(out, scratchCellA);
		stepByTileTable(out, scratchCellB);
		return out;
	}

	/**
	 * Converts world pixels to view-relative pixels by subtracting the view's top-left.
	 */
	static void setIsoOrigin(Rect out, int x, int y) {
		out.setPosition(x - viewSize.x, y - viewSize.y);
	}

	/**
	 * Floor division keeps negative pixels in the right block: x -5 gives block -1 with remainder
	 * 27.
	 */
	static void splitIntoBlock(int worldX, int worldY) {
		scratchCellA.x = floorDiv(worldX, 32);
		scratchCellA.y = floorDiv(worldY, 16);
		scratchCellB.x = floorMod(worldX, 32);
		scratchCellB.y = floorMod(worldY, 16);
	}

	/**
	 * Walks from cell (0,0) one block at a time: each block down adds (+1,+1) and each block right
	 * adds (+1,-1). The loops count cell down to zero, so the Rect passed in is changed.
	 */
	static Rect stepToBlock(Rect output, Rect cell) {
		output.clear();
		while (cell.y < 0) {
			output = stepDirection(output, 0);
			cell.y++;
		}
		while (cell.y > 0) {
			output = stepDirection(output, 4);
			cell.y--;
		}
		while (cell.x < 0) {
			output = stepDirection(output, 6);
			cell.x++;
		}
		while (cell.x > 0) {
			output = stepDirection(output, 2);
			cell.x--;
		}
		return output;
	}

	/**
	 * Table values 1-4 add a step of x-1, y-1, y+1 or x+1 (directions 7, 1, 5, 3); other values
	 * add nothing. An out-of-range pos is caught, and out is returned unchanged.
	 */
	static Rect stepByTileTable(Rect out, Rect pos) {
		try {
			switch (tileTable[pos.y][pos.x]) {
				case 1:
					stepDirection(out, 7);
					break;
				case 2:
					stepDirection(out, 1);
					break;
				case 3:
					stepDirection(out, 5);
					break;
				case 4:
					stepDirection(out, 3);
					break;
				default:
					break;
			}
			return out;
		} catch (Exception ex) {
			return out;
		}
	}

	/**
	 * Cell to diamond top-left: x = (cx - cy) * 16 and y = (cx + cy) * 8, so cell (3,1) gives
	 * (32,32).
	 */
	static Rect isoToScreen(Rect out, int cellX, int cellY) {
		out.x = (cellX - cellY) * 32 / 2;
		out.y = (cellX + cellY) * 16 / 2;
		return out;
	}

	static Rect isoToScreenVec(Rect out, Rect v) {
		return isoToScreen(out, v.x, v.y);
	}

	/**
	 * Directions 0-7 move by (-1,-1), (0,-1), (+1,-1), (+1,0), (+1,+1), (0,+1), (-1,+1) and
	 * (-1,0); other values leave the cell unchanged. The same Rect is returned.
	 */
	static Rect stepDirection(Rect cell, int dir) {
		switch (dir) {
			case 0:
				cell.x--;
				cell.y--;
				break;
			case 1:
				cell.y--;
				break;
			case 2:
				cell.x++;
				cell.y--;
				break;
			case 3:
				cell.x++;
				break;
			case 4:
				cell.x++;
				cell.y++;
				break;
			case 5:
				cell.y++;
				break;
			case 6:
				cell.x--;
				cell.y++;
				break;
			case 7:
				cell.x--;
				break;
			default:
				break;
		}
		return cell;
	}

	/**
	 * For positive b the result is always in 0..b-1: floorMod(-5, 32) = -5 + 32 = 27.
	 */
	static int floorMod(int a, int b) {
		int q = a % b;
		if (q >= 0) {
			return q;
		}
		return q + b;
	}

	/**
	 * Rounds toward negative infinity: floorDiv(-5, 32) = -1, floorDiv(-32, 32) = -1 and
	 * floorDiv(31, 32) = 0.
	 */
	static int floorDiv(int a, int b) {
		if (a >= 0) {
			return a / b;
		}
		if (a % b < 0) {
			return a / b - 1;
		}
		return a / b;
	}

	/**
	 * Resets the clip to the whole screen first, so a clip left by earlier drawing cannot cut the
	 * fill.
	 */
	void fillScreen(int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, this.keyFlags[4], this.keyFlags[5]);
		graphics.fillRect(0, 0, this.keyFlags[4], this.keyFlags[5]);
	}

	/**
	 * Status strip from y 240 + 36 = 276, just under the view, with two border rectangles. Image
	 * 50 is anchored bottom-left, and the hit point and magic bars with their icons are placed
	 * relative to the screen bottom.
	 */
	void drawMapFrame(int color, int lightColor) {
		GameUtils.setDrawMode(1);
		graphics.setClip(0, 0, this.keyFlags[4], this.keyFlags[5]);
		graphics.setColor(this.colorBack);
		graphics.fillRect(0, viewSize.height + viewOffset.y, this.keyFlags[4], this.keyFlags[5] - viewSize.height);
		graphics.setColor(color);
		graphics.drawRect(0, viewSize.height + viewOffset.y, this.keyFlags[4], this.keyFlags[5] - viewSize.height);
		graphics.setColor(lightColor);
		graphics.drawRect(1, viewSize.height + viewOffset.y + 1, this.keyFlags[4] - 2, this.keyFlags[5] - viewSize.height - 2);
		graphics.drawImage(GameUtils.images[50], 2, this.keyFlags[5] - 3, 36);
		setMenuLine(10, 0, 50, this.keyFlags[5] - 40, true);
		drawStatRow(5, this.hero.hitPoints, this.hero.maxHitPoints, 80, this.keyFlags[5] - 35, 1);
		setMenuLine(11, 0, 65, this.keyFlags[5] - 20, true);
		drawStatRow(6, this.hero.magic, this.hero.maxMagic, 95, this.keyFlags[5] - 15, 1);
	}

	/**
	 * Two nested rectangles around the view area, at viewOffset, 240 wide and 242 high.
	 */
	void drawFrame(int color, int lightColor) {
		graphics.setClip(0, 0, this.keyFlags[4], this.keyFlags[5]);
		graphics.setColor(color);
		graphics.drawRect(viewOffset.x, viewOffset.y, 240, 242);
		graphics.setColor(lightColor);
		graphics.drawRect(viewOffset.x + 1, viewOffset.y + 1, 238, 240);
	}

	/**
	 * View top-left = centre - half the view size, so centre (200,100) gives (80,-20).
	 */
	static void setCameraNow(int x, int y) {
		cameraPos.setPosition(x, y);
		viewSize.setPosition(x - viewSize.width / 2, y - viewSize.height / 2);
		instance.viewDirty = true;
	}

	/**
	 * Centres the view on a cell's centre; cell (2,2) gives centre (16,40) and top-left
	 * (-104,-80).
	 */
	static void centerCamera(int tileX, int tileY) {
		cellCentreAt(cameraPos, tileX, tileY);
		viewSize.setPosition(cameraPos.x - viewSize.width / 2, cameraPos.y - viewSize.height / 2);
		instance.viewDirty = true;
	}

	/**
	 * Mode 1 glides 6 pixels per axis per repaint, each axis on its own: from (0,0) to (15,-4) it
	 * passes (6,-4), (12,-4), (15,-4), three repaints. Any other mode jumps at once. The caller's
	 * thread is blocked until the glide ends.
	 */
	void animateCamera(int x, int y, int mode) {
		if (mode == 1) {
			while (cameraPos.x != x || cameraPos.y != y) {
				if (x > cameraPos.x) {
					cameraPos.x = Math.min(cameraPos.x + 6, x);
				} else if (x < cameraPos.x) {
					cameraPos.x = Math.max(cameraPos.x - 6, x);
				}
				if (y > cameraPos.y) {
					cameraPos.y = Math.min(cameraPos.y + 6, y);
				} else if (y < cameraPos.y) {
					cameraPos.y = Math.max(cameraPos.y - 6, y);
				}
				setCameraNow(cameraPos.x, cameraPos.y);
				repaintScreen();
			}
		}
		setCameraNow(x, y);
	}

	/**
	 * Targets the centre of cell (x, y), with the same modes as animateCamera.
	 */
	void setCameraTarget(int x, int y, int mode) {
		cellCentreAt(scrollTarget, x, y);
		animateCamera(scrollTarget.x, scrollTarget.y, mode);
	}

	/**
	 * Cells are 16x8, so the buffer range is 17 columns by 32 rows starting one cell before the
	 * view; viewX 100 gives columns 5 to 21. The buffer is repainted only where the range changed.
	 */
	void drawTilesRange(int viewX, int viewY) {
		int stX = floorDiv(viewX, 16) - 1;
		int endX = stX + mapPixelWidth / 16 - 1;
		int stY = floorDiv(viewY, 8) - 1;
		int endY = stY + mapPixelHeight / 8 - 1;
		if (this.viewDirty) {
			this.viewDirty = false;
			drawTileRow(backGraphics, stX, stY, endX, endY, 0);
			this.tileViewX = stX;
			this.tileViewXEnd = endX;
			this.tileViewY = stY;
			this.tileViewYEnd = endY;
		}
		// A one-column scroll paints only the column that came into range: endX when moving right,
		// stX when moving left.
		if (this.tileViewX != stX) {
			int from;
			int to;
			if (this.tileViewX < stX) {
				from = endX;
				to = endX;
			} else {
				from = stX;
				to = stX;
			}
			drawTileRow(backGraphics, from, stY, to, endY, 1);
			this.tileViewX = stX;
			this.tileViewXEnd = endX;
		}
		// Rows work the same way: endY when moving down, stY when moving up.
		if (this.tileViewY != stY) {
			int from2;
			int to2;
			if (this.tileViewY < stY) {
				from2 = endY;
				to2 = endY;
			} else {
				from2 = stY;
				to2 = stY;
			}
			drawTileRow(backGraphics, stX, from2, endX, to2, 2);
			this.tileViewY = stY;
			this.tileViewYEnd = endY;
		}
		// The back buffer wraps around, so the view may need up to four blits
		int offX = floorMod(viewX, mapPixelWidth);
		int offY = floorMod(viewY, mapPixelHeight);
		int endX2 = floorMod(viewX + viewSize.width, mapPixelWidth);
		int endY2 = floorMod(viewY + viewSize.height, mapPixelHeight);
		// With viewX 200, offX is 200 and endX2 = 440 mod 272 = 168. The left 72 pixels then come
		// from buffer x 200-271 and the right 168 from x 0-167.
		if (endX2 > offX) {
			if (endY2 > offY) {
				drawViewport(0, 0, viewSize.width, viewSize.height, offX, offY);
			} else {
				drawViewport(0, 0, viewSize.width, viewSize.height - endY2, offX, offY);
				drawViewport(0, viewSize.height - endY2, viewSize.width, endY2, offX, 0);
			}
		} else if (endY2 > offY) {
			drawViewport(0, 0, viewSize.width - endX2, viewSize.height, offX, offY);
			drawViewport(viewSize.width - endX2, 0, endX2, viewSize.height, 0, offY);
		} else {
			drawViewport(0, 0, viewSize.width - endX2, viewSize.height - endY2, offX, offY);
			drawViewport(0, viewSize.height - endY2, viewSize.width - endX2, endY2, offX, 0);
			drawViewport(viewSize.width - endX2, 0, endX2, viewSize.height - endY2, 0, offY);
			drawViewport(viewSize.width - endX2, viewSize.height - endY2, endX2, endY2, 0, 0);
		}
	}

	/**
	 * Paints cells into the wrapping back buffer. Mode 0 paints every column from startCol to
	 * endCol, mode 1 only column startCol, and mode 2 only row startRow. Buffer positions are
	 * world pixels taken mod the buffer size. Each cell is filled from the half of a diamond tile
	 * chosen with isCheckerCell.
	 */
	void drawTileRow(Graphics buffer, int startCol, int startRow, int endCol, int endRow, int mode) {
		int cellX = startCol * 16;
		int cellY = startRow * 8;
		// Buffer positions wrap, and startBufX and startBufY mark where the walk began, so the
		// clip can stop short of it after a wrap.
		int bufX = floorMod(cellX, this.mapPixelWidth);
		int startBufX = bufX;
		int bufY = floorMod(cellY, this.mapPixelHeight);
		int startBufY = bufY;
		boolean halfCell = isCheckerCell(cellX, cellY);
		switch (mode) {
			case 0:
				// In battle (subState 3) the buffer is first filled with colorBack, because
				// drawTileFrame skips the empty-tile image there.
				if (this.subState == 3) {
					buffer.setClip(0, 0, this.mapPixelWidth, this.mapPixelHeight);
					buffer.setColor(this.colorBack);
					buffer.fillRect(0, 0, this.mapPixelWidth, this.mapPixelHeight);
				}
				for (int col = startCol; col <= endCol; col++) {
					int colX = col * 16;
					int colY = startRow * 8;
					int x = floorMod(colX, this.mapPixelWidth);
					int y = floorMod(colY, this.mapPixelHeight);
					int firstY = y;
					// offX and offY choose which 16x8 quarter of a 32x16 tile image lands in a
					// cell: (0,8) bottom-left, (16,8) bottom-right, (16,0) top-right, (0,0)
					// top-left. The first cell of a column shows a bottom quarter, stepping to
					// neighbour (0,-1) on checker cells.
					if (isCheckerCell(colX, colY)) {
						projectIso(scrollTarget, colX, colY);
						stepDirection(scrollTarget, 1);
						int tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
						buffer.setClip(x, y, 16, 8);
						drawTileFrame(buffer, tile, x, y, 16, 8, 0, 8);
					} else {
						projectIso(scrollTarget, colX, colY);
						int tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
						buffer.setClip(x, y, 16, 8);
						drawTileFrame(buffer, tile, x, y, 16, 8, 16, 8);
					}
					// Except on the last row, each row draws 16 high, so a tile's two halves cover
					// this cell and the one below. The clip stops at the buffer's bottom edge or,
					// after a wrap, at the column's first cell.
					for (int row = startRow; row <= endRow; row++) {
						int pixelX = colX;
						int pixelY = row * 8;
						boolean checker = isCheckerCell(pixelX, pixelY);
						projectIso(scrollTarget, pixelX, pixelY);
						int tile;
						if (checker) {
							tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
							if (y < firstY) {
								buffer.setClip(x, y, 16, firstY - y);
							} else {
								buffer.setClip(x, y, 16, this.mapPixelHeight - y);
							}
							if (row == endRow) {
								drawTileFrame(buffer, tile, x, y, 16, 8, 16, 0);
							} else {
								drawTileFrame(buffer, tile, x, y, 16, 16, 16, 0);
							}
						} else {
							stepDirection(scrollTarget, 3);
							tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
							if (y < firstY) {
								buffer.setClip(x, y, 16, firstY - y);
							} else {
								buffer.setClip(x, y, 16, this.mapPixelHeight - y);
							}
							if (row == endRow) {
								drawTileFrame(buffer, tile, x, y, 16, 8, 0, 0);
							} else {
								drawTileFrame(buffer, tile, x, y, 16, 16, 0, 0);
							}
						}
						y += 8;
						pixelY += 8;
						// Crossing the buffer bottom: y wraps to the top, and the half that
						// spilled over is drawn again there.
						if (y >= this.mapPixelHeight) {
							y -= this.mapPixelHeight;
							if (isCheckerCell(pixelX, pixelY)) {
								buffer.setClip(x, y, 16, 8);
								drawTileFrame(buffer, tile, x, y, 16, 8, 0, 8);
							} else {
								buffer.setClip(x, y, 16, 8);
								drawTileFrame(buffer, tile, x, y, 16, 8, 16, 8);
							}
						}
					}
				}
				break;
			// The same walk down a single column, startCol.
			case 1:
				if (halfCell) {
					projectIso(scrollTarget, cellX, cellY);
					stepDirection(scrollTarget, 1);
					int tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
					buffer.setClip(bufX, bufY, 16, 8);
					drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 0, 8);
				} else {
					projectIso(scrollTarget, cellX, cellY);
					int tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
					buffer.setClip(bufX, bufY, 16, 8);
					drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 16, 8);
				}
				for (int row = startRow; row <= endRow; row++) {
					int pixelX = cellX;
					int pixelY = row * 8;
					boolean checker = isCheckerCell(pixelX, pixelY);
					projectIso(scrollTarget, pixelX, pixelY);
					int tile;
					if (checker) {
						tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
						if (bufY < startBufY) {
							buffer.setClip(bufX, bufY, 16, startBufY - bufY);
						} else {
							buffer.setClip(bufX, bufY, 16, this.mapPixelHeight - bufY);
						}
						if (row == endRow) {
							drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 16, 0);
						} else {
							drawTileFrame(buffer, tile, bufX, bufY, 16, 16, 16, 0);
						}
					} else {
						stepDirection(scrollTarget, 3);
						tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
						if (bufY < startBufY) {
							buffer.setClip(bufX, bufY, 16, startBufY - bufY);
						} else {
							buffer.setClip(bufX, bufY, 16, this.mapPixelHeight - bufY);
						}
						if (row == endRow) {
							drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 0, 0);
						} else {
							drawTileFrame(buffer, tile, bufX, bufY, 16, 16, 0, 0);
						}
					}
					bufY += 8;
					pixelY += 8;
					if (bufY >= this.mapPixelHeight) {
						bufY -= this.mapPixelHeight;
						if (isCheckerCell(pixelX, pixelY)) {
							buffer.setClip(bufX, bufY, 16, 8);
							drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 0, 8);
						} else {
							buffer.setClip(bufX, bufY, 16, 8);
							drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 16, 8);
						}
					}
				}
				break;
			// The walk along row startRow. Cells draw 32 wide except the last, so a half spills
			// into the next cell, and x wraps at the buffer's right edge.
			case 2:
				if (halfCell) {
					projectIso(scrollTarget, cellX, cellY);
					int tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
					buffer.setClip(bufX, bufY, 16, 8);
					drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 16, 0);
				} else {
					projectIso(scrollTarget, cellX, cellY);
					int tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
					buffer.setClip(bufX, bufY, 16, 8);
					drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 16, 8);
				}
				for (int col = startCol; col <= endCol; col++) {
					int pixelX = col * 16;
					int pixelY = cellY;
					boolean checker = isCheckerCell(pixelX, pixelY);
					projectIso(scrollTarget, pixelX, pixelY);
					int tile;
					if (checker) {
						stepDirection(scrollTarget, 1);
						tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
						if (bufX < startBufX) {
							buffer.setClip(bufX, bufY, startBufX - bufX, 8);
						} else {
							buffer.setClip(bufX, bufY, this.mapPixelWidth - bufX, 8);
						}
						if (col == endCol) {
							drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 0, 8);
						} else {
							drawTileFrame(buffer, tile, bufX, bufY, 32, 8, 0, 8);
						}
					} else {
						stepDirection(scrollTarget, 3);
						tile = tileIsValid(scrollTarget) ? getTile(scrollTarget.x, scrollTarget.y) : 0;
						if (bufX < startBufX) {
							buffer.setClip(bufX, bufY, startBufX - bufX, 8);
						} else {
							buffer.setClip(bufX, bufY, this.mapPixelWidth - bufX, 8);
						}
						if (col == endCol) {
							drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 0, 0);
						} else {
							drawTileFrame(buffer, tile, bufX, bufY, 32, 8, 0, 0);
						}
					}
					bufX += 16;
					pixelX += 16;
					if (bufX >= this.mapPixelWidth) {
						bufX -= this.mapPixelWidth;
						if (isCheckerCell(pixelX, pixelY)) {
							buffer.setClip(bufX, bufY, 16, 8);
							drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 16, 0);
						} else {
							buffer.setClip(bufX, bufY, 16, 8);
							drawTileFrame(buffer, tile, bufX, bufY, 16, 8, 16, 8);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Bounds check against the current layer's size; cells outside it draw as tile 0.
	 */
	boolean tileIsValid(Rect r) {
		return r.x >= 0 && r.y >= 0 && r.x < curMapWidth && r.y < curMapHeight;
	}

	/**
	 * clipRect narrows the clip the caller set. A tile t > 0 shifts the tileset strip left by (t -
	 * 1) * 32, so tile 3 draws the image at x - offX - 64. Tile 0 draws image 63 at a per-map
	 * column (0, 32, 64, 96, 128, 160), except in battle. Maps 3 and 5 share tileset 2, and other
	 * map ids draw nothing.
	 */
	void drawTileFrame(Graphics buffer, int tile, int x, int y, int width, int height, int offX, int offY) {
		buffer.clipRect(x, y, width, height);
		switch (this.mapId) {
			case 1:
				if (tile > 0) {
					buffer.drawImage(GameUtils.images[1], x - offX - (tile - 1) * 32, y - offY, 20);
					break;
				}
				if (this.subState != 3) {
					buffer.drawImage(GameUtils.images[63], x - offX, y - offY, 20);
				}
				break;
			case 3:
				if (tile > 0) {
					buffer.drawImage(GameUtils.images[2], x - offX - (tile - 1) * 32, y - offY, 20);
					break;
				}
				if (this.subState != 3) {
					buffer.drawImage(GameUtils.images[63], x - offX - 32, y - offY, 20);
				}
				break;
			case 4:
				if (tile > 0) {
					buffer.drawImage(GameUtils.images[3], x - offX - (tile - 1) * 32, y - offY, 20);
					break;
				}
				if (this.subState != 3) {
					buffer.drawImage(GameUtils.images[63], x - offX - 96, y - offY, 20);
				}
				break;
			case 5:
				if (tile > 0) {
					buffer.drawImage(GameUtils.images[2], x - offX - (tile - 1) * 32, y - offY, 20);
					break;
				}
				if (this.subState != 3) {
					buffer.drawImage(GameUtils.images[63], x - offX - 64, y - offY, 20);
				}
				break;
			case 6:
				if (tile > 0) {
					buffer.drawImage(GameUtils.images[4], x - offX - (tile - 1) * 32, y - offY, 20);
					break;
				}
				if (this.subState != 3) {
					buffer.drawImage(GameUtils.images[63], x - offX - 128, y - offY, 20);
				}
				break;
			case 7:
				if (tile > 0) {
					buffer.drawImage(GameUtils.images[5], x - offX - (tile - 1) * 32, y - offY, 20);
					break;
				}
				if (this.subState != 3) {
					buffer.drawImage(GameUtils.images[63], x - offX - 160, y - offY, 20);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * True when the cell's top-left sits at (0,8) or (16,0) inside a 32x16 block: (16,16) maps to
	 * (16,0) and is true, while (48,8) maps to (16,8) and is false.
	 */
	boolean isCheckerCell(int x, int y) {
		int ix = floorMod(x, 32);
		int iy = floorMod(y, 16);
		if (ix == 0) {
			if (iy == 8) {
				return true;
			}
			return false;
		}
		if (ix == 16) {
			if (iy == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Clips to one screen rectangle and draws the whole buffer shifted, so buffer pixel (srcX,
	 * srcY) lands at viewOffset + (x, y).
	 */
	void drawViewport(int x, int y, int width, int height, int srcX, int srcY) {
		graphics.setClip(viewOffset.x + x, viewOffset.y + y, width, height);
		graphics.drawImage(backBuffer, viewOffset.x + x - srcX, viewOffset.y + y - srcY, 20);
	}

	/**
	 * While the object layer is shown, units on cells under a blocked object-layer cell are
	 * skipped. Overlays are drawn after every unit, so they cover them.
	 */
	void drawUnits() {
		int count = this.sceneObjects.size();
		for (int i = 0; i < count; i++) {
			Mover mover = (Mover) this.sceneObjects.elementAt(i);
			if (mover.enabled) {
				if (this.objectLayerShown) {
					if (isObjectLayerOpen(mover.hitBox.x, mover.hitBox.y)) {
						mover.drawAt(mover.worldBox);
					}
				} else {
					mover.drawAt(mover.worldBox);
				}
			}
		}
		if (this.objectLayerShown) {
			int size = this.overlayObjects.size();
			for (int index = 0; index < size; index++) {
				Sprite temp = (Mover) this.overlayObjects.elementAt(index);
				temp.drawAt(temp.worldBox);
			}
		}
	}

	/**
	 * Type code ranges: 1 is group 1, 2-46 group 2, 47-65 group 3, 66 group 4, 67 group 5, and
	 * anything else -1. Code 0 also lands in group 2.
	 */
	int unitGroupOf(int code) {
		if (code == 1) {
			return 1;
		}
		if (code < 47) {
			return 2;
		}
		if (code < 66) {
			return 3;
		}
		if (code < 67) {
			return 4;
		}
		if (code == 67) {
			return 5;
		}
		return -1;
	}

	/**
	 * Subtype within the group: 2 gives 0, 50 gives 3, 66 gives 0 and 67 gives 10, matching the
	 * ids that addUnit passes to createUnit.
	 */
	int unitSubtypeOf(int code) {
		if (code == 1) {
			return code - 1;
		}
		if (code < 47) {
			return code - 2;
		}
		if (code < 66) {
			return code - 47;
		}
		if (code == 66) {
			return code - 66;
		}
		if (code == 67) {
			return 10;
		}
		return -1;
	}

	/**
	 * Rebuilds sceneObjects from one layer. The list is flushed, the hero goes first, then one
	 * enabled unit is added for each non-zero type code, in row order. Out-of-range layers such as
	 * -1 leave the list untouched.
	 */
	void loadUnitsFor(int layer) {
		if (layer >= 0 && layer < maxLayers) {
			flushVector(this.sceneObjects);
			this.sceneObjects.addElement(this.hero);
			for (int y = 0; y < mapHeights[layer]; y++) {
				for (int x = 0; x < mapWidths[layer]; x++) {
					int code = tileTypeBits(this.tileData[layer][y * mapWidths[layer] + x]);
					if (code != 0) {
						addUnit(code, x, y, true);
					}
				}
			}
		}
	}

	/**
	 * Only group-2 codes become overlays; addOverlayUnit ignores the rest.
	 */
	void addOverlaysFor(int layer) {
		if (layer >= 0 && layer < maxLayers) {
			for (int y = 0; y < mapHeights[layer]; y++) {
				for (int x = 0; x < mapWidths[layer]; x++) {
					int code = tileTypeBits(this.tileData[layer][y * mapWidths[layer] + x]);
					if (code != 0) {
						addOverlayUnit(code, x, y);
					}
				}
			}
		}
	}

	/**
	 * Codes 67 and above all become group 5 with id 10. Code 1 reaches createUnit as group 1,
	 * which has no case there, so nothing is added; loadUnitsFor adds the hero itself.
	 */
	void addUnit(int code, int x, int y, boolean enabled) {
		if (code == 1) {
			createUnit(1, code - 1, x, y, enabled);
		} else if (code < 47) {
			createUnit(2, code - 2, x, y, enabled);
		} else if (code < 66) {
			createUnit(3, code - 47, x, y, enabled);
		} else if (code < 67) {
			createUnit(4, code - 66, x, y, enabled);
		} else {
			createUnit(5, 10, x, y, enabled);
		}
	}

	void addUnitSimple(int code, int x, int y, int enabled) {
		addUnit(code, x, y, enabled != 0);
	}

	/**
	 * Group-3 units appear only when the story flags allow: ids 10, 11 and 13 need flag 21, id 14
	 * needs flag 26 clear, id 15 needs 26 set and 28 clear, ids 16-18 need 21 clear, and others
	 * always appear. Each one added writes its type back into its cell and blocks it. Group-2
	 * units ignore enabled.
	 */
	void createUnit(int group, int id, int x, int y, boolean enabled) {
		switch (group) {
			case 2:
				this.sceneObjects.addElement(new Mover(group, id, x, y));
				break;
			case 3:
				switch (id) {
					case 10:
					case 11:
					case 13:
						if (hasFlagSet(21)) {
							// The Missile receives the script page that resolveVarIndex gives for
							// its subtype.
							Sprite missile = new Missile(group, id, x, y, resolveVarIndex(id));
							missile.enabled = enabled;
							this.sceneObjects.addElement(missile);
							placeTile(x, y, id);
							setPassable(x, y, 1);
						}
						break;
					case 14:
						if (!hasFlagSet(26)) {
							Sprite missile = new Missile(group, id, x, y, resolveVarIndex(id));
							missile.enabled = enabled;
							this.sceneObjects.addElement(missile);
							placeTile(x, y, id);
							setPassable(x, y, 1);
						}
						break;
					case 15:
						if (hasFlagSet(26) && !hasFlagSet(28)) {
							Sprite missile = new Missile(group, id, x, y, resolveVarIndex(id));
							missile.enabled = enabled;
							this.sceneObjects.addElement(missile);
							placeTile(x, y, id);
							setPassable(x, y, 1);
						}
						break;
					case 16:
					case 17:
					case 18:
						if (!hasFlagSet(21)) {
							Sprite missile = new Missile(group, id, x, y, resolveVarIndex(id));
							missile.enabled = enabled;
							this.sceneObjects.addElement(missile);
							placeTile(x, y, id);
							setPassable(x, y, 1);
						}
						break;
					default: {
						Sprite missile = new Missile(group, id, x, y, resolveVarIndex(id));
						missile.enabled = enabled;
						this.sceneObjects.addElement(missile);
						placeTile(x, y, id);
						setPassable(x, y, 1);
						break;
					}
				}
				break;
			case 4: {
				Sprite temp = new Creature(x, y);
				temp.enabled = enabled;
				this.sceneObjects.addElement(temp);
				break;
			}
			case 5: {
				Sprite temp2 = new Tower(group, id, x, y);
				temp2.enabled = enabled;
				temp2.startAnim(5);
				this.sceneObjects.addElement(temp2);
				break;
			}
			default:
				break;
		}
	}

	void addOverlayUnit(int code, int x, int y) {
		if (unitGroupOf(code) == 2) {
			addOverlay(2, code - 2, x, y);
		}
	}

	void addOverlay(int group, int id, int x, int y) {
		this.overlayObjects.addElement(new Mover(group, id, x, y));
	}

	/**
	 * Enables or disables every unit whose group and subtype match code. Passability is left as it
	 * is, unlike in setAllEnabled.
	 */
	void setUnitEnabled(int code, int val) {
		int count = this.sceneObjects.size();
		for (int i = 0; i < count; i++) {
			Sprite u = (Mover) this.sceneObjects.elementAt(i);
			if (u.type == unitGroupOf(code) && u.index == unitSubtypeOf(code)) {
				u.enabled = val != 0;
			}
		}
	}

	/**
	 * Covers groups 3, 4 and 5; group-3 units also block or unblock their cells to match.
	 */
	void setAllEnabled(int val) {
		int count = this.sceneObjects.size();
		for (int i = 0; i < count; i++) {
			Mover u = (Mover) this.sceneObjects.elementAt(i);
			if (u.type == 3 || u.type == 4 || u.type == 5) {
				u.enabled = val != 0;
				if (u.type == 3) {
					setPassable(u.hitBox.x, u.hitBox.y, u.enabled ? 1 : 0);
				}
			}
		}
	}

	/**
	 * Group-3 cells are unblocked first. After each removal, i and count step back, so the element
	 * that slid down is checked too.
	 */
	void removeUnitType(int code) {
		int count = this.sceneObjects.size();
		for (int i = 0; i < count; i++) {
			Mover u = (Mover) this.sceneObjects.elementAt(i);
			if (u.type == unitGroupOf(code) && u.index == unitSubtypeOf(code)) {
				if (u.type == 3) {
					setPassable(u.hitBox.x, u.hitBox.y, 0);
				}
				this.sceneObjects.removeElementAt(i);
				count--;
				i--;
			}
		}
	}

	/**
	 * Sends the map creature back to its spawn cell, disabled and hidden, with its tick counter
	 * reset.
	 */
	void resetEncounter(Creature creature) {
		creature.setEnabled(0);
		creature.setDrawing(0);
		creature.hitBox.copyFrom(creature.spawnBox);
		creature.ticks = 0;
	}

	/**
	 * Kinds 7, 8 and 9 go to tabSprites, menuItems and extraSprites; for any other kind the new
	 * sprite is dropped.
	 */
	void addMenuEntry(int kind, int i) {
		Sprite s = new Sprite();
		s.setAnimation(kind, i);
		switch (kind) {
			case 7:
				this.tabSprites.addElement(s);
				break;
			case 8:
				this.menuItems.addElement(s);
				break;
			case 9:
				this.extraSprites.addElement(s);
				break;
			default:
				break;
		}
	}

	/**
	 * Only the hero (group 1) and creatures (group 4) update. The subState check on each pass
	 * stops the loop as soon as an update switches to battle (subState 3).
	 */
	void updateUnits() {
		int count = this.sceneObjects.size();
		for (int i = 0; i < count; i++) {
			if (this.subState == 3) {
				return;
			}
			Sprite u = (Mover) this.sceneObjects.elementAt(i);
			switch (u.type) {
				case 1:
					((SkillPanel) u).handleInput();
					break;
				case 4:
					((Creature) u).update();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Advances each menu item's frame once per status-screen update, under the same lock as
	 * setMenuLine.
	 */
	void updateWidgets() {
		synchronized (this.menuItems) {
			int l = this.menuItems.size();
			for (int i = 0; i < l; i++) {
				((Sprite) this.menuItems.elementAt(i)).updateFrame();
			}
		}
	}

	/**
	 * Orders sceneObjects by bottom edge (box.y + box.height), smallest first, so drawUnits paints
	 * lower units later. Bottoms 50, 30, 40 become 30, 50, 40 and then 30, 40, 50.
	 */
	void sortUnits() {
		int count = this.sceneObjects.size();
		for (int i = 0; i < count; i++) {
			Sprite u1 = (Mover) this.sceneObjects.elementAt(i);
			int y1 = u1.box.y + u1.box.height;
			for (int j = i + 1; j < count; j++) {
				Sprite u2 = (Mover) this.sceneObjects.elementAt(j);
				if (y1 > u2.box.y + u2.box.height) {
					swapUnits(i, j);
					Sprite u = (Mover) this.sceneObjects.elementAt(i);
					y1 = u.box.y + u.box.height;
				}
			}
		}
	}

	void swapUnits(int a, int b) {
		Mover t = (Mover) this.sceneObjects.elementAt(a);
		this.sceneObjects.setElementAt(this.sceneObjects.elementAt(b), a);
		this.sceneObjects.setElementAt(t, b);
	}

	/**
	 * Moves the hero one way only. With up, the hero goes just after the last unit, scanning from
	 * the end, whose bottom is above the hero's. Otherwise it goes just before the first earlier
	 * unit whose bottom is below the hero's.
	 */
	void reorderHero(boolean up) {
		int count = this.sceneObjects.size();
		int heroIndex = this.sceneObjects.indexOf(this.hero);
		int heroY = this.hero.box.y + this.hero.box.height;
		if (up) {
			for (int i = count - 1; i > heroIndex; i--) {
				Sprite u = (Mover) this.sceneObjects.elementAt(i);
				if (u.box.y + u.box.height < heroY) {
					this.sceneObjects.removeElementAt(heroIndex);
					this.sceneObjects.insertElementAt(this.hero, i);
					this.sceneObjects.indexOf(this.hero);
					return;
				}
			}
			return;
		}
		for (int i2 = 0; i2 < heroIndex; i2++) {
			Sprite u2 = (Mover) this.sceneObjects.elementAt(i2);
			if (u2.box.y + u2.box.height > heroY) {
				this.sceneObjects.removeElementAt(heroIndex);
				this.sceneObjects.insertElementAt(this.hero, i2);
				this.sceneObjects.indexOf(this.hero);
				break;
			}
		}
	}

	/**
	 * Calls the clear method for each entry's type, skipping the hero (type 1), then empties the
	 * vector.
	 */
	void flushVector(Vector vector) {
		int l = vector.size();
		for (int i = 0; i < l; i++) {
			Sprite s = (Sprite) vector.elementAt(i);
			switch (s.type) {
				case 1:
					break;
				case 3:
					((Missile) s).clear();
					break;
				case 4:
					((Creature) s).clear();
					break;
				case 5:
					((Tower) s).clear();
					break;
				default:
					s.clear();
					break;
			}
		}
		vector.removeAllElements();
	}

	/**
	 * Restarts the popup animation when a different index is asked for or the current one ends, so
	 * it loops. Out-of-range indexes draw nothing.
	 */
	void drawPopup(int index, int x, int y, int layer) {
		if (index >= 0 && index < this.popup.animation.animationCount) {
			if (this.popup.animIndex != index) {
				this.popup.startAnim(index);
			}
			if (this.popup.finished) {
				this.popup.restartAnim();
			}
			GameUtils.setDrawMode(layer);
			this.popup.draw(x, y);
		}
	}

	/**
	 * Also records the tab sprite's drawn size in textWidth/textHeight, which showMessage uses.
	 * Indexes at or past GameUtils.weaponCount are ignored.
	 */
	void setPopupSize(int index, int anim, int x, int y) {
		if (index >= 0 && index < GameUtils.weaponCount) {
			synchronized (this.tabSprites) {
				Sprite temp = (Sprite) this.tabSprites.elementAt(index);
				temp.startAnim(anim);
				temp.screenBox.setPosition(x, y);
				this.textWidth = temp.drawW;
				this.textHeight = temp.drawH;
			}
		}
	}

	/**
	 * Draws a tab sprite at the position setPopupSize gave it. Negative indexes, such as
	 * messageKind -1, draw nothing.
	 */
	void playFx(int index, int layer) {
		if (index < 0) {
			return;
		}
		GameUtils.setDrawMode(layer);
		synchronized (this.tabSprites) {
			Sprite s = (Sprite) this.tabSprites.elementAt(index);
			s.draw(s.screenBox.x, s.screenBox.y);
		}
	}

	/**
	 * Switches animation only when it differs, so a running animation is not restarted. The sprite
	 * is drawn and advanced only when visible. Errors such as a bad index are printed, not thrown.
	 */
	void setMenuLine(int index, int anim, int x, int y, boolean visible) {
		try {
			synchronized (this.menuItems) {
				Sprite s = (Sprite) this.menuItems.elementAt(index);
				if (s.animIndex != anim) {
					s.startAnim(anim);
				}
				s.screenBox.setPosition(x, y);
				if (visible) {
					s.draw(s.screenBox.x, s.screenBox.y);
					s.updateFrame();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws at the position set by setMenuLine and advances one frame, so each call moves the
	 * animation on.
	 */
	void drawMenuLine(int index, int layer) {
		GameUtils.setDrawMode(layer);
		synchronized (this.menuItems) {
			Sprite s = (Sprite) this.menuItems.elementAt(index);
			s.draw(s.screenBox.x, s.screenBox.y);
			s.updateFrame();
		}
	}

	/**
	 * Sets the icon shown by the icon message, at the given screen position.
	 */
	void setPointer(int anim, int x, int y) {
		this.pointerSprite.startAnim(anim);
		this.pointerSprite.screenBox.setPosition(x, y);
	}

	/**
	 * Item icons share pointerSprite, with one animation per item id. A negative id (no item) or
	 * one past the animation count draws nothing.
	 */
	void drawPointerItem(int index, int x, int y, int layer) {
		if (index >= 0 && index < this.pointerSprite.animation.animationCount) {
			GameUtils.setDrawMode(layer);
			if (this.pointerSprite.animIndex != index) {
				this.pointerSprite.startAnim(index);
			}
			if (this.pointerSprite.finished) {
				this.pointerSprite.restartAnim();
			}
			this.pointerSprite.draw(x, y);
		}
	}

	/**
	 * Rows 0-4 show an icon in animation 0 with a bar of max - value (the part still to fill)
	 * while value < max, and the icon in animation 1 otherwise; cooldownA 150 of 200 passes 50.
	 * Rows 5-10 are outlined bars of value out of max. Row 11 is the enemy row: icon 22 with a bar
	 * of max - value.
	 */
	void drawStatRow(int index, int value, int max, int x, int y, int layer) {
		GameUtils.setDrawMode(layer);
		switch (index) {
			case 0:
				if (value < max) {
					setMenuLine(17, 0, x, y, true);
					this.barSprite.setBar(max - value, max, 19, 4, Constants.COLOR_WHITE);
					this.barSprite.draw(x, y);
					break;
				}
				setMenuLine(17, 1, x, y, true);
				break;
			case 1:
				if (value < max) {
					setMenuLine(18, 0, x, y, true);
					this.barSprite.setBar(max - value, max, 19, 4, Constants.COLOR_WHITE);
					this.barSprite.draw(x, y);
					break;
				}
				setMenuLine(18, 1, x, y, true);
				break;
			case 2:
				if (value < max) {
					setMenuLine(19, 0, x, y, true);
					this.barSprite.setBar(max - value, max, 19, 4, Constants.COLOR_WHITE);
					this.barSprite.draw(x, y);
					break;
				}
				setMenuLine(19, 1, x, y, true);
				break;
			case 3:
				if (value < max) {
					setMenuLine(20, 0, x, y, true);
					this.barSprite.setBar(max - value, max, 19, 4, Constants.COLOR_WHITE);
					this.barSprite.draw(x, y);
					break;
				}
				setMenuLine(20, 1, x, y, true);
				break;
			case 4:
				if (value < max) {
					setMenuLine(21, 0, x, y, true);
					this.barSprite.setBar(max - value, max, 19, 4, Constants.COLOR_WHITE);
					this.barSprite.draw(x, y);
					break;
				}
				setMenuLine(21, 1, x, y, true);
				break;
			case 5:
				this.barSprite.setBar(value, max, 100, 6, Constants.COLOR_GREEN);
				this.barSprite.draw(x, y);
				GameUtils.drawRectMode(x, y, 100, 6, Constants.COLOR_WHITE);
				break;
			case 6:
				this.barSprite.setBar(value, max, 100, 6, Constants.COLOR_BLUE);
				this.barSprite.draw(x, y);
				GameUtils.drawRectMode(x, y, 100, 6, Constants.COLOR_WHITE);
				break;
			case 7:
				this.barSprite.setBar(value, max, 24, 5, Constants.COLOR_RED);
				this.barSprite.draw(x, y);
				GameUtils.drawRectMode(x, y, 24, 5, Constants.COLOR_WHITE);
				break;
			case 8:
				this.barSprite.setBar(value, max, 24, 5, Constants.COLOR_ORANGE);
				this.barSprite.draw(x, y);
				GameUtils.drawRectMode(x, y, 24, 5, Constants.COLOR_WHITE);
				break;
			case 9:
				this.barSprite.setBar(value, max, 24, 5, Constants.COLOR_OLIVE);
				this.barSprite.draw(x, y);
				GameUtils.drawRectMode(x, y, 24, 5, Constants.COLOR_WHITE);
				break;
			case 10:
				this.barSprite.setBar(value, max, 33, 4, Constants.COLOR_PINK);
				this.barSprite.draw(x, y);
				GameUtils.drawRectMode(x, y, 33, 4, Constants.COLOR_WHITE);
				break;
			case 11:
				setMenuLine(22, 0, x, y, true);
				this.barSprite.setBar(max - value, max, 20, 4, Constants.COLOR_YELLOW);
				this.barSprite.draw(x, y);
				break;
			default:
				break;
		}
	}

	/**
	 * Digits are taken least significant first and drawn most significant first: 305 stores
	 * [5,0,3] and draws 3, 0, 5. Types 0 and 3 use animations 0-9, and the others use 10-19. Types
	 * 2, 3 and 4 first draw a prefix (21, 20 or 22), and type 4 adds a 2-pixel gap after it.
	 */
	void drawNumber(int type, int v, int x, int y, int layer) {
		GameUtils.setDrawMode(layer);
		int len = String.valueOf(v).length();
		int[] digits = new int[len];
		for (int i = 0; i < len; i++) {
			digits[i] = v % 10;
			v /= 10;
		}
		switch (type) {
			case 0:
				for (int i = len - 1; i >= 0; i--) {
					this.digitSprite.startAnim(digits[i]);
					this.digitSprite.draw(x, y);
					x += this.digitSprite.drawW;
				}
				break;
			case 1:
				for (int i = len - 1; i >= 0; i--) {
					this.digitSprite.startAnim(digits[i] + 10);
					this.digitSprite.draw(x, y);
					x += this.digitSprite.drawW;
				}
				break;
			case 2: {
				this.digitSprite.startAnim(21);
				this.digitSprite.draw(x, y);
				int next = x + this.digitSprite.drawW;
				for (int i = len - 1; i >= 0; i--) {
					this.digitSprite.startAnim(digits[i] + 10);
					this.digitSprite.draw(next, y);
					next += this.digitSprite.drawW;
				}
				break;
			}
			case 3: {
				this.digitSprite.startAnim(20);
				this.digitSprite.draw(x, y);
				int next = x + this.digitSprite.drawW;
				for (int i = len - 1; i >= 0; i--) {
					this.digitSprite.startAnim(digits[i]);
					this.digitSprite.draw(next, y);
					next += this.digitSprite.drawW;
				}
				break;
			}
			case 4: {
				this.digitSprite.startAnim(22);
				this.digitSprite.draw(x, y);
				int next = x + (this.digitSprite.drawW + 2);
				for (int i = len - 1; i >= 0; i--) {
					this.digitSprite.startAnim(digits[i] + 10);
					this.digitSprite.draw(next, y);
					next += this.digitSprite.drawW;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Map encounters set grantsRewards, which makes winBattle grant rewards; startBattle clears it, so
	 * scripted battles give none. If the battle layer was never loaded, the sub-state falls back
	 * to prevSubState.
	 */
	void startEncounter(Creature encounter) {
		this.encounter = encounter;
		// The creature's first two slots are passed back to setSlots before the battle reads count
		// and slots.
		encounter.setSlots(encounter.slots[0], encounter.slots[1]);
		if (this.battleLayerIndex >= 0 && this.tileData[this.battleLayerIndex] != null && this.encounter != null) {
			enterBattleView();
			setupBattle();
			this.subState = 3;
			this.grantsRewards = true;
			this.needRedraw = true;
			this.fullRedraw = true;
			this.viewDirty = true;
			if (this.scriptState == 1) {
				// A running script is paused for the battle.
				ScriptPlayer.pause();
			}
			return;
		}
		this.subState = this.prevSubState;
	}

	/**
	 * Scripted battle against the given enemy slot ids. A fresh Creature holds them, so
	 * resetEncounter later acts on that object rather than on a map unit.
	 */
	void startBattle(int first, int second) {
		this.encounter = new Creature();
		this.encounter.setSlots(first, second);
		enterBattleView();
		setupBattle();
		this.subState = 3;
		this.grantsRewards = false;
		this.needRedraw = true;
		this.fullRedraw = true;
		this.viewDirty = true;
		if (this.scriptState == 1) {
			ScriptPlayer.pause();
		}
	}

	/**
	 * Places the battle HUD sprites, switches the tile accessors to the battle layer and centres
	 * the camera on cell (2,2).
	 */
	void enterBattleView() {
		this.menuCursorSave = 0;
		setPopupSize(0, 0, 4, 285);
		setMenuLine(10, 0, 40, 288, false);
		setMenuLine(11, 0, 40, 303, false);
		setMenuLine(1, 0, 210, 205, false);
		this.currentLayer = this.battleLayerIndex;
		this.curMapWidth = this.mapWidths[this.currentLayer];
		this.curMapHeight = this.mapHeights[this.currentLayer];
		centerCamera(2, 2);
	}

	/**
	 * Enemies take the fixed cells (2,4), (2,5) and (2,3); enemies past the third are not added.
	 * The hero's map cell is saved in the hero's spawnBox so winBattle and loseBattle can put the hero
	 * back.
	 */
	void setupBattle() {
		// Flag 35 stays 0 until a win sets it.
		setFlag(35, 0);
		this.hero.selectedIndex = -1;
		flushVector(this.battleGroups);
		this.hero.spawnBox.copyFrom(this.hero.hitBox);
		// The hero is placed at cell (4,2) with animation 28, with its defaults loaded and active
		// cleared.
		this.hero.setPosition(4, 2);
		this.hero.startAnim(28);
		this.hero.setState(0);
		this.hero.loadDefaults();
		this.hero.active = false;
		for (int i = 0; i < this.encounter.count; i++) {
			switch (i) {
				case 0: {
					Tower enemy = new Tower(5, this.encounter.slots[i], 2, 4);
					this.battleGroups.addElement(enemy);
					break;
				}
				case 1: {
					Tower enemy = new Tower(5, this.encounter.slots[i], 2, 5);
					this.battleGroups.addElement(enemy);
					break;
				}
				case 2: {
					Tower enemy = new Tower(5, this.encounter.slots[i], 2, 3);
					this.battleGroups.addElement(enemy);
					break;
				}
				default:
					break;
			}
		}
		if (this.encounter.count > 0) {
			this.hero.selectedIndex = 0;
		}
		this.keyFlags[0] = 0;
		// Battle music is track 2, looped without end.
		playTrack(2, -1);
	}

	/**
	 * A dead enemy stays in the list until it is idle and its animation has finished. Removal
	 * steps i back and clamps selectedIndex, which becomes -1 once the list is empty.
	 */
	void updateBattle() {
		// Zero hit points end the battle before anything else happens this frame.
		if (this.hero.hitPoints == 0) {
			loseBattle();
		} else {
			this.hero.handleTick();
			if (this.subState == 3) {
				synchronized (this.battleGroups) {
					int size = this.battleGroups.size();
					// A win waits until the hero is idle, so the last attack can finish.
					if (size == 0 && this.hero.isIdle()) {
						winBattle();
					} else {
						for (int i = 0; i < size; i++) {
							Tower enemy = (Tower) this.battleGroups.elementAt(i);
							if (enemy.hp == 0 && !enemy.active) {
								if (enemy.finished) {
									this.battleGroups.removeElementAt(i);
									size = this.battleGroups.size();
									i--;
									// With 2 enemies left and selectedIndex 2, the index becomes
									// 1.
									this.hero.selectedIndex = Math.min(this.hero.selectedIndex, size - 1);
								}
							} else {
								enemy.update();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only an enemy with state 0 can be hit, so a new attack waits for the previous hit's
	 * effect. Damage is power + hero damage - enemy defence, at least 1; for example 5 + 3 - 10
	 * gives 1. Skills need magic >= cost, while spells need magic strictly above it. A spell
	 * heals and leaves damageDealt at 0, so the enemy is untouched but true is still returned. A
	 * target past the end is clamped to the last enemy.
	 */
	boolean attackEnemy(int target, int action, int slot) {
		if (target < 0) {
			return false;
		}
		this.damageDealt = 0;
		synchronized (this.battleGroups) {
			int size = this.battleGroups.size();
			if (size == 0) {
				return false;
			}
			if (target >= size) {
				target = size - 1;
			}
			Tower enemy = (Tower) this.battleGroups.elementAt(target);
			if (enemy.state == 0) {
				switch (action) {
					case 0:
						if (this.hero.magic >= this.hero.skillCost[slot]) {
							this.damageDealt = this.hero.skillPower[slot] + this.hero.damage - Tower.defenseTable[enemy.index];
							this.damageDealt = Math.max(1, this.damageDealt);
							this.hero.magic = this.hero.magic - this.hero.skillCost[slot];
							// Effect animation 1 + slot plays over the enemy while its state is 1;
							// drawBattle draws it.
							this.attackMover.startAnim(1 + slot);
							break;
						}
						return false;
					case 1:
						switch (slot) {
							case 0:
							case 1:
							case 2:
								if (this.hero.magic > this.hero.spellCost[slot]) {
									this.hero.heal(this.hero.healAmount[slot]);
									this.hero.drainMagic(this.hero.spellCost[slot]);
									break;
								}
								return false;
							default:
								break;
						}
						break;
					case 99:
						this.damageDealt = this.hero.attackPower + this.hero.damage - Tower.defenseTable[enemy.index];
						this.damageDealt = Math.max(1, this.damageDealt);
						// Action 99 is the plain attack: no magic cost, and effect animation 0.
						this.attackMover.startAnim(0);
						break;
					default:
						break;
				}
				if (this.damageDealt > 0) {
					enemy.showNumber(3, this.damageDealt, 8, 5);
					enemy.hp = Math.max(enemy.hp - this.damageDealt, 0);
					enemy.startAnim(1);
					enemy.state = 1;
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Item 0 restores full hit points and magic, 1 heals 6, 2 heals 12, 3 restores full hit
	 * points, 4 restores 3 magic, 5 restores 6 and 6 restores full magic. Any other item with a
	 * count is used up with no effect. Returns false when none is held.
	 */
	boolean useItem(int item) {
		if (item < 0) {
			return false;
		}
		if (this.hero.slotCountsC[item] > 0) {
			switch (item) {
				case 0:
					this.hero.heal(this.hero.maxHitPoints);
					this.hero.restoreMagic(this.hero.maxMagic);
					break;
				case 1:
					this.hero.heal(6);
					break;
				case 2:
					this.hero.heal(12);
					break;
				case 3:
					this.hero.heal(this.hero.maxHitPoints);
					break;
				case 4:
					this.hero.restoreMagic(3);
					break;
				case 5:
					this.hero.restoreMagic(6);
					break;
				case 6:
					this.hero.restoreMagic(this.hero.maxMagic);
					break;
				default:
					break;
			}
			// The last use of an item clears selectedC.
			this.hero.slotCountsC[item]--;
			if (this.hero.slotCountsC[item] == 0) {
				this.hero.selectedC = -1;
			}
			return true;
		}
		return false;
	}

	/**
	 * For each enemy: body, the hit effect while its state is 1 (restarted when done), its
	 * effects, its name (label 40 + index), its hit point bar and, on the selected row, the target
	 * marker. Rows step by line height + 1 from y 30. The hero is drawn last, over the enemies.
	 */
	void drawBattle() {
		int size = this.battleGroups.size();
		for (int i = 0; i < size; i++) {
			Tower enemy = (Tower) this.battleGroups.elementAt(i);
			enemy.drawAt(enemy.worldBox);
			if (enemy.state == 1) {
				this.attackMover.drawAt(enemy.worldBox);
				if (this.attackMover.finished) {
					this.attackMover.restartAnim();
				}
			}
			enemy.drawEffects();
			GameUtils.drawOutlinedString(graphics, GameUtils.readLabelInto(GameUtils.tempText, 40 + enemy.index).toString(), 10, 30 + i * (this.keyFlags[7] + 1), 20, Constants.COLOR_RED, 8421504, 2);
			drawStatRow(11, enemy.hp, enemy.maxHp, 75, 30 + i * (this.keyFlags[7] + 1), 2);
			if (i == this.hero.selectedIndex) {
				setMenuLine(16, 0, 105, 30 + i * (this.keyFlags[7] + 1), true);
			}
		}
		this.hero.drawAt(this.hero.worldBox);
		this.hero.drawEffects();
	}

	/**
	 * Both win and loss restore the map layer and the hero's saved cell. Only a win grants rewards
	 * (when grantsRewards is set), sets flag 35 and resumes the suspended script.
	 */
	void winBattle() {
		this.currentLayer = this.mapIndex;
		this.curMapWidth = this.mapWidths[this.currentLayer];
		this.curMapHeight = this.mapHeights[this.currentLayer];
		this.battleGroups.removeAllElements();
		this.menuCursorSave = 0;
		this.hero.hitBox.copyFrom(this.hero.spawnBox);
		this.hero.setPosition(this.hero.hitBox.x, this.hero.hitBox.y);
		this.hero.startAnim(0);
		this.hero.setState(0);
		this.hero.setSpeed(0);
		this.subState = 0;
		this.needRedraw = true;
		this.fullRedraw = true;
		this.viewDirty = true;
		if (this.grantsRewards) {
			grantRewards(this.encounter);
		}
		resetEncounter(this.encounter);
		this.encounter = null;
		setFlag(35, 1);
		if (this.scriptState == 2) {
			ScriptPlayer.resume();
		}
		// Map music, track 1, resumes.
		playTrack(1, -1);
	}

	/**
	 * Enters no reward and no resume; the script is reset instead.
	 */
	void loseBattle() {
		this.currentLayer = this.mapIndex;
		this.curMapWidth = this.mapWidths[this.currentLayer];
		this.curMapHeight = this.mapHeights[this.currentLayer];
		this.battleGroups.removeAllElements();
		this.menuCursorSave = 0;
		this.hero.hitBox.copyFrom(this.hero.spawnBox);
		this.hero.setPosition(this.hero.hitBox.x, this.hero.hitBox.y);
		this.hero.startAnim(0);
		this.hero.setState(0);
		this.hero.setSpeed(0);
		this.needRedraw = true;
		this.fullRedraw = true;
		this.viewDirty = true;
		resetEncounter(this.encounter);
		setFlag(35, 0);
		this.encounter = null;
		// The page held in variables[46] is entered after the reset.
		ScriptPlayer.reset();
		ScriptPlayer.enterPage(this.variables[46], true);
	}

	/**
	 * scoreG sums the reward of every enemy. The other scores are overwritten, so only the last
	 * matching enemy's drop counts. A drop happens when GameUtils.nextPositiveInt returns 0 for its bound
	 * of 2, 5 or 20.
	 */
	void grantRewards(Creature encounter) {
		scoreG = 0;
		scoreF = 0;
		scoreE = 0;
		scoreD = 0;
		scoreC = 0;
		scoreB = 0;
		scoreA = 0;
		// Slot ids above 9 add nothing.
		for (int i = 0; i < encounter.count; i++) {
			switch (encounter.slots[i]) {
				case 0:
				case 1:
					scoreG += Tower.bonuses[encounter.slots[i]];
					if (GameUtils.nextPositiveInt(2) == 0) {
						scoreC = 2;
						scoreD = 1;
						scoreE = 1;
					}
					break;
				case 2:
					scoreG += Tower.bonuses[encounter.slots[i]];
					break;
				case 3:
					scoreG += Tower.bonuses[encounter.slots[i]];
					scoreA = 1;
					scoreB = 1;
					break;
				case 4:
				case 8:
					scoreG += Tower.bonuses[encounter.slots[i]];
					if (GameUtils.nextPositiveInt(5) == 0) {
						scoreC = 2;
						scoreD = 4;
						scoreE = 1;
					}
					break;
				case 5:
					scoreG += Tower.bonuses[encounter.slots[i]];
					if (GameUtils.nextPositiveInt(20) == 0) {
						scoreC = 2;
						scoreD = 6;
						scoreE = 1;
					}
					break;
				case 6:
					scoreG += Tower.bonuses[encounter.slots[i]];
					scoreA = 3;
					scoreB = 1;
					break;
				case 7:
					scoreG += Tower.bonuses[encounter.slots[i]];
					scoreA = 2;
					scoreB = 1;
					break;
				case 9:
					scoreG += Tower.bonuses[encounter.slots[i]];
					if (GameUtils.nextPositiveInt(20) == 0) {
						scoreC = 2;
						scoreD = 3;
						scoreE = 1;
					}
					break;
				default:
					break;
			}
		}
		// With the values set, the script page held in variables[20] is entered.
		ScriptPlayer.enterPage(this.variables[20], true);
	}

	/**
	 * hideTicks = repeats - 1, so repeats 3 plays the animation three times before the script
	 * resumes, and repeats 1 plays it once.
	 */
	void playCutscene(int anim, int frame, int map, int x, int y, int placement, int repeats) throws Exception {
		this.prevSubState = this.subState;
		this.hideTicks = repeats - 1;
		setupCutscene(anim, frame, map, x, y, placement);
		this.subState = 5;
		this.viewDirty = true;
		ScriptPlayer.pause();
		this.needRedraw = true;
		this.fullRedraw = true;
	}

	/**
	 * When map differs from mapId, enterMap runs first, so the sprite is placed on the new map.
	 * Placement 0 uses setPosition and 1 uses placeAt; any other value leaves the position as it
	 * was.
	 */
	void setupCutscene(int anim, int frame, int map, int x, int y, int placement) throws Exception {
		this.cutsceneSprite.setAnimation(30, anim);
		this.cutsceneSprite.startAnim(frame);
		if (map != this.mapId) {
			enterMap(map);
		}
		if (placement == 0) {
			this.cutsceneSprite.setPosition(x, y);
		} else if (placement == 1) {
			this.cutsceneSprite.placeAt(x, y);
		}
		this.cutsceneSprite.active = true;
	}

	/**
	 * Without a map file, only the cutscene sprite is drawn, at its world position, with no tiles
	 * or units.
	 */
	void drawTransition() {
		GameUtils.setDrawMode(2);
		if (this.hasMapFile) {
			drawTilesRange(viewSize.x, viewSize.y);
			drawUnits();
			this.cutsceneSprite.drawAt(this.cutsceneSprite.worldBox);
		} else {
			this.cutsceneSprite.draw(this.cutsceneSprite.worldBox.x, this.cutsceneSprite.worldBox.y);
		}
	}

	/**
	 * Acts only during a cutscene, returning to the base map screen.
	 */
	void endCutscene() {
		if (this.subState != 5) {
			return;
		}
		this.viewDirty = true;
		this.subState = 0;
		this.needRedraw = true;
		this.fullRedraw = true;
	}

	void setPopupsEnabled(int v) {
		this.popupsEnabled = v != 0;
	}

	/**
	 * Opens a paged dialog and pauses the script. Kind 0 puts a 36-pixel box across the screen
	 * bottom beside its tab sprite. Other kinds use a box two lines plus 6 pixels high at the
	 * bottom of the view, so a 14-pixel line height gives 34, at y 240 - 2 - 34 = 204.
	 */
	void showMessage(int messageKind, String text, int seconds) {
		this.messageKind = messageKind;
		this.messageDuration = seconds * this.messageTicks;
		this.messageStart = this.frameCount;
		this.messageMode = 1;
		this.messageColor = Constants.COLOR_WHITE;
		this.messageFill = 0;
		// setPopupSize also stores the tab's size in textWidth, which narrows the text box beside
		// it.
		if (this.messageKind == 0) {
			setPopupSize(this.messageKind, 2, 2, this.keyFlags[5] - 2);
			int height = 36;
			int width = this.keyFlags[4] - this.textWidth - 6;
			this.textRect.set(4 + this.textWidth, this.keyFlags[5] - 4 - height, width, height);
		} else {
			setPopupSize(this.messageKind, 3, viewSize.width - 2, viewSize.height - 2);
			int height = this.keyFlags[7] * 2 + 6;
			int width = viewSize.width - this.textWidth - 6;
			this.textRect.set(2, viewSize.height - 2 - height, width, height);
		}
		GameUtils.showTextDialogFromString(text, this.textRect.x, this.textRect.y, this.textRect.width, this.textRect.height);
		showPopup(5, 0, seconds);
		ScriptPlayer.pause();
	}

	/**
	 * Only in map play. perLine = (240 - 10) / character width, so a 12-pixel width gives 19; 25
	 * characters give 25 / 19 + 1 = 2 lines and width min(19, 25) * 12 = 228, centred at x 6.
	 */
	void showToast(String text, int seconds) {
		int padding = 8;
		if (this.state != stateMap) {
			return;
		}
		this.messageDuration = seconds * this.messageTicks;
		this.messageStart = this.frameCount;
		this.messageMode = 2;
		this.messageColor = Constants.COLOR_WHITE;
		this.messageFill = 0;
		int length = text.length();
		int perLine = (viewSize.width - 10) / this.keyFlags[6];
		int lines = length / perLine + 1;
		int height = this.keyFlags[7] * lines + 6;
		int width = Math.min(Math.min(length, perLine) * this.keyFlags[6], viewSize.width - 6);
		this.textRect.set((viewSize.width - width) / 2, viewSize.height - 5 - height, width, height);
		GameUtils.showTextDialogFromString(text, this.textRect.x, this.textRect.y, this.textRect.width, this.textRect.height);
		showPopup(5, 0, seconds);
		ScriptPlayer.pause();
	}

	/**
	 * 32x32 box centred at the bottom of the view, with the pointer icon inset 8 pixels. The blink
	 * starts in its on phase, and the popup uses anchor 2.
	 */
	void showIcon(int anim, int seconds) {
		this.messageDuration = seconds * this.messageTicks;
		this.messageStart = this.frameCount;
		this.messageMode = 3;
		this.messageColor = Constants.COLOR_WHITE;
		this.messageFill = 0;
		this.messageBlink = true;
		this.messageTimer = 0;
		int width = 32;
		int height = 32;
		this.textRect.set((viewSize.width - width) / 2, viewSize.height - height - 5, width, height);
		setPointer(anim, this.textRect.x + 8, this.textRect.y + 8);
		showPopup(5, 2, seconds);
		ScriptPlayer.pause();
	}

	/**
	 * Nothing is shown while popupsEnabled is false. popupCloseMask records the key mask that
	 * closes the popup; dismissPopup compares with ==, so callers must pass exactly this value.
	 */
	void showPopup(int anim, int anchor, int seconds) {
		if (!this.popupsEnabled) {
			return;
		}
		this.messageSource = anim;
		switch (anim) {
			case 0:
				this.popupCloseMask = 1;
				break;
			case 1:
				this.popupCloseMask = 2;
				break;
			case 2:
				this.popupCloseMask = 4;
				break;
			case 3:
				this.popupCloseMask = 8;
				break;
			case 4:
				this.popupCloseMask = 16;
				break;
			case 5:
				this.popupCloseMask = 262176;
				break;
			case 6:
				this.popupCloseMask = 64;
				break;
			case 7:
				this.popupCloseMask = 128;
				break;
			case 8:
				this.popupCloseMask = 256;
				break;
			case 9:
				this.popupCloseMask = 512;
				break;
			default:
				break;
		}
		// Anchor 0 is 15 pixels up and left of the text box's top-right corner, 1 is 50 pixels
		// above the hero, and 2 is centred 20 pixels above the text box.
		switch (anchor) {
			case 0:
				this.popupX = this.textRect.x + this.textRect.width - 15;
				this.popupY = this.textRect.y - 15;
				break;
			case 1:
				this.popupX = this.hero.screenBox.x;
				this.popupY = this.hero.screenBox.y - 50;
				break;
			case 2:
				this.popupX = this.textRect.x + this.textRect.width / 2;
				this.popupY = this.textRect.y - 20;
				break;
			default:
				break;
		}
		this.popupStartTime = this.frameCount;
		this.popupDuration = seconds * this.messageTicks;
		this.popup.startAnim(anim);
		this.popup.screenBox.setPosition(this.popupX, this.popupY);
		this.popupVisible = true;
	}

	/**
	 * Closes the popup only when mask equals popupCloseMask exactly.
	 */
	void dismissPopup(int mask) {
		if (!this.popupVisible) {
			return;
		}
		if (mask == this.popupCloseMask) {
			clearPopup();
		}
	}

	void clearPopup() {
		this.popupVisible = false;
	}

	/**
	 * No bounds check; index must be 0-49.
	 */
	void setVariable(int index, int value) {
		this.variables[index] = value;
	}

	int getVariable(int index) {
		return this.variables[index];
	}

	/**
	 * Rewrites flags 0..7 and 9 from item counts on every call. This includes flag 6, which
	 * interactAt also sets on a one-time pickup; here it is rewritten from getCount(5).
	 */
	void updateInventoryFlags() {
		if (this.hero.getCount(0) > 0) {
			setFlag(0, 1);
		} else {
			setFlag(0, 0);
		}
		if (this.hero.getCount(1) >= 5) {
			setFlag(1, 1);
		} else {
			setFlag(1, 0);
		}
		// Once count 2 reaches 5 and count 3 reaches 10, flag 4 is set, and flags 2 and 3 keep
		// whatever they last held.
		if (this.hero.getCount(2) >= 5 && this.hero.getCount(3) >= 10) {
			setFlag(4, 1);
		} else {
			setFlag(4, 0);
			if (this.hero.getCount(2) > 0) {
				setFlag(2, 1);
			} else {
				setFlag(2, 0);
			}
			if (this.hero.getCount(3) >= 2) {
				setFlag(3, 1);
			} else {
				setFlag(3, 0);
			}
		}
		if (this.hero.getCount(4) > 0) {
			setFlag(5, 1);
		} else {
			setFlag(5, 0);
		}
		if (this.hero.getCount(5) > 0) {
			setFlag(6, 1);
		} else {
			setFlag(6, 0);
		}
		if (this.hero.getCount(6) > 0) {
			setFlag(7, 1);
		} else {
			setFlag(7, 0);
		}
		if (this.hero.getCount(7) > 0) {
			setFlag(9, 1);
		} else {
			setFlag(9, 0);
		}
	}

	/**
	 * Picks a variant for an id from story flags. For each id the rules are tried top down and the
	 * first match wins, so later rules hold only when earlier flags failed. For id 8 with flags 21
	 * and 26 both set, the result is 2. Ids without a case give 0.
	 */
	int variantFor(int id) {
		int variant = 0;
		switch (id) {
			case 3:
				if (hasFlagSet(41) && this.mapId == 3) {
					variant = 11;
					break;
				}
				if (hasFlagSet(41) && this.mapId == 6) {
					variant = 10;
					break;
				}
				if (hasFlagSet(40)) {
					variant = 9;
					break;
				}
				if (hasFlagSet(7)) {
					variant = 8;
					break;
				}
				if (hasFlagSet(33)) {
					variant = 7;
					break;
				}
				if (hasFlagSet(22) && hasFlagSet(5)) {
					variant = 6;
					break;
				}
				if (hasFlagSet(22)) {
					variant = 5;
					break;
				}
				if (hasFlagSet(3) && (hasFlagSet(26) || hasFlagSet(9))) {
					variant = 4;
					break;
				}
				if (hasFlagSet(11) && hasFlagSet(4)) {
					variant = 3;
					break;
				}
				if (hasFlagSet(11) && !hasFlagSet(9)) {
					variant = 2;
					break;
				}
				if (hasFlagSet(25) && !hasFlagSet(9)) {
					variant = 1;
					break;
				}
				variant = 0;
				break;
			case 4:
				if (hasFlagSet(26) && !hasFlagSet(30)) {
					variant = 5;
					break;
				}
				if (hasFlagSet(1)) {
					variant = 4;
					break;
				}
				if (hasFlagSet(13)) {
					variant = 3;
					break;
				}
				if (hasFlagSet(21)) {
					variant = 2;
					break;
				}
				if (hasFlagSet(12)) {
					variant = 1;
					break;
				}
				variant = 0;
				break;
			case 5:
				if (hasFlagSet(26) && !hasFlagSet(31)) {
					variant = 5;
					break;
				}
				if (hasFlagSet(16)) {
					variant = 4;
					break;
				}
				if (hasFlagSet(17)) {
					variant = 3;
					break;
				}
				if (hasFlagSet(15)) {
					variant = 2;
					break;
				}
				if (hasFlagSet(14)) {
					variant = 1;
					break;
				}
				variant = 0;
				break;
			case 7:
				if (hasFlagSet(26) && !hasFlagSet(32)) {
					variant = 1;
					break;
				}
				variant = 0;
				break;
			case 8:
				if (hasFlagSet(26)) {
					variant = 2;
					break;
				}
				if (hasFlagSet(21)) {
					variant = 1;
					break;
				}
				variant = 0;
				break;
			case 11:
				if (hasFlagSet(10)) {
					variant = 1;
					break;
				}
				variant = 0;
				break;
			case 12:
				if (hasFlagSet(21)) {
					variant = 4;
					break;
				}
				if (hasFlagSet(20)) {
					variant = 3;
					break;
				}
				if (hasFlagSet(19)) {
					variant = 2;
					break;
				}
				if (hasFlagSet(18)) {
					variant = 1;
					break;
				}
				variant = 0;
				break;
			case 16:
				if (hasFlagSet(25) && hasFlagSet(9)) {
					variant = 4;
					break;
				}
				if (hasFlagSet(25)) {
					variant = 3;
					break;
				}
				if (hasFlagSet(24)) {
					variant = 2;
					break;
				}
				if (hasFlagSet(23)) {
					variant = 1;
					break;
				}
				variant = 0;
				break;
			case 17:
				if (hasFlagSet(27)) {
					variant = 2;
					break;
				}
				if (hasFlagSet(26)) {
					variant = 1;
				}
				break;
			case 37:
				if (hasFlagSet(22)) {
					variant = 1;
					break;
				}
				variant = 0;
				break;
			default:
				break;
		}
		return variant;
	}

	/**
	 * Clears every story flag; script variables are not touched.
	 */
	void clearFlags() {
		for (int i = 0; i < this.flagCount; i++) {
			this.flagBuffer[i] = 0;
		}
	}

	/**
	 * Only the value 1 counts as set.
	 */
	boolean hasFlagSet(int index) {
		if (this.flagBuffer[index] == 1) {
			return true;
		}
		return false;
	}

	void setFlag(int index, int value) {
		this.flagBuffer[index] = (byte) (value == 0 ? 0 : 1);
	}

	/**
	 * Returns the interaction kind, and acts only when trigger is true, except for kinds 7, 8 and
	 * 11, which enter their page on any call. A group-3 unit with a script page on the cell wins
	 * over the tile property and returns 6.
	 */
	int interactAt(int x, int y, boolean trigger) {
		int result = -1;
		int extra = 0;
		// triggerAt's -1 passes through resolveVarIndex as -1, so the tile property is used.
		int page = resolveVarIndex(triggerAt(x, y));
		int kind;
		if (page >= 0) {
			kind = 6;
			if (trigger) {
				ScriptPlayer.enterPage(page, true);
			}
		} else {
			int prop = tilePropAt(x, y);
			kind = kindBits(prop);
			int param = paramBits(prop);
			switch (kind) {
				// Kind 5 adds one of item param; item 5 is given only once, guarded by flag 6.
				case 5:
					if (param == 5) {
						if (!hasFlagSet(6) && trigger) {
							this.hero.addAmount(param, 1);
							setFlag(6, 1);
						}
						break;
					}
					if (trigger) {
						this.hero.addAmount(param, 1);
					}
					break;
				case 6:
					if (trigger) {
						ScriptPlayer.enterPage(getVariable(param), true);
					}
					break;
				case 7:
					ScriptPlayer.enterPage(getVariable(param), true);
					break;
				case 8:
					switch (param) {
						case 18:
							if (hasFlagSet(34) && hasFlagSet(36) && !hasFlagSet(28)) {
								ScriptPlayer.enterPage(getVariable(param), true);
							}
							break;
						case 19:
							ScriptPlayer.enterPage(getVariable(param), true);
							break;
						default:
							break;
					}
					break;
				// Kind 10 hides the object layer when the hero moves with direction 3 and shows it
				// with direction 1; viewDirty makes the tiles repaint.
				case 10:
					if (this.objectLayerShown && this.hero.direction == 3) {
						this.objectLayerShown = false;
						this.viewDirty = true;
						break;
					}
					if (!this.objectLayerShown && this.hero.direction == 1) {
						this.objectLayerShown = true;
						this.viewDirty = true;
					}
					break;
				case 11:
					ScriptPlayer.enterPage(getVariable(param), true);
					break;
				default:
					break;
			}
		}
		return kind;
	}

	/**
	 * Property word: bits 0-3 are the kind, and upperBits and middleBits read bits 10-15 and 4-9.
	 */
	int kindBits(int raw) {
		return raw & 15;
	}

	int upperBits(int raw) {
		return raw >> 10 & 63;
	}

	int middleBits(int raw) {
		return raw >> 4 & 63;
	}

	/**
	 * Bits 16-23 are the parameter. Prop (5 << 16) | 5 = 327685 gives kind 5 with param 5, the
	 * one-time pickup of item 5.
	 */
	int paramBits(int raw) {
		return raw >> 16 & 255;
	}

	void handleTileEvent(int x, int y) {
	}

	/**
	 * Maps a group-3 subtype to the variable holding its script page. Other ids, including
	 * triggerAt's -1, give -1.
	 */
	int resolveVarIndex(int id) {
		switch (id) {
			case 0:
				return getVariable(1);
			case 1:
				return getVariable(3);
			case 2:
				return getVariable(4);
			case 3:
				return getVariable(5);
			case 4:
				return getVariable(6);
			case 5:
				return getVariable(7);
			case 12:
				return getVariable(12);
			case 13:
				return getVariable(14);
			case 14:
				return getVariable(16);
			case 15:
				return getVariable(10);
			case 16:
			case 17:
			case 18:
				return getVariable(9);
			default:
				return -1;
		}
	}

	/**
	 * Only on the base map screen: moves to another map layer, not below 0, and rebuilds its
	 * units. Delta 1 from layer 0 gives layer 1.
	 */
	void shiftMap(int delta) {
		if (this.subState == 0) {
			this.mapIndex = Math.max(0, this.mapIndex + delta);
			this.currentLayer = this.mapIndex;
			this.curMapWidth = this.mapWidths[this.mapIndex];
			this.curMapHeight = this.mapHeights[this.mapIndex];
			loadUnitsFor(this.currentLayer);
		}
	}

	/**
	 * Creates one MIDI player for each track file /res/date/i.mid, for i from 0 to playerCount -
	 * 1. A failure throws out to loadWorld, and soundAvailable stays false.
	 */
	void loadPlayers() throws Exception {
		players = new Player[playerCount];
		for (int i = 0; i < playerCount; i++) {
			players[i] = Manager.createPlayer(getClass().getResourceAsStream(
					new StringBuffer().append("/res/date/").append(i).append(".mid").toString()), "audio/midi");
			players[i].addPlayerListener(this);
		}
		soundAvailable = true;
	}

	/**
	 * Out-of-range indexes and a missing player array do nothing. loops < 0 loops without end;
	 * loops 0 stops instead of playing; loops 3 starts once and leaves 2 restarts for
	 * playerUpdate. Music off (keyDown[4] false) also stops.
	 */
	void playTrack(int index, int loops) {
		if (players == null) {
			return;
		}
		try {
			if (index < 0 || index >= playerCount) {
				return;
			}
			// Switching to another track stops the one playing; the same track is started again
			// without a stop.
			if (index != lastTrack && lastTrack >= 0) {
				stopMusic();
			}
			if (players[index] == null) {
				players[index] = Manager.createPlayer(getClass().getResourceAsStream(
						new StringBuffer().append("/res/date/").append(index).append(".mid").toString()), "audio/midi");
				players[index].addPlayerListener(this);
			}
			// Any error marks soundFailed but still records the track, so updateState's retry
			// replays it.
			this.loopsLeft = loops < 0 ? -1 : loops;
			if (keyDown[4] && loopsLeft != 0) {
				players[index].prefetch();
				players[index].start();
				if (loops > 0) {
					this.loopsLeft = loops - 1;
				}
				sleepMs(30);
			} else {
				stopMusic();
			}
			this.currentTrack = index;
			this.lastTrack = index;
		} catch (Exception ex) {
			this.soundFailed = true;
			this.currentTrack = index;
			this.lastTrack = index;
		}
	}

	/**
	 * Only a started player is stopped; a player in any other state is left alone.
	 */
	public void stopMusic() {
		if (players != null && this.currentTrack >= 0 && players[this.currentTrack] != null) {
			try {
				switch (players[this.currentTrack].getState()) {
					case Player.STARTED:
						players[this.currentTrack].stop();
						break;
					default:
						break;
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Calls stop whatever the player's state, and ignores errors.
	 */
	void stopCurrent() {
		try {
			if (players != null && this.currentTrack >= 0 && players[this.currentTrack] != null) {
				players[this.currentTrack].stop();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Replays the last track with the repeats still owed, so a finished finite track (loopsLeft 0)
	 * is not restarted.
	 */
	void replayTrack() throws Exception {
		playTrack(this.lastTrack, this.loopsLeft);
	}

	/**
	 * Stops and drops every player and clears loopsLeft; errors are ignored.
	 */
	void releasePlayers() {
		try {
			if (players != null) {
				for (int i = 0; i < playerCount; i++) {
					if (players[i] != null) {
						players[i].stop();
					}
					players[i] = null;
				}
				this.loopsLeft = 0;
				players = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * At the end of media the player that ended is started again while loopsLeft is positive
	 * (counting it down), or every time when loopsLeft is negative. Errors set soundFailed, and
	 * device events update soundAvailable.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		try {
			if (event.equals(PlayerListener.END_OF_MEDIA)) {
				if (this.loopsLeft > 0) {
					player.start();
					this.loopsLeft--;
				} else if (this.loopsLeft < 0) {
					player.start();
				}
			} else if (event.equals(PlayerListener.ERROR)) {
				this.soundFailed = true;
			} else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
				this.soundAvailable = false;
			} else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
				this.soundAvailable = true;
			}
		} catch (Exception ex) {
			stopCurrent();
			this.soundFailed = true;
		}
	}
}
