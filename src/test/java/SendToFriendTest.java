/*
 * Checks the send-to-friend flow: a number picked from the contacts list, read from the file named
 * by the contacts.file property, is stored in SaveData.phoneNumber and the recommendation is
 * printed as an SMS line on System.out; without that property the list shows an error text
 * instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SendToFriendTest {

	@Test
	public void aNumberPickedFromTheContactsGetsTheRecommendationBySms() {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true));
		try {
			GameHarness.toMainMenu();
			Util.copyBytes("Kim".getBytes(), SaveData.accountName);
			GameHarness.choose(185);
			GameHarness.choose(146);
			// Items 185 and 146 open the contact picker; the test waits until it is on screen with
			// no menu active.
			GameHarness.waitFor(() -> GameCanvas2.currentScreen == 100 && !MenuItem.menuActive);
			GameHarness.press('2');
			GameHarness.press('2');
			assertEquals(1, MenuItem.currentMenu.ii[1]);
			GameHarness.press(GameHarness.SELECT);
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.SELECT);
			assertEquals(RaceGame.sendToFriendMenu, MenuItem.currentMenu);
			assertEquals("+447700900456", new String(Util.trimZeros(SaveData.phoneNumber)));
			GameHarness.choose(185);
			GameHarness.waitFor(() -> console.toString().contains("SMS to"));
			assertTrue(console.toString().contains("SMS to sms://+447700900456: Kim" + new String(GameCanvas2.texts[186]) + GameCanvas2.sendToFriendUrl));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void withoutContactsTheListShowsTheErrorText() {
		GameHarness.toMainMenu();
		System.clearProperty("contacts.file");
		GameHarness.choose(185);
		GameHarness.choose(146);
		GameHarness.waitFor(() -> MenuItem.cbString == GameCanvas2.texts[147]);
		// Puts the contacts file back for the other tests.
		System.setProperty("contacts.file", "stubs/contacts.txt");
	}
}
