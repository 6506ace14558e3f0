/*
 * Runs the race screen of a game: it loads images, a 1024-entry sine table and level data from
 * resource files, then each frame moves a player model from its heading, a slowly drifting
 * reference direction (cameraAngle) and held-key flags. It also detects start-line and checkpoint
 * crossings and draws a projected view with a rippled mirror copy, a HUD and maps. update drives
 * updateRace, which chains physics, wake, replay recording and ghost playback, while paint drives
 * drawWorld over the same static fields. loadImages must run before anything else, since it fills
 * sineTable and calls loadLevel(0). A ghost from loadGhost must be present before setScreen(2) for
 * resetRace to place both boats.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame implements EventListener
{
	/**
	 * 2 means racing (update steps the race, paint draws it, keys steer); 3 only animates the
	 * current menu.
	 */
	private static int screenState = 0;
	/**
	 * savedArg1, savedArg2 and savedListener are kept by openRaceMenu and handed back through
	 * onTouch action 3.
	 */
	private static int savedArg1;
	private static int savedArg2;
	private static EventListener savedListener;
	public static Image gaugeDigits;
	public static Image timerDigits;
	public static Image skyStrip;
	/**
	 * Indexed directly by the projected marker size, which drawWorld clamps to 2..24; only those
	 * indices are loaded.
	 */
	public static Image[] trackSprites = new Image[25];
	public static Image[] markerSprites = new Image[2];
	public static Image[] objectSprites = new Image[2];
	public static Image bottomBackdrop;
	public static Image menuEmblem;
	public static Image topStrip;
	public static Image stripeImage;
	public static Image markerImage;
	public static Image tileImage;
	/**
	 * 32 hull frames chosen by rollOffset; rotationOffsets gives the transform passed with each
	 * frame and is set to 0 for every frame by loadImages.
	 */
	public static Image[] rotationFrames = new Image[32];
	public static int[] rotationOffsets = new int[32];
	public static Image hudPanel;
	/**
	 * Holds the vertically flipped, 2/3-compressed copy of the scene that drawWorld copies below
	 * the horizon with a ripple; it is 240 px wide and tileHeight tall.
	 */
	public static Image backBuffer;
	public static int tileHeight = 0;
	public static Graphics backGraphics;
	public static int hudHeight = 0;
	public static int skyTileWidth = 0;
	/**
	 * Screen row of the horizon, moved from 88 to 128 as the HUD slides between view modes.
	 */
	public static int horizonY = 88;
	public static int engineHeat = 0;
	public static int hudOffset = 0;
	/**
	 * 16.16 fixed-point slide of the bottom HUD; hudOffset is its whole-pixel part.
	 */
	public static long scrollPosition = 0L;
	public static long scrollTarget = 0L;
	/**
	 * Extra yaw added to the view heading; it eases toward cameraTarget in updateRace and is
	 * pushed opposite to steering, so the view trails turns.
	 */
	public static int cameraOffset = 0;
	public static int cameraTarget = 0;
	/**
	 * Start pose in 16.16 fixed point read from the level; headings use 2^24 units per full turn,
	 * because the sine index is phaseBase >> 14 masked to 1024 entries.
	 */
	public static int startX;
	public static int startY;
	public static int startHeading;
	public static int replayStartX;
	public static int replayStartY;
	public static int replayStartHeading;
	/**
	 * player uses scaleX/scaleY as 16.16 world position, phaseBase as heading and originOffset as
	 * speed; resetRace replaces it each race.
	 */
	public static WireframeModel player = new WireframeModel();
	/**
	 * Null when no ghost recording is loaded; every drawing and physics use of it checks for null
	 * first.
	 */
	public static WireframeModel ghost;
	public static byte[] bestLapData;
	public static long frameTimer = 0L;
	/**
	 * Next write slot in the 35-entry wake ring; wake points are added in pairs and each drifts by
	 * its own trailDx/trailDy every frame.
	 */
	public static int trailIndex = 0;
	public static long[] trailX;
	public static long[] trailY;
	public static long[] trailDx;
	public static long[] trailDy;
	public static long[] trailTimes = new long[35];
	public static long[] trailScreenX = new long[35];
	public static long[] trailScreenY = new long[35];
	/**
	 * World points in 16.16: slot 0 is the player, slot 1 the ghost, slots 2 and 3 the ends of the
	 * start/finish line, and pointKinds picks how each is drawn (0 player, 1 marker, 2 ghost, 10
	 * and up object sprites).
	 */
	public static long[] pointX;
	public static long[] pointY;
	public static byte[] pointKinds;
	public static int levelIndex = -1;
	public static int boundRadius = 50;
	public static int levelSeed;
	public static int levelIcon;
	public static boolean useAltBanner;
	public static int levelTimeCode;
	public static long[] pointScreenX;
	public static long[] pointScreenScale;
	public static long[] pointSize;
	/**
	 * Draw-order switch for slots 0 and 1: 1 puts the ghost last, 0 puts the player last, so the
	 * nearer of the two is painted on top.
	 */
	public static byte drawReverse = 1;
	public static long playerDepth = 0L;
	public static long ghostDepth = 0L;
	/**
	 * Checkpoint indices into the point arrays, to be crossed in this order; routeStep is -1
	 * before the start, counts checkpoints passed, and equals routeOrder.length once all are done.
	 */
	public static byte[] routeOrder;
	public static boolean[] checkpointHit;
	public static int routeStep = -1;
	public static boolean routeActive = false;
	public static boolean raceFinished = false;
	/**
	 * Long.MIN_VALUE until the race ends; afterwards the elapsedTime at the finish crossing or at
	 * the time limit.
	 */
	public static long finishTime = Long.MIN_VALUE;
	public static int baseCameraAngle = 0;
	/**
	 * Reference direction the player's heading is measured against for thrust; updateRace
	 * recomputes it each frame from the level's base value plus three sine sways.
	 */
	public static int cameraAngle = 11141120;
	/**
	 * Thrust multiplier read per level.
	 */
	public static int accelFactor = 917504;
	public static int maxSteer = 1500;
	public static int steerVelocity = 0;
	/**
	 * Map zoom in 16.16; drawTrackMap uses it >> 16 as a scale, so the default gives 349, and
	 * updateRace keeps it between 3,000,000 and 60,000,000.
	 */
	public static int minimapZoom = 22872064;
	/**
	 * Count and write slot of the 500-entry ring of past positions drawn as the trail on the
	 * follow map; it wraps to 0 after 500.
	 */
	public static int trailCount = 0;
	public static int lastTrailX = 0;
	public static int lastTrailY = 0;
	public static int[] trailPointsX = new int[500];
	public static int[] trailPointsY = new int[500];
	public static boolean steerLeft = false;
	public static boolean steerRight = false;
	public static boolean zoomIn = false;
	public static boolean zoomOut = false;
	public static boolean autoCenter = false;
	public static boolean cameraDown = false;
	public static boolean cameraUp = false;
	public static boolean showTrail = true;
	public static int viewMode = 0;
	/**
	 * Milliseconds relative to the start signal: the race begins at -30000 as a countdown, and
	 * elapsedTime + 30000 is time since reset, as stored in replay samples.
	 */
	public static long elapsedTime = -30000L;
	public static Image compassFrame = null;
	public static Image rightMarkerImage = null;
	public static Image highlightMarker = null;
	public static Image needleImage = null;
	public static Image shadowImage = null;
	public static Image[] gaugeFaces = new Image[28];
	public static Image[] ghostFaces = new Image[28];
	/**
	 * Replay recorded this race: position >> 8 (8.8 fixed in a short), heading >> 16 and time
	 * since reset; 1000 samples at most.
	 */
	public static short[] replayX;
	public static short[] replayY;
	public static short[] replayHeading;
	public static int[] replayTime;
	/**
	 * Loaded ghost samples in the same layout as the replay arrays, filled by loadGhost and read
	 * by updateGhost.
	 */
	public static short[] ghostX;
	public static short[] ghostY;
	public static short[] ghostHeading;
	public static int[] ghostTime;
	/**
	 * Index of the last written replay sample, -1 when empty; recordSnapshot pre-increments it.
	 */
	public static int replayCount = -1;
	/**
	 * Current ghost sample; loadGhost sets it to -1 and updateGhost raises it to 0 on first use.
	 */
	public static int ghostIndex = -1;
	public static long ghostStartTime = 0L;
	public static boolean menuOpen = false;
	public static MenuItem pauseMenu = null;
	public static MenuItem courseMenu = null;
	public static MenuItem finishMenu = null;
	public static MenuItem mainMenu = null;
	public static MenuItem settingsMenu = null;
	public static MenuItem helpMenu = null;
	public static MenuItem sendToFriendMenu = null;
	public static int finishSeconds = 0;
	public static int elapsedSeconds = 0;
	public static byte[] bufferData = null;
	public static byte[] messageData;
	public static short[] messageLayout;
	/**
	 * Elapsed-time deadline for the on-screen message, so the deadline does not advance while the
	 * race is paused.
	 */
	public static long messageUntil = Long.MIN_VALUE;
	// 1024-entry sine lookup table
	public static short[] sineTable;
	
	public static void loadImages()
	{
		// Replay buffers are allocated before reading pack.res; every read below follows the
		// resource's fixed order, so adding or moving a read shifts every later image.
		replayX = new short[1000];
		replayY = new short[1000];
		replayHeading = new short[1000];
		replayTime = new int[1000];
		initMenus();
		Util.openResource("/pack.res");
		try {
			// The stream starts with an int that is read and dropped, then 1024 big-endian shorts;
			// index 256 is a quarter turn after index 0, which the code uses for cosines.
			sineTable = new short[1024];
			DataInputStream stream = Util.resourceStream;
			stream.readInt();
			for (int i = 0; i < 1024; i++) {
				sineTable[i] = (short) stream.readShort();
			}
		} catch (Exception ignored) {}
		skyStrip = Util.readImage();
		// The height is read but not kept.
		skyStrip.getHeight();
		skyTileWidth = skyStrip.getWidth();
		tileImage = Util.readImage();
		tileHeight = tileImage.getHeight();
		// Made only after tileImage is read, since its height sets the buffer height.
		backBuffer = Image.createImage(240, tileHeight);
		hudPanel = Util.readImage();
		hudHeight = hudPanel.getHeight();
		gaugeDigits = Util.readImage();
		timerDigits = Util.readImage();
		compassFrame = Util.readImage();
		rightMarkerImage = Util.readImage();
		highlightMarker = Util.readImage();
		for (int i = 0; i < 28; i++) {
			gaugeFaces[i] = Util.readImage();
		}
		for (int i = 0; i < 28; i++) {
			ghostFaces[i] = Util.readImage();
		}
		shadowImage = Util.readImage();
		needleImage = Util.readImage();
		markerSprites[0] = Util.readImage();
		objectSprites[0] = Util.readImage();
		markerSprites[1] = Util.readImage();
		objectSprites[1] = Util.readImage();
		bottomBackdrop = Util.readImage();
		menuEmblem = Util.readImage();
		topStrip = Util.readImage();
		stripeImage = Util.readImage();
		markerImage = Util.readImage();
		// Hull frames load in two runs covering indices 0..16 and 17..31; every offset is reset to
		// 0.
		for (int i = 0; i < 17; i++) {
			rotationFrames[i] = Util.readImage();
			rotationOffsets[i] = 0;
		}
		for (int i = 17; i < 32; i++) {
			rotationFrames[i] = Util.readImage();
			rotationOffsets[i] = 0;
		}
		// Indices 0 and 1 stay null; drawWorld's size clamp never selects them.
		for (int i = 2; i <= 24; i++) {
			trackSprites[i] = Util.readImage();
		}
		Util.closeResource();
		backGraphics = backBuffer.getGraphics();
		// Level 0 loads last, and resetRace relies on checkpointHit being non-null.
		loadLevel(0);
	}
	
	// Formats an inverted, offset time value as text such as "1m05s"
	public static byte[] formatTime(int value)
	{
		// Inverts the encoding callers use, Integer.MAX_VALUE - (time + 30000), so the text shows
		// the raw time; for example 65400 ms gives min 1, sec 5, remainder 400 below 500, so
		// "1m05s". A rounded-up 59.5 s carries into the minute. The 7-byte buffer is ASCII ('-',
		// digits, 'm', 's') and any unused tail bytes stay zero.
		byte[] buf = new byte[7];
		int pos = 0;
		// The subtraction is done in long before the cast, so Integer.MAX_VALUE minus the value
		// cannot wrap before the offset is removed.
		if ((value = (int) (Integer.MAX_VALUE - value - 30000L)) < 0) {
			buf[pos++] = 45;
			value = -value;
		}
		int min = value / 60000;
		int sec = (value - min * 60 * 1000) / 1000;
		// Rounds half-seconds up, and 60 seconds turns into one more minute.
		if (value % 1000 >= 500 && ++sec == 60) {
			min++;
			sec = 0;
		}
		// Minute digits appear only as needed, so 5 minutes prints "5m" and 12 prints "12m".
		if (min >= 100) {
			buf[pos++] = (byte) (48 + min % 1000 / 100);
		}
		if (min >= 10) {
			buf[pos++] = (byte) (48 + min % 100 / 10);
		}
		buf[pos++] = (byte) (48 + min % 10);
		buf[pos++] = 109;
		if (sec >= 10) {
			buf[pos++] = (byte) (48 + sec % 60 / 10);
		} else {
			buf[pos++] = 48;
		}
		buf[pos++] = (byte) (48 + sec % 10);
		buf[pos] = 115;
		return buf;
	}
	
	public static void initMenus()
	{
		// All five base menus are created before any item links to them, because createLink below
		// takes mainMenu and settingsMenu as targets.
		pauseMenu = MenuItem.createMenu(0, (short) -1, (short) 46, null, -1, -1, null);
		settingsMenu = MenuItem.createMenu(1, (short) -1, (short) 139, null, -1, -1, null);
		helpMenu = MenuItem.createMenu(1, (short) -1, (short) -1, null, -1, -1, null);
		mainMenu = MenuItem.createMenu(1, (short) -1, (short) 86, null, -1, -1, null);
		courseMenu = MenuItem.createMenu(2, (short) -1, (short) 98, null, -1, -1, null);
		// Action codes passed to the factories come back to Main.engine or Main.canvas as onTouch
		// actions; this class handles 1 to 5 for the pause and course menus.
		pauseMenu.addItem(MenuItem.createBarChart((short) 138, SaveData.volume, 4, -1, Main.canvas));
		pauseMenu.addItem(MenuItem.createIconById((short) 155, 5, -1, Main.engine));
		pauseMenu.insertItem(MenuItem.createIconById((short) 22, 4, -1, Main.engine), false, 0, BitmapFont.height / 2, 20);
		courseMenu.addItem(MenuItem.createIconById((short) 121, 1, -1, Main.engine));
		courseMenu.addItem(MenuItem.createIconById((short) 151, 2, -1, Main.engine));
		courseMenu.insertItem(MenuItem.createIconById((short) 98, 3, -1, Main.engine), false, 0, BitmapFont.height / 2, 20);
		courseMenu.insertItem(MenuItem.createIconById((short) 9, 153, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
		settingsMenu.addItem(MenuItem.createBarChart((short) 138, SaveData.volume, 4, -1, Main.canvas));
		settingsMenu.insertItem(MenuItem.createIconById((short) 93, -1, -1, Main.canvas), false, 0, BitmapFont.height, 20);
		// One entry per available language, with its index as the item data.
		for (int i = 0; i < GameCanvas2.availableCount; i++) {
			settingsMenu.insertItem(MenuItem.createIconBytes(GameCanvas2.languageNames[GameCanvas2.availableLanguages[i]], 11, i, Main.canvas), false, BitmapFont.height / 2, 0, 20);
		}
		// The settings and help menus each end with a link back to mainMenu.
		settingsMenu.insertItem(MenuItem.createLink((short) 5, mainMenu, -1, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
		helpMenu.addItem(MenuItem.createIconById((short) 59, 2, 0, Main.canvas));
		helpMenu.addItem(MenuItem.createIconById((short) 60, 2, 1, Main.canvas));
		helpMenu.addItem(MenuItem.createIconById((short) 57, 2, 2, Main.canvas));
		helpMenu.insertItem(MenuItem.createIconById((short) 56, 2, 4, Main.canvas), false, 0, BitmapFont.height / 2, 20);
		helpMenu.insertItem(MenuItem.createLink((short) 5, mainMenu, -1, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
		sendToFriendMenu = MenuItem.createMenu(0, (short) 5, (short) 185, null, 153, -1, Main.canvas);
		sendToFriendMenu.addItem(MenuItem.createField((short) 148, SaveData.phoneNumber, (byte) 0, (byte) SaveData.phoneNumber.length, false, true, -1, -1, null));
		sendToFriendMenu.addItem(MenuItem.createIconById((short) 146, 14, -1, Main.canvas));
		sendToFriendMenu.insertItem(MenuItem.createIconById((short) 185, 157, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
		mainMenu.addItem(MenuItem.createIconById((short) 96, 9, 1, Main.canvas));
		mainMenu.addItem(MenuItem.createLink((short) 47, GameSession.settingsMenu, -1, -1, Main.canvas));
		mainMenu.addItem(MenuItem.createIconById((short) 92, 9, 47, Main.canvas));
		// Only the first of the optional entries present (the ones whose URL is non-null) gets a
		// half-line gap above it.
		boolean first = true;
		if (GameCanvas2.moreGamesUrl != null) {
			mainMenu.insertItem(MenuItem.createIconById((short) 94, 48, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
			first = false;
		}
		if (GameCanvas2.sendToFriendUrl != null) {
			mainMenu.insertItem(MenuItem.createLink((short) 185, sendToFriendMenu, -1, -1, Main.canvas), false, 0, first ? BitmapFont.height / 2 : 0, 20);
			first = false;
		}
		if (GameCanvas2.portalUrl != null) {
			mainMenu.insertItem(MenuItem.createIconById((short) 133, 158, -1, Main.canvas), false, 0, first ? BitmapFont.height / 2 : 0, 20);
		}
		mainMenu.insertItem(MenuItem.createLink((short) 95, settingsMenu, -1, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
		mainMenu.addItem(MenuItem.createLink((short) 91, helpMenu, -1, -1, Main.canvas));
		mainMenu.insertItem(MenuItem.createIconById((short) 97, 3, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
	}
	
	private static void buildFinishMenu()
	{
		// Rebuilt from scratch for every finish, so earlier results do not carry over.
		finishMenu = MenuItem.createMenu(3, (short) -1, (short) 25, null, -1, -1, null);
		// Same inverted encoding as formatTime expects, so formatTime prints finishTime itself.
		int finishValue = Integer.MAX_VALUE - (int) (finishTime + 30000L);
		byte[] finishText = Util.concatBytes(GameCanvas2.texts[201], formatTime(finishValue));
		finishMenu.insertItem(MenuItem.createIconBytes(finishText, -1, -1, null), true, 0, BitmapFont.height / 2, 20);
		if (ghostX != null) {
			int bestValue = Integer.MAX_VALUE - (int) (ghostStartTime + 30000L);
			byte[] bestText = Util.concatBytes(GameCanvas2.texts[136], formatTime(bestValue));
			finishMenu.insertItem(MenuItem.createIconBytes(bestText, -1, -1, null), true, 0, 0, 20);
			byte[] labelText;
			// finishValue > bestValue means this run finished before the loaded ghost's time, so
			// the account name takes the label.
			if (finishValue > bestValue) {
				labelText = Util.concatBytes(GameCanvas2.texts[198], SaveData.accountName);
			} else {
				labelText = Util.concatBytes(GameCanvas2.texts[198], bestLapData);
			}
			finishMenu.insertItem(MenuItem.createIconBytes(labelText, -1, -1, null), true, 0, BitmapFont.height / 2, 20);
			finishMenu.insertItem(MenuItem.createIconById((short) 24, 33, -1, Main.canvas), false, 0, BitmapFont.height * 4, 20);
			// The ghost is dropped here, so the next resetRace starts a single-boat race unless
			// another ghost is loaded.
			ghostX = null;
		} else {
			byte[] labelText;
			if (GameSession.selectedRow != null) {
				labelText = Util.concatBytes(GameCanvas2.texts[18], (byte[]) ((byte[]) GameSession.selectedRow.oo[0]));
				finishMenu.insertItem(MenuItem.createIconBytes(labelText, 43, -1, Main.canvas), false, 0, BitmapFont.height * 3 / 2, 20);
			} else {
				finishMenu.insertItem(MenuItem.createLink((short) 165, GameSession.loadingMenu, -1, -1, Main.canvas), false, 0, BitmapFont.height * 3 / 2, 20);
				finishMenu.addItem(MenuItem.createIconById((short) 11, 24, -1, Main.canvas));
			}
			finishMenu.insertItem(MenuItem.createIconById((short) 24, 33, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
		}
	}
	
	public static void loadLevel(int blocks)
	{
		// Each earlier level is one block to skip, so blocks is the zero-based level number.
		Util.openResource("/levels.res");
		for (int i = 0; i < blocks; i++) {
			Util.skipBlock();
		}
		try {
			int pointCount = Util.resourceStream.readInt();
			levelSeed = Util.resourceStream.readInt();
			levelIcon = Util.resourceStream.readInt();
			levelTimeCode = Util.resourceStream.readInt();
			useAltBanner = Util.resourceStream.readBoolean();
			cameraAngle = baseCameraAngle = Util.resourceStream.readInt();
			accelFactor = Util.resourceStream.readInt();
			// Whole units in the file become 16.16 fixed point; headings become 2^24-per-turn
			// units likewise.
			startX = Util.resourceStream.readInt() << 16;
			startY = Util.resourceStream.readInt() << 16;
			startHeading = Util.resourceStream.readInt() << 16;
			replayStartX = Util.resourceStream.readInt() << 16;
			replayStartY = Util.resourceStream.readInt() << 16;
			replayStartHeading = Util.resourceStream.readInt() << 16;
			boundRadius = Util.resourceStream.readInt();
			// This second count replaces the first one read above, and it sizes all per-point
			// arrays.
			pointKinds = new byte[pointCount = Util.resourceStream.readInt()];
			pointX = new long[pointCount];
			pointY = new long[pointCount];
			pointSize = new long[pointCount];
			pointScreenX = new long[pointCount];
			pointScreenScale = new long[pointCount];
			for (int i = 0; i < pointCount; i++) {
				pointKinds[i] = Util.resourceStream.readByte();
				pointX[i] = ((long) Util.resourceStream.readInt()) << 16;
				pointY[i] = ((long) Util.resourceStream.readInt()) << 16;
			}
			// The route length is read separately from the point count; each byte indexes the
			// point arrays.
			routeOrder = new byte[pointCount = Util.resourceStream.readInt()];
			checkpointHit = new boolean[pointCount];
			for (int i = 0; i < pointCount; i++) {
				routeOrder[i] = Util.resourceStream.readByte();
			}
		} catch (Exception ignored) {}
		Util.closeResource();
		// Set even if reading failed partway, since the exception is swallowed above.
		levelIndex = blocks;
	}
	
	public static void setScreen(int screen)
	{
		// Entering race state resets every race field first, so paint and update never see the
		// previous race's state.
		if (screen == 2) {
			resetRace();
			if (SaveData.soundOn[0] != 0) {
				MusicCanvas.playMusic();
			}
		}
		screenState = screen;
		((Canvas) Main.canvas).repaint();
	}
	
	private static void resetRace()
	{
		// bestLapData holds the selected group's name bytes, drawn above the ghost and used on the
		// finish menu.
		bestLapData = null;
		if (GameSession.selectedGroup != null) {
			bestLapData = (byte[]) ((byte[]) GameSession.selectedGroup.oo[0]);
		}
		MenuItem.reset();
		messageUntil = Long.MIN_VALUE;
		menuOpen = false;
		cameraOffset = 0;
		cameraTarget = 0;
		steerVelocity = 0;
		// Reallocated at the same length, which needs a loaded level.
		checkpointHit = new boolean[checkpointHit.length];
		routeStep = -1;
		trailX = new long[35];
		trailY = new long[35];
		trailDx = new long[35];
		trailDy = new long[35];
		finishSeconds = 0;
		elapsedSeconds = 0;
		bufferData = null;
		routeActive = false;
		finishTime = Long.MIN_VALUE;
		elapsedTime = -30000L;
		raceFinished = false;
		replayCount = -1;
		trailCount = 0;
		autoCenter = false;
		steerRight = false;
		steerLeft = false;
		zoomIn = false;
		zoomOut = false;
		// With a ghost, the player starts from the level's replay pose and the ghost from the
		// normal start, so the two do not begin on top of each other.
		if (ghostX != null) {
			player = new WireframeModel();
			player.reset();
			// The added constants differ by 4194304, which after >> 14 shifts the sine index by
			// 256, a quarter of the table, between the ghost's and the player's start heading.
			player.phaseBase = 1677721600 + replayStartHeading;
			player.scaleX = replayStartX;
			player.scaleY = replayStartY;
			player.originOffset = 0;
			ghost = new WireframeModel();
			ghost.reset();
			ghost.phaseBase = 1681915904 + startHeading;
			ghost.scaleX = startX;
			ghost.scaleY = startY;
			ghost.originOffset = 0;
		} else {
			player = new WireframeModel();
			player.reset();
			player.phaseBase = 1677721600 + startHeading;
			player.scaleX = startX;
			player.scaleY = startY;
			player.originOffset = 0;
			ghost = null;
		}
		// The countdown message shows for 3000 ms of elapsed time.
		setMessage(GameCanvas2.texts[190], 3000L);
	}
	
	public static void update(long elapsed)
	{
		// While the pause or another menu is active the race does not advance, so elapsedTime and
		// message deadlines freeze.
		switch (screenState) {
			case 2:
				if (!menuOpen && !MenuItem.menuActive) {
					updateRace(elapsed);
					// Three seconds after crossing the finish, the current pose is appended three
					// times so the recording ends on samples at the finish position, and then the
					// finish menu opens.
					if (raceFinished && finishTime + 3000L < elapsedTime) {
						recordSnapshot();
						recordSnapshot();
						recordSnapshot();
						finishRace();
					}
					((Canvas) Main.canvas).repaint();
					break;
				}
				// The return skips the race repaint while the menu animates.
				pauseMenu.animate(elapsed);
				return;
			case 3:
				MenuItem.currentMenu.animate(elapsed);
				return;
		}
	}
	
	private static void finishRace()
	{
		MusicCanvas.stopMusic();
		buildFinishMenu();
		GameCanvas2.showMenu(finishMenu);
	}
	
	private static void recordSnapshot()
	{
		// Position drops 8 fractional bits to fit a short; that fits while coordinates stay within
		// ±128 units, which the arena bound keeps when boundRadius is below 128.
		replayX[++replayCount] = (short) (player.scaleX >> 8);
		replayY[replayCount] = (short) (player.scaleY >> 8);
		// Keeps the top 16 bits of the heading; updateGhost shifts them back by 16.
		replayHeading[replayCount] = (short) (player.phaseBase >> 16);
		replayTime[replayCount] = (int) (elapsedTime + 30000L);
	}
	
	/**
	 * Despite its name, this adds replay samples, not wake points.
	 */
	private static void maybeRecordTrail()
	{
		// Stops adding samples once replayCount reaches 1000.
		if (replayCount >= 1000) {
			return;
		}
		// The first sample is always taken; after that a sample needs more than 1000 ms since the
		// last one and a heading change of more than 5 units (>> 16 scale), so straight runs add
		// nothing and playback interpolates across them.
		if (replayCount != -1) {
			int slopeDiff = Math.abs(replayHeading[replayCount] - (player.phaseBase >> 16));
			int timeSince;
			if ((timeSince = (int) (elapsedTime + 30000L - replayTime[replayCount])) <= 1000 || slopeDiff == 0 || slopeDiff <= 5) {
				return;
			}
		}
		recordSnapshot();
	}
	
	private static void updateGhost()
	{
		// After loadGhost sets -1, the first call starts from sample 0.
		if (ghostIndex < 0) {
			ghostIndex = 0;
		}
		if (ghostX == null || ghost == null) {
			return;
		}
		// Playback stops moving the ghost two samples before the end of the recording.
		if (ghostIndex + 2 >= ghostX.length) {
			return;
		}
		// Advances at most one sample per frame.
		if (elapsedTime + 30000L > ghostTime[ghostIndex + 1]) {
			ghostIndex++;
		}
		int t0 = ghostTime[ghostIndex];
		int t1 = ghostTime[ghostIndex + 1];
		long span = t1 - t0;
		// Samples with equal times would divide by zero, so the ghost keeps its pose.
		if (span == 0L) {
			return;
		}
		// Interpolate between the two recorded samples
		long offset = elapsedTime + 30000L - t0;
		// Linear blend: with t0 2000, t1 4000 and time 3000, offset is 1000 of a 2000 span, giving
		// the midpoint; heading is blended on the raw values the same way.
		long posX = (ghostX[ghostIndex] * (span - offset) + ghostX[ghostIndex + 1] * offset) / span;
		long posY = (ghostY[ghostIndex] * (span - offset) + ghostY[ghostIndex + 1] * offset) / span;
		long heading = (ghostHeading[ghostIndex] * (span - offset) + ghostHeading[ghostIndex + 1] * offset) / span;
		// Values are scaled back from the stored 8.8 and 16-bit forms into 16.16 position and
		// full-width heading.
		ghost.phaseBase = (int) (heading << 16);
		// Slot 1 of the point arrays is the ghost, so drawWorld projects it from here.
		pointX[1] = (int) (posX << 8);
		pointY[1] = (int) (posY << 8);
		ghost.scaleX = (int) pointX[1];
		ghost.scaleY = (int) pointY[1];
		ghost.originOffset = player.originOffset;
	}
	
	public static void loadGhost(byte[] bytes) throws Exception
	{
		// Layout: an 8-byte finish time, then 10-byte records of three shorts and an int; a
		// trailing partial record is ignored by the integer division.
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		DataInputStream data = new DataInputStream(byteStream);
		ghostStartTime = data.readLong();
		// For example, 508 bytes holds (508 - 8) / 10 = 50 samples.
		int count = (bytes.length - 8) / 10;
		ghostIndex = -1;
		ghostX = new short[count];
		ghostY = new short[count];
		ghostHeading = new short[count];
		ghostTime = new int[count];
		for (int i = 0; i < count; i++) {
			ghostX[i] = (short) data.readShort();
			ghostY[i] = (short) data.readShort();
			ghostHeading[i] = (short) data.readShort();
			ghostTime[i] = (int) data.readInt();
		}
	}
	
	public static void saveGhost(DataOutputStream out) throws Exception
	{
		// A length prefix counting the finish time and samples comes first; the bytes after it are
		// the layout loadGhost reads.
		out.writeInt(replayCount * 10 + 8);
		out.writeLong(finishTime);
		// Writes samples 0 to replayCount - 1, matching the prefix length.
		for (int i = 0; i < replayCount; i++) {
			out.writeShort(replayX[i]);
			out.writeShort(replayY[i]);
			out.writeShort(replayHeading[i]);
			out.writeInt(replayTime[i]);
		}
	}
	
	private static void updateRace(long dt)
	{
		// Steps race time, reference direction, messages, HUD slide, camera and zoom, then the
		// movement and recording steps in a fixed order at the end.
		long prevElapsed = elapsedTime;
		elapsedTime += dt;
		// 900000 ms is 15 minutes; at that limit the race ends with a timeout text instead of a
		// result.
		if (elapsedTime > 900000L) {
			finishTime = elapsedTime;
			finishRace();
			MenuItem.showText(GameCanvas2.texts[88], 128, -1, false, -1, null);
			return;
		}
		// Three sine sways with different speeds (one table step every 200, 173 and 127 ms),
		// seeded by levelSeed, make the reference direction drift differently per level.
		cameraAngle = baseCameraAngle + (sineTable[(int) (levelSeed + elapsedTime / 200L) & 1023] << 11) + (sineTable[(int) (levelSeed * 32125547 + elapsedTime / 173L) & 1023] << 11) + (sineTable[(int) (levelSeed * 84731 + elapsedTime / 127L) & 1023] << 11);
		// When the countdown passes zero before the line is crossed, the start text shows unless
		// another message is still up.
		if (prevElapsed < 0L && elapsedTime > 0L) {
			if (!routeActive && messageUntil < elapsedTime) {
				setMessage(GameCanvas2.texts[158], 3000L);
			}
		}
		// View mode 1 slides the bottom HUD off by its full height; view mode 0 brings it back.
		scrollTarget = viewMode == 0 ? 0L : hudHeight << 16;
		if (scrollPosition > scrollTarget) {
			// Moves 3000 units of 16.16 per ms and clamps at the target, so a HUD of 80 px takes
			// about 1750 ms.
			if ((scrollPosition -= dt * 3000L) < scrollTarget) {
				scrollPosition = scrollTarget;
			}
			hudOffset = (int) (scrollPosition >> 16);
			// The horizon moves from 88 down to 128 in step with the slide.
			horizonY = 88 + (int) (scrollPosition >> 16) * 40 / hudHeight;
		} else if (scrollPosition < scrollTarget) {
			if ((scrollPosition += dt * 3000L) > scrollTarget) {
				scrollPosition = scrollTarget;
			}
			hudOffset = (int) (scrollPosition >> 16);
			horizonY = 88 + (int) (scrollPosition >> 16) * 40 / hudHeight;
		}
		// Closes dt/1000 of the gap each frame: a gap of 10000 with dt 50 moves 500, and the clamp
		// stops any overshoot.
		if (cameraTarget > cameraOffset) {
			// The gap is multiplied in long before dividing, so large gaps do not lose precision.
			cameraOffset = (int) (cameraOffset + dt * (cameraTarget - cameraOffset) / 1000L);
			if (cameraOffset > cameraTarget) {
				cameraOffset = cameraTarget;
			}
		} else if (cameraTarget < cameraOffset) {
			cameraOffset = (int) (cameraOffset + dt * (cameraTarget - cameraOffset) / 1000L);
			if (cameraOffset < cameraTarget) {
				cameraOffset = cameraTarget;
			}
		}
		// The camera keys shift offset and target together, so the manual change persists instead
		// of easing back.
		if (cameraDown) {
			cameraOffset = (int) (cameraOffset - (dt << 11));
			cameraTarget = (int) (cameraTarget - (dt << 11));
		}
		if (cameraUp) {
			cameraOffset = (int) (cameraOffset + (dt << 11));
			cameraTarget = (int) (cameraTarget + (dt << 11));
		}
		// Zoom changes by dt << 14 per frame within its clamp range.
		if (zoomIn) {
			minimapZoom = (int) (minimapZoom + (dt << 14));
			if (minimapZoom > 60000000) {
				minimapZoom = 60000000;
			}
		}
		if (zoomOut) {
			minimapZoom = (int) (minimapZoom - (dt << 14));
			if (minimapZoom < 3000000) {
				minimapZoom = 3000000;
			}
		}
		// Physics runs first so the wake, trail, replay and ghost all use this frame's position.
		updatePhysics(dt);
		recordTrailSample();
		advanceTrail(dt);
		maybeRecordTrail();
		updateGhost();
	}
	
	private static void advanceTrail(long dt)
	{
		// A wake pair is added at most every 50 ms, while existing points drift by their fixed
		// step every frame regardless of dt.
		frameTimer += dt;
		if (frameTimer > 50L) {
			addTrailPoints(player);
			frameTimer = 0L;
		}
		// All 35 slots move, including ones never written, which stay at zero after resetRace.
		for (int i = 0; i < 35; i++) {
			trailX[i] += trailDx[i];
			trailY[i] += trailDy[i];
		}
	}
	
	private static void addTrailPoints(WireframeModel model)
	{
		int amplitude = 524288;
		// Index +512 gives the negated sine and +256 the cosine of the heading, so (dx, dy) is
		// perpendicular to the travel direction (cos, sin), scaled by 4.
		int dx = sineTable[(model.phaseBase >> 14) + 512 & 1023] * amplitude >> 17;
		int dy = sineTable[(model.phaseBase >> 14) + 256 & 1023] * amplitude >> 17;
		trailX[trailIndex] = model.scaleX;
		trailY[trailIndex] = model.scaleY;
		trailDx[trailIndex] = dx;
		trailDy[trailIndex] = dy;
		trailTimes[trailIndex] = elapsedTime;
		// The second point of the pair drifts the opposite way; because the ring has an odd size,
		// pairs start on alternating slots after each wrap.
		trailIndex = (trailIndex + 1) % 35;
		trailX[trailIndex] = model.scaleX;
		trailY[trailIndex] = model.scaleY;
		trailDx[trailIndex] = -dx;
		trailDy[trailIndex] = -dy;
		trailTimes[trailIndex] = elapsedTime;
		trailIndex = (trailIndex + 1) % 35;
	}
	
	private static void recordTrailSample()
	{
		// The difference is taken before the shift, giving whole units moved since the last stored
		// point.
		int dx = lastTrailX - player.scaleX >> 16;
		int dy = lastTrailY - player.scaleY >> 16;
		// A new trail point needs a squared distance above 6, about 2.45 units.
		if (dx * dx + dy * dy > 6) {
			trailPointsX[trailCount] = lastTrailX = player.scaleX;
			trailPointsY[trailCount] = lastTrailY = player.scaleY;
			// Wraps to slot 0 after 500, overwriting the oldest points.
			trailCount = (trailCount + 1) % 500;
		}
	}
	
	private static void updatePhysics(long dt)
	{
		long thrust;
		long targetSpeed;
		// The ghost's tilt comes from its heading against the reference direction.
		if (ghost != null) {
			int ghostAngle = ghost.phaseBase - cameraAngle >> 14 & 1023;
			ghost.angleOffset = sineTable[ghostAngle] << 12;
		}
		// Heading relative to the reference direction as a sine index.
		int heading = player.phaseBase - cameraAngle >> 14 & 1023;
		// Half the magnitude of the sine plus the sine of the half angle, whose index stays in the
		// table's first half: heading along the reference (index 0) gives 0 thrust, and the
		// opposite heading (512) gives the table value at 256.
		thrust = Math.abs(sineTable[heading]) / 2 + sineTable[heading / 2];
		player.angleOffset = sineTable[heading] << 12;
		long energy = player.originOffset;
		// Energy is added only while the thrust term exceeds the speed-based term, so thrust
		// cannot slow the player.
		if ((targetSpeed = thrust * accelFactor - player.originOffset * 256) > 0L) {
			energy += targetSpeed * dt >> 16;
		}
		// Drag is taken off, then the speed eases toward the result: rising uses a 1600 ms weight
		// and falling 400 ms, so with dt 50 a rise covers about 3% of the gap per frame and a fall
		// about 11%.
		if ((targetSpeed = energy - (player.originOffset * dt >> 8)) > player.originOffset) {
			player.originOffset = (int) ((targetSpeed * dt + player.originOffset * 1600) / (1600L + dt));
		} else {
			player.originOffset = (int) ((targetSpeed * dt + player.originOffset * 400) / (400L + dt));
		}
		// Held keys turn the heading directly and push cameraOffset the other way, so the view
		// lags the turn.
		if (steerLeft) {
			player.phaseBase = (int) (player.phaseBase - (dt << 10));
			cameraOffset = (int) (cameraOffset + (dt << 10));
		}
		if (steerRight) {
			player.phaseBase = (int) (player.phaseBase + (dt << 10));
			cameraOffset = (int) (cameraOffset - (dt << 10));
		}
		// Steering rate builds at 2/3 per ms while held and is capped at ±maxSteer.
		if (steerLeft && (steerVelocity = (int) (steerVelocity + dt * 2L / 3L)) > maxSteer) {
			steerVelocity = maxSteer;
		}
		if (steerRight && (steerVelocity = (int) (steerVelocity - dt * 2L / 3L)) < -maxSteer) {
			steerVelocity = -maxSteer;
		}
		// Key 5 returns the steering rate toward zero at 1 per ms without crossing it.
		if (autoCenter) {
			if (steerVelocity > 0) {
				if ((steerVelocity = (int) (steerVelocity - dt)) < 0) {
					steerVelocity = 0;
				}
			} else if (steerVelocity < 0 && (steerVelocity = (int) (steerVelocity + dt)) > 0) {
				steerVelocity = 0;
			}
		}
		// The accumulated rate keeps turning the player after the key is released until autoCenter
		// brings it back.
		player.phaseBase = (int) (player.phaseBase - dt * steerVelocity);
		cameraOffset = (int) (cameraOffset + dt * steerVelocity);
		int prevX = player.scaleX;
		int prevY = player.scaleY;
		// cosV and sinV give the travel direction; index +256 is the cosine.
		short sinV = sineTable[player.phaseBase >> 14 & 1023];
		short cosV = sineTable[256 + (player.phaseBase >> 14) & 1023];
		// A point 125 table units ahead of the pre-move position, used for the probe segment
		// below.
		int nextX = player.scaleX + cosV * 125;
		int nextY = player.scaleY + sinV * 125;
		// The speed-scaled step is multiplied by dt and divided by 32.
		player.scaleX += (cosV * player.originOffset >> 16) * (int) dt >> 5;
		player.scaleY += (sinV * player.originOffset >> 16) * (int) dt >> 5;
		// Keep the player inside the circular arena
		if ((long) player.scaleX * (long) player.scaleX + (long) player.scaleY * (long) player.scaleY > ((long) boundRadius << 16) * ((long) boundRadius << 16)) {
			// A move that would leave the circle of boundRadius units is undone, but the heading
			// change stays; the squares are taken in long because 16.16 values this large overflow
			// int.
			player.scaleX = prevX;
			player.scaleY = prevY;
		} else {
			int segX0;
			int segY0;
			int segX1;
			int segY1;
			// While checkpoints remain after the start, crossings are tested on the actual
			// movement segment; before the start and for the finish, the same segment shifted 125
			// table units ahead is tested.
			if (routeActive && routeStep != routeOrder.length) {
				segX0 = prevX;
				segY0 = prevY;
				segX1 = player.scaleX;
				segY1 = player.scaleY;
			} else {
				int probeX = player.scaleX + cosV * 125;
				int probeY = player.scaleY + sinV * 125;
				segX0 = nextX;
				segY0 = nextY;
				segX1 = probeX;
				segY1 = probeY;
			}
			checkTrackCrossing(segX0, segY0, segX1, segY1);
		}
		pointX[0] = player.scaleX;
		pointY[0] = player.scaleY;
		player.update(dt);
		if (ghost != null) {
			ghost.update(dt);
		}
		engineHeat = (int) (engineHeat - (player.originOffset >> 16) * sineTable[cameraOffset >> 14 & 1023] * dt);
	}
	
	private static void checkTrackCrossing(int x0, int y0, int x1, int y1)
	{
		// Once finished, no crossing counts again.
		if (raceFinished) {
			return;
		}
		byte[] message;
		long delay;
		// Before the start, only the start line between points 2 and 3 matters.
		if (!routeActive) {
			if (!segmentsIntersect(x0, y0, x1, y1, (int) pointX[2], (int) pointY[2], (int) pointX[3], (int) pointY[3])) {
				return;
			}
			// A crossing at or after time zero starts the route; within the first second a special
			// text appears, and a leftover early-start warning is cleared.
			if (elapsedTime >= 0L) {
				if (elapsedTime < 1000L) {
					setMessage(GameCanvas2.texts[49], 3000L);
				} else if (messageData == GameCanvas2.texts[28]) {
					messageUntil = Long.MIN_VALUE;
				}
				routeActive = true;
				routeStep = 0;
				return;
			}
			// Crossing during the countdown shows the warning for 20 s instead of starting.
			message = GameCanvas2.texts[28];
			delay = 20000L;
		} else {
			// Each checkpoint counts when the player crosses the segment from the checkpoint to
			// ten times its position, a ray reaching outward away from the arena centre.
			if (routeStep < routeOrder.length) {
				byte routeIndex = routeOrder[routeStep];
				long px = pointX[routeIndex];
				long py = pointY[routeIndex];
				// The step only advances on a crossing, and reaching the route length shows the
				// return-to-line text.
				if (segmentsIntersect(x0, y0, x1, y1, px, py, px * 10L, py * 10L) && ++routeStep == routeOrder.length) {
					setMessage(GameCanvas2.texts[55], 3000L);
				}
				return;
			}
			// With all checkpoints done, crossing the line finishes the race.
			if (!segmentsIntersect(x0, y0, x1, y1, (int) pointX[2], (int) pointY[2], (int) pointX[3], (int) pointY[3])) {
				return;
			}
			raceFinished = true;
			finishTime = elapsedTime;
			// Encoded for formatTime, so the message shows elapsedTime.
			int seed = Integer.MAX_VALUE - (int) (elapsedTime + 30000L);
			byte[] text;
			message = text = Util.concatBytes(GameCanvas2.texts[26], formatTime(seed));
			delay = 3000L;
		}
		setMessage(message, delay);
	}
	
	private static void setMessage(byte[] text, long duration)
	{
		messageData = text;
		// Wrapped to 216 px once here, so paint only draws the stored layout.
		messageLayout = Util.wrapLines(216, text);
		// The deadline is in race time, so paused menus do not use it up.
		messageUntil = elapsedTime + duration;
	}
	
	private static void drawBanner(Graphics graphics, int x, int y, int size)
	{
		// The shadow is clipped to the size-pixel band just above y; then a square with lighter
		// top and left edges and a darker right edge is drawn above it.
		graphics.setClip(0, y - size, 240, size);
		graphics.drawImage(shadowImage, x, y, 33);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(45122);
		graphics.fillRect(x - size / 2, y - size * 2, size, size);
		graphics.setColor(55073);
		graphics.fillRect(x - size, y - size, size / 2, 1);
		graphics.fillRect(x + size / 2, y - size, size / 2, 1);
		graphics.fillRect(x - size / 2, y - size * 2, 1, size);
		graphics.fillRect(x - size / 2, y - size * 2, size, 1);
		graphics.setColor(28743);
		graphics.fillRect(x + size / 2, y - size * 2, 1, size);
	}
	
	private static int drawTwoDigits(Graphics graphics, Image image, int value, int x, int y)
	{
		// The value is 16.16: the first call draws the tenths digit, then 3 px left the whole
		// part; 2.5 (163840) gives 25 % 10 = 5, then 2.
		int nextX = drawDigits(graphics, image, (value * 10 >> 16) % 10, x, y, 1, false);
		nextX += 3;
		return drawDigits(graphics, image, value >> 16, nextX, y, 1, false);
	}
	
	private static int drawDigits(Graphics graphics, Image image, int value, int x, int y, int minDigits, boolean trailingMark)
	{
		int height = image.getHeight();
		// Digits are drawn leftward from x - 5 in 6 px steps, each from a strip where digit d
		// starts at d * 5 + 3.
		x -= 5;
		if (value < 0) {
			value = -value;
		}
		// Digits are drawn right to left from a horizontal strip image
		do {
			int digit = value % 10;
			graphics.setClip(x, y, 5, height);
			// Anchor 20 is TOP|LEFT; shifting the strip left by the digit's offset puts the wanted
			// glyph in the 5 px clip.
			graphics.drawImage(image, x - digit * 5 - 3, y, 20);
			x -= 6;
			value /= 10;
			minDigits--;
		} while (value != 0 || minDigits > 0);
		// The 3 px mark at the start of the strip is drawn left of the digits; callers use it for
		// the countdown's negative minutes.
		if (trailingMark) {
			x++;
			graphics.setClip(x, y, 3, 7);
			graphics.drawImage(image, x, y, 20);
		}
		return x;
	}
	
	private static void drawWorld(Graphics graphics)
	{
		int i;
		long dx;
		long dy;
		byte kind;
		// Tiles the backdrop across the buffer, scrolled by view heading >> 13 modulo the tile
		// width.
		for (int tx = -((player.phaseBase + cameraOffset >> 13) + 65535) % skyTileWidth; tx < 240; tx += skyTileWidth) {
			backGraphics.drawImage(tileImage, tx, 0, 20);
		}
		// The camera sits behind the player: index +512 points opposite the view heading, offset
		// by the table value << 10.
		int sineIndex = (player.phaseBase + cameraOffset >> 14) + 512;
		long camX = player.scaleX + (sineTable[(sineIndex + 256) & 1023] << 10);
		long camY = player.scaleY + (sineTable[sineIndex & 1023] << 10);
		// Rotation terms for the negated view heading; depth is the distance along the view
		// direction and rx the sideways offset.
		int cosIndex = (-(player.phaseBase + cameraOffset) >> 14) + 512 + 256;
		short cosV = sineTable[256 + cosIndex & 1023];
		short sinV = sineTable[cosIndex & 1023];
		// The depths are from the previous frame, since they are set during the loop below.
		drawReverse = (byte) (ghostDepth > playerDepth ? 0 : 1);
		// Project world points into the back buffer, far to near
		for (i = pointX.length - 1; i >= 0; i--) {
			// For slots 0 and 1, XOR with drawReverse swaps which is drawn first; the loop runs
			// downward, so with 1 the ghost is drawn last.
			int idx = i < 2 ? i ^ drawReverse : i;
			dx = pointX[idx] - camX;
			dy = pointY[idx] - camY;
			// Points with positive depth are in front of the camera and get projected.
			long depth = -(sinV * dx + cosV * dy);
			kind = pointKinds[idx];
			// Screen x is rx * 240 / 32768 over depth in units, and screenScale 98304 over depth
			// is the offset below the horizon; OR-ing with 1 keeps z and the stored scale
			// non-zero.
			if (depth > 0L) {
				long rx = cosV * dx - sinV * dy;
				// In the buffer, y is measured up from its bottom at 2/3 scale, which mirrors the
				// later direct pass; anchor 33 is BOTTOM|HCENTER.
				long z = (depth >> 16) | 1L;
				long screenX = (rx * 240L >> 15) / z;
				long screenScale = 98304L / z;
				pointScreenX[idx] = screenX;
				pointScreenScale[idx] = screenScale | 1L;
				if (kind == 1) {
					long size;
					// Marker size falls with distance: depth >> 19 of 320 gives 12, and the result
					// is clamped to the loaded sprite range 2..24.
					if ((size = 3840L / ((depth >> 19) | 1L)) > 24L) {
						size = 24L;
					} else if (size < 2L) {
						size = 2L;
					}
					pointSize[idx] = size;
					Image img = trackSprites[(int) size];
					int px = 120 + (int) screenX;
					// The buffer y is the bottom minus 2/3 of the screen offset, minus 2.
					int py = tileHeight - (int) screenScale * 2 / 3 - 2;
					backGraphics.drawImage(img, px, py, 33);
					continue;
				}
				if (kind >= 10) {
					Image img = objectSprites[kind - 10];
					backGraphics.drawImage(img, 120 + (int) screenX, tileHeight - (int) screenScale * 2 / 3 - 2, 33);
					continue;
				}
				if (kind == 2 && ghost != null) {
					ghostDepth = depth;
					int spinBase = 0;
					long size = 67108864L / ((depth >> 16) + 1L);
					pointSize[idx] = size;
					// Relative heading is scaled to 32 frames with rounding: half a turn (2^23)
					// gives (2^28 + 2^23 - 1) >> 24 = 16; adding 32000, a multiple of 32, keeps
					// the remainder non-negative.
					ghost.rollOffset = (((cameraOffset + player.phaseBase - ghost.phaseBase) * 32 + 8388607 >> 24) + 32000) % 32;
					Image img = rotationFrames[ghost.rollOffset];
					int rot = rotationOffsets[ghost.rollOffset];
					Util.drawScaledImage(backGraphics, img, (int) size, 120 + (int) screenX, tileHeight - (int) screenScale * 2 / 3 + spinBase, rot);
					backGraphics.setClip(0, 0, 240, 320);
					int dropY = (int) (26400L * size >> 27);
					ghost.draw(backGraphics, 120 + (int) screenX, tileHeight - (int) screenScale * 2 / 3 + spinBase - dropY, (int) (26400L * size >> 16), cameraOffset + player.phaseBase - ghost.phaseBase, true);
					continue;
				}
				if (kind == 0) {
					playerDepth = depth;
					player.rollOffset = ((cameraOffset * 32 + 8388607 >> 24) + 32000) % 32;
					Image img = rotationFrames[player.rollOffset];
					int rot = rotationOffsets[player.rollOffset];
					MusicCanvas.drawRegion(backGraphics, img, 120, tileHeight - (int) screenScale * 2 / 3 + 4, 33, rot);
					player.draw(backGraphics, 120, tileHeight - (int) screenScale * 2 / 3 + 4 - 12, 26400, cameraOffset, true);
				}
			} else {
				// A scale of -1 marks the point as behind the camera so the second pass skips it.
				pointScreenScale[idx] = -1L;
			}
		}
		backGraphics.setColor(13684944);
		backGraphics.setClip(0, 0, 240, 320);
		for (i = 0; i < 35; i++) {
			dx = trailX[i] - camX;
			dy = trailY[i] - camY;
			long depth;
			if ((depth = -(sinV * dx + cosV * dy)) > 0L) {
				long rx = cosV * dx - sinV * dy;
				int cellSize = (int) (960L / ((depth >> 19) + 1L));
				long z = (depth >> 16) + 1L;
				long screenX = (rx * 240L >> 15) / z;
				long screenScale = 98304L / z;
				trailScreenX[i] = screenX;
				trailScreenY[i] = screenScale;
				// Wake points go only into the buffer and fade with age: 1300 ms old gives shade
				// 24, taken off each colour channel.
				int shade = (int) ((elapsedTime - trailTimes[i]) * 48L / 2600L);
				backGraphics.setColor(14738408 - (shade << 16) - (shade << 8) - shade);
				backGraphics.fillRect(120 + (int) screenX - cellSize / 2, tileHeight - (int) screenScale * 2 / 3 - cellSize / 2, cellSize, cellSize);
			}
		}
		int lastStripY = 0;
		int stripHeight = 1;
		// The sky strip is tiled on screen with its bottom on the horizon (anchor 36 is
		// BOTTOM|LEFT).
		for (int tx = -((player.phaseBase + cameraOffset >> 13) + 65535) % skyTileWidth; tx < 240; tx += skyTileWidth) {
			graphics.drawImage(skyStrip, tx, horizonY, 36);
		}
		// Copy the back buffer row by row with a wave distortion
		int rows = 320 - horizonY + 15;
		// Screen row r below the horizon shows buffer row tileHeight - 2r/3 - 2, displaced by a
		// sine whose phase depends on 1152000 / (r + 1) and time, with amplitude growing with r.
		for (int row = 0; row < rows; row++) {
			int rowY = tileHeight - row * 2 / 3 - 2;
			int rowScale = 1152000 / (row + 1);
			int stripY = rowY + sineTable[(int) ((long) rowScale + elapsedTime * 2L & 1023L)] * row / 6144;
			// Rows whose source rows advance in step are merged into one clipped draw; a break
			// draws a strip and starts a new run.
			if (lastStripY == stripY - stripHeight) {
				stripHeight++;
			} else {
				int stripTop = row - stripHeight + 1 + horizonY;
				graphics.setClip(0, stripTop, 240, stripHeight);
				graphics.drawImage(backBuffer, 120, stripTop - stripY, 17);
				stripHeight = 1;
				lastStripY = stripY;
			}
			// Copying stops at the top of the bottom HUD (76 px above the screen bottom plus its
			// slide) or at the screen bottom.
			if (row + horizonY >= 320 + hudOffset - 76 || row + horizonY >= 320) {
				break;
			}
		}
		graphics.setClip(0, 0, 240, 320);
		// The cockpit overlay is drawn after the water and before the line and objects.
		if (viewMode == 1) {
			drawCockpit(graphics);
			graphics.setClip(0, 0, 240, 320);
		}
		// The start line is shown as 10 red dots between points 2 and 3; i runs 0..9, so point 3
		// is included and point 2 is not reached.
		long ax = pointX[2] - camX;
		long ay = pointY[2] - camY;
		long bx = pointX[3] - camX;
		long by = pointY[3] - camY;
		for (i = 0; i < 10; i++) {
			// Each dot is a weighted blend of the two ends relative to the camera.
			long mx = (ax * i + bx * (10 - i)) / 10L;
			long my = (ay * i + by * (10 - i)) / 10L;
			long cross;
			if ((cross = -(sinV * mx + cosV * my)) > 0L) {
				long rx = cosV * mx - sinV * my;
				long z = (cross >> 16) | 1L;
				long screenX = (rx * 240L >> 15) / z;
				long screenScale = 98304L / z;
				int px = 120 + (int) screenX;
				int py = (int) screenScale + 2 + horizonY;
				int dot;
				if ((dot = (int) (960L / ((cross >> 19) | 1L))) < 1) {
					dot = 1;
				}
				graphics.setColor(16711680);
				graphics.fillRect(px - dot / 2, py - dot / 2, dot, dot);
			}
		}
		// The direct pass reuses the stored projection in the same swapped order, placing objects
		// at screenScale below the horizon.
		for (i = pointX.length - 1; i >= 0; i--) {
			int idx = i < 2 ? i ^ drawReverse : i;
			long screenScale = pointScreenScale[idx];
			kind = pointKinds[idx];
			if (screenScale > 0L) {
				long screenX = pointScreenX[idx];
				int px = 120 + (int) screenX;
				int py = (int) screenScale + 2 + horizonY;
				if (kind == 1) {
					long size = pointSize[idx];
					Image img = trackSprites[(int) size];
					// The flag marks the line ends after all checkpoints, or the current
					// checkpoint during the race.
					boolean highlight = (idx == 2 || idx == 3) && routeStep == routeOrder.length || routeActive && !raceFinished && routeStep < routeOrder.length && idx == routeOrder[routeStep];
					if (highlight) {
						int s;
						int h;
						// Banner height is marker size + 3, capped at 18, and it bobs with a time
						// sine.
						if ((h = (s = (int) pointSize[idx]) + 3) > 18) {
							h = 18;
						}
						drawBanner(graphics, px, py - s - h - (sineTable[(int) (elapsedTime & 1023L)] * h >> 10), h);
					}
					graphics.drawImage(img, px, py, 33);
					continue;
				}
				if (kind >= 10) {
					graphics.drawImage(markerSprites[kind - 10], px, py, 33);
					continue;
				}
				if (kind == 2 && ghost != null) {
					// The direct pass uses frame (32 - rollOffset) % 32, the reverse of the frame
					// the buffer pass used.
					int frameIdx = (32 - ghost.rollOffset) % 32;
					Image img = rotationFrames[frameIdx];
					int y = py + (sineTable[(int) (elapsedTime & 1023L)] * (int) pointSize[idx] >> 24);
					int rot = rotationOffsets[(32 - ghost.rollOffset) % 32];
					Util.drawScaledImage(graphics, img, (int) pointSize[idx], px, y, rot);
					graphics.setClip(0, 0, 240, 320);
					int dropA = (int) (26400L * pointSize[idx] >> 27);
					int dropB = (int) (26400L * pointSize[idx] >> 24);
					ghost.draw(graphics, px, y - dropA, (int) (26400L * pointSize[idx] >> 16), cameraOffset + player.phaseBase - ghost.phaseBase, false);
					if (bestLapData != null) {
						BitmapFont.drawText(graphics, bestLapData, px, y - dropB, 33);
					}
					continue;
				}
				if (kind == 0) {
					Image img = rotationFrames[(32 - player.rollOffset) % 32];
					int y = py + sineTable[(int) (elapsedTime & 1023L)] * 12 / 1024;
					// px minus screenX is 120, so the player is always drawn at screen centre.
					int x = px - (int) screenX;
					MusicCanvas.drawRegion(graphics, img, x, y, 33, rotationOffsets[(32 - player.rollOffset) % 32]);
					player.draw(graphics, x, y - 12, 26400, cameraOffset, false);
				}
			}
		}
		// The bottom HUD is drawn except in cockpit view once its slide has finished.
		if (viewMode != 1 || scrollPosition != scrollTarget) {
			drawMinimap(graphics);
		}
	}
	
	private static void drawCockpit(Graphics graphics)
	{
		graphics.setClip(0, 0, 240, 320);
		int digitHeight = timerDigits.getHeight();
		// Rings sit at the player's projected row below the horizon.
		int gaugeY = (int) ((long) pointScreenScale[0] + horizonY) - 3;
		graphics.setColor(65280);
		graphics.drawArc(12, gaugeY - 40, 216, 80, 0, 360);
		graphics.drawArc(27, gaugeY - 34, 186, 69, 0, 360);
		// Heading >> 16 gives 256 units per turn and * 360 >> 8 turns that into degrees, so 64
		// gives 90; +90 - 15 centres a 30-degree wedge.
		graphics.fillArc(12, gaugeY - 40, 216, 80, ((-cameraAngle + player.phaseBase + cameraOffset >> 16) * 360 >> 8) + 90 - 15, 30);
		int sineIdx = (-player.phaseBase - cameraOffset >> 14) + 512;
		short sinV = sineTable[sineIdx & 1023];
		short cosV = sineTable[sineIdx + 256 & 1023];
		graphics.drawImage(needleImage, 120 + cosV * 201 / 512, gaugeY + sinV * 75 / 512, 3);
		// Speed is shown as originOffset * 2 in 16.16 with one decimal.
		drawTwoDigits(graphics, timerDigits, player.originOffset * 2, 34, 304);
		// (phaseBase >> 8) gives 65536 units per turn, which * 360 >> 16 turns into degrees before
		// the +90 and wrap at 360.
		drawDigits(graphics, timerDigits, (int) (((player.phaseBase >> 8) * 360L >> 16) + 90) % 360, 115, 304, 1, false);
		int secs = (int) (elapsedTime / 1000L % 60L);
		int mins = (int) (elapsedTime / 1000L / 60L % 100L);
		drawDigits(graphics, timerDigits, secs, 216, 304, 2, false);
		// During the countdown the minutes get a leading mark, and drawDigits drops the negative
		// sign of both values.
		drawDigits(graphics, timerDigits, mins, 203, 304, 1, elapsedTime < 0L);
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		// Single black pixels and a small box act as the decimal point, degree sign and colon
		// between the digit groups.
		graphics.fillRect(27, 304 + digitHeight - 1, 1, 1);
		graphics.drawRect(116, 304, 3, 3);
		graphics.fillRect(204, 304 + digitHeight / 2 - 1, 1, 1);
		graphics.fillRect(204, 304 + digitHeight / 2 + 1, 1, 1);
		// A 60 px inset map in the top right corner, with the backdrop tiled behind it and a
		// border drawn around it.
		graphics.setClip(178, 2, 60, 60);
		int tx = -((player.phaseBase + cameraOffset >> 13) + 65535) % skyTileWidth;
		while (tx < 240) {
			graphics.drawImage(tileImage, tx, horizonY, 36);
			tx += skyTileWidth;
		}
		// Both map calls pass true, so the map follows the player.
		drawTrackMap(graphics, 178, 2, 60, 60, minimapZoom >> 16, true);
		graphics.setColor(0);
		graphics.drawRect(178, 2, 59, 59);
		// Shows steerVelocity across the top of the screen.
		drawSpeedGauge(graphics, 4, 4, 171, 12);
	}
	
	private static void drawMinimap(Graphics graphics)
	{
		graphics.setClip(0, 0, 240, 320);
		// The panel sits at the bottom and slides down by hudOffset.
		graphics.drawImage(hudPanel, 0, 320 + hudOffset, 36);
		drawTrackMap(graphics, 149, 229 + hudOffset, 90, 90, minimapZoom >> 16, true);
		graphics.setClip(0, 0, 240, 320);
		graphics.translate(46, 274 + hudOffset);
		graphics.setColor(45056);
		// Same wedge as the cockpit but without cameraOffset, inside a compass translated to (46,
		// 274 + hudOffset).
		graphics.fillArc(-38, -38, 76, 76, ((player.phaseBase - cameraAngle >> 16) * 360 >> 8) + 90 - 15, 30);
		short cosV = sineTable[(-player.phaseBase >> 14) + 256 + 512 & 1023];
		short sinV = sineTable[(-player.phaseBase >> 14) + 512 & 1023];
		int markerX = cosV * 128 / 2 >> 9;
		int markerY = 298 + sinV * 128 / 2 >> 9;
		graphics.drawImage(needleImage, markerX, markerY, 3);
		graphics.setColor(11579568);
		for (int i = 0; i < 32; i++) {
			short sx = sineTable[(-player.phaseBase >> 14) + 256 + 128 * i & 1023];
			short sy = sineTable[(-player.phaseBase >> 14) + 128 * i & 1023];
			graphics.drawLine(sx * 56 >> 9, 298 + sy * 56 >> 9, sx * 72 >> 9, 298 + sy * 72 >> 9);
		}
		graphics.drawImage(compassFrame, 0, 0, 3);
		graphics.translate(-46, -274 - hudOffset);
		// Speed, heading degrees and mm:ss sit right-aligned in the panel; phaseBase * 360 >> 24
		// converts 2^24-per-turn units to degrees.
		drawTwoDigits(graphics, gaugeDigits, player.originOffset * 2, 129, 268 + hudOffset);
		int heading = (int) ((player.phaseBase * 360L >> 24) + 90L) % 360;
		drawDigits(graphics, gaugeDigits, heading, 128, 285 + hudOffset, 1, false);
		int secs = (int) (elapsedTime / 1000L % 60L);
		drawDigits(graphics, gaugeDigits, secs, 133, 302 + hudOffset, 2, false);
		int mins = (int) (elapsedTime / 1000L / 60L % 100L);
		drawDigits(graphics, gaugeDigits, mins, 119, 302 + hudOffset, 1, elapsedTime < 0L);
		// The full-width steering bar is drawn only in view mode 0.
		if (scrollTarget == 0L) {
			drawSpeedGauge(graphics, 4, 4, 231, 12);
		}
	}
	
	private static void drawSpeedGauge(Graphics graphics, int x, int y, int width, int height)
	{
		// Frame, centre line and tick boxes are clipped to the top half of the bar.
		graphics.setClip(x, y, width, height);
		graphics.setColor(0);
		graphics.drawRect(x, y, width - 1, height * 2);
		graphics.drawRect(x + width / 2, y, 0, height * 2);
		graphics.setClip(x, y, width, height / 2);
		for (int t = 1; t < 10; t++) {
			int tickX = t * width / 10;
			graphics.drawRect(x + tickX / 2, y, width - 1 - tickX, height * 2);
		}
		graphics.setClip(0, 0, 240, 320);
		// The marker moves left for positive steering: +maxSteer puts it at the left edge and
		// -maxSteer at the right.
		graphics.drawImage(gaugeFaces[0], x + width / 2 - steerVelocity * width / (2 * maxSteer), y, 17);
	}
	
	private static void drawTrackMap(Graphics graphics, int x, int y, int width, int height, int scale, boolean followPlayer)
	{
		// Points map to pixels as 16.16 value times scale >> 24, so 1 unit is scale / 256 px;
		// scale 349 gives about 1.36 px per unit.
		graphics.setClip(x, y, width, height);
		int cx = x + width / 2;
		int cy = y + height / 2;
		graphics.translate(cx, cy);
		// The follow map is centred on the player; the overview is centred on the arena origin.
		int originX = player.scaleX;
		int originY = player.scaleY;
		if (!followPlayer) {
			originX = originY = 0;
		}
		// Only the first trailCount ring entries are drawn.
		if (showTrail && followPlayer) {
			graphics.setColor(16711680);
			for (int t = 0; t < trailCount; t++) {
				graphics.fillRect((trailPointsX[t] - originX) * scale >> 24, (trailPointsY[t] - originY) * scale >> 24, 1, 1);
			}
		}
		int halfSize = gaugeFaces[0].getWidth() / 2;
		if (followPlayer) {
			// Heading >> 16 is scaled to 28 icon frames with rounding and an offset of 7 frames.
			int frame = (((player.phaseBase >> 16) * 28 + 128 >> 8) + 7 & 65535) % 28;
			MusicCanvas.drawRegion(graphics, gaugeFaces[frame], -halfSize, -halfSize, 20, 0);
		}
		// The overview map slowly rotates over time
		int phase = (int) GameCanvas2.frameStartTime / 10;
		// The overview turns one sine step every 10 ms of frame time, a full turn in about 10.24
		// s.
		short cosV = sineTable[256 + phase & 1023];
		short sinV = sineTable[phase & 1023];
		// The overview halves all y values and the arena ellipse height, giving a tilted look.
		int arcDiv = followPlayer ? 1 : 2;
		int ox = (0 - originX) * scale >> 24;
		int oy = (0 - originY) * scale >> 24;
		// boundRadius is shifted by 17 rather than 16, so this is the arena diameter in pixels,
		// used as the arc's width; dotted on the follow map.
		int radius = (int) (((long) boundRadius << 17) * scale >> 24);
		graphics.setColor(followPlayer ? 255 : 7364848);
		if (followPlayer) {
			graphics.setStrokeStyle(1);
		}
		graphics.drawArc(ox - radius / 2, oy - radius / (2 * arcDiv), radius, radius / arcDiv, 0, 360);
		graphics.setStrokeStyle(0);
		// The overview draws the line in red and the route as a polyline from the line's midpoint
		// through each checkpoint in order and back.
		if (!followPlayer) {
			int ax = (int) ((pointX[2] - originX) * scale >> 24);
			int ay = (int) ((pointY[2] - originY) * scale >> 24);
			int bx = (int) ((pointX[3] - originX) * scale >> 24);
			int by = (int) ((pointY[3] - originY) * scale >> 24);
			int s0x = cosV * ax - sinV * ay >> 8;
			int s0y = sinV * ax + cosV * ay >> 8;
			int s1x = cosV * bx - sinV * by >> 8;
			int s1y = sinV * bx + cosV * by >> 8;
			int x0 = s0x;
			int y0 = s0y / 2;
			int x1 = s1x;
			int y1 = s1y / 2;
			graphics.setColor(15597568);
			graphics.drawLine(x0, y0, x1, y1);
			graphics.setColor(60928);
			int mx = (x0 + x1) / 2;
			int my = (y0 + y1) / 2;
			for (int i = 0; i < routeOrder.length; i++) {
				int px = (int) ((pointX[routeOrder[i]] - originX) * scale >> 24);
				int py = (int) ((pointY[routeOrder[i]] - originY) * scale >> 24);
				int rx = cosV * px - sinV * py >> 8;
				int ry = sinV * px + cosV * py >> 8;
				int nx = rx;
				int ny = ry / 2;
				graphics.drawLine(nx, ny, mx, my);
				mx = nx;
				my = ny;
			}
			graphics.drawLine((x0 + x1) / 2, (y0 + y1) / 2, mx, my);
		}
		// The follow map draws the line unrotated and unsquashed.
		if (followPlayer) {
			int ax = (int) ((pointX[2] - originX) * scale >> 24);
			int ay = (int) ((pointY[2] - originY) * scale >> 24);
			int bx = (int) ((pointX[3] - originX) * scale >> 24);
			int by = (int) ((pointY[3] - originY) * scale >> 24);
			graphics.setColor(16711680);
			graphics.drawLine(ax, ay, bx, by);
		}
		// Starts at 1 because the player's own icon is drawn at the centre.
		for (int idx = 1; idx < pointX.length; idx++) {
			byte kind = pointKinds[idx];
			int px = (int) ((pointX[idx] - originX) * scale >> 24);
			int py = (int) ((pointY[idx] - originY) * scale >> 24);
			if (!followPlayer) {
				int rx = cosV * px - sinV * py >> 8;
				int ry = sinV * px + cosV * py >> 8;
				px = rx;
				py = ry / 2;
			}
			if (kind == 1) {
				Image image = followPlayer ? rightMarkerImage : markerImage;
				// The highlight blinks with bit 512 of the frame time, about every half second: on
				// the line ends once checkpoints are done or before the start, and on the current
				// checkpoint during the race.
				if (followPlayer && (routeStep == routeOrder.length || !routeActive) && (idx == 2 || idx == 3) && (GameCanvas2.frameStartTime & 512L) == 0L || followPlayer && routeStep >= 0 && !raceFinished && routeStep < routeOrder.length && idx == routeOrder[routeStep] && (GameCanvas2.frameStartTime & 512L) == 0L) {
					image = highlightMarker;
				}
				graphics.drawImage(image, px, py, 3);
			} else if (kind == 2 && followPlayer && ghost != null) {
				int frame = (((ghost.phaseBase >> 16) * 28 + 128 >> 8) + 7 & 65535) % 28;
				MusicCanvas.drawRegion(graphics, ghostFaces[frame], px - halfSize, py - halfSize, 20, 0);
			}
		}
		graphics.translate(-cx, -cy);
	}
	
	public static void paint(Graphics graphics)
	{
		// Draws only in race state: the world, then any live message, then the pause menu centred
		// and at most 240 px wide.
		graphics.setClip(0, 0, 240, 320);
		switch (screenState) {
			case 2:
				drawWorld(graphics);
				if (messageUntil > elapsedTime) {
					graphics.setClip(0, 0, 240, 320);
					Util.drawLines(graphics, messageData, messageLayout, 0, 12, 32, 216, 320, true);
				}
				if (menuOpen) {
					int menuWidth = pauseMenu.width + BitmapFont.height * 2;
					short menuHeight = pauseMenu.height;
					if (menuWidth > 240) {
						menuWidth = 240;
					}
					pauseMenu.setBounds((240 - menuWidth) / 2, BitmapFont.height * 2, menuWidth, menuHeight);
					pauseMenu.paint(graphics);
				}
				break;
		}
	}
	
	private static void drawResultScreen(Graphics graphics)
	{
		// Course details: one of two labels with the level's time code as digits, then the text
		// for levelIcon.
		int labelIndex = useAltBanner ? 150 : 87;
		int iconIndex = 81 + levelIcon;
		BitmapFont.drawPair(graphics, GameCanvas2.texts[labelIndex], Util.intToDigits(levelTimeCode), BitmapFont.height / 2, BitmapFont.height * 2);
		BitmapFont.drawPair(graphics, GameCanvas2.texts[80], GameCanvas2.texts[iconIndex], BitmapFont.height / 2, BitmapFont.height * 3);
		// Scale 160 * 350 / (3 * boundRadius): with radius 50 that is 373, giving an arena about
		// 145 px across in the 160 px box.
		drawTrackMap(graphics, 80 - BitmapFont.height, BitmapFont.height * 2, 160, 160, (160 * 350 / (boundRadius * 3)) << 16 >> 16, false);
		graphics.setClip(0, 0, 240, 320);
	}
	
	public static void paintMenu(Graphics graphics, MenuItem menu, byte[] hint)
	{
		// Draws the menu background and, for a menu whose ii[0] is 2, the course preview.
		graphics.setClip(0, 0, 240, 320);
		drawMenuBackground(graphics, menu, hint);
		if (menu != null) {
			int kind;
			switch (kind = menu.ii[0]) {
				case 2:
					drawResultScreen(graphics);
					break;
			}
		}
	}
	
	private static void drawMenuBackground(Graphics graphics, MenuItem menu, byte[] hint)
	{
		graphics.setClip(0, 0, 240, 320);
		// The backdrop sits at the bottom and the strip tiles above it; without a backdrop the
		// strip sits at the screen bottom.
		int bgY = 320;
		if (bottomBackdrop != null) {
			graphics.drawImage(bottomBackdrop, 0, 320, 36);
			bgY = 320 - bottomBackdrop.getHeight();
		}
		int tileW = topStrip.getWidth();
		for (int x = 0; x <= 240; x += tileW) {
			graphics.drawImage(topStrip, x, bgY, 36);
		}
		if (menu != null) {
			int menuY;
			// The menu sits half a line above the strip; if that leaves less than 1.25 lines at
			// the top, it is pinned to y 0 and the hint is not drawn.
			if ((menuY = bgY - menu.height - BitmapFont.height / 2) < BitmapFont.height * 5 / 4) {
				menuY = 0;
			}
			// It is 244 wide from x -2, so its edges extend past the screen.
			menu.setBounds(-2, menuY, 244, menu.height);
			menu.paint(graphics);
			if (menuY != 0 && hint != null) {
				graphics.setClip(0, 0, 240, 320);
				BitmapFont.drawText(graphics, hint, 120, BitmapFont.height / 2, 17);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		if (menuEmblem != null) {
			graphics.drawImage(menuEmblem, 93, bgY, 36);
		}
	}
	
	public static void openRaceMenu(int arg1, int arg2, EventListener listener)
	{
		// Kept until the course menu's action 3 passes them on to the listener.
		savedArg1 = arg1;
		savedArg2 = arg2;
		savedListener = listener;
		GameCanvas2.showMenu(courseMenu);
	}
	
	public static void setMenuTimes()
	{
		// elapsedSeconds is whole seconds since reset; finishSeconds uses the inverted encoding
		// that formatTime reads.
		elapsedSeconds = (int) ((elapsedTime + 30000L) / 1000L);
		finishSeconds = Integer.MAX_VALUE - (int) (finishTime + 30000L);
	}
	
	public static void keyPressed(int keyCode, int action)
	{
		// Keys affect the race only in state 2; with the pause menu open they go to it, and after
		// the finish they are ignored.
		switch (screenState) {
			case 2:
				if (menuOpen) {
					pauseMenu.onKey(keyCode, action);
					return;
				}
				// Key codes 42, 53 and 48 are the MIDP star, 5 and 0 keys.
				if (raceFinished) {
					return;
				}
				if (keyCode == 42) {
					menuOpen = true;
				}
				if (action == -3) {
					steerLeft = true;
					// A press also gives an immediate rate step of 30 within the ±maxSteer cap.
					if ((steerVelocity += 30) > maxSteer) {
						steerVelocity = maxSteer;
					}
				}
				if (action == -4) {
					steerRight = true;
					if ((steerVelocity -= 30) < -maxSteer) {
						steerVelocity = -maxSteer;
					}
				}
				if (action == -1) {
					zoomIn = true;
				}
				if (action == -2) {
					zoomOut = true;
				}
				// Key 5 both enables autoCenter and is excluded from the view toggle below.
				if (keyCode == 53) {
					autoCenter = true;
				}
				if (action == -6) {
					cameraDown = true;
				}
				if (action == -7) {
					cameraUp = true;
				}
				// The view toggles on action -5 unless it came from key 5, or on key 0.
				if (action == -5 && keyCode != 53 || keyCode == 48) {
					viewMode ^= 1;
				}
				break;
		}
	}
	
	public static void keyReleased(int keyCode, int action)
	{
		// Flags clear even while finished or paused, so a key released during a menu does not stay
		// held.
		switch (screenState) {
			case 2:
				if (action == -3) {
					steerLeft = false;
				}
				if (action == -4) {
					steerRight = false;
				}
				if (action == -1) {
					zoomIn = false;
				}
				if (action == -2) {
					zoomOut = false;
				}
				if (keyCode == 53) {
					autoCenter = false;
				}
				if (action == -6) {
					cameraDown = false;
				}
				if (action == -7) {
					cameraUp = false;
				}
				break;
		}
	}
	
	// Fixed-point test whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4)
	private static boolean segmentsIntersect(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4)
	{
		// u and v are positions along each segment with 8 fractional bits, 0..256 meaning start to
		// end: (0,0)-(2,0) against (1,-1)-(1,1) gives denom 4, u = 512 / 4 = 128 and v = 128, so
		// the segments cross.
		long dx1 = x2 - x1;
		long dy1 = y2 - y1;
		long dx2 = x4 - x3;
		long dy2 = y4 - y3;
		long denom;
		// Parallel or degenerate segments never count as crossing.
		if ((denom = dx1 * dy2 - dy1 * dx2) == 0L) {
			return false;
		}
		long ox = x3 - x1;
		long oy = y3 - y1;
		long u;
		// u is the parameter along the first segment; outside 0..256 the crossing lies beyond its
		// ends.
		if ((u = (ox * dy2 - oy * dx2 << 8) / denom) < 0L || u > 256L) {
			return false;
		}
		long v;
		// v is the parameter along the second segment.
		if ((v = (ox * dy1 - oy * dx1 << 8) / denom) < 0L || v > 256L) {
			return false;
		}
		return true;
	}
	
	public final void onKey(int menuId, int result)
	{
		// For menu id 1, a result of 0 drops the ghost, stops music and sends action 155 to the
		// canvas.
		switch (menuId) {
			case 1:
				if (result == 0) {
					ghostX = null;
					MusicCanvas.stopMusic();
					Main.canvas.onTouch(null, 155, -1);
				}
				break;
		}
		// Always clears the active menu flag, so update resumes the race path.
		MenuItem.menuActive = false;
	}
	
	public final void onTouch(MenuItem menu, int action, int data)
	{
		// Actions 1 and 2 cycle through 5 levels; adding 5 before subtracting keeps the index
		// non-negative, so level 0 goes back to 4.
		switch (action) {
			case 1:
				int next;
				loadLevel(next = (levelIndex + 1) % 5);
				return;
			case 2:
				int prev;
				loadLevel(prev = (levelIndex + 5 - 1) % 5);
				return;
			case 3:
				// Forwards the values saved by openRaceMenu.
				if (savedListener != null) {
					savedListener.onTouch(null, savedArg1, savedArg2);
				}
				break;
			case 4:
				menuOpen = false;
				return;
			// Closes the pause menu and shows a prompt with id 1 for Main.engine; onKey handles
			// menu id 1.
			case 5:
				menuOpen = false;
				MenuItem.showText(GameCanvas2.texts[159], 200, 122, false, 1, Main.engine);
				return;
		}
	}
}
