/*
 * Plays races directly through RaceGame's static methods, with GameHarness supplying keys and menu
 * choices. It checks that each of five courses can be finished, that the cockpit heading is the
 * same after whole turns, that an early start only warns, that a buoy counts only in route order,
 * and that the pause menu and the 15-minute limit work. The boat is placed through player.scaleX
 * and scaleY, in values shifted left by 16 bits, and moved on with update steps of 50 ms.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest {

	@Test
	public void everyCourseCanBeSailedToTheFinishWithTheKeys() {
		GameHarness.toMainMenu();
		// Courses 0 to 4; each needs at least two route entries, and sailing must pass them all,
		// leaving routeStep at routeOrder.length.
		for (int course = 0; course < 5; course++) {
			RaceGame.loadLevel(course);
			assertTrue(RaceGame.routeOrder.length >= 2);
			RaceGame.setScreen(2);
			long time = GameHarness.sail();
			assertTrue("course " + course, time > 0);
			assertEquals(RaceGame.routeOrder.length, RaceGame.routeStep);
			// 80 updates of 50 ms give 4000 ms of game time after the last buoy before the finish
			// menu is expected.
			for (int i = 0; i < 80; i++) {
				RaceGame.update(50);
			}
			assertEquals(RaceGame.finishMenu, MenuItem.currentMenu);
			MenuItem shown = (MenuItem) GameHarness.items(RaceGame.finishMenu).elementAt(0);
			// The expected line is text 201 plus RaceGame.formatTime of Integer.MAX_VALUE - (time
			// + 30000); a sail of 60000 would be checked against formatTime(Integer.MAX_VALUE -
			// 90000).
			String expected = new String(GameCanvas2.texts[201]) + new String(RaceGame.formatTime(Integer.MAX_VALUE - (int) (time + 30000)));
			assertEquals(expected, new String((byte[]) shown.oo[0]));
		}
	}

	@Test
	public void theCockpitShowsTheHeadingWhateverTheTurnsSailed() {
		GameHarness.toMainMenu();
		RaceGame.loadLevel(0);
		GameHarness.choose(96);
		GameHarness.choose(98);
		GameCanvas2.paused = true;
		Util.sleepMillis(300);
		MenuItem.menuActive = false;
		GameHarness.press('0');
		assertEquals(1, RaceGame.viewMode);
		int[] heading = headingDigits();
		// Taking 100 TURNs off phaseBase must paint the very same pixels, so the heading shown
		// wraps with whole turns.
		RaceGame.player.phaseBase -= 100 * GameHarness.TURN;
		assertArrayEquals(heading, headingDigits());
		GameHarness.press('0');
		Main.canvas.resume();
	}

	/** The cockpit's heading, painted on black: its white digits stand on no panel of their own. */
	static int[] headingDigits() {
		Image image = Image.createImage(240, 320);
		image.getGraphics().fillRect(0, 0, 240, 320);
		Main.canvas.paint(image.getGraphics());
		int[] rgb = new int[30 * 12];
		// Reads a 30 by 12 block at (90, 300) with a scan length of 30, filling all 360 ints of
		// rgb.
		image.getRGB(rgb, 0, 30, 90, 300, 30, 12);
		return rgb;
	}

	@Test
	public void theStartLineCrossedBeforeTheCountdownOnlyWarns() {
		GameHarness.toMainMenu();
		RaceGame.loadLevel(0);
		RaceGame.setScreen(2);
		MenuItem.menuActive = false;
		// Heading TURN / 4 from y -(1 << 16) with originOffset 1 << 20: 40 steps of 50 ms (2 s)
		// must carry the boat across y 0, and this early crossing must only show text 28 and leave
		// the route inactive.
		RaceGame.player.phaseBase = GameHarness.TURN / 4;
		RaceGame.player.scaleY = -(1 << 16);
		RaceGame.player.originOffset = 1 << 20;
		for (int i = 0; i < 40; i++) {
			RaceGame.update(50);
		}
		assertTrue(RaceGame.player.scaleY > 0);
		assertEquals(GameCanvas2.texts[28], RaceGame.messageData);
		assertTrue(!RaceGame.routeActive);
	}

	@Test
	public void aBuoyRoundedOutOfOrderDoesNotCount() {
		GameHarness.toMainMenu();
		RaceGame.loadLevel(0);
		RaceGame.setScreen(2);
		RaceGame.routeActive = true;
		RaceGame.routeStep = 0;
		RaceGame.elapsedTime = 10000;
		MenuItem.menuActive = false;
		// The second buoy of course 1 lies at (-30, 10): sail north across the line out from it.
		RaceGame.player.phaseBase = GameHarness.TURN / 4;
		RaceGame.player.scaleX = -40 << 16;
		RaceGame.player.scaleY = 11 << 16;
		RaceGame.player.originOffset = 1 << 20;
		// Over 2 s the boat must get from y 11 to beyond 14, across the line out from that buoy,
		// yet routeStep must stay 0 since the first buoy was not rounded.
		for (int i = 0; i < 40; i++) {
			RaceGame.update(50);
		}
		assertTrue(RaceGame.player.scaleY > 14 << 16);
		assertEquals(0, RaceGame.routeStep);
	}

	@Test
	public void thePauseMenuStopsTheClockAndFifteenMinutesEndTheRace() {
		GameHarness.toMainMenu();
		RaceGame.loadLevel(0);
		RaceGame.setScreen(2);
		MenuItem.menuActive = false;
		RaceGame.keyPressed('*', '*');
		// With the pause menu open, a 1000 ms update must leave elapsedTime unchanged.
		long before = RaceGame.elapsedTime;
		RaceGame.update(1000);
		assertEquals(before, RaceGame.elapsedTime);
		// Two DOWN presses and SELECT pick the item that closes the pause menu.
		RaceGame.keyPressed(0, GameHarness.DOWN);
		RaceGame.keyPressed(0, GameHarness.DOWN);
		RaceGame.keyPressed(GameHarness.SELECT, GameHarness.SELECT);
		assertFalse(RaceGame.menuOpen);
		// 899990 ms plus a 50 ms step gives 900040, past 900000 ms or 15 minutes, so the race must
		// end on the finish menu with text 88.
		RaceGame.elapsedTime = 899990;
		RaceGame.update(50);
		assertEquals(RaceGame.finishMenu, MenuItem.currentMenu);
		assertEquals(GameCanvas2.texts[88], MenuItem.cbString);
	}
}
