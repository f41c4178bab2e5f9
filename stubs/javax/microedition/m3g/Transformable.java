// Stand-in for JSR-184 (M3G): keeps the translation, which is read back; the renderer draws
// nothing, so orientation is not kept.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

	private final float[] translation = new float[3];

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
	}
}
