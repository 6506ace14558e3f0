/*
 * Checks text entry and display: typing an account name on the keypad, wrapping and scrolling a
 * long help page, and switching the language of the texts. chooseLanguage opens the language menu
 * from the main menu and steps down to the name of a slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTest {

	@Test
	public void aNameIsTypedWithTheKeypadIntoTheAccountForm() {
		GameHarness.toMainMenu();
		GameHarness.choose(47);
		assertEquals(GameSession.settingsMenu, MenuItem.currentMenu);
		// The account name is cleared so that only the keys typed here make up the result.
		Util.clearBytes(SaveData.accountName);
		GameHarness.press(GameHarness.SELECT);
		GameHarness.press('5');
		GameHarness.press('5');
		GameHarness.press('5');
		// While hasTyped is set, ink must be found in the 60-pixel band at the text cursor; the
		// test then waits for it to clear before the next key.
		assertTrue(MenuItem.hasTyped);
		int hint = GameHarness.ink(GameHarness.screen(), MenuItem.textcursorx, MenuItem.textcursory, 60, BitmapFont.height + 2);
		assertTrue(hint > 10);
		GameHarness.waitFor(() -> !MenuItem.hasTyped);
		GameHarness.press('2');
		GameHarness.press('*');
		GameHarness.press('7');
		GameHarness.press('7');
		GameHarness.press('9');
		GameHarness.press(-8);
		// "la77" is what these presses give if three '5's make l, '2' makes a, '*' switches to
		// digits and -8 deletes the trailing 9.
		assertEquals("la77", new String(Util.trimZeros(SaveData.accountName)));
		GameHarness.press(GameHarness.SELECT);
		// Once SELECT has left the field, a key must not change the name.
		GameHarness.press('2');
		assertEquals("la77", new String(Util.trimZeros(SaveData.accountName)));
	}

	@Test
	public void aLongHelpPageWrapsInTheTextBoxAndScrolls() {
		GameHarness.toMainMenu();
		GameHarness.choose(91);
		GameHarness.choose(59);
		assertTrue(MenuItem.menuActive);
		short[] lines = MenuItem.cbStringLineLen;
		// cbStringLineLen holds start and end pairs, so more than 5 pairs means over five lines;
		// each line must fit in 210 pixels and must not start with a space.
		assertTrue(lines.length / 2 > 5);
		for (int i = 0; i < lines.length; i += 2) {
			assertTrue(BitmapFont.measureRange(MenuItem.cbString, lines[i], lines[i + 1]) <= 210);
			assertFalse(MenuItem.cbString[lines[i]] == ' ');
		}
		assertTrue(GameHarness.ink(GameHarness.screen(), 15, 10 + 3 * BitmapFont.height, 200, BitmapFont.height) > 20);
		GameHarness.press(GameHarness.SELECT);
		assertFalse(MenuItem.menuActive);
	}

	@Test
	public void theLanguageMenuSwitchesEveryText() {
		GameHarness.toMainMenu();
		chooseLanguage(1);
		assertEquals("Your time: ", new String(GameCanvas2.texts[201]));
		assertEquals("Main menu", new String((byte[]) RaceGame.mainMenu.oo[0]));
		chooseLanguage(0);
		assertEquals("Deine Zeit: ", new String(GameCanvas2.texts[201]));
		assertEquals(0, SaveData.languageSlot[0]);
	}

	static void chooseLanguage(int slot) {
		GameHarness.toMainMenu();
		GameHarness.choose(95);
		MenuItem menu = MenuItem.currentMenu;
		// Steps down at most 10 times until the focused item holds the very array
		// languageNames[slot], compared by reference.
		for (int i = 0; i < 10 && ((MenuItem) GameHarness.items(menu).elementAt(menu.ii[1])).oo[0] != GameCanvas2.languageNames[slot]; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.SELECT);
		assertEquals(RaceGame.mainMenu, MenuItem.currentMenu);
	}
}
