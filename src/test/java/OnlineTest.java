/*
 * Drives the game client against the RaceServer held in GameHarness.server, checking account
 * creation and login, UTF-8 names, race submission with leaderboard paging, challenge ghosts, and
 * the error text when the server is gone or silent. The class hooks start one server before the
 * tests and stop it after them. Tests that stop or replace the server bring one back with
 * startServer in a finally block, so later tests still find a server on port 8642. Most tests
 * reach the online menu through online() or GameHarness.account.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {

	@BeforeClass
	public static void startServer() throws Exception {
		GameHarness.startServer();
	}

	@AfterClass
	public static void stopServer() {
		GameHarness.stopServer();
	}

	/**
	 * Creates the account with text id 83, then picks item 24 and expects the HUD menu; for a name
	 * the server already has, 83 ends at text 32 instead (see the first test), so each caller
	 * passes a new name.
	 */
	static void online(String name) throws Exception {
		GameHarness.account(name, "secret", 83);
		GameHarness.choose(24);
		assertEquals(GameSession.hudMenu, MenuItem.currentMenu);
	}

	@Test
	public void anAccountIsCreatedAndLogsInWithItsPasswordOnly() throws Exception {
		GameHarness.account("Ada", "secret", 83);
		assertEquals(GameCanvas2.texts[84], MenuItem.currentMenu.oo[0]);
		assertTrue(GameSession.playerId > 0);
		GameHarness.choose(24);
		assertEquals(GameSession.hudMenu, MenuItem.currentMenu);

		// Text 161 with a wrong password must give text 31, and 83 with the existing name must
		// give text 32.
		GameHarness.account("Ada", "wrong", 161);
		assertEquals(GameCanvas2.texts[31], MenuItem.cbString);
		GameHarness.account("Ada", "secret", 83);
		assertEquals(GameCanvas2.texts[32], MenuItem.cbString);
		// RaceServer.byName compares with equalsIgnoreCase, so "ada" reaches Ada's account, and
		// the saved name comes back as the server's profile record spells it.
		GameHarness.account("ada", "secret", 161);
		assertEquals(GameCanvas2.texts[84], MenuItem.currentMenu.oo[0]);
		assertEquals("Ada", new String(Util.trimZeros(SaveData.accountName)));
	}

	@Test
	public void aNameWithAnUmlautReachesTheServerAsUtf8AndComesBack() throws Exception {
		// RaceServer.text decodes names as UTF-8, so the stored name equals the Java string only
		// if the client sent UTF-8; the client's own copy is read back with BitmapFont.charset.
		GameHarness.account("J\u00f6rg", "secret", 83);
		assertEquals("J\u00f6rg", GameHarness.server.byName("J\u00f6rg").name);
		assertEquals("J\u00f6rg", new String(Util.trimZeros(SaveData.accountName), BitmapFont.charset));
	}

	@Test
	public void aFinishedRaceIsSubmittedAndItsLeaderboardPages() throws Exception {
		// Seeds 25 results for id 999 with values 200000, 201000 up to 224000, enough to fill one
		// page of 20 and spill onto a second.
		for (int i = 0; i < 25; i++) {
			GameHarness.result(999, 0, 0, 200000 + i * 1000, 0);
		}
		// courseResults calls byId(r.player) for each result it reads, so the seeded id 999 needs
		// a player on the server.
		RaceServer.Player rival = new RaceServer.Player();
		rival.id = 999;
		rival.name = "Rival";
		GameHarness.server.players.add(rival);
		online("Bo");
		RaceGame.loadLevel(0);
		GameHarness.choose(96);
		GameHarness.choose(98);
		GameHarness.sailToFinishMenu();
		GameHarness.request(24);
		// The board is read only once screen 100 is showing.
		GameHarness.waitFor(() -> GameCanvas2.currentScreen == 100);
		MenuItem board = MenuItem.currentMenu;
		assertEquals(GameCanvas2.texts[66], board.oo[0]);
		MenuItem own = (MenuItem) GameHarness.items(board).elementAt(board.ii[1]);
		// The server sorts rows by this value, highest first, and the boat's own race is expected
		// at rank 1 above the 25 seeded rows; resultCount 26 is the 25 seeds plus that race.
		assertEquals(RaceGame.finishSeconds, own.ii[2]);
		assertEquals(1, own.ii[1]);
		assertEquals(26, GameSession.resultCount);

		// The right soft key and item 77 ask for the next page; with 26 rows and pages of 20 it
		// holds ranks 21 to 26, so its first row must show 21.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.choose(77);
		GameHarness.waitFor(() -> MenuItem.currentMenu != board && GameSession.state == 1);
		assertEquals(21, ((MenuItem) GameHarness.items(MenuItem.currentMenu).elementAt(0)).ii[1]);
	}

	@Test
	public void ghostsSentWithALeaderboardOutsideAChallengeAreSkipped() throws Exception {
		GameHarness.stopServer();
		// This server forces view[4], the ghost flag read by snapshot, to 1, so the leaderboard
		// carries ghost bytes even when the client did not ask for them.
		GameHarness.server = new RaceServer() {
			@Override
			void courseResults(Player me, int course, int[] view, int offset, Result own, Reply reply) throws IOException {
				view[4] = 1;
				super.courseResults(me, course, view, offset, own, reply);
			}
		};
		GameHarness.server.start(8642);
		try {
			online("Fin");
			RaceGame.loadLevel(2);
			GameHarness.choose(96);
			GameHarness.choose(98);
			GameHarness.sailToFinishMenu();
			GameHarness.request(24);
			GameHarness.waitFor(() -> GameCanvas2.currentScreen == 100);
			assertEquals(GameCanvas2.texts[66], MenuItem.currentMenu.oo[0]);
			// The fresh server holds only this race, so the board must open with its title and
			// exactly this one row.
			assertEquals(1, GameSession.resultCount);
		} finally {
			// Whatever the asserts do, the replacement server is stopped and a regular one started
			// for the tests that follow.
			GameHarness.stopServer();
			GameHarness.startServer();
		}
	}

	@Test
	public void aChallengeGhostIsRacedByAnotherPlayer() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The SMS shows up as a line on System.out, so the console is captured and put back in
		// finally.
		System.setOut(new PrintStream(console, true));
		try {
			online("Cy");
			RaceGame.loadLevel(1);
			GameHarness.choose(96);
			GameHarness.choose(98);
			long cyTime = GameHarness.sailToFinishMenu();
			GameHarness.choose(165);
			// A number is placed in SaveData.phoneNumber before request 184, and the printed SMS
			// is expected to be the sender's name followed by text 14.
			Util.copyBytes("+15550100".getBytes(), SaveData.phoneNumber);
			GameHarness.request(184);
			assertTrue(console.toString().contains("SMS to sms://+15550100: Cy" + new String(GameCanvas2.texts[14])));
		} finally {
			System.setOut(out);
		}
		online("Dee");
		GameHarness.request(19);
		GameHarness.waitFor(() -> GameCanvas2.currentScreen == 100);
		MenuItem row = (MenuItem) GameHarness.items(MenuItem.currentMenu).elementAt(0);
		// Dee's challenge list must show Cy's challenge in its first row.
		assertEquals("Cy", new String((byte[]) row.oo[0]));
		GameHarness.press(GameHarness.SELECT);
		GameHarness.request(3);
		// cbString is compared by reference, so the wait ends only when the very array texts[189]
		// is shown.
		GameHarness.waitFor(() -> MenuItem.cbString == GameCanvas2.texts[189]);
		assertNotNull(RaceGame.ghostX);
		// Taking up the challenge must load Cy's course, index 1, with the ghost track present.
		assertEquals(1, RaceGame.levelIndex);
		GameHarness.press(GameHarness.SELECT);
		assertEquals(4, GameCanvas2.currentScreen);
		assertNotNull(RaceGame.ghost);
		assertEquals("Cy", new String(RaceGame.bestLapData));
		GameHarness.sailToFinishMenu();
		// After Dee's race the finish menu must hold four items, the third starting with text 198.
		assertEquals(4, GameHarness.items(RaceGame.finishMenu).size());
		String winner = new String((byte[]) ((MenuItem) GameHarness.items(RaceGame.finishMenu).elementAt(2)).oo[0]);
		assertTrue(winner, winner.startsWith(new String(GameCanvas2.texts[198])));
	}

	@Test
	public void withTheServerDownTheErrorShowsAndTheMenusStillWork() throws Exception {
		// Stopping the HttpServer closes its listener, so the login cannot connect and text 194 is
		// expected; the main and settings menus must still respond afterwards.
		GameHarness.server.stop();
		try {
			GameHarness.account("Eve", "secret", 161);
			GameHarness.waitFor(() -> MenuItem.cbString == GameCanvas2.texts[194]);
			GameHarness.press(GameHarness.SELECT);
			GameHarness.toMainMenu();
			GameHarness.choose(95);
			assertEquals(RaceGame.settingsMenu, MenuItem.currentMenu);
		} finally {
			GameHarness.startServer();
		}
	}

	@Test
	public void aServerThatDoesNotAnswerTimesOutWithTheErrorText() throws Exception {
		GameHarness.stopServer();
		// A plain ServerSocket on the freed port accepts connections but never answers, so the
		// client gives up only on its own timeout, which must take more than 19 seconds.
		try (ServerSocket silent = new ServerSocket(8642, 50, InetAddress.getLoopbackAddress())) {
			long start = System.currentTimeMillis();
			GameHarness.account("Eve", "secret", 161);
			GameHarness.waitFor(() -> MenuItem.cbString == GameCanvas2.texts[194]);
			assertTrue(System.currentTimeMillis() - start > 19000);
		} finally {
			GameHarness.startServer();
		}
	}
}
