/*
 * Holds a full-screen game canvas with static helpers for drawing and background music. Playback
 * probes a fixed list of bundled audio files and makes the last usable one current. It builds a
 * single looping Player for that file on first use, then reuses it for later start, stop and
 * volume calls, and swallows every audio error.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicCanvas extends GameCanvas {
   public static Player player;
   public static boolean tracksProbed = false;
   /**
    * These arrays are parallel with trackEnabled and trackLoaded: index i pairs a resource path
    * with its MIME type and flags.
    */
   public static String[] trackPaths = { "/waves.mp3", "/waves.wav", "/waves.amr" };
   public static String[] trackMimeTypes = { "audio/mp3", "audio/x-wav", "audio/amr" };
   public static boolean[] trackEnabled = { true, true, false };
   public static boolean[] trackLoaded = new boolean[trackPaths.length];
   /**
    * -1 means no track was found, and playMusic then returns at once.
    */
   public static int currentTrack = -1;

   public MusicCanvas() {
      super(false);
   }

   public final void enterFullScreen() {
      this.setFullScreenMode(true);
   }
   
   public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
   {
	   g.fillTriangle(x1, y1, x2, y2, x3, y3);
   }
   
   public static void drawRegion(Graphics g, Image image, int x, int y, int anchor, int transform)
   {
	   g.drawRegion(image,0,0,image.getWidth(),image.getHeight(),transform,x, y,anchor);
   }
   
   public static void openUrl(String url){ 
		try { Main.instance.platformRequest(url); } catch (Exception e) { }
		Main.instance.destroyApp(true);
	}

	// Marks every enabled track whose resource exists; the last one found becomes current.
	public static void probeTracks() {
		for (int i = 0; i < trackPaths.length; i++) {
			if (!trackEnabled[i]) {
				continue;
			}
			try {
				// A missing resource gives a null stream, so close throws and the catch leaves
				// trackLoaded false for that index.
				InputStream stream = Main.instance.getClass().getResourceAsStream(trackPaths[i]);
				stream.close();
				trackLoaded[i] = true;
				currentTrack = i;
			} catch (Exception ex) {
			}
		}
	}

	public static void playMusic() {
		if (!tracksProbed) {
			probeTracks();
		}
		if (currentTrack == -1) {
			return;
		}
		try {
			if (player == null) {
				String trackPath = trackPaths[currentTrack];
				String trackMime = trackMimeTypes[currentTrack];
				InputStream stream = Main.canvas.getClass().getResourceAsStream(trackPath);
				player = Manager.createPlayer(stream, trackMime);
				// A loop count of -1 repeats the track indefinitely.
				player.setLoopCount(-1);
			}
			 player.start();
	        // The saved volume is applied again after every start.
	        setVolume(SaveData.volume[0]);

		} catch (Exception ex) {
		}
	}

	public static void stopMusic() {
		try {
			 // If no player exists yet, this throws and the catch ignores it, so a stop before any
			 // play does nothing.
			 player.stop();
		} catch (Exception ex) {
		}
		 
	}

	public static void setVolume(int loudness) {
		try {
			VolumeControl volume =(VolumeControl) ((Controllable) player).getControl("VolumeControl");
			volume.setLevel(loudness);
		} catch (Exception ex) {}
	}


}
