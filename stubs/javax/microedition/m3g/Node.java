// Stand-in for JSR-184 (M3G): a scene graph node; the renderer draws nothing, so scope is not kept.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

	public void setScope(int scope) {
	}
}
