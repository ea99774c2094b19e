/**
 * Shared array that SoundPlayer locks on around player creation and start.
 */
public final class ByteStore {
	public static byte[] data = new byte[11];
}
