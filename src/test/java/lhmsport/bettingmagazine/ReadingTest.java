/*
 * Tests page reading in the viewer: how the page is drawn and where its margins fall in portrait
 * and landscape, swipes and keys that turn pages, zoom limits and panning bounds, full screen and
 * the tab bar's animation, rotation to two-page spreads, the go-to-page dialog, text search and
 * the back key. setUp opens a viewer and takes the page view as the first child of the frame
 * holding the zoom controls. titolo checks the 1-based page in the title bar of the 10-page
 * edition. Layout tests fix the screen with qualifiers so margins can be worked out from a 420 by
 * 595 page.
 */
package lhmsport.bettingmagazine;

import static org.junit.Assert.*;
import static org.melrodex.ui.viewer.ViewerActivity.DM;
import static org.robolectric.Shadows.shadowOf;

import GUI.PaperView;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.melrodex.core.codec.PageLink;
import org.melrodex.ui.viewer.ViewerActivity;
import org.melrodex.ui.viewer.views.PageView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ReadingTest extends ViewerTestBase {

	private ViewerActivity v;
	private ViewGroup frame;
	private PageView pv;

	@Before
	public void setUp() throws Exception {
		v = apri();
		// The zoom controls share a frame with the page view, which is that frame's first child.
		frame = (ViewGroup) v.getZoomControls().getParent();
		pv = (PageView) frame.getChildAt(0);
	}

	private boolean titolo(int i) {
		return conTesto(v, "(" + i + "/10) Betting Magazine 16/12/2026") != null;
	}

	private void key(int code) {
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private void touch(int action, float x, long t) {
		// Every touch has y 200 and down time 0; only x and the event time vary, enough for
		// horizontal swipes.
		pv.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, 200, 0));
	}

	private int pixel(View view, int x, int y) {
		// Renders the view into a fresh bitmap so a test reads the colour actually drawn at a
		// point.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	private void ruota(String q) {
		// Applies the qualifiers, hands the new configuration to the top activity and idles until
		// the relayout is done.
		RuntimeEnvironment.setQualifiers(q);
		top.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle(400);
	}

	// fills the first field under root and clicks its first button
	private void scrivi(View root, String n) {
		trova(root, EditText.class).get(0).setText(n);
		trova(root, Button.class).get(0).performClick();
	}

	@Test
	@Config(qualifiers = "w360dp-h720dp")
	public void pagina() {
		// The centre and the second pixel column are both white.
		assertEquals(Color.WHITE, pixel(pv, pv.getWidth() / 2, pv.getHeight() / 2));
		// the page fills the frame's width
		assertEquals(Color.WHITE, pixel(pv, 1, pv.getHeight() / 2));
		// With fullscreenOn set by hand, a plain key press such as A makes the viewer set the
		// window's fullscreen flag.
		v.fullscreenOn = true;
		key(KeyEvent.KEYCODE_A);
		assertTrue((v.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void sfoglia() {
		// A drag from x 250 to 50 within 20 ms turns to the next page; the wait lets the tab bar
		// settle at 55 and page articles load before the left key turns back.
		touch(MotionEvent.ACTION_DOWN, 250, 0);
		touch(MotionEvent.ACTION_MOVE, 150, 10);
		touch(MotionEvent.ACTION_UP, 50, 20);
		assertTrue(titolo(2));
		attendi(() -> v.tabBar.getLayoutParams().height == 55 && PaperView.getInstance().articoli.length() == 1);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(titolo(1));
	}

	@Test
	public void zoom() {
		key(KeyEvent.KEYCODE_ZOOM_IN);
		// The zoom key shows the controls and + raises the zoom to 1.5, logging a zoom entry
		// first.
		conTesto(v, "+").performClick();
		assertTrue(v.zoomOn && v.lastZoom == 1.5f);
		assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").get(0).msg.startsWith("zoom"));
		touch(MotionEvent.ACTION_DOWN, 100, 0);
		// A drag far past the page stops the scroll at getLimitedArea.
		touch(MotionEvent.ACTION_MOVE, 5000, 50);
		assertEquals(v.getLimitedArea(), v.currentScrollX, 0);
	}

	@Test
	@Config(qualifiers = "w360dp-h720dp")
	public void margini() {
		View content = (View) frame.getParent();
		// The strip just above the content's bottom edge is painted in the margin colour.
		assertEquals(0xff404040, pixel(content, 100, content.getHeight() - 2));
	}

	@Test
	@Config(qualifiers = "w360dp-h720dp")
	public void schermoIntero() {
		View r = frame.getRootView();
		// The full-screen ImageButton is shown only with the tab bar; one press moves the frame to
		// the top and collapses the bar, a second press brings the title space back.
		assertTrue(trova(r, ImageButton.class).isEmpty());
		v.showTabBar();
		trova(r, ImageButton.class).get(0).performClick();
		idle(300);
		assertTrue(v.fullscreenOn && frame.getTop() == 0 && v.tabBar.getLayoutParams().height == 0);
		v.showTabBar();
		trova(r, ImageButton.class).get(0).performClick();
		idle(300);
		assertTrue(!v.fullscreenOn && frame.getTop() > 0);
	}

	// the overlay links at the centre of l's rectangle on the left (0) or right (1) page of a landscape spread
	private List<PageLink> sotto(int lato, PageLink l) {
		// A spread is two 420-wide pages, 840 by 595, scaled to fit and centred; lato adds one
		// page width to the x fraction, so centre .5 on the right page sits 1.5 * 420 * s from the
		// spread's left edge.
		float s = Math.min(pv.getWidth() / 840f, pv.getHeight() / 595f);
		return pv.getLinksAt((pv.getWidth() - 840 * s) / 2 + (lato + l.rect.centerX()) * 420 * s,
				(pv.getHeight() - 595 * s) / 2 + l.rect.centerY() * 595 * s);
	}

	@Test
	public void rotazione() {
		ruota("+land");
		ViewGroup content = (ViewGroup) frame.getParent();
		// In landscape the tab bar is the content's last child.
		assertSame(v.tabBar, content.getChildAt(content.getChildCount() - 1));
		// spreads from the cover: pages 1-2, then 3-4
		v.singleTapReceived();
		PageLink a = links(1).get(1), g = links(2).get(1);
		// The first spread puts 0-based page 1 on the right, where its article link is hit; after
		// the right key, page 2 is on the left.
		assertTrue(titolo(1) && sotto(1, a).equals(List.of(a)));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(titolo(3) && sotto(0, g).equals(List.of(g)));
		ruota("+port");
		assertTrue(titolo(2));
	}

	@Test
	public void vaiAPagina() {
		PaperView.getInstance().showSelectPage();
		// Entering 3 in the go-to-page dialog shows 1-based page 3.
		scrivi(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "3");
		assertTrue(titolo(3));
	}

	@Test
	public void cerca() {
		v.toggleSearch();
		// Search moves to the page holding the text; a miss shows a toast quoting the query.
		scrivi(v.getSearchControls(), "Champions");
		assertTrue(titolo(3));
		scrivi(v.getSearchControls(), "Juventus");
		assertEquals("\"Juventus\" not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void animazioneTabBar() throws Exception {
		// The setting is written before apri so the newly opened viewer reads it.
		VirtualNewsPaper.VNPDatabaseCenter.getInstance().getWritableDatabase()
				.execSQL("UPDATE settings SET valore = 'false' WHERE chiave = 'multimediaOverlaysEnabled'");
		v = apri();
		v.showTabBar();
		v.hideTabBar();
		// 50 ms into hiding, the height is between 0 and the full 55, so the bar animates; after
		// 300 ms more it is 0.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		int h = v.tabBar.getLayoutParams().height;
		assertTrue(h > 0 && h < 55);
		idle(300);
		assertEquals(0, v.tabBar.getLayoutParams().height);
	}

	@Test
	public void indietro() {
		// The back key finishes the viewer.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(v.isFinishing());
	}

	@Test
	@Config(qualifiers = "w360dp-h720dp")
	public void calcoloMargini() {
		// the margins take what the page fitted to the width leaves of the space below the title bar
		int h = ((View) frame.getParent()).getHeight();
		// Top margin plus the page height at full width plus bottom margin equals the content
		// height, within 2 pixels of rounding.
		assertEquals(h, frame.getTop() + 595f * DM.widthPixels / 420 + h - frame.getBottom(), 2);
		v.getController().getZoomModel().setZoom(2);
		// At zoom 2 the limit is the width of the page fitted to the screen; after rotating, the
		// test expects the page fitted to half the width, times 1.5.
		assertEquals((int) Math.min(DM.widthPixels, 420f * DM.heightPixels / 595), v.getLimitedArea(), 0);
		ruota("+land");
		assertEquals((int) Math.min(DM.widthPixels / 2, 420f * DM.heightPixels / 595) * 1.5f, v.getLimitedArea(), 0);
	}

	@Test
	@Config(qualifiers = "w720dp-h360dp-land")
	public void marginiOrizzontali() {
		// two pages fitted to the height below the title bar, the width left over to the sides
		View content = (View) frame.getParent();
		int w = content.getWidth(), destra = w - frame.getRight();
		// Two pages of width 420/595 of the height plus equal side margins add up to the content
		// width, within 2 pixels.
		assertEquals(w, 2 * 420f * content.getHeight() / 595 + 2 * destra, 2);
	}

	@Test
	public void limitiZoom() {
		key(KeyEvent.KEYCODE_ZOOM_IN);
		// Five presses of + stop at zoom 4, and five presses of - come back to 1 and leave zoom
		// mode.
		for (int i = 0; i < 5; i++)
			conTesto(v, "+").performClick();
		assertEquals(4, v.currentZoom, 0);
		for (int i = 0; i < 5; i++)
			conTesto(v, "-").performClick();
		assertTrue(v.currentZoom == 1 && !v.zoomOn);
	}

	@Test
	public void numeroPagina() {
		v.showDialog(ViewerActivity.DIALOG_GOTO);
		Dialog d = ShadowDialog.getLatestDialog();
		View w = d.getWindow().getDecorView();
		// Empty, 0 and 11 are each refused with a toast, leaving the dialog open and page 1 shown;
		// pages 1 to 10 are accepted.
		for (String n : new String[] { "", "0", "11" }) {
			scrivi(w, n);
			assertTrue(d.isShowing() && titolo(1));
		}
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Enter a page from 1 to 10", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void azioni() {
		// The zoom keys show and hide the zoom controls; running action 0 directly leaves an
		// ActionEx log entry.
		key(KeyEvent.KEYCODE_ZOOM_IN);
		assertTrue(v.getZoomControls().isShown());
		key(KeyEvent.KEYCODE_ZOOM_OUT);
		assertFalse(v.getZoomControls().isShown());
		v.getController().getOrCreateAction(0).run();
		assertFalse(ShadowLog.getLogsForTag("ActionEx").isEmpty());
	}
}
