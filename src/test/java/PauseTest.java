/*
 * Pauses and at once resumes the MIDlet through MicroEmulator's MIDletAccess, then counts the
 * threads whose stack holds GameCanvas2.run: after 300 ms exactly one game loop may be running.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

	@Test
	public void aResumeRightAfterAPauseRunsOneGameLoop() throws Exception {
		GameHarness.toMainMenu();
		MIDletAccess host = MIDletBridge.getMIDletAccess(Main.instance);
		host.pauseApp();
		host.startApp();
		Util.sleepMillis(300);
		long loops = Thread.getAllStackTraces().values().stream()
			.filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("GameCanvas2") && f.getMethodName().equals("run"))).count();
		assertEquals(1, loops);
	}
}
