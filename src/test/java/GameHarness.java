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
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "regatta.jad", "Main" });
		}
		waitFor(() -> Main.canvas != null && GameCanvas2.currentScreen >= 1);
	}

	/** From the sound question to the main menu. */
	static void toMainMenu() {
		start();
		if (GameCanvas2.currentScreen == 1) {
			press(LEFT_SOFT);
		}
		GameHarness.waitFor(() -> GameCanvas2.currentScreen == 5);
		MenuItem.menuActive = false;
		MenuItem.menuVisible = false;
		GameCanvas2.openDialog(RaceGame.optionsMenu);
		waitFor(() -> GameCanvas2.currentScreen == 5 && MenuItem.currentMenu == RaceGame.optionsMenu);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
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
		press(SELECT);
	}

	static boolean focused(MenuItem menu, int textId) {
		MenuItem item = (MenuItem) ((java.util.Vector) menu.oo[1]).elementAt(menu.ii[1]);
		return item.oo[0] == GameCanvas2.spriteData[textId];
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
}
