// Starts the app under Robolectric (the host here): run with `mvn -q test -Dtest=StartApp`.
package lhmsport.bettingmagazine.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrodex.ui.viewer.ViewerActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import lhmsport.bettingmagazine.VirtualNewspaperAndroidActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer.start();
		ActivityController<? extends Activity> top = Robolectric.buildActivity(VirtualNewspaperAndroidActivity.class).setup();
		long end = System.currentTimeMillis() + 30000, shown = Long.MAX_VALUE;
		while (System.currentTimeMillis() < Math.min(end, shown)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				ActivityController<? extends Activity> previous = top;
				previous.pause();
				top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				previous.stop();
			}
			if (shown == Long.MAX_VALUE && ViewerActivity.getInstance() != null
					&& ViewerActivity.getInstance().getController().getCurrentIndex() >= 0) {
				shown = System.currentTimeMillis() + 2000;
			}
		}
		Activity activity = top.get();
		View decor = activity.getWindow().getDecorView();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("title: " + activity.getTitle());
		printTexts(decor);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect())
				&& ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
