// Stand-in for JSR-184 (M3G): a light node; the renderer draws nothing, so its settings are not
// kept.
package javax.microedition.m3g;

public class Light extends Node {

	public static final int AMBIENT = 128;

	public void setColor(int rgb) {
	}

	public void setIntensity(float intensity) {
	}

	public void setMode(int mode) {
	}
}
