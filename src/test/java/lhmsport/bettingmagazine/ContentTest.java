/*
 * Tests the viewer's content features under Robolectric: taps on the page, the thumbnail, summary
 * and index panels, article lists, overlay links drawn on the page, sharing, sections, bookmarks
 * and analytics logging. Each test starts from the viewer that setUp opens with apri. It finds
 * controls by their shown text with conTesto and reads results from started intents, dialogs,
 * toasts, loaded web view URLs and the AnalyticsTracker log. Page numbers in the viewer's API are
 * 0-based, while the pag= value in links is 1-based, so a link ending in 3 lands on page 2.
 */
package lhmsport.bettingmagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Configs.DeviceInfo;
import GUI.PaperView;
import GUI.VNPWebView;

import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.melrodex.core.codec.PageLink;
import org.melrodex.ui.viewer.ViewerActivity;
import org.melrodex.ui.viewer.dialogs.GoToPageDialog;
import org.melrodex.ui.viewer.views.PageView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

public class ContentTest extends ViewerTestBase {

	/**
	 * H is the base of the test server's URLs, Q the edition query that panel URLs carry, SOMM a
	 * summary link that lacks only its 1-based page number, and ED the edition label that share
	 * subjects and analytics lines use.
	 */
	static final String H = "http://127.0.0.1:8765/", Q = "edizione=20261216&testata=betting",
			SOMM = H + "ricerca.html?open=true&" + Q + "&pag=", ED = "Betting Magazine - 16/12/2026";
	ViewerActivity viewer;
	PageView pv;

	@Before
	public void setUp() throws Exception {
		viewer = apri();
		// pv is the first shown PageView under the viewer's window, found again for each test.
		pv = trova(viewer.getWindow().getDecorView(), PageView.class).get(0);
	}

	void clicca(String testo) {
		conTesto(viewer, testo).performClick();
	}

	List<VNPWebView> webs() {
		return trova(viewer.getWindow().getDecorView(), VNPWebView.class);
	}

	/**
	 * Passes url to the web view's client as a tapped link; true means the app handles the link
	 * rather than letting the web view load it.
	 */
	boolean link(WebView w, String url) {
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	// a point of the shown page (portrait, zoom 1) in page fractions
	float[] at(float fx, float fy) {
		// s fits a 420 by 595 page inside the view with its aspect kept, and the centred page
		// leaves half the spare space on each side. Example: an 840 by 1000 view gives s = min(2,
		// 1.68) = 1.68, a page about 706 wide and a left margin of about 67, so fx .5 maps to x
		// 420.
		float s = Math.min(pv.getWidth() / 420f, pv.getHeight() / 595f);
		return new float[] { (pv.getWidth() - 420 * s) / 2 + fx * 420 * s, (pv.getHeight() - 595 * s) / 2 + fy * 595 * s };
	}

	void tocca(float[] p) {
		// A down and an up at one point 50 ms apart form a single tap; the 500 ms idle lets the
		// work the tap posts run before the caller checks it.
		long t = SystemClock.uptimeMillis();
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		idle(500);
	}

	int pagina() {
		return PaperView.getInstance().getCurrentPage();
	}

	String extra(String chiave) {
		// getNextStartedActivity removes the intent it returns, so each call reads the next
		// started activity.
		return nextStarted().getStringExtra(chiave);
	}

	String log() {
		// All AnalyticsTracker lines joined into one string, so contains can match one whole
		// entry.
		return ShadowLog.getLogsForTag("AnalyticsTracker").toString();
	}

	@Test
	public void tapTogglesBarAndOverlays() {
		// A tap at the page centre shows the tab bar and the overlays together, and a second tap
		// hides both.
		float[] c = at(.5f, .5f);
		tocca(c);
		assertTrue(viewer.isTabbarVisible() && viewer.isOverlaysOn());
		tocca(c);
		assertFalse(viewer.isTabbarVisible() || viewer.isOverlaysOn());
		clicca("Pages");
		// With the Pages panel open, a tap leaves no web view shown and the tab bar still hidden.
		tocca(c);
		assertTrue(webs().isEmpty());
		assertFalse(viewer.isTabbarVisible());
	}

	@Test
	public void moreRowsHidePanelAndRun() {
		clicca("More");
		assertTrue(viewer.isTabbarVisible());
		// Info closes the More panel, so its Index row is no longer shown, and opens an alert
		// whose title and message together give the app name and version.
		clicca("Info");
		assertNull(conTesto(viewer, "Index"));
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Betting Magazine Version 1.0", d.getTitle() + " " + d.getMessage());
	}

	@Test
	public void thumbnails() {
		clicca("Pages");
		VNPWebView w = webs().get(0);
		assertEquals(H + "thumbs.html?" + Q, shadowOf(w).getLastLoadedUrl());
		// The link comes with its ? turned into &, and the viewer still reads pag=3 and moves to
		// 0-based page 2.
		assertTrue(link(w, SOMM.replace('?', '&') + 3));
		assertEquals(2, pagina());
		clicca("Pages");
		// A load error replaces the panel's content with an empty HTML page and opens the
		// go-to-page dialog.
		shadowOf(w).getWebViewClient().onReceivedError(w, -2, "down", "x");
		assertEquals("<HTML><BODY></BODY></HTML>", shadowOf(w).getLastLoadData().data);
		assertTrue(ShadowDialog.getLatestDialog() instanceof GoToPageDialog);
	}

	@Test
	public void summaryPanel() {
		clicca("Summary");
		VNPWebView w = webs().get(0);
		assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("/sommario_magazine.html?" + Q));
		// Opening the summary logs an open_summary entry with the 1-based page; following one of
		// its links moves the page and closes the panel.
		assertTrue(log().contains("open_summary: " + ED + " - pag. 1"));
		assertTrue(link(w, SOMM + 3));
		assertEquals(2, pagina());
		assertTrue(webs().isEmpty());
	}

