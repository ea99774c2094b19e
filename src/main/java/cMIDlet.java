/*
 * Connects the MIDlet lifecycle to Game. The constructor publishes itself in instance, which
 * SoundPlayer uses to reach the Display, and creates the Game. Pause and destroy hand off to
 * Game's static methods before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	public static long var = 0x12345678L;
	public static cMIDlet instance;
	public static Game game = null;
	public static boolean paused = false;

	public cMIDlet()
	{
		instance = this;
		game = new Game();
	}

	public final void startApp()
	{
		game.startGame();
	}

	public final void pauseApp()
	{
		Game.pauseGame();
		notifyPaused();
	}

	public final void destroyApp(boolean cond)
	{
		// When destruction is unconditional and Game.state is 2, a state byte chosen from subState
		// and option bit 0x8 is stored. The record store is closed only when cond is false.
		if (cond == true)
		{
			if (Game.state == 2)
			{
				if (Game.subState == 0)
				{
					if ((Game.options & 0x8) != 0)
					{
						Game.storeState((byte) 5);
					} else
					{
						Game.storeState((byte) 9);
					}
				} else
				{
					Game.storeState((byte) 1);
				}
			}
		} else
		{
			try
			{
				Game.recordStore.closeRecordStore();
			} catch (Exception except)
			{
				String s = "destroyApp " + except;
			}
		}
		Game.shutdown();
		notifyDestroyed();
	}
}
