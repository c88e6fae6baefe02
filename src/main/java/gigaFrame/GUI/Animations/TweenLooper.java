/*
 * Drives tween groups on the main thread about every 16 ms, passing each the elapsed milliseconds
 * and dropping finished ones. The loop stops when none remain and restarts on addG.
 */
package gigaFrame.GUI.Animations;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import aurelienribon.tweenengine.TweenGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TweenLooper implements Runnable {

	private static final TweenLooper instance = new TweenLooper();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<TweenGroup> groups = new ArrayList<TweenGroup>();
	private long last;

	public static TweenLooper getInstance() {
		return instance;
	}

	// Called on the main thread.
	public void addG(TweenGroup g) {
		// Resetting the clock when idle keeps the first delta from including time since the loop
		// stopped.
		if (groups.isEmpty())
			last = SystemClock.uptimeMillis();
		groups.add(g);
		// Removing before posting keeps only one pending frame.
		handler.removeCallbacks(this);
		handler.postDelayed(this, 16);
	}

	@Override
	public void run() {
		long now = SystemClock.uptimeMillis();
		int delta = (int) (now - last);
		last = now;
		for (Iterator<TweenGroup> it = groups.iterator(); it.hasNext();) {
			TweenGroup g = it.next();
			g.update(delta);
			if (g.isFinished()) {
				it.remove();
			}
		}
		if (!groups.isEmpty()) {
			handler.postDelayed(this, 16);
		}
	}
}
