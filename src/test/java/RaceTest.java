import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

	static final int TURN = 1 << 24;

	/** Sails the loaded course with the keys alone; gives the milliseconds it took, or -1. */
	static long sail() {
		RaceGame.setScreen(2);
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

	@Test
	public void everyCourseCanBeSailedToTheFinishWithTheKeys() {
		GameHarness.toMainMenu();
		for (int course = 0; course < 5; course++) {
			RaceGame.loadLevel(course);
			assertTrue(RaceGame.routeOrder.length >= 2);
			long time = sail();
			assertTrue("course " + course, time > 0);
			assertEquals(RaceGame.routeOrder.length, RaceGame.routeStep);
			for (int i = 0; i < 80; i++) {
				RaceGame.update(50);
			}
			assertEquals(RaceGame.finishMenu, MenuItem.currentMenu);
			MenuItem shown = (MenuItem) ((java.util.Vector) RaceGame.finishMenu.oo[1]).elementAt(0);
			String expected = new String(GameCanvas2.spriteData[201]) + new String(RaceGame.formatTime(Integer.MAX_VALUE - (int) (time + 30000)));
			assertEquals(expected, new String((byte[]) shown.oo[0]));
		}
	}

	@Test
	public void theStartLineCrossedBeforeTheCountdownOnlyWarns() {
		GameHarness.toMainMenu();
		RaceGame.loadLevel(0);
		RaceGame.setScreen(2);
		MenuItem.menuActive = false;
		RaceGame.player.phaseBase = TURN / 4;
		RaceGame.player.scaleY = -(1 << 16);
		RaceGame.player.originOffset = 1 << 20;
		for (int i = 0; i < 40; i++) {
			RaceGame.update(50);
		}
		assertTrue(RaceGame.player.scaleY > 0);
		assertEquals(GameCanvas2.spriteData[28], RaceGame.messageData);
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
		RaceGame.player.phaseBase = TURN / 4;
		RaceGame.player.scaleX = -40 << 16;
		RaceGame.player.scaleY = 11 << 16;
		RaceGame.player.originOffset = 1 << 20;
		for (int i = 0; i < 40; i++) {
			RaceGame.update(50);
		}
		assertTrue(RaceGame.player.scaleY > 14 << 16);
		assertEquals(0, RaceGame.routeStep);
	}
}
