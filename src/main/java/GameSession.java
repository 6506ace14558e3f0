/*
 * Runs the game's online client. UI code calls startRequest, which records a command and its
 * follow-up callbacks in static fields and marks it pending. The worker thread started by
 * startSession then runs it: runCommand builds a packet with beginPacket and a send method,
 * postRequest POSTs it, and readResponse parses tagged records into menus and session state.
 * dispatchResult acts only while state is still -1, so an earlier handleResponse or showError
 * (state 0) or a timeout from the public retryIfDue (state -2) suppresses it. The readers parent
 * their result menus on panels that buildUi creates.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class GameSession implements Runnable, EventListener {

  /**
   * Response stream of the current connection. readResponse opens it, and its record loop reads
   * through this field rather than a parameter, which is why readProfile restores it after a
   * nested request.
   */
  private static DataInputStream inputStream;

  /**
   * HTTP connection of the request in flight; each postRequest replaces it and closeConnections
   * releases it.
   */
  private static HttpConnection connection;

  private static DataInputStream responseStream;

  /**
   * Output side of the connection, to which postRequest writes the framed packet.
   */
  private static DataOutputStream requestStream;

  /**
   * Collects the packet body before it is framed; beginPacket and queueRequest reset it so each
   * request starts empty. startSession creates it, and before that busy is false, so queueRequest
   * never reaches resetBuffer.
   */
  private static ByteArrayOutputStream requestBuffer;

  private static DataOutputStream requestWriter;

  /**
   * Time on the GameCanvas2.frameStartTime clock after which retryIfDue fails the request. Each
   * round trip sets it to frameStartTime plus 20000.
   */
  private static long timeoutDeadline;

  /**
   * Request lifecycle: 1 after startSession or a successful dispatch, -1 while a request is queued
   * or running, 0 once showError or handleResponse has taken over, -2 after retryIfDue timed it
   * out.
   */
  public static byte state;

  /**
   * True when a new request may be queued. queueRequest clears it and the worker sets it again
   * once runCommand returns or throws, so a request made in between only shows a notice.
   */
  public static boolean busy;

  /**
   * Handoff from queueRequest to the worker loop, which clears it before running the command.
   * retryIfDue also clears it, so a timed-out request the worker has not yet picked up is never
   * sent.
   */
  public static boolean pending;

  /**
   * Command number dispatched by runCommand; the readers and result handlers branch on it, and a
   * nested runCommand, as in readProfile, overwrites it.
   */
  public static int screenId;

  /**
   * Command deferred by readAlert on code 4, or -1 for none; the next profile record re-runs it
   * and resets this to -1.
   */
  public static int nextScreenId;

  /**
   * Receives the follow-up calls: dispatchResult calls onTouch with pendingSubScreen and
   * subScreenId, handleResponse with extraArg and subArg. The readers also pass it to the menus
   * they create.
   */
  public static EventListener handler;

  public static int subScreenId;

  public static int subArg;

  /**
   * Value passed to handler.onTouch after a successful dispatch; -1 skips the call.
   */
  public static int pendingSubScreen;

  /**
   * Value passed to handler.onTouch when handleResponse finishes; -1 skips the call.
   */
  public static int extraArg;

  /**
   * Chooses which showText call queueRequest uses for the wait text; only the true branch passes
   * the session instance.
   */
  public static boolean useAltFlow;

  /**
   * Index into GameCanvas2.texts shown while the request waits; -1 shows nothing.
   */
  public static short waitTextId;

  /**
   * The worker sets it true for every request, and dispatchResult clears MenuItem.menuActive only
   * while it is still true. The ghost dialog, createChallenge and sendRecommendation set it false.
   */
  public static boolean refreshOnEnter;

  public static Thread worker;

  /**
   * Ends the worker loop when true; startSession clears it.
   */
  public static boolean stopped;

  public static GameSession instance;

  /**
   * Menu built from the latest response. queueRequest sets it to null, so a request whose reply
   * builds no list leaves it null.
   */
  public static MenuItem currentView;

  /**
   * Server URL, the first token of the MISCONNECT property read in startSession.
   */
  private static String serverUrl;

  /**
   * Written into every packet header.
   */
  private static short clientId;

  private static short clientVersion;

  private static short sessionKey;

  /**
   * Token from the last profile record, written into every packet header. It is empty before the
   * first profile, and is cleared by a new-account request and by a code-4 alert.
   */
  private static String sessionId;

  /**
   * Written into each packet header. dispatchResult increments it before its state check, so it
   * advances for every command that returns without throwing, whatever the outcome.
   */
  private static short sequence;

  public static int playerId;

  public static int newMessages;

  public static int friendRequests;

  public static int newChallenges;

  /**
   * Timestamp from the profile record; list entries with a later time get showIcon set.
   */
  public static long lastVisit;

  /**
   * Set by a readNumber record during challenge commands. sendResult sends it, and createChallenge
   * treats 0 as no id received.
   */
  public static int challengeId;

  public static int challengeNumber;

  public static boolean sendProfile;

  /**
   * Selects the id writeLeaderboardView sends: 2 the group, 1 the item, 10 the player, anything
   * else the selected row.
   */
  public static byte saveMode;

  /**
   * One-element arrays handed to rootMenu's two choice items; writeLeaderboardView sends element 0
   * of each, secondChoice first.
   */
  public static int[] secondChoice = new int[]{0};

  public static int[] firstChoice = new int[]{0};

  public static short flagShort;

  public static boolean challengeMode;

  public static int resultOffset;

  /**
   * Page length sent with list requests, 20 by default. resultOffset is the paging start and
   * resultCount the trailing count the server sends after each list.
   */
  public static int pageSize;

  public static int resultCount;

  /**
   * Command that produced currentView; readLeaderboard records a result upload (11) as the
   * leaderboard command 12.
   */
  public static int lastScreen;

  public static byte modeByte;

  public static byte rewardType;

  public static int rewardTo;

  public static int rewardFrom;

  public static byte mode;

  public static byte subMode;

  /**
   * Three payloads sent by sendMessage in first, second, third order; a null one goes out as
   * length 0.
   */
  public static byte[] syncPayloadSecond;

  public static byte[] syncPayloadFirst;

  public static byte[] syncPayloadThird;

  /**
   * Kind-100 news entries waiting to be shown. showNextMessage takes from the end, so the last one
   * queued appears first.
   */
  public static Vector pendingItems;

  public static MenuItem mainMenu;

  public static MenuItem selectedItem;

  public static MenuItem selectedRow;

  public static MenuItem selectedGroup;

  public static MenuItem selectedCategory;

  public static MenuItem helpPanel;

  public static MenuItem tipPanel;

  public static MenuItem rulesPanel;

  public static MenuItem storePanel;

  public static MenuItem shopPanel;

  public static MenuItem rewardPanel;

  public static MenuItem exitPanel;

  public static MenuItem backPanel;

  public static MenuItem listPanelA;

  public static MenuItem listPanelB;

  public static MenuItem hintPanel;

  public static MenuItem hudMenu;

  public static MenuItem settingsMenu;

  public static MenuItem loginMenu;

  public static MenuItem registerMenu;

  public static MenuItem optionsMenu;

  public static MenuItem gameMenu;

  public static MenuItem loadingMenu;

  public static MenuItem formPanel;

  public static MenuItem mapMenu;

  public static MenuItem rootMenu;

  public static MenuItem levelMenu;

  public static MenuItem saveMenu;

  public static MenuItem loadMenu;

  public static MenuItem confirmMenu;

  public static MenuItem rankMenu;

  public static MenuItem slotMenu;

  public static MenuItem infoMenu;

  /**
   * Per-response flags reset by readResponse: an alert record sets hasPayload and cachedBytes, and
   * a record count of zero sets emptyPayload. readResponse uses them to choose handleResponse or
   * showError.
   */
  public static boolean hasPayload;

  public static byte[] cachedBytes;

  public static boolean emptyPayload;

  static {
    // Defaults: no command and no deferred command, profile upload on, page size 20. mode 10 and
    // subMode 1 are the starting selectors for news and message requests.
    timeoutDeadline = 0L;
    busy = false;
    pending = false;
    screenId = -1;
    nextScreenId = -1;
    refreshOnEnter = true;
    stopped = false;
    currentView = null;
    serverUrl = null;
    clientId = 0;
    clientVersion = 0;
    sessionKey = 0;
    sessionId = "";
    sequence = 0;
    challengeId = 0;
    challengeNumber = 0;
    sendProfile = true;
    saveMode = 0;
    flagShort = 0;
    challengeMode = false;
    resultOffset = 0;
    pageSize = 20;
    resultCount = 0;
    modeByte = 0;
    rewardType = 0;
    mode = 10;
    subMode = 1;
    pendingItems = new Vector();

    hasPayload = false;
    cachedBytes = null;
    emptyPayload = false;
  }

  /**
   * Returns paging to the first page and drops the selections the request builders read. Builders
   * that check for null then fall back to playerId or 0.
   */
  public static void resetState() {
    resultOffset = 0;
    selectedRow = null;
    mainMenu = null;
    selectedItem = null;
    selectedGroup = null;
    selectedCategory = null;
  }

  /**
   * Must run before any request. It reads the URL and three integers in order from the MISCONNECT
   * property, creates the packet buffer, marks the session ready (busy true, state 1) and starts
   * the worker thread that runs queued commands.
   */
  public static void startSession() {
    busy = true;
    stopped = false;
    SaveData.loadProperty("MISCONNECT");
    serverUrl = SaveData.nextToken();
    clientId = (short)SaveData.nextInt();
    clientVersion = (short)SaveData.nextInt();
    sessionKey = (short)SaveData.nextInt();
    requestBuffer = new ByteArrayOutputStream();
    requestWriter = new DataOutputStream(requestBuffer);
    state = (byte)1;
    instance = new GameSession();
    worker = new Thread(instance);
    worker.start();
  }

  /**
   * Builds every static menu and panel. Text fields are given the SaveData byte arrays that the
   * send methods later serialise: searchName for searches, accountName and password for login,
   * newName and newPassword for the rename and password screens. Link items chain the menus, so
   * saveMenu, for example, leads to loginMenu and optionsMenu.
   */
  public static void buildUi() {
    registerMenu =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)181,
            null,
            153,
            -1,
            Main.canvas);
    registerMenu.addItem(
        MenuItem.createField(
            (short)114,
            SaveData.searchName,
            (byte)0,
            (byte)SaveData.searchName.length,
            false,
            false,
            -1,
            -1,
            Main.canvas));
    registerMenu.insertItem(
        MenuItem.createIconById((short)181, 25, -1, Main.canvas),
        false,
        0,
        BitmapFont.height / 2,
        20);
    loginMenu =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)180,
            null,
            153,
            -1,
            Main.canvas);
    loginMenu.addItem(
        MenuItem.createField(
            (short)53,
            SaveData.searchName,
            (byte)0,
            (byte)SaveData.searchName.length,
            false,
            false,
            -1,
            -1,
            Main.canvas));
    loginMenu.insertItem(
        MenuItem.createIconById((short)180, 19, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
    formPanel =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)183,
            null,
            153,
            -1,
            Main.canvas);
    formPanel.addItem(
        MenuItem.createField(
            (short)145,
            SaveData.messageText,
            (byte)0,
            (byte)SaveData.messageText.length,
            false,
            false,
            -1,
            -1,
            Main.canvas));
    formPanel.addItem(
        MenuItem.createField(
            (short)144,
            SaveData.messageSubject,
            (byte)0,
            (byte)SaveData.messageSubject.length,
            false,
            false,
            -1,
            -1,
            Main.canvas));
    formPanel.insertItem(
        MenuItem.createIconById((short)183, 28, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
    // Its two choice items hold their selection in firstChoice and secondChoice, which
    // writeLeaderboardView sends with leaderboard requests.
    rootMenu =
        MenuItem.createMenu(
            0,
            (short)22,
            (short)139,
            null,
            -1,
            -1,
            Main.canvas);
    rootMenu.addItem(
        MenuItem.createChoice(
            (short)170,
            new short[]{(short)171, (short)172, (short)174, (short)173, (short)175},
            firstChoice,
            -1,
            -1,
            Main.canvas));
    rootMenu.addItem(
        MenuItem.createChoice(
            (short)176,
            new short[]{(short)177, (short)178, (short)179},
            secondChoice,
            -1,
            -1,
            Main.canvas));
    addFooter(rootMenu, true);
    loadMenu = MenuItem.createMenu(0, (short)22, (short)139, null, -1, -1, Main.canvas);
    addFooter(loadMenu, false);
    slotMenu = MenuItem.createMenu(0, (short)22, (short)139, null, -1, -1, Main.canvas);
    addFooter(slotMenu, false);
    confirmMenu =
        MenuItem.createMenu(
            0,
            (short)22,
            (short)139,
            null,
            -1,
            -1,
            Main.canvas);
    confirmMenu.addItem(MenuItem.createLink((short)183, formPanel, -1, -1, null));
    addFooter(confirmMenu, true);
    levelMenu = MenuItem.createMenu(0, (short)22, (short)139, null, -1, -1, Main.canvas);
    addFooter(levelMenu, false);
    optionsMenu =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)27,
            null,
            153,
            -1,
            Main.canvas);
    // profileName and the three visibility checkboxes here are what sendProfileSettings sends.
    optionsMenu.addItem(
        MenuItem.createField(
            (short)53,
            SaveData.profileName,
            (byte)0,
            (byte)SaveData.searchName.length,
            false,
            false,
            -1,
            -1,
            Main.canvas));
    optionsMenu.addItem(
        MenuItem.createCheckbox((short)154, SaveData.hideResults, 44, 0, Main.canvas));
    optionsMenu.addItem(
        MenuItem.createCheckbox((short)153, SaveData.showResultsToAll, 44, 1, Main.canvas));
    optionsMenu.addItem(
        MenuItem.createCheckbox((short)152, SaveData.showResultsToFriends, 44, 2, Main.canvas));
    optionsMenu.insertItem(
        MenuItem.createIconById((short)27, 20, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
    saveMenu =
        MenuItem.createMenu(
            0,
            (short)22,
            (short)139,
            null,
            -1,
            -1,
            Main.canvas);
    saveMenu.addItem(MenuItem.createLink((short)180, loginMenu, -1, -1, Main.canvas));
    saveMenu.addItem(MenuItem.createLink((short)27, optionsMenu, -1, -1, Main.canvas));
    addFooter(saveMenu, true);
    rankMenu =
        MenuItem.createMenu(
            0,
            (short)22,
            (short)139,
            null,
            -1,
            -1,
            Main.canvas);
    rankMenu.addItem(MenuItem.createLink((short)181, registerMenu, -1, -1, null));
    rankMenu.addItem(MenuItem.createIconById((short)66, 9, 52, Main.canvas));
    addFooter(rankMenu, true);
    infoMenu =
        MenuItem.createMenu(
            0,
            (short)22,
            (short)139,
            null,
            -1,
            -1,
            Main.canvas);
    addFooter(infoMenu, false);
    hintPanel =
        MenuItem.createMenu(0, (short)22, (short)69, null, -1, -1, Main.canvas);
    hintPanel.addItem(MenuItem.createIconById((short)4, 37, -1, Main.canvas));
    helpPanel =
        MenuItem.createMenu(0, (short)22, (short)195, null, -1, -1, Main.canvas);
    helpPanel.addItem(MenuItem.createIconById((short)70, 26, -1, Main.canvas));
    helpPanel.addItem(MenuItem.createIconById((short)66, 9, 47, Main.canvas));
    tipPanel =
        MenuItem.createMenu(0, (short)22, (short)195, null, -1, -1, Main.canvas);
    tipPanel.addItem(MenuItem.createIconById((short)72, 40, -1, Main.canvas));
    tipPanel.addItem(MenuItem.createIconById((short)70, 26, -1, Main.canvas));
    tipPanel.addItem(MenuItem.createIconById((short)66, 9, 47, Main.canvas));
    rulesPanel =
        MenuItem.createMenu(0, (short)22, (short)195, null, -1, -1, Main.canvas);
    rulesPanel.addItem(MenuItem.createIconById((short)10, 29, -1, Main.canvas));
    rulesPanel.addItem(MenuItem.createIconById((short)66, 9, 47, Main.canvas));
    rulesPanel.addItem(MenuItem.createIconById((short)70, 26, -1, Main.canvas));
    storePanel =
        MenuItem.createMenu(0, (short)22, (short)195, null, -1, -1, Main.canvas);
    storePanel.addItem(MenuItem.createIconById((short)10, 29, -1, Main.canvas));
    storePanel.addItem(MenuItem.createIconById((short)66, 9, 47, Main.canvas));
    storePanel.addItem(MenuItem.createLink((short)183, formPanel, -1, -1, null));
    storePanel.addItem(MenuItem.createIconById((short)163, 27, -1, Main.canvas));
    shopPanel =
        MenuItem.createMenu(0, (short)22, (short)195, null, -1, -1, Main.canvas);
    shopPanel.addItem(MenuItem.createIconById((short)72, 40, -1, Main.canvas));
    shopPanel.addItem(MenuItem.createIconById((short)10, 29, -1, Main.canvas));
    shopPanel.addItem(MenuItem.createIconById((short)66, 9, 47, Main.canvas));
    shopPanel.addItem(MenuItem.createLink((short)183, formPanel, -1, -1, null));
    shopPanel.addItem(MenuItem.createIconById((short)163, 27, -1, Main.canvas));
    listPanelA =
        MenuItem.createMenu(
            0,
            (short)22,
            (short)52,
            null,
            -1,
            -1,
            Main.canvas);
    listPanelA.addItem(MenuItem.createIconById((short)74, 30, 0, Main.canvas));
    listPanelB =
        MenuItem.createMenu(
            0,
            (short)22,
            (short)52,
            null,
            -1,
            -1,
            Main.canvas);
    listPanelB.addItem(MenuItem.createIconById((short)89, 45, -1, Main.canvas));
    listPanelB.addItem(MenuItem.createIconById((short)42, 42, -1, Main.canvas));
    listPanelB.addItem(MenuItem.createIconById((short)66, 9, 46, Main.canvas));
    listPanelB.addItem(MenuItem.createIconById((short)71, 24, -1, Main.canvas));
    listPanelB.addItem(MenuItem.createLink((short)73, registerMenu, -1, -1, null));
    listPanelB.addItem(MenuItem.createIconById((short)76, 41, -1, Main.canvas));
    rewardPanel =
        MenuItem.createMenu(0, (short)22, (short)169, null, -1, -1, Main.canvas);
    rewardPanel.addItem(MenuItem.createIconById((short)156, 31, -1, Main.canvas));
    exitPanel = MenuItem.createMenu(0, (short)22, (short)10, null, -1, -1, Main.canvas);
    exitPanel.addItem(MenuItem.createIconById((short)3, 39, -1, Main.canvas));
    backPanel = MenuItem.createMenu(0, (short)22, (short)10, null, -1, -1, Main.canvas);
    backPanel.addItem(MenuItem.createIconById((short)197, 51, -1, Main.canvas));
    // Two field groups: a new name with renamePassword, which dispatchResult uses after command 2,
    // and current plus new password, which it uses after command 3.
    gameMenu =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)195,
            null,
            153,
            -1,
            Main.canvas);
    gameMenu.appendItem(MenuItem.createIconById((short)20, -1, -1, Main.canvas), true);
    gameMenu.insertItem(
        MenuItem.createField(
            (short)119,
            SaveData.newName,
            (byte)2,
            (byte)12,
            false,
            false,
            -1,
            -1,
            null),
        false,
        BitmapFont.height,
        0,
        20);
    gameMenu.insertItem(
        MenuItem.createField(
            (short)140,
            SaveData.renamePassword,
            (byte)4,
            (byte)12,
            true,
            false,
            -1,
            -1,
            null),
        false,
        BitmapFont.height,
        0,
        20);
    gameMenu.insertItem(
        MenuItem.createIconById((short)20, 22, -1, Main.canvas),
        false,
        BitmapFont.height,
        BitmapFont.height / 2,
        20);
    gameMenu.insertItem(
        MenuItem.createIconById((short)21, -1, -1, null), true, 0, BitmapFont.height, 20);
    gameMenu.insertItem(
        MenuItem.createField(
            (short)131,
            SaveData.currentPassword,
            (byte)0,
            (byte)0,
            true,
            false,
            -1,
            -1,
            null),
        false,
        BitmapFont.height,
        0,
        20);
    gameMenu.insertItem(
        MenuItem.createField(
            (short)120,
            SaveData.newPassword,
            (byte)4,
            (byte)12,
            true,
            false,
            -1,
            -1,
            null),
        false,
        BitmapFont.height,
        0,
        20);
    gameMenu.insertItem(
        MenuItem.createIconById((short)21, 23, -1, Main.canvas),
        false,
        BitmapFont.height,
        BitmapFont.height / 2,
        20);
    // Account name and password fields read by sendLogin and sendNewAccount; readAlert makes this
    // the view when the server sends code 4.
    settingsMenu =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)84,
            null,
            153,
            -1,
            Main.canvas);
    settingsMenu.addItem(
        MenuItem.createField(
            (short)114,
            SaveData.accountName,
            (byte)2,
            (byte)12,
            false,
            false,
            -1,
            -1,
            null));
    settingsMenu.addItem(
        MenuItem.createField(
            (short)140,
            SaveData.password,
            (byte)4,
            (byte)12,
            true,
            false,
            -1,
            -1,
            null));
    settingsMenu.insertItem(
        MenuItem.createIconById((short)83, 5, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
    settingsMenu.insertItem(
        MenuItem.createIconById((short)161, 17, -1, Main.canvas),
        false,
        0,
        BitmapFont.height / 2,
        20);
    loadingMenu =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)165,
            null,
            153,
            -1,
            Main.canvas);
    // phoneNumber here is the recipient of sendChallengeSms and sendRecommendation.
    loadingMenu.addItem(
        MenuItem.createField(
            (short)148,
            SaveData.phoneNumber,
            (byte)0,
            (byte)SaveData.phoneNumber.length,
            false,
            true,
            -1,
            -1,
            null));
    loadingMenu.addItem(MenuItem.createIconById((short)146, 14, -1, Main.canvas));
    loadingMenu.insertItem(
        MenuItem.createIconById((short)184, 32, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
    mapMenu =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)165,
            null,
            153,
            -1,
            Main.canvas);
    mapMenu.addItem(
        MenuItem.createField(
            (short)167,
            SaveData.challengeCode,
            (byte)0,
            (byte)SaveData.challengeCode.length,
            false,
            true,
            -1,
            -1,
            null));
    mapMenu.insertItem(
        MenuItem.createIconById((short)48, 38, -1, Main.canvas), false, 0, BitmapFont.height / 2, 20);
  }

  /**
   * Adds the footer of four icon items shared by the list menus. centered only changes the fourth
   * insertItem argument of the first item from 0 to half a font height.
   */
  private static void addFooter(MenuItem menu, boolean centered) {
    menu.insertItem(
        MenuItem.createIconById((short)77, 35, 1, Main.canvas),
        false,
        0,
        centered ? BitmapFont.height / 2 : 0,
        20);
    menu.addItem(MenuItem.createIconById((short)78, 35, -1, Main.canvas));
    menu.addItem(MenuItem.createIconById((short)160, 35, 0, Main.canvas));
    menu.insertItem(
        MenuItem.createIconById((short)86, 155, 0, Main.canvas), false, 0, BitmapFont.height / 2, 20);
  }

  /**
   * Rebuilt for each profile record so the badge flags follow the fresh counts: the messages item
   * shows its icon when there are new messages or friend requests, the challenges item when there
   * are new challenges.
   */
  private static void buildHud() {
    hudMenu = MenuItem.createMenu(0, (short)86, (short)85, null, 500, -1, Main.canvas);
    MenuItem hudIcon = MenuItem.createIconById((short)96, 9, 1, Main.canvas);
    hudMenu.addItem(hudIcon);
    hudIcon = MenuItem.createIconById((short)66, 9, 47, Main.canvas);
    hudMenu.addItem(hudIcon);
    hudIcon = MenuItem.createIconById((short)8, 24, -1, Main.canvas);
    hudMenu.addItem(hudIcon);
    hudIcon = MenuItem.createIconById((short)54, 18, -1, Main.canvas);
    hudMenu.addItem(hudIcon);
    hudIcon = MenuItem.createIconById((short)100, 21, -1, Main.canvas);
    if (newMessages != 0 || friendRequests != 0) {
      hudIcon.showIcon = true;
    }
    hudMenu.addItem(hudIcon);
    hudIcon = MenuItem.createIconById((short)19, 36, -1, Main.canvas);
    if (newChallenges != 0) {
      hudIcon.showIcon = true;
    }
    hudMenu.addItem(hudIcon);
    hudIcon = MenuItem.createLink((short)165, mapMenu, -1, -1, null);
    hudMenu.addItem(hudIcon);
    hudIcon = MenuItem.createLink((short)195, gameMenu, -1, -1, null);
    hudMenu.addItem(hudIcon);
  }

  private static void resetBuffer() {
    requestBuffer.reset();
  }

  /**
   * Hands the request recorded by startRequest to the worker. When busy is false, a request is
   * already queued or running, or startSession has not run, so this one is dropped with a notice.
   * Otherwise it shows the optional wait text, arms the timeout, sets state to -1, and clears the
   * old view and packet before setting pending, which the worker polls.
   */
  private static void queueRequest() {
    if (!busy) {
      MenuItem.showText(GameCanvas2.texts[187], 9, 164, false, 1, instance);
      return;
    } else {
      if (waitTextId != -1) {
        if (useAltFlow) {
          MenuItem.showText(GameCanvas2.texts[waitTextId], 2, -1, true, 2, instance);
        } else {
          MenuItem.showText(GameCanvas2.texts[waitTextId], -1, -1, true, -1, null);
        }
      }
      timeoutDeadline = 20000L + GameCanvas2.frameStartTime;
      state = (byte)-1;
      busy = false;
      currentView = null;
      resetBuffer();
      pending = true;
    }
  }

  /**
   * Entry point for UI code. It records the command, the wait text and the two follow-up
   * callbacks, then queues the request. For example, startRequest(9, s, a, false, -1, p, -1, l)
   * fetches the friends list with no wait text, and on success calls l.onTouch(null, p, s).
   */
  public static void startRequest(
      int screen,
      int subScreen,
      int argValue,
      boolean useAlt,
      short level,
      int pendingSub,
      int extraValue,
      EventListener listener) {
    screenId = screen;
    subScreenId = subScreen;
    subArg = argValue;
    useAltFlow = useAlt;
    waitTextId = level;
    pendingSubScreen = pendingSub;
    extraArg = extraValue;
    handler = listener;
    queueRequest();
  }

  /**
   * Ends the request as failed. state 0 stops a later dispatchResult from acting, and the
   * connection is closed. The text depends on the command: 39 for the leaderboard (12), 147 for
   * contacts (100), 194 otherwise.
   */
  private static void showError() {
    state = 0;
    closeConnections();
    int textIndex = 194;
    switch (screenId) {
        case 12 -> textIndex = 39;
        case 100 -> textIndex = 147;
    }

    MenuItem.showText(GameCanvas2.texts[textIndex], 128, 164, false, 1, instance);
    ((javax.microedition.lcdui.Canvas)Main.canvas).repaint();
  }

  /**
   * Shows a server message, or none when onKey calls it, and ends the request with state 0. While
   * a command is deferred, only the message is shown. The command-1 branch needs hasPayload false,
   * which cannot hold when readResponse calls this, so only the onKey path reaches it.
   */
  private static void handleResponse(byte[] response) {
    state = 0;
    closeConnections();
    if (nextScreenId != -1) {
      MenuItem.showText(response, 128, -1, false, -1, null);
      ((javax.microedition.lcdui.Canvas)Main.canvas).repaint();
    } else {
      if (screenId == 1 && !hasPayload) {
        sessionId = "";
        keepPassword();
      }

      if (response != null) {
        MenuItem.showText(response, 128, -1, false, 3, instance);
      }

      if (extraArg != -1) {
        handler.onTouch(null, extraArg, subArg);
      }

      showNextMessage();
      ((javax.microedition.lcdui.Canvas)Main.canvas).repaint();
    }
  }

  /**
   * Runs after runCommand returns and acts only while state is still -1. A successful rename (2)
   * or password change (3) commits the new value into SaveData and clears the entry fields. Login
   * and new account (0, 1) store the password through keepPassword, and a sent message (13) shows
   * one of two texts chosen by subMode.
   */
  private static void dispatchResult() {
    ++sequence;
    if (state != -1) {
      return;
    }
    state = 1;
    closeConnections();
    if (refreshOnEnter) {
      MenuItem.menuActive = false;
    }

    if (screenId == 2) {
      MenuItem.showText(GameCanvas2.texts[115], 128, -1, false, 3, instance);
      Util.copyBytes(SaveData.newName, SaveData.accountName);
      Util.clearBytes(SaveData.renamePassword);
    } else if (screenId == 3) {
      MenuItem.showText(GameCanvas2.texts[141], 128, -1, false, 3, instance);
      Util.copyBytes(SaveData.newPassword, SaveData.password);
      keepPassword();
      Util.clearBytes(SaveData.newPassword);
      Util.clearBytes(SaveData.currentPassword);
    } else if (screenId == 0 || screenId == 1) {
      keepPassword();
    } else if (screenId == 13) {
      byte[] text = GameCanvas2.texts[99];
      if (subMode == 4 || subMode == 3) {
        text = GameCanvas2.texts[67];
      }

      MenuItem.showText(text, 128, -1, false, 3, instance);
    }

    if (pendingSubScreen != -1) {
      handler.onTouch(null, pendingSubScreen, subScreenId);
    }

    showNextMessage();
    ((javax.microedition.lcdui.Canvas)Main.canvas).repaint();
  }

  /**
   * Copies the password into savedPassword, then wipes the typed password when rememberPassword[0]
   * is 0. With remembering off, password ends empty and savedPassword filled.
   */
  private static void keepPassword() {
    Util.copyBytes(SaveData.password, SaveData.savedPassword);
    if (SaveData.rememberPassword[0] == 0) {
      Util.clearBytes(SaveData.password);
    }
  }

  /**
   * Shows at most one queued news item, and only while no menu is active, using the text in its
   * oo[3]. Key 3 in onKey calls it again, so the queue is shown one dialog at a time.
   */
  private static void showNextMessage() {
    if (MenuItem.menuActive || pendingItems == null || pendingItems.size() == 0) {
      return;
    }
    MenuItem item = (MenuItem)pendingItems.lastElement();
    pendingItems.removeElement(item);
    byte[] text = (byte[])item.oo[3];
    MenuItem.showText(text, 128, -1, false, 3, instance);
  }

  /**
   * Fails a request still in state -1 once frameStartTime reaches timeoutDeadline. state -2 makes
   * a later dispatchResult return early, and pending false stops the worker from starting it if it
   * has not picked it up yet.
   */
  public static void retryIfDue() {
    if (state != -1) {
      return;
    }
    if (timeoutDeadline > GameCanvas2.frameStartTime) {
      return;
    }
    state = -2;
    pending = false;

    showError();
  }

  /**
   * Worker loop that polls pending every 100 ms and waits one second before each command. busy is
   * set again on both success and failure, so any throw, including a non-200 status from
   * postRequest, ends in showError and frees the session for the next request.
   */
  @Override
  public final void run() {
    while (!stopped) {
      if (pending) {
        pending = false;
        refreshOnEnter = true;

        try {
          Util.sleepMillis(1000L);
          runCommand(screenId);
          busy = true;
          dispatchResult();
        } catch (Throwable ex) {
          ex.printStackTrace();
          showError();
        }
        busy = true;
      } else {
        Util.sleepMillis(100L);
      }
    }
  }

  /**
   * Maps a command number to its sender. A number with no case, such as 15, sends nothing, and
   * dispatchResult then treats the request as successful. It sets screenId because readProfile
   * calls it directly for a deferred command.
   */
  private static void runCommand(int command) throws Exception {
    timeoutDeadline = 20000L + GameCanvas2.frameStartTime;
    screenId = command;
    switch (command) {
        case 0 -> sendLogin();
        case 1 -> sendNewAccount();
        case 2 -> sendNewName();
        case 3 -> sendNewPassword();
        case 4 -> sendSenderSearch();
        case 5 -> sendProfileSettings();
        case 6 -> sendPlayerSearch();
        case 7 -> sendProgressUpdate();
        case 8 -> sendFriendRemoval();
        case 9 -> sendFriendsRequest();
        case 10 -> sendMessagesRequest();
        case 11 -> sendResult();
        case 12 -> sendLeaderboardRequest();
        case 13 -> sendMessage();
        case 14 -> sendNewsRequest();
        case 16 -> sendChallengesRequest();
        case 17 -> showRewards();
        case 18 -> sendIgnoreSender();
        case 19 -> createChallenge(false);
        case 50 -> createSmsChallenge();
        case 60 -> sendRecommendation();
        case 100 -> readContacts();
    }
  }

  /**
   * Every packet body starts with the same header: type byte, session id in modified UTF-8,
   * sequence, clientId and a fixed int. Resetting the buffer here lets chained requests, as in
   * createChallenge, reuse it.
   */
  private static void beginPacket(byte type) throws Exception {
    resetBuffer();
    requestWriter.writeByte(type);
    requestWriter.writeUTF(sessionId);
    requestWriter.writeShort(sequence);
    requestWriter.writeShort(clientId);
    requestWriter.writeInt(1810844000);
  }

  /**
   * Frames the buffered body as a fixed int, which readResponse also expects at the head of the
   * reply, then bytes 32 and 0, the body length, the body, and a Util.crc32 of the body with a
   * fixed seed. Any status but 200 throws an IOException that run turns into showError.
   */
  private static void postRequest() throws Exception {
    connection = (HttpConnection)Connector.open(serverUrl);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Cache-Control", "no-cache");
    requestStream = new DataOutputStream(connection.openOutputStream());
    requestStream.writeInt(-167728577);
    requestStream.writeByte(32);
    requestStream.writeByte(0);
    byte[] body = requestBuffer.toByteArray();
    requestStream.writeInt(body.length);
    requestStream.write(body);
    requestStream.writeInt(computeChecksum(body));
    requestStream.flush();
    if (connection.getResponseCode() != 200) {
      throw new IOException("HTTP " + connection.getResponseCode());
    }
  }

  /**
   * Each close has its own try, so a null or failing stream does not stop the rest. When close
   * throws, the null assignment is skipped and the field keeps its old reference.
   */
  private static void closeConnections() {
    try {
      inputStream.close();
      inputStream = null;
    } catch (Exception ignored) {
    }

    try {
      responseStream.close();
      responseStream = null;
    } catch (Exception ignored) {
    }

    try {
      requestStream.close();
      requestStream = null;
    } catch (Exception ignored) {
    }

    try {
      connection.close();
      connection = null;
    } catch (Exception ignored) {
    }
  }

  /**
   * The checksum covers only the body, not the leading int, the two bytes or the length.
   */
  private static int computeChecksum(byte[] dataPtr) {
    return Util.crc32(1593257123, dataPtr);
  }

  /**
   * Writes a short length followed by the bytes, and null becomes length 0. Otherwise the array
   * goes through Util.trimZeros and then Util.toUtf8, so the prefix counts encoded bytes: an
   * encoded form of three bytes is written as 00 03 and then those bytes.
   */
  private static void writeBytes(DataOutputStream stream, byte[] payload) throws Exception {
    if (payload == null) {
      stream.writeShort(0);
    } else {
      byte[] encoded = Util.toUtf8(Util.trimZeros(payload));
      stream.writeShort(encoded.length);
      stream.write(encoded);
    }
  }

  /**
   * Reverse of writeBytes. The length is a signed short, so a prefix above 32767 reads as negative
   * and the allocation throws, which run reports through showError.
   */
  private static byte[] readBytes(DataInputStream stream) throws Exception {
    int length = stream.readShort();
    byte[] data = new byte[length];
    stream.readFully(data);
    return Util.fromUtf8(data);
  }

  /**
   * Parses one reply: the fixed leading int, an ignored int, a record count, then that many
   * records, each opening with a tag byte. Each reader must consume exactly its own record,
   * because the next tag is read right after it. Tag 1 has no body, and an unknown tag or a wrong
   * leading int ends in showError.
   */
  private static void readResponse() throws Exception {
    hasPayload = false;
    cachedBytes = null;
    emptyPayload = false;
    inputStream = connection.openDataInputStream();
    if (inputStream.readInt() != -167728577) {
      showError();
    } else {
      inputStream.readInt();
      short count;
      if ((count = inputStream.readShort()) == 0) {
        emptyPayload = true;
      }

      for (int i = 0; i < count; i++) {
        switch (inputStream.readByte()) {
            case 0 -> readAlert(inputStream);
            case 1 -> {
            }
            case 2 -> readNumber(inputStream);
            case 3 -> readProfile(inputStream);
            case 4 -> readMessages(inputStream);
            case 5 -> readPlayers(inputStream);
            case 6 -> readLeaderboard(inputStream);
            case 7 -> readNews(inputStream);
            case 8 -> readChallenges(inputStream);
            default -> {
              showError();
              return;
            }
        }
      }

      try {
        inputStream.close();
        inputStream = null;
      } catch (Exception ignored) {
      }

      // An alert hands its text to handleResponse, a zero record count fails through showError,
      // and any other reply leaves the outcome to dispatchResult.
      if (hasPayload) {
        handleResponse(cachedBytes);
      } else if (emptyPayload) {
        showError();
      }
    }
  }

  /**
   * Reads one int. A profile-settings reply (5) ignores it; challenge commands (15, 19, 50) store
   * it as challengeId, which createChallenge then checks for non-zero.
   */
  private static void readNumber(DataInputStream stream) throws Exception {
    int waitTime = stream.readInt();
    if (screenId == 5) {
      return;
    }
    if (screenId == 15 || screenId == 50 || screenId == 19) {
      challengeId = waitTime;
    }
  }

  /**
   * The alert text is GameCanvas2.texts[30 + code], so code 2 shows texts[32]. Code 4 also clears
   * the session id, saves the current command in nextScreenId, switches to screen 100 and makes
   * settingsMenu the view, so the next profile record re-runs the command.
   */
  private static void readAlert(DataInputStream stream) throws Exception {
    byte code;
    if ((code = stream.readByte()) == 4) {
      currentView = settingsMenu;
      nextScreenId = screenId;
      GameCanvas2.setScreen(100);
      sessionId = "";
    }

    cachedBytes = GameCanvas2.texts[30 + code];
    hasPayload = true;
  }

  /**
   * Builds the news list: mode 2 uses title 42 under confirmMenu, other modes title 100 under
   * loadMenu. Entries newer than lastVisit get their icon shown.
   */
  private static void readNews(DataInputStream stream) throws Exception {
    int menuId = 100;
    MenuItem parent = loadMenu;
    if (mode == 2) {
      menuId = 42;
      parent = confirmMenu;
    }

    MenuItem list =
        MenuItem.createMenu(
            0, (short)5, (short)menuId, parent, 153, -1, handler);
    int count;
    if ((count = stream.readInt()) == 0) {
      list.appendItem(MenuItem.createIconById((short)125, -1, -1, null), true);
    }

    boolean added = false;

    for (int i = 0; i < count; i++) {
      int id = stream.readInt();
      long time = stream.readLong();
      byte kind = stream.readByte();
      int value = stream.readInt();
      byte[] text = readBytes(stream);
      int intArg = stream.readInt();
      byte[] bytesA = readBytes(stream);
      byte[] bytesB = readBytes(stream);
      String label = stream.readUTF();
      int flag = stream.readInt();
      MenuItem item =
          MenuItem.createDialog(
              kind,
              id,
              Util.formatTime(time, false).getBytes(),
              value,
              text,
              intArg,
              bytesA,
              bytesB,
              label,
              flag,
              -1,
              -1,
              null);
      // Kind 100 entries are queued as messages instead of being listed
      if (kind == 100) {
        pendingItems.addElement(item);
      } else {
        if (time > lastVisit) {
          item.showIcon = true;
        }

        list.addItem(item);
        added = true;
      }
    }

    // currentView changes only when something was listed or the list is empty. If every record was
    // kind 100, it stays null as queueRequest left it, and showNextMessage shows the queued items.
    resultCount = stream.readInt();
    if (added || count == 0) {
      currentView = list;
      lastScreen = screenId;
    }
  }

  /**
   * Builds the challenges list under slotMenu. Several fields of each record, and every nested
   * sub-record counted by subCount, are read only to keep the stream aligned for the next record.
   */
  private static void readChallenges(DataInputStream stream) throws Exception {
    currentView = MenuItem.createMenu(0, (short)5, (short)19, slotMenu, 153, -1, handler);
    int count;
    if ((count = stream.readInt()) == 0) {
      currentView.appendItem(MenuItem.createIconById((short)123, -1, -1, null), true);
    }

    for (int i = 0; i < count; i++) {
      int id = stream.readInt();
      long time = stream.readLong();
      stream.readLong();
      int value = stream.readInt();
      byte[] name = readBytes(stream);
      readBytes(stream);
      stream.readLong();
      byte type = stream.readByte();
      int firstValue = stream.readInt();
      int secondValue = stream.readInt();
      int subCount = stream.readInt();

      for (int sub = 0; sub < subCount; sub++) {
        stream.readBoolean();
        stream.readInt();
        stream.readLong();
        readBytes(stream);
        stream.readInt();
      }

      // A row shows the first timestamp formatted by Util.formatTime; the second long and the
      // skipped string are not displayed.
      byte[] bytes = Util.formatTime(time, false).getBytes();
      currentView.addItem(
          MenuItem.createList(id, name, value, bytes, type, firstValue, secondValue, -1, -1, null));
    }

    resultCount = stream.readInt();
    lastScreen = screenId;
  }

  /**
   * Player lists: friends (9) go under saveMenu with listPanelB as each row's sub-menu, player
   * search (6) under levelMenu with listPanelA, and any other command gets no parent.
   */
  private static void readPlayers(DataInputStream stream) throws Exception {
    MenuItem parentMenu = null;
    MenuItem subParent = null;
    if (screenId == 9) {
      parentMenu = saveMenu;
      subParent = listPanelB;
    } else if (screenId == 6) {
      subParent = listPanelA;
      parentMenu = levelMenu;
    }

    currentView = MenuItem.createMenu(0, (short)5, (short)54, parentMenu, 153, -1, handler);
    int count;
    if ((count = stream.readInt()) == 0) {
      currentView.appendItem(MenuItem.createIconById((short)124, -1, -1, null), true);
    }

    for (int i = 0; i < count; i++) {
      int id = stream.readInt();
      long time = stream.readLong();
      stream.readLong();
      // Java evaluates the arguments left to right, which matches the field order of the record:
      // name, a byte, an int, a boolean.
      MenuItem friend =
          MenuItem.createOption(
              id,
              readBytes(stream),
              stream.readByte(),
              stream.readInt(),
              stream.readBoolean(),
              subParent,
              -1,
              -1,
              null);
      if (time > lastVisit) {
        friend.showIcon = true;
      }

      currentView.addItem(friend);
    }

    resultCount = stream.readInt();
    lastScreen = screenId;
  }

  /**
   * Handles the profile record. It stores the player id and the session id used by later packet
   * headers, along with the unread counts and lastVisit. It rebuilds the HUD badges from them and
   * builds a summary view with a line per count plus the last visit time. The record's byte string
   * becomes the account name.
   */
  private static void readProfile(DataInputStream stream) throws Exception {
    playerId = stream.readInt();
    byte[] payload = readBytes(stream);
    sessionId = stream.readUTF();
    newMessages = stream.readInt();
    friendRequests = stream.readInt();
    newChallenges = stream.readInt();
    lastVisit = stream.readLong();
    stream.readLong();
    buildHud();
    currentView =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)84,
            null,
            153,
            -1,
            handler);
    currentView.appendItem(
        MenuItem.createIconBytes(
            Util.concatBytes(
                GameCanvas2.texts[118], Util.intToDigits(newMessages)),
            -1,
            -1,
            null),
        true);
    currentView.appendItem(
        MenuItem.createIconBytes(
            Util.concatBytes(GameCanvas2.texts[117], Util.intToDigits(friendRequests)),
            -1,
            -1,
            null),
        true);
    currentView.appendItem(
        MenuItem.createIconBytes(
            Util.concatBytes(
                GameCanvas2.texts[116], Util.intToDigits(newChallenges)),
            -1,
            -1,
            null),
        true);
    currentView.insertItem(
        MenuItem.createIconBytes(
            GameCanvas2.texts[75], -1, -1, null),
        true,
        0,
        BitmapFont.height,
        20);
    currentView.insertItem(
        MenuItem.createIconBytes(
            Util.formatTime(lastVisit, true).getBytes(), -1, -1, null),
        true,
        BitmapFont.height,
        0,
        20);
    currentView.insertItem(
        MenuItem.createIconById((short)24, 155, -1, Main.canvas),
        false,
        0,
        BitmapFont.height,
        20);
    Util.copyBytes(payload, SaveData.accountName);
    // Re-run the request that was deferred until the login completed, on its own connection:
    // the login's connection and stream are closed once the rest of its response is read
    if (nextScreenId != -1) {
      int pending = nextScreenId;
      nextScreenId = -1;
      // runCommand reuses the static connection, inputStream and requestStream, and readResponse's
      // record loop reads the static inputStream. Saving and restoring them lets the outer loop go
      // on reading this reply after the nested request. screenId is left as the deferred command,
      // so dispatchResult reports that command.
      HttpConnection loginConnection = connection;
      DataInputStream loginStream = inputStream;
      DataOutputStream loginRequest = requestStream;
      runCommand(pending);
      closeConnections();
      connection = loginConnection;
      inputStream = loginStream;
      requestStream = loginRequest;
    }

    MenuItem.reset();
  }

  /**
   * Message list: command 10 with modeByte 1 uses title 8 under rankMenu, and command 10 with any
   * other modeByte uses title 196 under infoMenu. Other commands get 196 with no parent. Each
   * record's second string, its short-length blob and its trailing boolean are read and not used.
   */
  private static void readMessages(DataInputStream stream) throws Exception {
    int slotType = 196;
    MenuItem parentMenu = null;
    if (screenId == 10) {
      MenuItem parent;
      if (modeByte == 1) {
        slotType = 8;
        parent = rankMenu;
      } else {
        parent = infoMenu;
      }

      parentMenu = parent;
    }

    currentView = MenuItem.createMenu(0, (short)5, (short)slotType, parentMenu, 153, -1, handler);
    int count;
    if ((count = stream.readInt()) == 0) {
      currentView.appendItem(MenuItem.createIconById((short)127, -1, -1, null), true);
    }

    for (int i = 0; i < count; i++) {
      int id = stream.readInt();
      long time = stream.readLong();
      byte[] payload = readBytes(stream);
      readBytes(stream);
      byte[] extra = new byte[stream.readShort()];
      stream.readFully(extra);
      stream.readBoolean();
      MenuItem slot =
          MenuItem.createPlainText(modeByte, id, payload, -1, -1, null);
      if (time > lastVisit) {
        slot.showIcon = true;
      }

      currentView.addItem(slot);
    }

    resultCount = stream.readInt();
    lastScreen = screenId;
  }

  /**
   * Builds the leaderboard under rootMenu. Each row's skipped long and short-length blob are
   * consumed, and an int-length ghost blob is read when that length is positive. In challenge mode
   * the first ghost found loads that row's level and is kept for after the list.
   */
  private static void readLeaderboard(DataInputStream stream) throws Exception {
    currentView =
        MenuItem.createMenu(
            0,
            (short)5,
            (short)66,
            rootMenu,
            153,
            -1,
            handler);
    int count;
    if ((count = stream.readInt()) == 0) {
      currentView.appendItem(MenuItem.createIconById((short)126, -1, -1, null), true);
    }

    byte[] challenge = null;

    for (int i = 0; i < count; i++) {
      int levelId = stream.readInt();
      stream.readLong();
      int levelNumber = stream.readInt();
      int rowCode = stream.readInt();
      int ownerId = stream.readInt();
      int seconds = stream.readInt();
      byte[] label = readBytes(stream);
      stream.readFully(new byte[stream.readShort()]);
      int challengeLength;
      if ((challengeLength = stream.readInt()) > 0) {
        byte[] challengeData = new byte[challengeLength];
        stream.readFully(challengeData);
        if (challenge == null && challengeMode) {
          System.out.println("Loading level for challenge data, level: " + levelNumber);
          RaceGame.loadLevel(levelNumber);
          challenge = challengeData;
        }
      }

      // Indent and focus the row that holds the player's own result
      int offset = ownerId == playerId && RaceGame.finishSeconds == seconds ? BitmapFont.height / 2 : 0;
      currentView.insertItem(MenuItem.createSelector(levelId, rowCode, seconds, label, -1, -1, null), false, offset, 0, 20);
      if (offset > 0) {
        currentView.setFocusIndex(i);
      }
    }

    // Two trailing ints after the count are read and dropped.
    resultCount = stream.readInt();
    stream.readInt();
    stream.readInt();
    lastScreen = screenId;
    // A kept ghost replaces the list with a dialog and is handed to RaceGame.loadGhost.
    // refreshOnEnter false stops dispatchResult from clearing MenuItem.menuActive.
    if (challenge != null) {
      currentView = null;
      RaceGame.loadGhost(challenge);
      MenuItem.showText(GameCanvas2.texts[189], 188, 9, false, 2, Main.canvas);
      refreshOnEnter = false;
    }

    // A result upload (11) with sendProfile set carries a leaderboard, so lastScreen records
    // command 12 instead of 11.
    if (screenId == 11) {
      lastScreen = 12;
    }
  }

  /**
   * Command 100 builds the view from Util.loadContacts with no network call. A null result throws,
   * so run reports it through showError, which picks text 147 for this command.
   */
  private static void readContacts() throws Exception {
    currentView = Util.loadContacts();
    if (currentView == null) {
      throw new Exception();
    }
  }

  /**
   * Chains up to three round trips. First it asks for a challenge id. If one arrives, it uploads
   * the race result without the leaderboard part (sendProfile false), and when a row was selected
   * it sends a type-2 progress update from the new id to that row's ii[1]. selectedRow is saved
   * first because sendResult clears it. resetFlow also sends the code by SMS and shows text 166
   * instead of 16.
   */
  private static void createChallenge(boolean resetFlow) throws Exception {
    challengeId = 0;
    sendChallengeIdRequest();
    if (challengeId != 0) {
      sendProfile = false;
      MenuItem previousRow = selectedRow;
      sendResult();
      // Pushing the deadline back after each trip makes retryIfDue time each trip separately
      // rather than the whole chain.
      timeoutDeadline = 20000L + GameCanvas2.frameStartTime;
      if (previousRow != null) {
        rewardType = 2;
        rewardTo = previousRow.ii[1];
        rewardFrom = challengeId;
        sendProgressUpdate();
        timeoutDeadline = 20000L + GameCanvas2.frameStartTime;
      }

      RaceGame.raceFinished = false;
      MenuItem.reset();
      int textId;
      if (resetFlow) {
        sendChallengeSms();
        textId = 166;
      } else {
        textId = 16;
      }

      MenuItem.showText(GameCanvas2.texts[textId], 128, -1, false, -1, null);
      refreshOnEnter = false;
    }
  }

  private static void createSmsChallenge() throws Exception {
    createChallenge(true);
  }

  /**
   * Packet 15: flag 0 when an item is selected and 1 otherwise, then SaveData.valueBuffer, the
   * first counter value and the first threshold cut to a byte. screenId stays 19 or 50 here, so
   * readNumber stores the returned id.
   */
  private static void sendChallengeIdRequest() throws Exception {
    beginPacket((byte)15);
    int flag;
    if (selectedItem != null) {
      flag = 0;
    } else {
      flag = 1;
    }

    requestWriter.writeByte(flag);
    writeBytes(requestWriter, SaveData.valueBuffer);
    requestWriter.writeInt(SaveData.counterValues[0]);
    requestWriter.writeByte((byte)SaveData.thresholds[0]);
    postRequest();
    readResponse();
  }

  /**
   * The SMS is the account name, or texts[1] when the name has no non-zero bytes, followed by
   * texts[14], the code with its check digit, texts[15] and the send-to-friend URL. It goes to the
   * trimmed phone number.
   */
  private static void sendChallengeSms() throws Exception {
    String code = formatChallengeCode(challengeId);
    String body = new String(GameCanvas2.texts[14]) + code + new String(GameCanvas2.texts[15]) + GameCanvas2.sendToFriendUrl;
    String full;
    if (Util.nonZeroLength(SaveData.accountName) != 0) {
      full = new String(Util.trimZeros(SaveData.accountName)) + body;
    } else {
      full = new String(GameCanvas2.texts[1]) + body;
    }

    SmsSender.sendSms(full, new String(SaveData.phoneNumber).trim(), 0);
  }

  /**
   * Same layout as the challenge SMS, but with texts[186] and no code. No packet is sent, so
   * dispatchResult runs with no server reply in between.
   */
  private static void sendRecommendation() throws Exception {
    String body = new String(GameCanvas2.texts[186]) + GameCanvas2.sendToFriendUrl;
    String full;
    if (Util.nonZeroLength(SaveData.accountName) != 0) {
      full = new String(Util.trimZeros(SaveData.accountName)) + body;
    } else {
      full = new String(GameCanvas2.texts[1]) + body;
    }

    SmsSender.sendSms(full, new String(SaveData.phoneNumber).trim(), 0);
    MenuItem.showText(GameCanvas2.texts[99], 128, -1, false, -1, null);
    refreshOnEnter = false;
  }

  /**
   * Packet 2 carries only the new name; on success dispatchResult copies it into accountName.
   */
  private static void sendNewName() throws Exception {
    beginPacket((byte)2);
    writeBytes(requestWriter, SaveData.newName);
    postRequest();
    readResponse();
  }

  /**
   * Packet 3 carries only the new password; on success dispatchResult copies it into password and
   * clears both entry fields.
   */
  private static void sendNewPassword() throws Exception {
    beginPacket((byte)3);
    writeBytes(requestWriter, SaveData.newPassword);
    postRequest();
    readResponse();
  }

  /**
   * Packet 11 uploads the finished race. It holds the credentials, client version, level, finish
   * time, the name again, elapsed time, the optional buffer with a short length (0 when absent),
   * the ghost from RaceGame.saveGhost and challengeId. With sendProfile it adds sessionKey and the
   * leaderboard view. selectedRow is cleared first, so the view's default case sends 0.
   */
  private static void sendResult() throws Exception {
    RaceGame.setMenuTimes();
    RaceGame.raceFinished = false;
    beginPacket((byte)11);
    writeBytes(requestWriter, SaveData.accountName);
    writeBytes(requestWriter, SaveData.password);
    requestWriter.writeShort(clientVersion);
    requestWriter.writeInt(RaceGame.levelIndex);
    requestWriter.writeInt(RaceGame.finishSeconds);
    writeBytes(requestWriter, SaveData.accountName);
    requestWriter.writeInt(RaceGame.elapsedSeconds);
    requestWriter.writeShort(RaceGame.bufferData == null ? 0 : RaceGame.bufferData.length);
    if (RaceGame.bufferData != null) {
      requestWriter.write(RaceGame.bufferData);
    }

    RaceGame.saveGhost(requestWriter);
    requestWriter.writeInt(challengeId);
    selectedRow = null;
    requestWriter.writeBoolean(sendProfile);
    if (sendProfile) {
      requestWriter.writeShort(sessionKey);
      writeLeaderboardView();
    }

    postRequest();
    readResponse();
  }

  /**
   * Writes the selection that scopes a leaderboard. The id comes from saveMode, or is 0 when the
   * chosen selection is null. Then come saveMode as a byte with 10 sent as 1, secondChoice,
   * firstChoice, flagShort, challengeMode and pageSize. For example, saveMode 10 writes playerId
   * and then byte 1.
   */
  private static void writeLeaderboardView() throws Exception {
    int value;
    if (saveMode == 2) {
      value = selectedGroup != null ? selectedGroup.ii[0] : 0;
    } else if (saveMode == 1) {
      value = selectedItem != null ? selectedItem.ii[0] : 0;
    } else if (saveMode == 10) {
      value = playerId;
    } else {
      value = selectedRow != null ? selectedRow.ii[1] : 0;
    }

    requestWriter.writeInt(value);
    byte flag;
    if (saveMode == 10) {
      flag = 1;
    } else {
      flag = saveMode;
    }

    requestWriter.writeByte(flag);
    requestWriter.writeByte(secondChoice[0]);
    requestWriter.writeByte(firstChoice[0]);
    requestWriter.writeShort(flagShort);
    requestWriter.writeBoolean(challengeMode);
    requestWriter.writeInt(pageSize);
  }

  /**
   * modeByte 0 asks about the selected item, or about the player when nothing is selected; every
   * other mode sends playerId. Paging follows as pageSize then resultOffset.
   */
  private static void sendMessagesRequest() throws Exception {
    beginPacket((byte)10);
    requestWriter.writeByte(modeByte);
    if (modeByte == 0) {
      requestWriter.writeInt(selectedItem != null ? selectedItem.ii[0] : playerId);
    } else {
      requestWriter.writeInt(playerId);
    }

    requestWriter.writeInt(pageSize);
    requestWriter.writeInt(resultOffset);
    postRequest();
    readResponse();
  }

  /**
   * The target id is selectedRow.ii[1], else selectedItem.ii[0], else 0. The int after subMode is
   * again the selected item or, with none, the player.
   */
  private static void sendMessage() throws Exception {
    beginPacket((byte)13);
    int value = 0;
    int[] values;
    int index;
    if (selectedRow != null) {
      values = selectedRow.ii;
      index = 1;
      value = values[index];
    } else if (selectedItem != null) {
      values = selectedItem.ii;
      index = 0;
      value = values[index];
    }

    requestWriter.writeInt(value);
    requestWriter.writeByte(subMode);
    requestWriter.writeInt(selectedItem != null ? selectedItem.ii[0] : playerId);
    writeBytes(requestWriter, syncPayloadFirst);
    writeBytes(requestWriter, syncPayloadSecond);
    writeBytes(requestWriter, syncPayloadThird);
    postRequest();
    readResponse();
  }

  /**
   * mode 2 asks about the selected item, or 0 when nothing is selected; other modes ask about the
   * player. The mode byte follows the id.
   */
  private static void sendNewsRequest() throws Exception {
    beginPacket((byte)14);
    if (mode == 2) {
      requestWriter.writeInt(selectedItem != null ? selectedItem.ii[0] : 0);
    } else {
      requestWriter.writeInt(playerId);
    }

    requestWriter.writeByte(mode);
    requestWriter.writeInt(pageSize);
    requestWriter.writeInt(resultOffset);
    postRequest();
    readResponse();
  }

  private static void sendLogin() throws Exception {
    beginPacket((byte)0);
    writeBytes(requestWriter, SaveData.accountName);
    writeBytes(requestWriter, SaveData.password);
    postRequest();
    readResponse();
  }

  /**
   * sessionId is cleared before the header is written, so a new-account packet always carries an
   * empty session.
   */
  private static void sendNewAccount() throws Exception {
    sessionId = "";
    beginPacket((byte)1);
    writeBytes(requestWriter, SaveData.accountName);
    writeBytes(requestWriter, SaveData.password);
    postRequest();
    readResponse();
  }

  /**
   * Packets 4 and 6 carry the same fields, searchName and paging, and differ only in the type
   * byte.
   */
  private static void sendSenderSearch() throws Exception {
    beginPacket((byte)4);
    writeBytes(requestWriter, SaveData.searchName);
    requestWriter.writeInt(pageSize);
    requestWriter.writeInt(resultOffset);
    postRequest();
    readResponse();
  }

  /**
   * challengeNumber goes first, then paging.
   */
  private static void sendChallengesRequest() throws Exception {
    beginPacket((byte)16);
    requestWriter.writeInt(challengeNumber);
    requestWriter.writeInt(pageSize);
    requestWriter.writeInt(resultOffset);
    postRequest();
    readResponse();
  }

  private static void sendFriendsRequest() throws Exception {
    beginPacket((byte)9);
    requestWriter.writeInt(pageSize);
    requestWriter.writeInt(resultOffset);
    postRequest();
    readResponse();
  }

  private static void sendPlayerSearch() throws Exception {
    beginPacket((byte)6);
    writeBytes(requestWriter, SaveData.searchName);
    requestWriter.writeInt(pageSize);
    requestWriter.writeInt(resultOffset);
    postRequest();
    readResponse();
  }

  /**
   * Visibility byte: 0 when showResultsToFriends[0] is 1, else 1 when showResultsToAll[0] is 1,
   * else 2. The friends box wins if both are set.
   */
  private static void sendProfileSettings() throws Exception {
    beginPacket((byte)5);
    writeBytes(requestWriter, SaveData.profileName);
    int choice;
    if (SaveData.showResultsToFriends[0] == 1) {
      choice = 0;
    } else if (SaveData.showResultsToAll[0] == 1) {
      choice = 1;
    } else {
      choice = 2;
    }

    requestWriter.writeByte(choice);
    postRequest();
    readResponse();
  }

  /**
   * Sends two type-1 progress updates in a row: the first from the category's ii[3] to the player,
   * the second from the player to its ii[2]. selectedCategory must be set, otherwise the
   * NullPointerException ends in showError.
   */
  private static void showRewards() throws Exception {
    rewardType = 1;
    rewardFrom = selectedCategory.ii[3];
    rewardTo = playerId;
    sendProgressUpdate();
    timeoutDeadline = 20000L + GameCanvas2.frameStartTime;
    rewardFrom = playerId;
    rewardTo = selectedCategory.ii[2];
    sendProgressUpdate();
  }

  /**
   * Packet 8 with the player first and the selected row's ii[1] second; selectedRow must be set.
   */
  private static void sendIgnoreSender() throws Exception {
    beginPacket((byte)8);
    requestWriter.writeInt(playerId);
    requestWriter.writeInt(selectedRow.ii[1]);
    postRequest();
    readResponse();
  }

  /**
   * Packet 8 with the pair in the other order: the selected item's ii[0], then the player.
   * selectedItem must be set.
   */
  private static void sendFriendRemoval() throws Exception {
    beginPacket((byte)8);
    requestWriter.writeInt(selectedItem.ii[0]);
    requestWriter.writeInt(playerId);
    postRequest();
    readResponse();
  }

  /**
   * Packet 7 writes rewardType, rewardFrom and rewardTo, so callers set all three fields first.
   */
  private static void sendProgressUpdate() throws Exception {
    beginPacket((byte)7);
    requestWriter.writeByte(rewardType);
    requestWriter.writeInt(rewardFrom);
    requestWriter.writeInt(rewardTo);
    postRequest();
    readResponse();
  }

  /**
   * Sends the same credentials, sessionKey and view as sendResult, but with the current level only
   * and with resultOffset after the view.
   */
  private static void sendLeaderboardRequest() throws Exception {
    beginPacket((byte)12);
    writeBytes(requestWriter, SaveData.accountName);
    writeBytes(requestWriter, SaveData.password);
    requestWriter.writeShort(sessionKey);
    requestWriter.writeInt(RaceGame.levelIndex);
    writeLeaderboardView();
    requestWriter.writeInt(resultOffset);
    postRequest();
    readResponse();
  }

  // Appends a check digit derived from the value
  private static String formatChallengeCode(int value) {
    String digits = Integer.toString(value);
    // For a non-negative value the xor result is also non-negative, so the check is a single digit
    // from 0 to 8 and the code is one character longer than the number.
    int check = (value ^ 0x16e5a76) % 9;
    return digits + Integer.toString(check);
  }

  /**
   * Inverse of formatChallengeCode: the last character is the check digit and the rest is the
   * number. It returns -1 when the digit does not match or parsing throws, including on empty
   * data, where charAt(-1) throws.
   */
  public static int parseChallengeCode(byte[] data) {
    try {
      String text = new String(data);
      String checkText = "" + text.charAt(text.length() - 1);
      String numberText = text.substring(0, text.length() - 1);
      int value = Integer.parseInt(numberText);
      int check = Integer.parseInt(checkText);
      return (value ^ 0x16e5a76) % 9 == check ? value : -1;
    } catch (Exception e) {
      return -1;
    }
  }

  @Override
  public final void onTouch(MenuItem item, int x, int y) {
  }

  /**
   * Always clears MenuItem.menuActive first. Key 1 with action 1 queues the same request again
   * from the fields startRequest left. Key 1 with any other action, and key 2, end the request
   * through handleResponse with no text. Key 3 shows the next queued news item, and other keys do
   * nothing more.
   */
  @Override
  public final void onKey(int keyCode, int action) {
    MenuItem.menuActive = false;
    byte[] text;
    switch (keyCode) {
        case 1:
            if (action == 1) {
                queueRequest();
                return;
            }

            text = null;
            break;
        case 2:
            text = null;
            break;
        case 3:
            showNextMessage();
            return;
        default:
            return;
    }

    handleResponse(text);
  }
}
