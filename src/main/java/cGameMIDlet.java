/*
 * Connects the MIDlet lifecycle to one shared d instance: start and pause are passed to it, and
 * destroy may make a platform request, then closes the record store or calls d.a_8.
 */
import javax.microedition.midlet.MIDlet;

public class cGameMIDlet extends MIDlet {
	public static d game = null;
	public static boolean flag = false;
	public static cGameMIDlet instance;
	
	public cGameMIDlet() {
		// The static reference lets the static startDownload call platformRequest.
		instance = this; // static ref
		this.game = new d();
	}
	
	public final void startApp() {
		this.game.a();
	}
	
	public final void pauseApp() {
		this.game.hideNotify();
	}

	private static void startDownload() {
		try {
			((MIDlet)instance).platformRequest(d.c_11[d.h_4]);
		}
		catch (Exception e) {
			System.out.println("Cannot start download...");
			e.printStackTrace();
		}
		
	}
	
	public final void destroyApp(boolean flag) {
		if (d.H_3) startDownload();
		if (!flag) {
			try {
				d.a_23.closeRecordStore();
			} catch (Exception exception1) {
			}
		} else if (d.j_5 == 2) {
			if (d.Y == 0) {
				// The code is 5 when bit 8 of d.V is set and 9 otherwise; a nonzero d.Y gives 1.
				if ((d.V & 8) != 0) d.a_8((byte) 5);
				else d.a_8((byte) 9);
			} else {
				d.a_8((byte) 1);
			}
		}
		notifyDestroyed();
	}
}
