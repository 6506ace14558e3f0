/*
 * Follows the start: the sound question on screen 1, the left soft key turning sound off and
 * starting loading on screen 2, then the main menu painted with plenty of ink.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void theSoundQuestionLeadsThroughLoadingToTheMainMenu() {
		GameHarness.start();
		assertEquals(1, GameCanvas2.currentScreen);
		assertTrue(GameHarness.ink(GameHarness.screen(), 0, 160, 240, 12) > 20);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(2, GameCanvas2.currentScreen);
		assertEquals(0, SaveData.soundOn[0]);
		GameHarness.waitFor(() -> GameCanvas2.loadProgress > 0);
		GameHarness.toMainMenu();
		assertTrue(GameHarness.ink(GameHarness.screen(), 0, 0, 240, 320) > 200);
	}
}
