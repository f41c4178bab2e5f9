// Stand-in for JSR-184 (M3G): the renderer draws nothing, so the image and modes are not kept.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

	public static final int FILTER_BASE_LEVEL = 208;

	public static final int FILTER_NEAREST = 210;

	public static final int FUNC_MODULATE = 227;

	public static final int WRAP_REPEAT = 241;

	public Texture2D(Image2D image) {
	}

	public void setFiltering(int levelFilter, int imageFilter) {
	}

	public void setWrapping(int wrapS, int wrapT) {
	}

	public void setBlending(int func) {
	}
}
