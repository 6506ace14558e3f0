import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {

	static RaceServer server = new RaceServer();

	@BeforeClass
	public static void startServer() throws Exception {
		server.start(8642);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static Vector items(MenuItem menu) {
		return (Vector) menu.oo[1];
	}

	/** Fills the account form and creates the account (or logs in), as the Online menu offers. */
	static void account(String name, String password, int action) throws Exception {
		GameHarness.toMainMenu();
		GameHarness.choose(47);
		Util.copyBytes(name.getBytes(BitmapFont.charset), SaveData.initials);
		Util.copyBytes(password.getBytes(), SaveData.nameBuffer);
		GameSession.playerId = 0;
		GameHarness.choose(action);
		GameHarness.waitFor(() -> !MenuItem.menuActive && GameCanvas2.currentScreen == 100 || MenuItem.menuActive && GameSession.state == 0);
	}

	static void online(String name) throws Exception {
		account(name, "secret", 83);
		GameHarness.choose(24);
		assertEquals(GameSession.hudMenu, MenuItem.currentMenu);
	}

	static void request(int textId) {
		GameHarness.choose(textId);
		GameHarness.waitFor(() -> GameSession.state != -1 && GameSession.busy);
		Util.sleepMillis(100);
	}

	@Test
	public void anAccountIsCreatedAndLogsInWithItsPasswordOnly() throws Exception {
		account("Ada", "secret", 83);
		assertEquals(GameCanvas2.spriteData[84], MenuItem.currentMenu.oo[0]);
		assertTrue(GameSession.playerId > 0);
		GameHarness.choose(24);
		assertEquals(GameSession.hudMenu, MenuItem.currentMenu);

		account("Ada", "wrong", 161);
		assertEquals(GameCanvas2.spriteData[31], MenuItem.cbString);
		account("Ada", "secret", 83);
		assertEquals(GameCanvas2.spriteData[32], MenuItem.cbString);
		account("ada", "secret", 161);
		assertEquals(GameCanvas2.spriteData[84], MenuItem.currentMenu.oo[0]);
		assertEquals("Ada", new String(Util.trimZeros(SaveData.initials)));
	}

	@Test
	public void aNameWithAnUmlautReachesTheServerAsUtf8AndComesBack() throws Exception {
		account("J\u00f6rg", "secret", 83);
		assertEquals("J\u00f6rg", server.byName("J\u00f6rg").name);
		assertEquals("J\u00f6rg", new String(Util.trimZeros(SaveData.initials), BitmapFont.charset));
	}

	@Test
	public void aFinishedRaceIsSubmittedAndItsLeaderboardPages() throws Exception {
		for (int i = 0; i < 25; i++) {
			RaceServer.Result r = new RaceServer.Result();
			r.id = ++server.lastId;
			r.player = 999;
			r.seconds = Integer.MAX_VALUE - 30000 - 200000 - i * 1000;
			r.ghost = new byte[0];
			server.results.add(r);
		}
		RaceServer.Player rival = new RaceServer.Player();
		rival.id = 999;
		rival.name = "Rival";
		server.players.add(rival);
		online("Bo");
		RaceGame.loadLevel(0);
		GameHarness.choose(96);
		GameHarness.choose(98);
		GameHarness.sailToFinishMenu();
		request(24);
		GameHarness.waitFor(() -> GameCanvas2.currentScreen == 100);
		MenuItem board = MenuItem.currentMenu;
		assertEquals(GameCanvas2.spriteData[66], board.oo[0]);
		MenuItem own = (MenuItem) items(board).elementAt(board.ii[1]);
		assertEquals(RaceGame.finishSeconds, own.ii[2]);
		assertEquals(1, own.ii[1]);
		assertEquals(26, GameSession.resultCount);

		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.choose(77);
		GameHarness.waitFor(() -> MenuItem.currentMenu != board && GameSession.state == 1);
		assertEquals(21, ((MenuItem) items(MenuItem.currentMenu).elementAt(0)).ii[1]);
	}

	@Test
	public void aChallengeGhostIsRacedByAnotherPlayer() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true));
		try {
			online("Cy");
			RaceGame.loadLevel(1);
			GameHarness.choose(96);
			GameHarness.choose(98);
			long cyTime = GameHarness.sailToFinishMenu();
			GameHarness.choose(165);
			Util.copyBytes("+15550100".getBytes(), SaveData.keyBuffer);
			request(184);
			assertTrue(console.toString().contains("SMS to sms://+15550100: Cy" + new String(GameCanvas2.spriteData[14])));
		} finally {
			System.setOut(out);
		}
		online("Dee");
		request(19);
		GameHarness.waitFor(() -> GameCanvas2.currentScreen == 100);
		MenuItem row = (MenuItem) items(MenuItem.currentMenu).elementAt(0);
		assertEquals("Cy", new String((byte[]) row.oo[0]));
		GameHarness.press(GameHarness.SELECT);
		request(3);
		GameHarness.waitFor(() -> MenuItem.cbString == GameCanvas2.spriteData[189]);
		assertNotNull(RaceGame.ghostX);
		assertEquals(1, RaceGame.levelIndex);
		GameHarness.press(GameHarness.SELECT);
		assertEquals(4, GameCanvas2.currentScreen);
		assertNotNull(RaceGame.ghost);
		assertEquals("Cy", new String(RaceGame.bestLapData));
		GameHarness.sailToFinishMenu();
		assertEquals(4, items(RaceGame.finishMenu).size());
		String winner = new String((byte[]) ((MenuItem) items(RaceGame.finishMenu).elementAt(2)).oo[0]);
		assertTrue(winner, winner.startsWith(new String(GameCanvas2.spriteData[198])));
	}

	@Test
	public void withTheServerDownTheErrorShowsAndTheMenusStillWork() throws Exception {
		server.stop();
		try {
			account("Eve", "secret", 161);
			assertEquals(GameCanvas2.spriteData[194], MenuItem.cbString);
			GameHarness.press(GameHarness.SELECT);
			GameHarness.toMainMenu();
			GameHarness.choose(95);
			assertEquals(RaceGame.trackMenu, MenuItem.currentMenu);
		} finally {
			server = new RaceServer();
			server.start(8642);
		}
	}
}
