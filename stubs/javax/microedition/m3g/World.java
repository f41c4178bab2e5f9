// Stand-in for JSR-184 (M3G): the scene root; the renderer draws nothing, so the camera and
// background are not kept.
package javax.microedition.m3g;

public class World extends Group {

	public void setActiveCamera(Camera camera) {
	}

	public void setBackground(Background background) {
	}
}
