// A small stand-in for the Universal Tween Engine 5 API, which no registry serves.
package aurelienribon.tweenengine;

public interface Tweenable {

	// Writes the current values of tweenType into returnValues; returns how many.
	int getTweenValues(int tweenType, float[] returnValues);

	void onTweenUpdated(int tweenType, float[] newValues);
}
