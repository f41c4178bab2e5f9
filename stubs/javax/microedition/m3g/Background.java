// Stand-in for JSR-184 (M3G): the renderer draws nothing, so the background's settings are not
// kept.
package javax.microedition.m3g;

public class Background extends Object3D {

	public void setColor(int argb) {
	}

	public void setColorClearEnable(boolean enable) {
	}
}
