// A small stand-in for the Universal Tween Engine 5 API, which no registry serves.
package aurelienribon.tweenengine;

public class Tween {

	private final Tweenable target;
	private final int type;
	private final int duration;
	private final TweenEquation equation;
	private float[] end = new float[0];
	private float[] start;
	private int elapsed;

	private Tween(Tweenable target, int type, int duration, TweenEquation equation) {
		this.target = target;
		this.type = type;
		this.duration = duration;
		this.equation = equation;
	}

	public static Tween to(Tweenable target, int tweenType, int durationMillis, TweenEquation equation) {
		return new Tween(target, tweenType, durationMillis, equation);
	}

	public Tween target(float... values) {
		end = values;
		return this;
	}

	// Advances by delta millis; returns the millis left past the end, or -1 while still running.
	int update(int delta) {
		if (start == null) {
			start = new float[end.length];
			target.getTweenValues(type, start);
		}
		elapsed += delta;
		boolean last = elapsed >= duration;
		float t = last ? 1 : equation.compute((float) elapsed / duration);
		float[] values = new float[end.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = last ? end[i] : start[i] + (end[i] - start[i]) * t;
		}
		target.onTweenUpdated(type, values);
		return last ? elapsed - duration : -1;
	}

	boolean isFinished() {
		return start != null && elapsed >= duration;
	}
}
