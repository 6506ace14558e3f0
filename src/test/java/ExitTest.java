/*
 * Checks that choosing item 97 from the main menu and confirming writes the settings to the record
 * store, both normally and after record 1 was overwritten with bytes too short to load.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

	@Test
	public void leavingTheGameFromItsMenuSavesTheSettings() {
		GameHarness.toMainMenu();
		Util.copyBytes("Zed".getBytes(), SaveData.accountName);
		SaveData.volume[0] = 70;
		GameHarness.choose(97);
		GameHarness.press(GameHarness.SELECT);
		// Clearing the fields in memory lets the assertions pass only if loadRecords reads the
		// saved values back.
		Util.clearBytes(SaveData.accountName);
		SaveData.volume[0] = 0;
		SaveData.loadRecords();
		assertEquals("Zed", new String(Util.trimZeros(SaveData.accountName)));
		assertEquals(70, SaveData.volume[0]);
	}

	@Test
	public void aSavedRecordTooShortToLoadIsReplacedOnLeaving() throws Exception {
		GameHarness.toMainMenu();
		SaveData.saveRecords();
		RecordStore store = RecordStore.openRecordStore("MISCONNECT", false);
		store.setRecord(1, new byte[4], 0, 4);
		store.closeRecordStore();
		SaveData.loadRecords();
		SaveData.volume[0] = 70;
		GameHarness.choose(97);
		GameHarness.press(GameHarness.SELECT);
		SaveData.volume[0] = 0;
		SaveData.loadRecords();
		assertEquals(70, SaveData.volume[0]);
		store = RecordStore.openRecordStore("MISCONNECT", false);
		// One record still, so the save replaced the short record rather than adding another.
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}
}
