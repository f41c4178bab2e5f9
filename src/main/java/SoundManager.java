/*
 * Holds fifteen AMR clips read in order from a stream, each with its own realized player and
 * volume control. Load must run before play. Play and stop share the index of the sounding clip,
 * so starting any clip first halts and rewinds the previous one.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
	
	private static byte[][] clips;
	
	private static ByteArrayInputStream[] streams;
	
	private static Player[] players;
	
	private static VolumeControl[] volumes;
	
	private static int current = -1;
	
	public static boolean soundEnabled = true;
	
	public static final void load(DataInputStream dis) throws IOException {
		clips = new byte[15][];
		streams = new ByteArrayInputStream[15];
		players = new Player[15];
		volumes = new VolumeControl[15];
		for (int i = 0; i < 15; i++) {
			// Each clip is an unsigned 16-bit length followed by that many bytes, so one clip
			// holds at most 65535 bytes.
			clips[i] = new byte[dis.readUnsignedShort()];
			dis.readFully(clips[i]);
			try {
				streams[i] = new ByteArrayInputStream(clips[i]);
				players[i] = Manager.createPlayer(streams[i], "audio/amr");
				players[i].realize();
				volumes[i] = (VolumeControl) players[i]
						.getControl("VolumeControl");
			} catch (MediaException e) {
				// Loading goes on with the next clip; its bytes were already read, so the stream
				// stays aligned.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only one clip sounds at a time: the previous one is stopped first. A loop count of -1
	 * repeats forever. A slot that load left without a volume control stays silent.
	 */
	public static final void play(int index, boolean looping, int volume) {
		if (!soundEnabled)
			return;
		try {
			stop();
			if (volumes[index] == null)
				return;
			volumes[current = index].setLevel(volume);
			players[current].setLoopCount(looping ? -1 : 1);
			players[current].prefetch();
			players[current].start();
		} catch (MediaException e) {
		}
	}
	
	public static final void stop() {
		if (current != -1) {
			try {
				players[current].stop();
				// Rewinding lets the next play of this clip start from its beginning.
				players[current].setMediaTime(0);
			} catch (MediaException e) {
			}
			// Cleared even when stopping failed, so stop is not retried on that player.
			current = -1;
		}
	}
	
}
