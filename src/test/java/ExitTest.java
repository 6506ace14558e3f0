import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

	@Test
	public void leavingTheGameFromItsMenuSavesTheSettings() {
		GameHarness.toMainMenu();
		Util.copyBytes("Zed".getBytes(), SaveData.initials);
		SaveData.timeLimit[0] = 70;
		GameHarness.choose(97);
		GameHarness.press(GameHarness.SELECT);
		Util.clearBytes(SaveData.initials);
		SaveData.timeLimit[0] = 0;
		SaveData.loadRecords();
		assertEquals("Zed", new String(Util.trimZeros(SaveData.initials)));
		assertEquals(70, SaveData.timeLimit[0]);
	}
}
