// Stand-in for MMAPI's Manager, found before MicroEmulator's on the class path: MicroEmulator
// cannot play the phone's AMR clips, so createPlayer reads the clip and returns a silent player
// that keeps MMAPI's player states and volume level.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException,
			MediaException {
		while (stream.read() != -1)
			;
		return new SilentPlayer(type);
	}

	private static final class SilentPlayer implements Player, VolumeControl {

		private final String type;

		private int state = UNREALIZED;

		private long mediaTime;

		private int level = 100;

		private boolean muted;

		SilentPlayer(String type) {
			this.type = type;
		}

		public void realize() throws MediaException {
			checkOpen();
			if (state == UNREALIZED)
				state = REALIZED;
		}

		public void prefetch() throws MediaException {
			realize();
			if (state == REALIZED)
				state = PREFETCHED;
		}

		/**
		 * Stays STARTED until stopped; a real player falls back to PREFETCHED at end of media and
		 * tells its listeners, which this stub ignores.
		 */
		public void start() throws MediaException {
			prefetch();
			state = STARTED;
		}

		public void stop() throws MediaException {
			checkOpen();
			if (state == STARTED)
				state = PREFETCHED;
		}

		public void deallocate() {
			if (state == PREFETCHED || state == STARTED)
				state = REALIZED;
		}

		public void close() {
			state = CLOSED;
		}

		public long setMediaTime(long now) throws MediaException {
			checkOpen();
			if (state == UNREALIZED)
				throw new IllegalStateException("unrealized");
			return mediaTime = Math.max(0, now);
		}

		public long getMediaTime() {
			return mediaTime;
		}

		public int getState() {
			return state;
		}

		/**
		 * Gives 0, where a real MMAPI player gives the clip's length in microseconds or
		 * TIME_UNKNOWN.
		 */
		public long getDuration() {
			return 0;
		}

		public String getContentType() {
			return type;
		}

		public void setLoopCount(int count) {
			checkOpen();
			if (count == 0)
				throw new IllegalArgumentException("loop count 0");
			if (state == STARTED)
				throw new IllegalStateException("started");
		}

		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public Control getControl(String name) {
			return name.endsWith("VolumeControl") ? this : null;
		}

		public void setMute(boolean mute) {
			muted = mute;
		}

		public boolean isMuted() {
			return muted;
		}

		public int setLevel(int level) {
			return this.level = Math.max(0, Math.min(100, level));
		}

		public int getLevel() {
			return level;
		}

		private void checkOpen() {
			if (state == CLOSED)
				throw new IllegalStateException("closed");
		}
	}
}
