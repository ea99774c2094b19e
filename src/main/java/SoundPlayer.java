/*
 * Loads ten sounds and plays one at a time, recording the playing index in Game.currentSound,
 * where -1 means none. The constructor opens /N.mid for each index except 8, which uses /8.wav,
 * and realizes a Player for each. playSound stops the current player before starting the new one.
 * After schedule is called, run re-queues itself on the display thread through callSerially, so it
 * keeps polling Game's pause and resume flags until Game.stopped is set. Creating and starting
 * players both lock ByteStore.data, and freeSoundMem closes and drops every player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
		implements Runnable
{
	/**
	 * Indexed by sound number 0 to 9. A null slot means the sound failed to load or was freed.
	 */
	private Player[] players;
	public InputStream[] streams;
	public SoundStream[] soundStreams;

	public SoundPlayer()
	{
		this.players = new Player[10];

		this.streams = new InputStream[10];

		this.soundStreams = new SoundStream[0];

		String str = null;
		try
		{
			for (int i = 0; i < 10; i++)
			{
				// sound 8 is a wave file, all others are MIDI
				if (i != 8)
				{
					str = "/" + i + ".mid";
				} else
				{
					str = "/" + i + ".wav";
				}
				// Any exception ends the loop, so the sounds after a failed one keep null players,
				// which the other methods check for.
				this.streams[i] = "a".getClass().getResourceAsStream(str);
				synchronized (ByteStore.data)
				{
					if (i != 8)
					{
						this.players[i] = Manager.createPlayer(this.streams[i], "audio/midi");
					} else
					{
						this.players[i] = Manager.createPlayer(this.streams[i], "audio/x-wav");
					}
					this.players[i].realize();
				}
			}
		} catch (Exception except)
		{
			System.out.println("Error loadin sounds " + except);
		}
	}

	public final void schedule()
	{
		Display.getDisplay(cMIDlet.instance).callSerially(this);
	}

	public final void run()
	{
		// Returning here without calling callSerially again ends the polling cycle.
		if (Game.stopped)
		{
			return;
		}
		try
		{
			if (Game.soundPauseRequested)
			{
				// stop without deallocate leaves the player ready for interruptStartSound to start
				// it again.
				interruptStopSound();
				Game.soundPauseRequested = false;
			}

			// currentSound of -1 passes this test, but interruptStartSound does nothing for -1.
			if ((Game.soundResumeRequested) && (Game.currentSound < 10))
			{
				interruptStartSound();
				Game.soundResumeRequested = false;
			}

			if (Runtime.getRuntime().freeMemory() < 100000L)
			{
				System.gc();
			}
		} catch (Exception except)
		{
			System.out.println("CleanAll exception " + except);
		}

		Display.getDisplay(cMIDlet.instance).callSerially(this);
	}

	public final void playSound(int i)
	{
		// 400 is Player.STARTED: the requested sound is already playing
		if ((Game.currentSound == i) && (this.players[Game.currentSound] != null) && (Game.currentSound < 10) && (this.players[Game.currentSound].getState() == 400))
		{
			return;
		}

		if ((Game.currentSound == 3) && (i == 8))
		{
			return;
		}

		// option bit 0x10 enables sound
		System.out.println("palySound " + i + " " + ((Game.options & 0x10) != 0));
		if (((Game.options & 0x10) != 0) && (i < 10))
		{
			startSound(i);
		}
	}

	private boolean startSound(int index)
	{
		int sound = 0;
		if (index < 10)
		{
			try
			{
				// stopSound nulls that sound's stream slot and sets currentSound to -1 before the
				// new sound starts.
				stopSound(Game.currentSound);
				sound = index;
				if (index < 10)
				{
					if (this.streams[index] == null)
					{
						String str;
						if (index != 8)
						{
							str = "/" + index + ".mid";
						} else
						{
							str = "/" + index + ".wav";
						}
						// The stream is reopened and closed at once only so the slot is non-null
						// again; stopSound requires a non-null stream before it will stop a
						// player.
						this.streams[index] = "a".getClass().getResourceAsStream(str);
						if (this.streams[index] != null)
						{
							this.streams[index].close();
						}
					}
				} else if (this.soundStreams[(index - 10)] == null)
				{
					String str;
					if (index != 8)
					{
						str = "/" + index + ".mid";
					} else
					{
						str = "/" + index + ".wav";
					}
					index -= 10;
					SoundStream soundStream = new SoundStream();
					InputStream input = "a".getClass().getResourceAsStream(str);
					int value;
					do
					{
						value = input.read();
						soundStream.addSample(value);
					} while (value != -1);

					this.soundStreams[index] = soundStream;
					if (this.soundStreams[index] == null)
					{
						System.out.println("NR=" + str + " IS NULL ");
					}
				} else
				{
					index -= 10;
					this.soundStreams[index].reset();
				}
				// A sound with no player is skipped, and the method still returns true, as it does
				// on every path.
				if (this.players[sound] == null)
				{
					return true;
				}
				synchronized (ByteStore.data)
				{
					Game.currentSound = sound;
					this.players[sound].prefetch();
					if (sound < 10)
					{
						VolumeControl volume = ((VolumeControl)((Controllable)this.players[sound]).getControl("VolumeControl"));

						volume.setLevel(60);
					}
					// Sound 1 is set to 60 just above and then lowered to 50.
					if (sound == 1)
					{
						VolumeControl volume = ((VolumeControl)((Controllable)this.players[sound]).getControl("VolumeControl"));

						volume.setLevel(50);
					}
					this.players[sound].start();
					Game.currentSound = sound;
				}
			} catch (IOException except)
			{
				System.out.println("NR=" + sound + "EXCEPTION READ FILE" + except);
			} catch (MediaException except)
			{
				System.out.println("NR=" + sound + "EXCEPTION CREATING MEDIA" + except);
			}
		}

		return true;
	}

	public final void stopSound(int i)
	{
		// -1, meaning no current sound, returns here.
		if ((i > 10) || (i < 0)) return;
		try
		{
			if ((this.streams[i] != null) && (this.players[i] != null))
			{
				if (i < 10)
				{
					this.streams[i] = null;
				}
				this.players[i].stop();
				this.players[i].deallocate();
				Game.currentSound = -1;
			}
		} catch (Throwable except)
		{
			System.out.println("Stop Sound Exception " + except);
		}
	}

	private void interruptStopSound()
	{
		try
		{
			if (Game.currentSound != -1)
			{
				if (this.players[Game.currentSound] != null)
					this.players[Game.currentSound].stop();
			}
		} catch (MediaException except)
		{
			System.out.println("InterruptStopSound " + except);
		}
	}

	private void interruptStartSound()
	{
		try
		{
			// Option bit 0x10 off means sound is disabled, so a paused player stays stopped.
			if ((Game.options & 0x10) == 0) return;
			if (Game.currentSound != -1)
			{
				if (this.players[Game.currentSound] != null)
					this.players[Game.currentSound].start();
			}
		} catch (MediaException except)
		{
			System.out.println("InterruptStartSound " + except);
		}
	}

	public final void freeSoundMem()
	{
		try
		{
			for (int i = 0; i < 10; i++)
			{
				if (this.players[i] != null)
				{
					this.players[i].stop();
					this.players[i].deallocate();
					this.players[i].close();
					// Once a slot is nulled, startSound skips that sound because nothing reloads
					// players.
					this.players[i] = null;
				}
			}
		} catch (Throwable except)
		{
			System.out.println("freeSoundMem Exception " + except);
		}
	}
}
