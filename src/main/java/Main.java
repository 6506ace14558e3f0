import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas and the race engine, shows the canvas and starts its loop.
 */
public final class Main extends MIDlet {

	public static Main instance;
	public static GameCanvas2 canvas;
	public static RaceGame engine;

	protected void startApp() {
		// After a pause only the loop is started again.
		if (canvas != null) {
			if (GameCanvas2.paused) {
				canvas.resume();
			}
			return;
		}
		instance = this;
		engine = new RaceGame();
		canvas = new GameCanvas2();
		canvas.enterFullScreen();
		Display.getDisplay(this).setCurrent(canvas);
		canvas.initGame();
		canvas.startLoop();
	}

	protected void pauseApp() {
		GameCanvas2.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		SaveData.saveRecords();
		notifyDestroyed();
	}
}
