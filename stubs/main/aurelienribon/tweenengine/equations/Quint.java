// A small stand-in for the Universal Tween Engine 5 API, which no registry serves.
package aurelienribon.tweenengine.equations;

import aurelienribon.tweenengine.TweenEquation;

public class Quint {

	public static final TweenEquation OUT = new TweenEquation() {
		@Override
		public float compute(float t) {
			float u = 1 - t;
			return 1 - u * u * u * u * u;
		}
	};
}
