// Stand-in for JSR-184 (M3G): a camera node; the renderer draws nothing, so the projection is not
// kept.
package javax.microedition.m3g;

public class Camera extends Node {

	public void setParallel(float fovy, float aspectRatio, float near, float far) {
	}
}
