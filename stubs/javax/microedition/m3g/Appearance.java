// Stand-in for JSR-184 (M3G): the renderer draws nothing, so textures are not kept.
package javax.microedition.m3g;

public class Appearance extends Object3D {

	public void setTexture(int index, Texture2D texture) {
	}
}
