// A small stand-in for the Universal Tween Engine 5 API, which no registry serves.
package aurelienribon.tweenengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TweenGroup {

	private final List<Tween> tweens = new ArrayList<Tween>();
	private boolean sequence;
	private boolean started;

	public TweenGroup pack(Tween... t) {
		Collections.addAll(tweens, t);
		return this;
	}

	// The tweens run one after another; by default they all run at once.
	public TweenGroup sequence() {
		sequence = true;
		return this;
	}

	public TweenGroup start() {
		started = true;
		return this;
	}

	public void update(int deltaMillis) {
		if (!started) {
			return;
		}
		for (Tween t : tweens) {
			if (!t.isFinished()) {
				int left = t.update(deltaMillis);
				if (sequence) {
					if (left < 0) {
						return;
					}
					deltaMillis = left;
				}
			}
		}
	}

	public boolean isFinished() {
		for (Tween t : tweens) {
			if (!t.isFinished()) {
				return false;
			}
		}
		return true;
	}
}
