/*
 * Runs the game's screen flow on a 240x320 canvas. initGame loads the font, the app properties and
 * saved records, then finds the language resources present, fills texts and shows screen 1. A
 * thread started by startLoop calls run, which updates the current screen about every 50 ms and
 * repaints it through paint. Key presses are remapped and sent to the text box, the race or the
 * current menu according to currentScreen. Menu actions come back through onTouch, which mostly
 * starts GameSession requests or switches screens. All shared state is held in static fields, so
 * each class reads currentScreen, texts and the splash flags directly.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Main canvas class; owns splash screen, language text loading, and input routing. */
public final class GameCanvas2 extends MusicCanvas implements Runnable, EventListener {
    /**
     * Stamped at the start of each loop iteration in run; the previous stamp moves to
     * previousFrameTime and their difference becomes frameDeltaTime.
     */
    public static long frameStartTime;
    public static long previousFrameTime;
    /**
     * Milliseconds between the starts of two frames, sleep included; screen 4's update uses it up
     * in 100 ms steps and changes it as it goes.
     */
    public static long frameDeltaTime;

    /**
     * Selects the update branch, the paint branch and the key routing. It is -1 until initGame
     * sets screen 1, and no branch matches -1, so nothing is drawn before then.
     */
    public static int currentScreen = -1;
    /**
     * When true, run's loop ends after its current frame without destroying the app; resume clears
     * it and starts a new thread.
     */
    public static boolean paused = false;
    /**
     * When true, run's loop ends and run then calls destroyApp.
     */
    public static boolean exitRequested = false;
    /**
     * Replaced on every startLoop call; resume joins the old one before making the next.
     */
    private Thread loopThread;

    /**
     * 202 text entries, replaced together by loadLanguage and indexed by fixed numbers in
     * paintScreen and onTouch.
     */
    public static byte[][] texts = new byte[202][];

    /**
     * Set to null when the splash countdown ends, so the image is no longer referenced.
     */
    public static Image splashImage;
    /**
     * Set by the first paint of screen 2 before loading. The next update then starts loading, so
     * the splash is on screen before that work begins.
     */
    public static boolean splashShown = false;
    /**
     * Guards startGameSession so it runs once, and switches screen 2's paint from the splash to
     * the loading bar.
     */
    public static boolean gameStarted = false;
    /**
     * Denominator of the loading bar. With loadProgress at 66 the fill is 66 * 176 / 132 = 88
     * pixels, half of the 176-pixel inner width.
     */
    public static int loadTotal = 132;
    public static int loadProgress = 0;
    /**
     * Milliseconds left on the splash, reduced by each frame's delta. A key press sets it to 0,
     * and the next frame's subtraction takes it below zero.
     */
    public static long splashTimeout = 3000L;

    /**
     * Each URL is read from the application properties in initGame and stays null if the property
     * is missing or the read throws.
     */
    public static String sendToFriendUrl = null;
    public static String moreGamesUrl = null;
    public static String portalUrl = null;

    /**
     * Six display names, as many as languageDirs, stored as raw bytes for BitmapFont.
     */
    public static byte[][] languageNames = {
        { 68, 101, 117, 116, 115, 99, 104 },
        { 69, 110, 103, 108, 105, 115, 104 },
        { 69, 115, 112, 97, -15, 111, 108 },
        { 70, 114, 97, 110, -25, 97, 105, 115 },
        { 83, 118, 101, 110, 115, 107, 97 },
        { 73, 116, 97, 108, 105, 97, 110, 111 }
    };
    /**
     * Resource paths probed by detectLanguages. Each resource holds 202 entries, each a short
     * length followed by that many bytes.
     */
    public static String[] languageDirs = { "/deutsch", "/english", "/espanol", "/francais", "/svenska", "/italiano" };
    /**
     * Maps a slot number to an index into languageDirs. Only the first availableCount slots are
     * filled.
     */
    public static byte[] availableLanguages = new byte[6];
    public static byte availableCount = 0;

