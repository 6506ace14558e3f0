import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless device, and drives it as a player
 * would: keys on the canvas, and the screen painted into an image.
 */
final class GameHarness {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static void start() {
		if (Main.canvas == null) {
			System.setProperty("contacts.file", "stubs/contacts.txt");
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "game.jad", "Main" });
		}
		waitFor(() -> Main.canvas != null && GameCanvas2.currentScreen >= 1);
	}

	/** From the sound question to the main menu. */
	static void toMainMenu() {
		start();
		if (GameCanvas2.currentScreen == 1) {
			press(LEFT_SOFT);
		}
		waitFor(() -> GameCanvas2.currentScreen > 2);
		MenuItem.menuActive = false;
		MenuItem.menuVisible = false;
		GameCanvas2.openMenu(RaceGame.mainMenu);
		waitFor(() -> GameCanvas2.currentScreen == 5 && MenuItem.currentMenu == RaceGame.mainMenu);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Util.sleepMillis(20);
		}
	}

	static void press(int key) {
		Main.canvas.keyPressed(key);
		Main.canvas.keyReleased(key);
	}

	/** Moves the focus of the current menu to the item labelled by text id, then selects it. */
	static void choose(int textId) {
		MenuItem menu = MenuItem.menuVisible ? MenuItem.pressedItem : MenuItem.currentMenu;
		for (int i = 0; i < 40 && !focused(menu, textId); i++) {
			press(DOWN);
		}
		if (!focused(menu, textId)) {
			throw new AssertionError("no item " + textId);
		}
		press(SELECT);
	}

	static boolean focused(MenuItem menu, int textId) {
		MenuItem item = (MenuItem) items(menu).elementAt(menu.ii[1]);
		return item.ri == textId || item.oo[0] == GameCanvas2.texts[textId];
	}

	static Image screen() {
		Image image = Image.createImage(240, 320);
		Main.canvas.paint(image.getGraphics());
		return image;
	}

	/** How many pixels of a screen area are near black: drawn text. */
	static int ink(Image image, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		int count = 0;
		for (int pixel : rgb) {
			if ((pixel & 0xffffff) < 0x202020) {
				count++;
			}
		}
		return count;
	}

	static final int TURN = 1 << 24;

	/** Sails the loaded course with the keys alone; gives the milliseconds it took, or -1. */
	static long sail() {
		MenuItem.menuActive = false;
		int held = 0;
		for (int frame = 0; frame < 20000 && !RaceGame.raceFinished; frame++) {
			long[] target = target();
			int want = (int) (Math.atan2(target[1] - RaceGame.player.scaleY, target[0] - RaceGame.player.scaleX) / (2 * Math.PI) * TURN);
			int wind = RaceGame.cameraAngle;
			int offWind = wrap(want - wind);
			// Close to the wind the boat stops: sail 60 degrees off it instead.
			if (Math.abs(offWind) < TURN / 6) {
				want = wind + (offWind >= 0 ? TURN / 6 : -TURN / 6);
			}
			int error = wrap(want - RaceGame.player.phaseBase);
			int key = RaceGame.elapsedTime < -3000 ? 0 : Math.abs(error) < TURN / 90 ? 53 : error > 0 ? '6' : '4';
			if (key != held) {
				if (held != 0) {
					RaceGame.keyReleased(held, held == '6' ? -4 : held == '4' ? -3 : held);
				}
				if (key != 0) {
					RaceGame.keyPressed(key, key == '6' ? -4 : key == '4' ? -3 : key);
				}
				held = key;
			}
			RaceGame.update(50);
		}
		if (held != 0) {
			RaceGame.keyReleased(held, held == '6' ? -4 : held == '4' ? -3 : held);
		}
		return RaceGame.raceFinished ? RaceGame.finishTime : -1;
	}

	/** Before the route: a point beyond the start line; then just outside the next buoy; then the line. */
	static long[] target() {
		long mx = (RaceGame.pointX[2] + RaceGame.pointX[3]) / 2;
		long my = (RaceGame.pointY[2] + RaceGame.pointY[3]) / 2;
		if (!RaceGame.routeActive) {
			return new long[] { mx, my + (RaceGame.player.scaleY < my ? 6L << 16 : -(6L << 16)) };
		}
		if (RaceGame.routeStep < RaceGame.routeOrder.length) {
			int buoy = RaceGame.routeOrder[RaceGame.routeStep];
			return new long[] { RaceGame.pointX[buoy] * 6 / 5, RaceGame.pointY[buoy] * 6 / 5 };
		}
		return new long[] { mx, my };
	}

	static int wrap(int angle) {
		return angle << 8 >> 8;
	}

	/** Sails the race the game has set up, with the game loop paused so the test drives it, to the finish menu. */
	static long sailToFinishMenu() {
		GameCanvas2.paused = true;
		Util.sleepMillis(300);
		long time = sail();
		for (int i = 0; i < 80 && MenuItem.currentMenu != RaceGame.finishMenu; i++) {
			RaceGame.update(50);
		}
		Main.canvas.resume();
		return time;
	}

	static RaceServer server;

	/** The server stand-in on the port the JAD names. */
	static void startServer() throws Exception {
		server = new RaceServer();
		server.start(8642);
	}

	static void stopServer() {
		server.stop();
	}

	static Vector items(MenuItem menu) {
		return (Vector) menu.oo[1];
	}

	/** Fills the account form and creates the account (or logs in), as the Online menu offers. */
	static void account(String name, String password, int action) throws Exception {
		toMainMenu();
		choose(47);
		Util.copyBytes(name.getBytes(BitmapFont.charset), SaveData.accountName);
		Util.copyBytes(password.getBytes(), SaveData.password);
		choose(action);
		waitFor(() -> !MenuItem.menuActive && GameCanvas2.currentScreen == 100 || MenuItem.menuActive && GameSession.state == 0);
		Util.sleepMillis(100);
	}

	static void request(int textId) {
		choose(textId);
		waitFor(() -> GameSession.state != -1 && GameSession.busy);
		Util.sleepMillis(100);
	}

	/** A result the server holds, as if the player had submitted it: race time in ms, ghost size in bytes. */
	static RaceServer.Result result(int player, int course, int challenge, int millis, int ghost) {
		RaceServer.Result r = new RaceServer.Result();
		r.id = ++server.lastId;
		r.player = player;
		r.course = course;
		r.challenge = challenge;
		r.seconds = Integer.MAX_VALUE - 30000 - millis;
		r.ghost = new byte[ghost];
		server.results.add(r);
		return r;
	}

	/** A message the server holds, as if one player had written it to the other. */
	static void message(String from, String to, String text) {
		RaceServer.Message m = new RaceServer.Message();
		m.id = ++server.lastId;
		m.from = server.byName(from).id;
		m.to = server.byName(to).id;
		m.text = text;
		m.subject = "";
		server.messages.add(m);
	}
}
