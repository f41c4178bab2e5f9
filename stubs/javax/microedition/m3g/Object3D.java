// Stand-in for JSR-184 (M3G), which MicroEmulator lacks: the scene graph keeps what it is given
// and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {

	int userID;

	/** Returns this object when its user ID matches, else what a subclass holds with that ID. */
	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	/** The stand-in has no animation tracks, so nothing changes; 0 means no further validity. */
	public final int animate(int time) {
		return 0;
	}
}