    /**
     * The order matters: the font must be ready before any text is drawn, the records hold the
     * saved slot, and detectLanguages must fill the slot table before loadLanguage reads it.
     */
    public final void initGame() {
        // Allocates the font table, then opens the font resource, loads font 0 from it and closes
        // it. openResource and closeResource bracket the load.
        BitmapFont.init(4);
        Util.openResource("/font");
        BitmapFont.loadFont(0, -1);
        Util.closeResource();

        // Each property read has its own try, so one failure leaves only that URL null and the
        // others are still read.
        try { sendToFriendUrl = ((MIDlet) Main.instance).getAppProperty("SendToFriendURL"); } catch (Exception e) { }
        try { moreGamesUrl = ((MIDlet) Main.instance).getAppProperty("GetMoreGamesURL"); } catch (Exception e) { }
        try { portalUrl = ((MIDlet) Main.instance).getAppProperty("PortalURL"); } catch (Exception e) { }

        BitmapFont.select(0);
        // Records are loaded first because languageSlot[0] holds the saved language slot.
        SaveData.loadRecords();
        detectLanguages();
        loadLanguage(SaveData.languageSlot[0]);

        // Loaded only when absent, so another initGame call does not load it again.
        if (splashImage == null) {
            splashImage = Util.loadImage("/splash.png");
        }

        // Shows the first prompt screen, whose keys are handled in keyPressed case 1.
        setScreen(1);
    }

    /**
     * Reached only from screen 2's update. It sets gameStarted first, so later frames skip this
     * call and paint the loading bar instead of the splash.
     */
    private static void startGameSession() {
        gameStarted = true;

        GameSession.buildUi();
        MenuItem.loadImages();
        GameSession.startSession();
        RaceGame.loadImages();
    }

    /**
     * Layout uses fixed 240x320 coordinates, so size changes are ignored.
     */
    public final void sizeChanged(int width, int height) {
    }

    /**
     * A new Thread is made on each call. The repaint queues the first frame.
     */
    public final void startLoop() {
        loopThread = new Thread(this);
        loopThread.start();
        repaint();
    }

    /**
     * Must follow a pause: if paused is still false and no exit was asked for, the old loop keeps
     * running and join does not return.
     */
    public final void resume() {
        // The paused loop ends its frame before the fresh one starts.
        try { loopThread.join(); } catch (Exception e) { }
        paused = false;
        startLoop();
    }

    /**
     * Draws a 180-pixel frame at x 30, one third of a font height tall, above the bottom text
     * line. For a 12-pixel font, barHeight is 4 and topY is 320 - 4 - 18 = 298.
     */
    private static void drawLoadingBar(Graphics graphics) {
        int barHeight = BitmapFont.height / 3;
        int topY = 320 - barHeight - BitmapFont.height * 3 / 2;
        graphics.setColor(6031390);
        graphics.fillRect(30, topY, 180, barHeight);
        graphics.setColor(0);
        graphics.drawRect(30, topY, 180, barHeight);
        // The fill starts one pixel inside the frame, and its width scales loadProgress onto 176
        // pixels.
        Util.drawBox(graphics, 31, topY + 1, loadProgress * 176 / loadTotal, barHeight - 1, 15122971, 16777056, 15122971, 11973131);
    }

    /**
     * serviceRepaints paints at once. A caller that is busy on the loop thread would otherwise
     * hold back the queued repaint until it returns.
     */
    public static void requestRepaint() {
        loadProgress++;
        Main.canvas.repaint();
        Main.canvas.serviceRepaints();
    }

    /**
     * A resource counts as present when getResourceAsStream returns non-null. Indexes go into
     * consecutive slots, so if only /english and /francais exist, the slots begin {1, 3} and
     * availableCount is 2.
     */
    private static void detectLanguages() {
        availableCount = 0;
        for (byte index = 0; index < 6; index = (byte) (index + 1)) {
            InputStream stream = Main.instance.getClass().getResourceAsStream(languageDirs[index]);
            if (stream != null) {
                availableLanguages[availableCount++] = index;
                try { stream.close(); } catch (Exception e) { }
            }
        }
        System.gc();
    }

