/*
 * An InputStream over up to 700 int samples appended with addSample. Reads return them in order
 * until count is reached, and reset rewinds to the start without clearing them.
 */
import java.io.IOException;
import java.io.InputStream;

public final class SoundStream extends InputStream
{
	public int[] samples;
	public int position;
	public int count;

	public SoundStream()
	{
		this.samples = new int[700];

		this.count = 0;
		this.position = 0;
	}

	public final void addSample(int sample)
	{
		// The -1 end-of-stream value is dropped, so a read loop can pass every value through
		// unchanged. A 701st sample overflows the array.
		if (sample == -1) return;
		this.samples[(this.count++)] = sample;
	}

	public final int read()
			throws IOException
	{
		System.out.println("sound " + this.count + " " + this.position);
		// Position moves after the checks; at the array length of 700 this throws, and from count
		// on it returns -1.
		if (this.position >= this.samples.length)
		{
			throw new IOException();
		}

		if (this.position >= this.count)
		{
			return -1;
		}
		return this.samples[this.position++];
	}

	public final int read(byte[] buffer, int offset, int length)
			throws IOException
	{
		if (buffer == null)
		{
			throw new NullPointerException();
		}

		if ((offset < 0) || (length < 0) || (offset + length > buffer.length))
		{
			throw new IndexOutOfBoundsException();
		}

		if (length == 0)
		{
			return 0;
		}

		// An already exhausted stream reports -1. A partial read instead returns the number of
		// bytes copied, each sample cut to its low 8 bits.
		if (this.position >= this.count) return -1;

		for (int i = 0; i < length; i++)
		{
			if (this.position >= this.count)
			{
				return i;
			}

			buffer[(offset + i)] = ((byte) this.samples[(this.position++)]);
		}

		return length;
	}

	public final void reset()
	{
		this.position = 0;
	}
}
