// Stand-in for JSR-184 (M3G): the renderer draws nothing, so the image is not kept.
package javax.microedition.m3g;

public class Image2D extends Object3D {

	public static final int RGBA = 100;

	public Image2D(int format, Object image) {
	}
}
