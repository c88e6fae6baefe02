package lhmsport.bettingmagazine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import GUI.PaperView;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lhmsport.bettingmagazine.host.ContentServer;

import org.junit.runner.RunWith;
import org.melrodex.core.codec.PageLink;
import org.melrodex.ui.viewer.ViewerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the README's start does and drives it: the looper idles and the viewer's own restarts are followed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ViewerTestBase {

	protected ActivityController<? extends Activity> launcher, top;

	/** Starts the launcher and waits for the viewer to show its page. */
	protected ViewerActivity apri() throws Exception {
		ContentServer.start();
		launcher = top = Robolectric.buildActivity(VirtualNewspaperAndroidActivity.class).setup();
		return attendiViewer();
	}

	/** Waits for a new viewer that shows its page. */
	protected ViewerActivity attendiViewer() {
		final Activity prima = top.get();
		attendi(() -> top.get() != prima && top.get() instanceof ViewerActivity
				&& ((ViewerActivity) top.get()).getController().getCurrentIndex() >= 0);
		idle(400);
		return (ViewerActivity) top.get();
	}

	/** Idles the main looper, letting downloads and timers run, until the condition holds (at most 10 s). */
	protected void attendi(BooleanSupplier condizione) {
		long fine = System.currentTimeMillis() + 10000;
		while (!condizione.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < fine);
			passo();
		}
	}

	protected void idle(long millis) {
		long fine = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < fine)
			passo();
	}

	private void passo() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Viewer restarts are followed as Android would; other started intents stay for the test
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (next != null && next.getComponent() != null
				&& next.getComponent().getClassName().equals(ViewerActivity.class.getName())) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			top = Robolectric.buildActivity(ViewerActivity.class, next).setup();
		}
	}

	/** The overlay links of a page of the current edition (0-based). */
	protected static List<PageLink> links(int pagina) {
		return PaperView.getInstance().getCurrentEdition().getMultimediaOverlays().get(pagina);
	}

	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The shown views of the given type under a view. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> List<T> trova(View radice, Class<T> tipo) {
		List<T> trovati = new ArrayList<T>();
		if (tipo.isInstance(radice) && radice.isShown())
			trovati.add((T) radice);
		if (radice instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) radice).getChildCount(); i++)
				trovati.addAll(trova(((ViewGroup) radice).getChildAt(i), tipo));
		return trovati;
	}

	/** The shown view with the given text (a button or a label), or null. */
	protected static View conTesto(Activity activity, String testo) {
		for (android.widget.TextView v : trova(activity.getWindow().getDecorView(), android.widget.TextView.class))
			if (testo.contentEquals(v.getText()))
				return v;
		return null;
	}
}
