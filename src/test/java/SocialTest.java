/*
 * Runs several players through one client against GameHarness.server, logging in as each in turn
 * to check friend search and requests, messages, removing a friend, challenge codes, renaming and
 * password change, profile visibility, an ended session and challenges sent in answer to messages.
 * The helpers log in, make friends directly on the server, open a list and read a row. Server
 * state is checked, and sometimes set, through its fields such as friends, messages, news and
 * session. The server is started once for the class, so players made in one test still exist in
 * another, and login chooses between creating and logging in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SocialTest {

	@BeforeClass
	public static void startServer() throws Exception {
		GameHarness.startServer();
	}

	@AfterClass
	public static void stopServer() {
		GameHarness.stopServer();
	}

	/**
	 * Passes text 83 for a name the server does not have and 161 for one it has, then picks item
	 * 24.
	 */
	static void login(String name) throws Exception {
		GameHarness.account(name, "secret", GameHarness.server.byName(name) == null ? 83 : 161);
		GameHarness.choose(24);
	}

	/**
	 * Adds each player's id to the other's friends set on the server, skipping the request and
	 * accept steps.
	 */
	static void befriend(String a, String b) {
		GameHarness.server.byName(a).friends.add(GameHarness.server.byName(b).id);
		GameHarness.server.byName(b).friends.add(GameHarness.server.byName(a).id);
	}

	/** Opens a list from the online menu, or from the focused item of the menu on screen. */
	static MenuItem list(int textId) {
		// Waits for screen 100 with no menu active, so the list has arrived before callers read
		// its rows.
		GameHarness.request(textId);
		GameHarness.waitFor(() -> GameCanvas2.currentScreen == 100 && !MenuItem.menuActive);
		return MenuItem.currentMenu;
	}

	static String row(int index) {
		// new String uses the platform charset, enough for the ASCII names and texts compared
		// here.
		return new String((byte[]) ((MenuItem) GameHarness.items(MenuItem.currentMenu).elementAt(index)).oo[0]);
	}

	@Test
	public void aPlayerFoundByNameBecomesAFriendOnceAccepted() throws Exception {
		login("Fay");
		login("Gus");
		// Gus, logged in last, opens the friend list and its search form; RaceServer lowercases
		// both sides and matches by prefix, so "fa" finds Fay.
		list(54);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.choose(180);
		Util.copyBytes("fa".getBytes(), SaveData.searchName);
		list(180);
		assertEquals("Fay", row(0));
		GameHarness.press(GameHarness.SELECT);
		GameHarness.request(74);
		// On the first request RaceServer.progress only records a kind 4 news item for Fay, so no
		// friendship exists yet.
		assertFalse(GameHarness.server.byName("Gus").friends.contains(GameHarness.server.byName("Fay").id));

		login("Fay");
		list(100);
		GameHarness.press(GameHarness.SELECT);
		// Fay accepts from her news list: progress now finds the kind 4 item with Fay as player
		// and Gus as other, makes both friends and drops the item.
		GameHarness.request(4);
		GameCanvas2.openMenu(GameSession.hudMenu);
		list(54);
		assertEquals("Gus", row(0));
	}

	@Test
	public void friendsWriteReplyAndDeleteMessages() throws Exception {
		login("Hal");
		login("Ida");
		befriend("Hal", "Ida");
		list(54);
		GameHarness.press(GameHarness.SELECT);
		list(42);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.choose(183);
		Util.copyBytes("Fancy a race?".getBytes(), SaveData.messageText);
		Util.copyBytes("Hi".getBytes(), SaveData.messageSubject);
		// Ida writes to Hal from his entry in her friend list; text 99 is expected once the server
		// takes the message.
		GameHarness.request(183);
		assertEquals(GameCanvas2.texts[99], MenuItem.cbString);

		login("Hal");
		list(8);
		assertEquals("Fancy a race?", row(0));
		GameHarness.press(GameHarness.SELECT);
		// Hal answers the message with request 72, expecting text 67.
		GameHarness.request(72);
		assertEquals(GameCanvas2.texts[67], MenuItem.cbString);

		login("Ida");
		list(54);
		GameHarness.press(GameHarness.SELECT);
		// Ida's conversation with Hal must hold both the message and Hal's answer; deleting one
		// with request 70 must leave one message on the server.
		list(89);
		assertEquals("Fancy a race?", row(0));
		assertEquals(2, GameHarness.items(MenuItem.currentMenu).size());
		GameHarness.press(GameHarness.SELECT);
		GameHarness.request(70);
		assertEquals(1, GameHarness.server.messages.size());
	}

	@Test
	public void aFriendsPopupRemovesTheFriend() throws Exception {
		login("Jo");
		login("Kai");
		befriend("Jo", "Kai");
		list(54);
		assertEquals("Jo", row(0));
		GameHarness.press(GameHarness.SELECT);
		list(76);
		// The list may end with no menu, so the first row is read only when currentMenu is set;
		// RaceServer.unlink, with the caller's own id second, removes the link on both sides,
		// which leaves Jo with no friends.
		assertEquals(GameCanvas2.texts[124], MenuItem.currentMenu == null ? null : ((MenuItem) GameHarness.items(MenuItem.currentMenu).elementAt(0)).oo[0]);
		assertTrue(GameHarness.server.byName("Jo").friends.isEmpty());
	}

	@Test
	public void aChallengeCodeFindsItsChallengeAndAMistypedOneIsRefused() throws Exception {
		login("Lu");
		// ++lastId gives the challenge an id no other result has.
		RaceServer.Result r = GameHarness.result(GameHarness.server.byName("Lu").id, 2, ++GameHarness.server.lastId, 100000, 18);
		GameHarness.choose(165);
		// The code is the challenge id followed by one check digit, (challenge ^ 0x16e5a76) % 9,
		// and must find this very challenge.
		Util.copyBytes(("" + r.challenge + (r.challenge ^ 0x16e5a76) % 9).getBytes(), SaveData.challengeCode);
		list(48);
		assertEquals(GameCanvas2.texts[19], MenuItem.currentMenu.oo[0]);
		assertEquals(r.challenge, ((MenuItem) GameHarness.items(MenuItem.currentMenu).elementAt(0)).ii[0]);

		GameCanvas2.openMenu(GameSession.hudMenu);
		GameHarness.choose(165);
		// The right digit lies in 0 to 8, so raising it by one modulo 10 always changes it, for
		// example 4 to 5, and text 168 must then refuse the code.
		Util.copyBytes(("" + r.challenge + ((r.challenge ^ 0x16e5a76) % 9 + 1) % 10).getBytes(), SaveData.challengeCode);
		GameHarness.choose(48);
		assertEquals(GameCanvas2.texts[168], MenuItem.cbString);
		assertTrue(GameSession.state != -1);
	}

	@Test
	public void theNameAndPasswordChangeOnlyWithTheRightPassword() throws Exception {
		login("Mo");
		GameHarness.choose(195);
		Util.copyBytes("Moe".getBytes(), SaveData.newName);
		Util.copyBytes("guess".getBytes(), SaveData.renamePassword);
		// RaceServer's rename reads only the new name, so the refusal of a wrong password with
		// text 199 comes from the client.
		GameHarness.choose(20);
		assertEquals(GameCanvas2.texts[199], MenuItem.cbString);
		assertTrue(GameSession.state != -1);
		GameHarness.press(GameHarness.SELECT);
		Util.copyBytes("secret".getBytes(), SaveData.renamePassword);
		GameHarness.request(20);
		assertEquals(GameCanvas2.texts[115], MenuItem.cbString);
		assertEquals("Moe", GameHarness.server.byId(GameSession.playerId).name);

		GameHarness.press(GameHarness.SELECT);
		Util.copyBytes("secret".getBytes(), SaveData.currentPassword);
		Util.copyBytes("sailor".getBytes(), SaveData.newPassword);
		// Request 21 sends the new password, which RaceServer stores as it comes; text 141
		// confirms the change.
		GameHarness.request(21);
		assertEquals(GameCanvas2.texts[141], MenuItem.cbString);
		assertEquals("sailor", GameHarness.server.byId(GameSession.playerId).password);
	}

	@Test
	public void aPhoneThatOnlyLoggedInChecksTheRightPassword() throws Exception {
		login("Pia");
		// Clearing savedPassword before a second login covers a phone that only logged in; the
		// rename must still refuse an empty password with text 199 and take the right one with
		// text 115.
		Util.clearBytes(SaveData.savedPassword);
		login("Pia");
		GameHarness.choose(195);
		Util.copyBytes("Pip".getBytes(), SaveData.newName);
		Util.clearBytes(SaveData.renamePassword);
		GameHarness.choose(20);
		assertEquals(GameCanvas2.texts[199], MenuItem.cbString);
		GameHarness.press(GameHarness.SELECT);
		Util.copyBytes("secret".getBytes(), SaveData.renamePassword);
		GameHarness.request(20);
		assertEquals(GameCanvas2.texts[115], MenuItem.cbString);
	}

	@Test
	public void theProfileOptionsHideTheResults() throws Exception {
		login("Ned");
		list(54);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.choose(27);
		Util.copyBytes("Ned Sailor".getBytes(), SaveData.profileName);
		GameHarness.choose(154);
		// Item 154 changes the result option; exactly one of the three flags must then be set.
		assertEquals(1, SaveData.hideResults[0] + SaveData.showResultsToAll[0] + SaveData.showResultsToFriends[0]);
		GameHarness.request(27);
		// After request 27 the server must hold visibility 2, which its Player field documents as
		// results hidden from everyone else.
		assertEquals(2, GameHarness.server.byName("Ned").visibility);
		assertEquals("Ned Sailor", GameHarness.server.byName("Ned").profileName);
	}

	@Test
	public void anEndedSessionLogsInAgainAndRunsTheRequest() throws Exception {
		login("Oz");
		// With no session on the server, the next request fails with SESSION_OVER in
		// RaceServer.answer, and the client is expected to show the settings menu with text 34.
		GameHarness.server.byName("Oz").session = null;
		GameHarness.request(54);
		assertEquals(GameSession.settingsMenu, MenuItem.currentMenu);
		assertEquals(GameCanvas2.texts[34], MenuItem.cbString);
		GameHarness.press(GameHarness.SELECT);
		// After confirming, request 161 logs in again, and the list titled with text 54 must then
		// open, so the request runs after the new login.
		list(161);
		assertEquals(GameCanvas2.texts[54], MenuItem.currentMenu.oo[0]);
	}

	@Test
	public void aMessageIsAnsweredWithAChallengeThatTheSenderAccepts() throws Exception {
		login("Pia");
		login("Rex");
		// Rex answers Pia's message with a challenge after sailing course 0; RaceServer.progress,
		// type 2, then gives Pia a news item of kind 3.
		GameHarness.message("Pia", "Rex", "Beat this");
		RaceGame.loadLevel(0);
		GameHarness.choose(96);
		GameHarness.choose(98);
		GameHarness.sailToFinishMenu();
		list(11);
		GameHarness.press(GameHarness.SELECT);
		GameHarness.request(10);
		assertEquals(GameCanvas2.texts[16], MenuItem.cbString);

		login("Pia");
		list(100);
		// Pia's first news row must carry 3, the kind of that challenge news.
		assertEquals(3, ((MenuItem) GameHarness.items(MenuItem.currentMenu).elementAt(0)).ii[0]);
		GameHarness.press(GameHarness.SELECT);
		GameHarness.request(4);
		// Accepting goes through progress type 1, which removes Pia's kind 3 news matching the
		// other player or the challenge.
		assertTrue(GameHarness.server.news.stream().noneMatch(n -> n.kind == 3));
		GameCanvas2.openMenu(GameSession.hudMenu);
		list(19);
		assertEquals("Rex", row(0));
	}

	@Test
	public void aFriendsPopupShowsTheirResultsAndTheirMessages() throws Exception {
		login("Sam");
		login("Tia");
		befriend("Sam", "Tia");
		// Sam's result is on the level the client has loaded, so Tia's view of his results can
		// find it.
		GameHarness.result(GameHarness.server.byName("Sam").id, RaceGame.levelIndex, 0, 100000, 0);
		GameHarness.message("Sam", "Tia", "Ahoy");
		list(54);
		GameHarness.press(GameHarness.SELECT);
		GameHarness.choose(66);
		list(98);
		assertEquals(1, GameSession.resultCount);
		assertEquals("Sam", row(0));

		GameCanvas2.openMenu(GameSession.hudMenu);
		list(54);
		GameHarness.press(GameHarness.SELECT);
		GameHarness.choose(73);
		// RaceServer looks the sender up with byName, which ignores case, so "sam" lists Sam's
		// messages to Tia.
		Util.copyBytes("sam".getBytes(), SaveData.searchName);
		list(181);
		assertEquals("Ahoy", row(0));
	}
}