    /**
     * slot indexes availableLanguages, not languageDirs; the choice in case 11 of onTouch passes a
     * slot too.
     */
    private static void loadLanguage(int slot) {
        byte languageIndex = availableLanguages[slot];
        // Any exception, including a missing resource, is swallowed. texts then keeps whatever
        // entries were assigned before it.
        try {
            DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream(languageDirs[languageIndex]));
            for (int index = 0; index < 202; index++) {
                // Each entry is a two-byte big-endian length read by readShort, followed by
                // readFully filling exactly that many bytes.
                short length = stream.readShort();
                texts[index] = new byte[length];
                stream.readFully(texts[index]);
            }
            stream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Frame loop. Every error inside an iteration is caught and discarded, so one failing frame
     * does not stop the loop.
     */
    public final void run() {
        frameStartTime = System.currentTimeMillis();

        do {
            try {
                previousFrameTime = frameStartTime;
                frameStartTime = System.currentTimeMillis();
                frameDeltaTime = frameStartTime - previousFrameTime;

                // Aims for a 50 ms frame with at least 20 ms of sleep. A 10 ms delta sleeps 40 ms;
                // a 35 ms or longer delta is clamped to 20 ms.
                long sleepTime = 50L - frameDeltaTime;
                if (sleepTime < 20L) {
                    sleepTime = 20L;
                }
                Util.sleepMillis(sleepTime);

                GameSession.retryIfDue();

                updateScreen(currentScreen);

                // Keeps repainting while the text box is open with its scroll flag set.
                if (MenuItem.menuActive && MenuItem.cbShowScroll) {
                    repaint();
                }
                // 900 ms after the last key, hasTyped is cleared and the repaint removes the key
                // hint that paintScreen draws while it is set.
                if (MenuItem.hasTyped && Util.lastKeyTime + 900L < frameStartTime) {
                    MenuItem.hasTyped = false;
                    repaint();
                }

                serviceRepaints();
            } catch (Throwable throwable) {
            }
        } while (!paused && !exitRequested);

        // Only the exit flag destroys the app; a pause simply lets the thread end.
        if (exitRequested) {
            Main.instance.destroyApp(true);
        }
    }

    /**
     * Advances the state of the given screen by frameDeltaTime. Screens with no case do nothing.
     */
    private static void updateScreen(int screenId) {
        switch (screenId) {
            // Splash and loading. Loading runs inside this frame, so its time falls into the next
            // frame's delta. If it takes more than 3000 ms, that single delta ends the countdown.
            case 2:
                if (splashShown && !gameStarted) {
                    startGameSession();
                }
                splashTimeout -= frameDeltaTime;
                if (splashTimeout < 0L) {
                    // openMenu sets screen 5, so this case is not reached again.
                    openMenu(RaceGame.mainMenu);
                    splashImage = null;
                }
                Main.canvas.repaint();
                return;
            // Steps the race in pieces of at most 100 ms. A 250 ms delta runs 100, 100, then 50.
            case 4:
                while (frameDeltaTime > 100L) {
                    RaceGame.update(100L);
                    frameDeltaTime -= 100L;
                }
                RaceGame.update(frameDeltaTime);
                break;
            // The menu's ii[0] picks its row in typeConfig. Only types whose entry 3 is non-zero
            // repaint every frame.
            case 5:
            case 100:
                if (MenuItem.currentMenu == null) {
                    break;
                }
                MenuItem.currentMenu.animate(frameDeltaTime);
                int[] layout = MenuItem.typeConfig[MenuItem.currentMenu.ii[0]];
                if (layout[3] != 0) {
                    Main.canvas.repaint();
                }
                return;
            case 1000:
                return;
            default:
                break;
        }
    }

    /**
     * Switches to full-screen mode on every paint before drawing the current screen.
     */
    public final void paint(Graphics graphics) {
        enterFullScreen();
        paintScreen(graphics, currentScreen);
    }

    /**
     * Draws the given screen, then overlays the key hint and the text box, in that order, on top
     * of any screen.
     */
    private static void paintScreen(Graphics graphics, int screenId) {
        switch (screenId) {
            // White page with one text centered (anchor HCENTER|TOP) and two on the bottom line,
            // one left-anchored at x 5 and one right-anchored at x 235.
            case 1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                BitmapFont.drawText(graphics, texts[29], 120, 160, 17);
                BitmapFont.drawText(graphics, texts[122], 5, 320 - BitmapFont.height * 3 / 2, 20);
                BitmapFont.drawText(graphics, texts[200], 235, 320 - BitmapFont.height * 3 / 2, 24);
                break;
            // The splash is drawn with anchor HCENTER|BOTTOM at the bottom center.
            case 2:
                if (splashImage != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(splashImage, 120, 320, 33);
                }
                if (gameStarted) {
                    drawLoadingBar(graphics);
                } else {
                    if (splashImage == null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    // Marking the splash as painted lets the next update start loading, so the
                    // image is on screen first.
                    splashShown = true;
                }
                break;
            case 4:
                RaceGame.paint(graphics);
                break;
            case 5:
            case 100:
                if (MenuItem.currentMenu != null) {
                    // Type 0 menus draw themselves over the full screen, with their bounds reset
                    // on each paint. Other types are drawn by RaceGame with the menu's oo[0]
                    // bytes.
                    if (MenuItem.currentMenu.ii[0] == 0) {
                        MenuItem.currentMenu.setBounds(0, 0, 240, 320);
                        MenuItem.currentMenu.paint(graphics);
                    } else {
                        RaceGame.paintMenu(graphics, MenuItem.currentMenu, (byte[]) MenuItem.currentMenu.oo[0]);
                    }
                }
                break;
            case 6:
                RaceGame.paintMenu(graphics, null, null);
                break;
            default:
                break;
        }

        if (MenuItem.hasTyped) {
            Util.drawKeyHint(graphics, MenuItem.textcursorx, MenuItem.textcursory);
        }

        if (MenuItem.menuActive) {
            MenuItem.paintTextBox(graphics);
        }
    }

    /** Routes menu actions to their handlers. */
    public final void onTouch(MenuItem menu, int action, int value) {
        // The menu is hidden before any action runs. Most cases set GameSession fields and then
        // call startRequest with this canvas as listener.
        MenuItem.menuVisible = false;
        switch (action) {
            // Sets RaceGame's own screen 2, then switches the canvas to the race screen 4.
            case 1:
                RaceGame.setScreen(2);
                setScreen(4);
                break;
            case 2:
                setScreen(6);
                // Picks texts[61 + value], so value 3 shows texts[64]. Its event 5 is the onKey
                // case that sets currentScreen to 5.
                MenuItem.showText(texts[61 + value], 22, -1, false, 5, Main.canvas);
                break;
            case 3:
                // Event 1 is the onKey case that calls destroyApp when keyCode is 0.
                MenuItem.showText(texts[159], 200, 122, false, 1, this);
                break;
            case 4:
                // The first time through, while soundOn[0] is still 0, value is forced to 0.
                // After that soundOn[0] stays 1.
                if (SaveData.soundOn[0] == 0) {
                    value = 0;
                }
                SaveData.soundOn[0] = 1;
                // value 0 with a non-zero volume starts music, but only on the race screen. A
                // non-zero value with volume 0 stops it. Any other pair just reapplies the stored
                // volume.
                if (value == 0 && SaveData.volume[0] != 0) {
                    if (currentScreen == 4) {
                        playMusic();
                    }
                } else if (value != 0 && SaveData.volume[0] == 0) {
                    stopMusic();
                } else {
                    setVolume(SaveData.volume[0]);
                }
                break;
            case 5:
                // The account name is copied into newName before the request starts.
                Util.copyBytes(SaveData.accountName, SaveData.newName);
                GameSession.startRequest(1, 100, -1, true, (short) 149, 7, -1, this);
                break;
            case 6:
                GameSession.challengeMode = false;
                GameSession.resultOffset = 0;
                GameSession.startRequest(12, 100, -1, true, (short) 41, 7, -1, this);
                break;
            case 7:
                setScreen(value);
                break;
            case 9:
                RaceGame.openRaceMenu(value, -1, this);
                break;
            // Applies the sound setting: off stops music, on restarts it only on the race screen.
            case 10:
                if (SaveData.soundOn[0] == 0) {
                    stopMusic();
                } else if (currentScreen == 4) {
                    playMusic();
                }
                break;
            // The stored slot, texts, UI and menus are all rebuilt, so the menus pick up the new
            // language's entries before the main menu reopens.
            case 11:
                SaveData.languageSlot[0] = value;
                loadLanguage(value);
                GameSession.buildUi();
                RaceGame.initMenus();
                openMenu(RaceGame.mainMenu);
                break;
            case 14:
                GameSession.startRequest(100, 100, -1, true, (short) 135, 7, -1, this);
                break;
            case 15:
                // The menu's oo[0] bytes become the phone number, then action 153 goes back to the
                // HUD menu.
                Util.copyBytes((byte[]) menu.oo[0], SaveData.phoneNumber);
                onTouch(null, 153, -1);
                break;
            case 17:
                GameSession.startRequest(0, 100, -1, true, (short) 149, 7, -1, this);
                break;
            case 18:
                GameSession.startRequest(9, 100, -1, true, (short) 40, 7, -1, this);
                break;
            case 19:
                GameSession.startRequest(6, 100, -1, true, (short) 149, 7, -1, this);
                break;
            case 20:
                GameSession.startRequest(5, -1, -1, true, (short) 27, 18, -1, this);
                break;
            case 21:
                GameSession.mode = 10;
                GameSession.resultOffset = 0;
                GameSession.startRequest(14, 100, -1, true, (short) 149, 7, -1, this);
                break;
            case 22:
                // The passwords are trimmed and lowercased before comparing. A mismatch shows
                // texts[199] and sends no request.
                if (!new String(SaveData.savedPassword).trim().toLowerCase().equals(new String(SaveData.renamePassword).trim().toLowerCase())) {
                    MenuItem.showText(texts[199], 128, -1, false, -1, null);
                } else {
                    GameSession.startRequest(2, -1, -1, true, (short) 149, -1, -1, this);
                }
                break;
            case 23:
                // Here the comparison is lowercase only, without trimming.
                if (!new String(SaveData.savedPassword).toLowerCase().equals(new String(SaveData.currentPassword).toLowerCase())) {
                    MenuItem.showText(texts[199], 128, -1, false, -1, null);
                } else {
                    GameSession.startRequest(3, -1, -1, true, (short) 149, -1, -1, this);
                }
                break;
            case 24:
                GameSession.modeByte = 1;
                GameSession.resultOffset = 0;
                GameSession.startRequest(10, 100, -1, true, (short) 149, 7, -1, this);
                break;
            case 25:
                GameSession.resultOffset = 0;
                GameSession.modeByte = 0;
                GameSession.startRequest(4, 100, -1, true, (short) 149, 7, -1, this);
                break;
            case 26:
                GameSession.subMode = 3;
                GameSession.syncPayloadFirst = null;
                GameSession.syncPayloadSecond = null;
                GameSession.startRequest(13, -1, -1, true, (short) 149, -1, -1, this);
                break;
            case 27:
                GameSession.startRequest(18, -1, -1, true, (short) 149, 24, -1, this);
                break;
            case 28:
                GameSession.subMode = GameSession.selectedRow != null ? (byte) 2 : (byte) 1;
                GameSession.syncPayloadFirst = SaveData.messageText;
                GameSession.syncPayloadSecond = SaveData.messageSubject;
                GameSession.startRequest(13, -1, -1, true, (short) 149, -1, -1, this);
                break;
            case 29:
                // A finished race goes through action 50; otherwise action 9 opens race menu 1.
                if (RaceGame.raceFinished) {
                    onTouch(null, 50, -1);
                } else {
                    onTouch(null, 9, 1);
                }
                break;
            case 30:
                GameSession.rewardType = (byte) value;
                GameSession.rewardTo = GameSession.playerId;
                // With no selected item, rewardFrom is 0.
                GameSession.rewardFrom = GameSession.selectedItem != null ? GameSession.selectedItem.ii[0] : 0;
                GameSession.startRequest(7, -1, -1, true, (short) 149, 18, -1, this);
                break;
            case 31:
                break;
            case 32:
                GameSession.startRequest(50, -1, -1, true, (short) 149, 155, -1, this);
                break;
            case 33:
                MenuItem.reset();
                GameSession.challengeMode = false;
                GameSession.sendProfile = true;
                GameSession.resultOffset = 0;
                GameSession.startRequest(11, 100, -1, true, (short) 193, 7, 155, Main.canvas);
                break;
            case 35:
                // With pageSize 10 and resultCount 25, moving forward from 20 gives 30, which is
                // pulled back to 15. A result below 0 becomes 0.
                GameSession.resultOffset += GameSession.pageSize * value;
                if (GameSession.resultOffset >= GameSession.resultCount) {
                    GameSession.resultOffset = GameSession.resultCount - GameSession.pageSize;
                }
                if (GameSession.resultOffset < 0) {
                    GameSession.resultOffset = 0;
                }
                GameSession.startRequest(GameSession.lastScreen, -1, -1, true, GameSession.waitTextId, 49, -1, this);
                break;
            case 36:
                GameSession.resultOffset = 0;
                GameSession.challengeNumber = 0;
                GameSession.startRequest(16, 100, -1, true, (short) 149, 7, -1, this);
                break;
            case 37:
                // Category type 4 requests a reward from the category's ii[3]. Every other type
                // starts request 17.
                if (GameSession.selectedCategory.ii[0] == 4) {
                    GameSession.rewardType = 0;
                    GameSession.rewardFrom = GameSession.selectedCategory.ii[3];
                    GameSession.rewardTo = GameSession.playerId;
                    GameSession.startRequest(7, -1, -1, true, (short) 149, -1, -1, this);
                } else {
                    GameSession.startRequest(17, -1, -1, true, (short) 149, -1, -1, this);
                }
                break;
            case 38:
                // Leading zeros are trimmed before parsing. A result of -1 shows texts[168]
                // instead of sending a request.
                GameSession.challengeNumber = GameSession.parseChallengeCode(Util.trimZeros(SaveData.challengeCode));
                if (GameSession.challengeNumber == -1) {
                    MenuItem.showText(texts[168], 128, -1, false, -1, null);
                } else {
                    GameSession.startRequest(16, 100, -1, true, (short) 149, 7, -1, this);
                }
                break;
            case 39:
                GameSession.resultOffset = 0;
                GameSession.challengeMode = true;
                GameSession.firstChoice[0] = 0;
                GameSession.secondChoice[0] = 0;
                GameSession.saveMode = 2;
                GameSession.startRequest(12, -1, -1, true, (short) 149, -1, -1, this);
                break;
            case 40:
                GameSession.subMode = 4;
                GameSession.syncPayloadFirst = null;
                GameSession.syncPayloadSecond = (byte[]) GameSession.selectedRow.oo[0];
                GameSession.startRequest(13, -1, -1, true, (short) 149, -1, -1, this);
                break;
            case 41:
                GameSession.startRequest(8, -1, -1, true, (short) 149, 18, -1, this);
                break;
            case 42:
                GameSession.mode = 2;
                GameSession.resultOffset = 0;
                GameSession.startRequest(14, 100, -1, true, (short) 149, 7, -1, this);
                break;
            case 43:
                GameSession.startRequest(19, -1, -1, true, (short) 149, 155, -1, this);
                break;
            case 44:
                // All three flags are cleared first, and value 0, 1 or 2 sets one of them. Any
                // other value leaves all three cleared.
                SaveData.hideResults[0] = SaveData.showResultsToAll[0] = SaveData.showResultsToFriends[0] = 0;
                if (value == 0) {
                    SaveData.hideResults[0] = 1;
                } else if (value == 1) {
                    SaveData.showResultsToAll[0] = 1;
                } else if (value == 2) {
                    SaveData.showResultsToFriends[0] = 1;
                }
                break;
            case 45:
                GameSession.modeByte = 0;
                GameSession.resultOffset = 0;
                GameSession.startRequest(10, 100, -1, true, (short) 149, 7, -1, this);
                break;
            case 46:
                // Cases 46, 47 and 52 only choose saveMode, then reuse action 6's request.
                GameSession.saveMode = 1;
                onTouch(null, 6, -1);
                break;
            case 47:
                GameSession.saveMode = 0;
                onTouch(null, 6, -1);
                break;
            case 48:
                MenuItem.showText(texts[134], 200, 122, false, 3, this);
                break;
            case 49:
                // Restores the session's current view as the active menu.
                MenuItem.currentMenu = GameSession.currentView;
                break;
            case 50:
                GameSession.startRequest(19, -1, -1, true, (short) 149, -1, -1, this);
                break;
            case 51:
                GameSession.challengeMode = false;
                GameSession.secondChoice[0] = 0;
                GameSession.saveMode = 2;
                GameSession.resultOffset = 0;
                GameSession.startRequest(12, 100, -1, true, (short) 41, 7, -1, this);
                break;
            case 52:
                GameSession.saveMode = 10;
                onTouch(null, 6, -1);
                break;
            case 153:
                MenuItem.back(GameSession.hudMenu);
                break;
            case 155:
                // Clears the finished flag and session state before any menu reopens.
                RaceGame.raceFinished = false;
                GameSession.resetState();
                // Player id 0 returns to the main menu. Any other id reopens the HUD menu.
                if (GameSession.playerId == 0) {
                    openMenu(RaceGame.mainMenu);
                } else {
                    openMenu(GameSession.hudMenu);
                }
                break;
            case 157:
                GameSession.startRequest(60, -1, -1, true, (short) 149, 155, -1, this);
                break;
            case 158:
                MenuItem.showText(texts[134], 200, 122, false, 4, this);
                break;
            // Clears the finished flag and returns to the main menu without resetting the session.
            case 500:
                RaceGame.raceFinished = false;
                openMenu(RaceGame.mainMenu);
                break;
        }
    }

    /**
     * Handles dialog events; keyCode 0 runs the event's action. The text box is marked inactive
     * after every event.
     */
    public final void onKey(int event, int keyCode) {
        switch (event) {
            case 1:
                if (keyCode == 0) {
                    Main.instance.destroyApp(true);
                }
                break;
            case 2:
                if (keyCode == 0) {
                    onTouch(null, 1, -1);
                }
                break;
            case 3:
                if (keyCode == 0) {
                    openUrl(moreGamesUrl);
                }
                break;
            case 4:
                if (keyCode == 0) {
                    openUrl(portalUrl);
                }
                break;
            case 5:
                // Sets the screen directly, without the repaint that setScreen adds.
                currentScreen = 5;
                break;
        }
        MenuItem.menuActive = false;
    }

    /**
     * For screen 100, a null current view or one of type 1 goes through action 155 and returns, so
     * currentScreen is then set by openMenu rather than here.
     */
    public static void setScreen(int screen) {
        switch (screen) {
            case 100:
                if (GameSession.currentView == null || GameSession.currentView.ii[0] == 1) {
                    Main.canvas.onTouch(null, 155, -1);
                    return;
                }
                MenuItem.enter(GameSession.currentView);
                break;
        }
        currentScreen = screen;
        Main.canvas.repaint();
    }

    public static void openMenu(MenuItem menu) {
        // The menu state is reset before opening. showMenu opens without resetting.
        MenuItem.reset();
        showMenu(menu);
    }

    /**
     * Enters the given menu without resetting state, then switches to the menu screen 5.
     */
    public static void showMenu(MenuItem menu) {
        MenuItem.enter(menu);
        setScreen(5);
    }

    /** Maps keypad and device-specific key codes onto the soft/direction codes used by the game. */
    private static int mapKeyCode(int keyCode) {
        // Keypad codes become game codes: '#' and '5' give -5, '1' -6, '2' -1, '3' -7, '4' -3, '6'
        // -4 and '8' -2. The four large codes also give -5, and every other code, including
        // negative soft-key codes, passes through unchanged.
        switch (keyCode) {
            case 35:
                return -5;
            case 49:
                return -6;
            case 50:
                return -1;
            case 51:
                return -7;
            case 52:
                return -3;
            case 53:
            case 2147483410:
            case 2147483411:
            case 2147483412:
            case 2147483524:
                return -5;
            case 54:
                return -4;
            case 56:
                return -2;
            default:
                return keyCode;
        }
    }

    /**
     * An open text box takes every key first. Otherwise the key goes to the current screen, and a
     * repaint follows.
     */
    public final void keyPressed(int keyCode) {
        int mappedKey = mapKeyCode(keyCode);
        if (MenuItem.menuActive) {
            MenuItem.handleKey(mappedKey);
            repaint();
            return;
        }
        switch (currentScreen) {
            case 1:
                // -6 or -3 goes on to the splash without touching the sound setting.
                if (mappedKey == -6 || mappedKey == -3) {
                    setScreen(2);
                } else if (mappedKey == -7 || mappedKey == -4) {
                    // Choosing -7 or -4 on the first screen sets soundOn[0] to 1 before
                    // continuing. The other choice leaves it unchanged.
                    SaveData.soundOn[0] = 1;
                    setScreen(2);
                }
                break;
            case 2:
                // Any key ends the splash on the next frame.
                splashTimeout = 0L;
                break;
            case 4:
                // The race gets both the raw and the mapped code.
                RaceGame.keyPressed(keyCode, mappedKey);
                break;
            case 5:
            case 100:
                MenuItem.currentMenu.onKey(keyCode, mappedKey);
                break;
        }
        repaint();
    }

    /**
     * Releases are ignored while the text box is open and are used only on the race screen.
     */
    public final void keyReleased(int keyCode) {
        if (MenuItem.menuActive) {
            return;
        }
        int mappedKey = mapKeyCode(keyCode);
        switch (currentScreen) {
            case 4:
                RaceGame.keyReleased(keyCode, mappedKey);
                break;
        }
    }

    /**
     * Nothing is paused here when the canvas is hidden.
     */
    public final void hideNotify() {
    }

    /**
     * Redraws the current screen when the canvas becomes visible again.
     */
    public final void showNotify() {
        repaint();
    }

    /**
     * Pointer input is ignored. Only keys drive the game, and menu actions arrive through onTouch.
     */
    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }
}
