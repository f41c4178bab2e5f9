// Stand-in for JSR-184's Loader (M3G): reads an uncompressed M3G file's sections and returns a
// World for each World object in them; other objects are skipped.
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;

public class Loader {

	private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34,
			(byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

	private static final int WORLD = 22;

	public static Object3D[] load(byte[] data, int offset) throws IOException {
		for (int i = 0; i < IDENTIFIER.length; i++)
			if (offset + i >= data.length || data[offset + i] != IDENTIFIER[i])
				throw new IOException("not an M3G file");
		Vector found = new Vector();
		int pos = offset + IDENTIFIER.length;
		while (pos < data.length) {
			// A section: compression byte, total length, uncompressed length, objects, checksum.
			int total = readInt(data, pos + 1);
			if (data[pos] != 0)
				throw new IOException("compressed M3G section");
			if (total < 13 || pos + total > data.length)
				throw new IOException("bad M3G section length");
			int end = pos + total - 4;
			for (int obj = pos + 9; obj < end; ) {
				int type = data[obj] & 0xFF;
				int length = readInt(data, obj + 1);
				if (length < 0 || obj + 5 + length > end)
					throw new IOException("bad M3G object length");
				if (type == WORLD) {
					World world = new World();
					// An object's data begins with its user ID.
					world.userID = length >= 4 ? readInt(data, obj + 5) : 0;
					found.addElement(world);
				}
				obj += 5 + length;
			}
			pos += total;
		}
		Object3D[] objects = new Object3D[found.size()];
		found.copyInto(objects);
		return objects;
	}

	private static int readInt(byte[] data, int pos) throws IOException {
		if (pos + 4 > data.length)
			throw new IOException("truncated M3G data");
		return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16
				| (data[pos + 3] & 0xFF) << 24;
	}
}
