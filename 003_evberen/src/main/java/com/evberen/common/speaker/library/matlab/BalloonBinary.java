/*
 * Serialises a BalloonData into a fixed-order big-endian binary record and rebuilds it from one.
 * write and read must visit the fields in exactly the same order, because nothing in the stream
 * labels a field. Nested helpers handle strings, 1D and 2D float arrays and int arrays, each able
 * to encode null. Readers grow their arrays in steps rather than trusting a length read from the
 * stream for one large allocation.
 */
package com.evberen.common.speaker.library.matlab;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Reads and writes {@link BalloonData} as a compact stream.
 * <p>
 * Wire format (big-endian throughout):
 * <ol>
 * <li>{@code int} magic = {@link #MAGIC} ({@code "BALN"})</li>
 * <li>{@code int} version</li>
 * <li>{@code String} name</li>
 * <li>{@code String} type</li>
 * <li>{@code 2D float[][]} balMag</li>
 * <li>{@code 2D float[][]} balPhs</li>
 * <li>{@code 2D float[][]} balThirdMag</li>
 * <li>{@code 2D float[][]} balThirdPhs</li>
 * <li>{@code 2D float[][]} thirdOctFrq</li>
 * <li>{@code float} rad</li>
 * <li>{@code float} hornLength</li>
 * <li>{@code 1D float[]} frq</li>
 * <li>{@code 1D float[]} fullFrqVec</li>
 * <li>{@code 1D int[]} iFrqRange</li>
 * </ol>
 * Variable-length fields are preceded by an {@code int} length; the sentinel
 * {@link #NULL_LENGTH} (-1) encodes {@code null}.
 * </p>
 */
public final class BalloonBinary {

	/**
	 * read rejects any stream whose version differs from this value, so changing the field order
	 * needs a new version number.
	 */
	static final int VERSION = 1;
	static final int MAGIC = 0x42414C4E;
	private static final int NULL_LENGTH = -1;
	/**
	 * Caps the first array allocation in the readers, so a corrupt or hostile length costs memory
	 * only as data actually arrives.
	 */
	private static final int INITIAL_CAPACITY = 8192;

	private BalloonBinary() {
	}

	/**
	 * bal must be non-null, since its getters are called directly. The caller's stream is flushed
	 * but not closed.
	 */
	public static void write(BalloonData bal, OutputStream os) throws IOException {
		// Adds a buffer only when the caller did not pass one, to avoid many tiny writes from the
		// per-float calls.
		DataOutputStream out = new DataOutputStream(os instanceof BufferedOutputStream
				? os
				: new BufferedOutputStream(os));
		out.writeInt(MAGIC);
		out.writeInt(VERSION);

		writeString(out, bal.getName());
		writeString(out, bal.getType());

		write2D(out, bal.getBalMag());
		write2D(out, bal.getBalPhs());
		write2D(out, bal.getBalThirdMag());
		write2D(out, bal.getBalThirdPhs());
		write2D(out, bal.getThirdOctFrq());

		out.writeFloat(bal.getRad());
		out.writeFloat(bal.getHornLength());

		write1D(out, bal.getFrq());
		write1D(out, bal.getFullFrqVec());
		writeIntArray(out, bal.getIFrqRange());

		// Needed because the buffered wrapper is never closed, so without this its buffered bytes
		// would not reach os.
		out.flush();
	}

	/**
	 * Because the target is in memory, only an encoding failure such as an oversized string can
	 * make this throw.
	 */
	public static byte[] toBytes(BalloonData bal) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		write(bal, bos);
		return bos.toByteArray();
	}

	/**
	 * A truncated stream surfaces as EOFException from DataInputStream. Reading the magic number
	 * and version first rejects foreign or newer data before any field is built.
	 */
	public static BalloonData read(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is instanceof BufferedInputStream
				? is
				: new BufferedInputStream(is));

		int magic = in.readInt();
		if (magic != MAGIC) {
			throw new IOException(String.format(
					"Not a balloon-binary stream (magic=0x%08X)", magic));
		}
		int version = in.readInt();
		if (version != VERSION) {
			throw new IOException("Unsupported balloon-binary version: " + version);
		}

		BalloonData bal = new BalloonData();
		bal.setName(readString(in));
		bal.setType(readString(in));

		bal.setBalMag(read2D(in));
		bal.setBalPhs(read2D(in));
		bal.setBalThirdMag(read2D(in));
		bal.setBalThirdPhs(read2D(in));
		bal.setThirdOctFrq(read2D(in));

		bal.setRad(in.readFloat());
		bal.setHornLength(in.readFloat());

		bal.setFrq(read1D(in));
		bal.setFullFrqVec(read1D(in));
		bal.setIFrqRange(readIntArray(in));

		return bal;
	}

	// ------------------------------------------------------------ primitives

	private static void writeString(DataOutputStream out, String s) throws IOException {
		// Strings use a presence flag instead of NULL_LENGTH, because writeUTF already writes its
		// own length prefix.
		if (s == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			// writeUTF throws UTFDataFormatException if the encoded string exceeds 65535 bytes.
			out.writeUTF(s);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static void write1D(DataOutputStream out, float[] a) throws IOException {
		if (a == null) {
			out.writeInt(NULL_LENGTH);
			return;
		}
		out.writeInt(a.length);
		for (float v : a)
			out.writeFloat(v);
	}

	private static float[] read1D(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n == NULL_LENGTH)
			return null;
		checkLength(n);
		// Example: n = 20000 starts at 8192, then grows to 16384, then to min(20000, 32768) =
		// 20000, so the array ends with exactly n slots.
		float[] a = new float[Math.min(n, INITIAL_CAPACITY)];
		for (int i = 0; i < n; i++) {
			if (i == a.length)
				a = Arrays.copyOf(a, nextCapacity(a.length, n));
			a[i] = in.readFloat();
		}
		return a;
	}

	/**
	 * Called after the -1 check, so it rejects only other negative lengths.
	 */
	private static void checkLength(int n) throws IOException {
		if (n < 0) {
			throw new IOException("Invalid array length in balloon-binary stream: " + n);
		}
	}

	private static int nextCapacity(int current, int n) {
		// Doubles the size in long arithmetic so it cannot overflow int. The result never exceeds
		// the declared length n.
		return (int) Math.min(n, 2L * current);
	}

	private static void write2D(DataOutputStream out, float[][] a) throws IOException {
		if (a == null) {
			out.writeInt(NULL_LENGTH);
			return;
		}
		out.writeInt(a.length);
		// Each row carries its own length or -1, so ragged arrays and null rows round-trip
		// unchanged.
		for (float[] row : a) {
			write1D(out, row);
		}
	}

	private static float[][] read2D(DataInputStream in) throws IOException {
		int rows = in.readInt();
		if (rows == NULL_LENGTH)
			return null;
		checkLength(rows);
		// Rows grow the same way as in read1D, but only the outer array of row references is
		// resized.
		float[][] a = new float[Math.min(rows, INITIAL_CAPACITY)][];
		for (int i = 0; i < rows; i++) {
			if (i == a.length)
				a = Arrays.copyOf(a, nextCapacity(a.length, rows));
			a[i] = read1D(in);
		}
		return a;
	}

	private static void writeIntArray(DataOutputStream out, int[] a) throws IOException {
		if (a == null) {
			out.writeInt(NULL_LENGTH);
			return;
		}
		out.writeInt(a.length);
		for (int v : a)
			out.writeInt(v);
	}

	private static int[] readIntArray(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n == NULL_LENGTH)
			return null;
		checkLength(n);
		int[] a = new int[Math.min(n, INITIAL_CAPACITY)];
		for (int i = 0; i < n; i++) {
			if (i == a.length)
				a = Arrays.copyOf(a, nextCapacity(a.length, n));
			a[i] = in.readInt();
		}
		return a;
	}
}