	@Test
	public void summaryDialog() {
		clicca("More");
		clicca("Index");
		var d = ShadowAlertDialog.getLatestAlertDialog();
		WebView w = (WebView) shadowOf(d).getView();
		// The Index row shows the summary as HTML data in an alert, and a link in it moves the
		// page and dismisses that alert.
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("Champions League"));
		assertTrue(link(w, SOMM + 3));
		assertEquals(2, pagina());
		assertFalse(d.isShowing());
	}

	@Test
	public void articles() {
		clicca("Articles");
		var d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Il derby della settimana", d.getItems()[0].toString());
		// Picking the second article starts a MultimediaActivity, which the test builds from the
		// intent itself because passo in the base class follows only viewer restarts.
		d.clickOnItem(1);
		var m = Robolectric.buildActivity(MultimediaActivity.class, nextStarted()).setup().get();
		var w = trova(m.getWindow().getDecorView(), VNPWebView.class).get(0);
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("<h2>Le partite</h2>"));
		// 0-based page 3 has no articles, so the button gives a toast instead of a list.
		viewer.moveToPage(3);
		idle(600);
		clicca("Articles");
		assertEquals("Non ci sono articoli disponibili in questa pagina", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void multimediaButton() {
		// The Multimedia button is not shown on the cover; on page 1 it is, and its URL carries
		// the 1-based pag=2.
		assertNull(conTesto(viewer, "Multimedia"));
		viewer.moveToPage(1);
		clicca("Multimedia");
		assertTrue(extra("url").contains("pag=2&"));
	}

	@Test
	public void overlaysDrawnAndTapped() {
		viewer.moveToPage(1);
		idle(600);
		// On page 1 link 1 is an article and link 0 a multimedia item; on page 2 link 1 is a PDF
		// file.
		PageLink a = links(1).get(1);
		float[] p = at(a.rect.centerX(), a.rect.centerY());
		Bitmap b = Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888);
		pv.draw(new Canvas(b));
		// Drawing the view to a bitmap checks that the colour at pixel 16,16 of overlayArticle is
		// what gets painted at the link's centre.
		assertEquals(viewer.overlayArticle.getPixel(16, 16), b.getPixel((int) p[0], (int) p[1]));
		tocca(p);
		// An article overlay starts an intent whose jsonArticle extra is the link's url, while a
		// multimedia overlay opens MultimediaActivity with the link's url.
		assertEquals(a.url, extra("jsonArticle"));
		PageLink v = links(1).get(0);
		tocca(at(v.rect.centerX(), v.rect.centerY()));
		Intent m = nextStarted();
		assertEquals(MultimediaActivity.class.getName(), m.getComponent().getClassName());
		assertEquals(v.url, m.getStringExtra("url"));
		viewer.moveToPage(2);
		idle(600);
		PageLink g = links(2).get(1);
		tocca(at(g.rect.centerX(), g.rect.centerY()));
		Intent i = nextStarted();
		// A file link opens as a view intent typed application/pdf on its absolute URL.
		assertEquals("application/pdf", i.getType());
		assertEquals(H + "guida.pdf", i.getDataString());
	}

	@Test
	public void share() {
		clicca("More");
		clicca("Share");
		Intent c = nextStarted();
		// Share wraps a send intent in a chooser: the subject is the edition label, the text the
		// summary link for 1-based page 1 and the stream a file that decodes as an image.
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(ED, s.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(SOMM + 1, s.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(BitmapFactory.decodeFile(((Uri) s.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		// a page view with no drawing cache: the link is shared without a picture
		pv.layout(0, 0, 0, 0);
		viewer.sharePage();
		s = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(SOMM + 1, s.getStringExtra(Intent.EXTRA_TEXT));
		// With a zero-size page view, the same link goes out with no stream extra.
		assertNull(s.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sections() {
		clicca("More");
		clicca("Sections");
		var d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Sport Extra", d.getItems()[1].toString());
		// Choosing the second section finishes this viewer, and attendiViewer waits for the new
		// one that opens on the sport heading.
		d.clickOnItem(1);
		assertTrue(viewer.isFinishing());
		attendiViewer();
		assertEquals("sport", PaperView.getInstance().getCurrentEdition().getHeading().getDirectory());
	}

	@Test
	public void bookmark() {
		clicca("More");
		clicca("Bookmark");
		assertEquals("Pagina aggiunta ai preferiti", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void analytics() {
		viewer.overlayTapped(new PageLink(PageLink.FILE, "g2",
				"multimedia://{\"url\":\"" + H + "x\",\"title\":\"Guida\"}", null));
		assertEquals(H + "x", nextStarted().getDataString());
		assertTrue(log().contains("open_multimedia: " + ED + " - pag. 1 - Guida"));
	}

	@Test
	public void urlMarks() {
		String mm = H + "multimedia.html?testata=betting&pag=", fine = "&edizione=20261216&device="
				+ DeviceInfo.getDeviceInfo().getTag();
		viewer.showMultimedia();
		// In portrait the multimedia URL names only the shown page.
		assertEquals(mm + "1" + fine, extra("url"));
		RuntimeEnvironment.setQualifiers("+land");
		// setQualifiers alone does not reach the activity, so the controller delivers the
		// configuration change; in landscape the URL adds the spread's second page as another pag
		// parameter.
		top.configurationChange();
		viewer.showMultimedia();
		assertEquals(mm + "1&pag=2" + fine, extra("url"));
	}

	@Test
	public void overlayHitTest() {
		viewer.moveToPage(1);
		idle(600);
		PageLink v = links(1).get(0);
		float[] p = at(.29f, .74f), q = at(.31f, .7f);
		// By the page data the server gives, p lies inside the multimedia link's rectangle and q
		// outside it; after singleTapReceived, p finds nothing either.
		assertEquals(Arrays.asList(v), pv.getLinksAt(p[0], p[1]));
		assertTrue(pv.getLinksAt(q[0], q[1]).isEmpty());
		viewer.singleTapReceived();
		assertTrue(pv.getLinksAt(p[0], p[1]).isEmpty());
	}

	@Test
	public void multimediaOrArticle() {
		List<PageLink> l = links(1);
		viewer.showMultimedia(l);
		// With a multimedia link in the list, one URL names both the multimedia id v1 and the
		// article id a1.
		assertTrue(extra("url").endsWith("&idm=v1&ida=a1"));
		viewer.showMultimedia(Arrays.asList(l.get(1), new PageLink(PageLink.ARTICOLO, "a2", "{}", null)));
		// With no multimedia link, the first article's url goes out as jsonArticle.
		assertEquals(l.get(1).url, extra("jsonArticle"));
	}
}
