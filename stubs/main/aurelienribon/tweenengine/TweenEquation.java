// A small stand-in for the Universal Tween Engine 5 API, which no registry serves.
package aurelienribon.tweenengine;

public abstract class TweenEquation {

	// Maps the time fraction t (0..1) to the progress fraction (0..1).
	public abstract float compute(float t);
}
