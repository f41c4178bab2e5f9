// Stand-in for JSR-184's renderer (M3G), which MicroEmulator lacks: binding and rendering draw
// nothing, so the 2D drawing around them shows as it is.
package javax.microedition.m3g;

public class Graphics3D {

	public static final int DITHER = 4;

	public static final int TRUE_COLOR = 8;

	private static final Graphics3D instance = new Graphics3D();

	public static Graphics3D getInstance() {
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void render(World world) {
	}

	public void releaseTarget() {
	}
}
