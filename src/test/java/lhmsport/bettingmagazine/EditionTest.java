/*
 * Tests how ownership and download state shape the viewer: the purchase bar and its login and shop
 * links, the refusal of a page an unowned edition cannot show, moves between PDF blocks that
 * finish one viewer and open another, progressive download of an owned edition, resuming at the
 * last page read, block arithmetic and which sections still need downloading. The PaperView and
 * VNPDatabaseCenter singletons carry state from apri into the assertions. ripristina puts back the
 * server root and Build.MANUFACTURER after each test so later tests see the defaults.
 */
package lhmsport.bettingmagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Configs.DeviceInfo;
import GUI.PaperView;
import VNPObjects.Edizione;
import VNPObjects.Testata;
import VirtualNewsPaper.VNPDatabaseCenter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import lhmsport.bettingmagazine.GUI.DoubleProgress;
import lhmsport.bettingmagazine.host.ContentServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrodex.ui.viewer.ViewerActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class EditionTest extends ViewerTestBase {

	static final String MSG = "Per sfogliare l'edizione accedi o acquistala", SHOP = "http://127.0.0.1:8765/shop.html?";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Saved at construction so ripristina can restore what barraAcquisto overwrites through
	 * reflection.
	 */
	private final String maker = Build.MANUFACTURER;
	private final PaperView pv = PaperView.getInstance();

	@After
	public void ripristina() {
		// Restored even when a test fails, because scaricamentoProgressivo points the server at a
		// temporary copy.
		ContentServer.setRoot(new File("stubs/server"));
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
	}

	@Test
	public void barraAcquisto() throws Exception {
		ViewerActivity v = apri();
		assertNotNull(conTesto(v, MSG));
		conTesto(v, "Accedi").performClick();
		assertEquals("http://127.0.0.1:8765/login.html", nextStarted().getDataString());
		conTesto(v, "Acquista").performClick();
		// With no session, the bar offers login and purchase, and utente in the shop URL is empty.
		assertTrue(nextStarted().getDataString().startsWith(SHOP + "testata=betting&utente=&device="));
		RuntimeEnvironment.getApplication().getSharedPreferences("SESSION", 0).edit().putString("userID", "u7").commit();
		// Storing a user ID and changing the reported manufacturer before reopening hides the
		// login button, labels the button Purchase and adds kindle=true, the user ID and the
		// device ID to the shop URL.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		v = apri();
		assertNull(conTesto(v, "Accedi"));
		conTesto(v, "Purchase").performClick();
		assertEquals(SHOP + "kindle=true&testata=betting&utente=u7&device=" + DeviceInfo.getDeviceID(),
				nextStarted().getDataString());
	}

	@Test
	public void limitePagine() throws Exception {
		ViewerActivity v = apri();
		// Moving to 0-based page 10 on an unowned edition shows a dialog with the purchase
		// message; its positive button opens the shop, and the viewer stays on page 0.
		v.moveToPage(10);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(MSG, shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(nextStarted().getDataString().startsWith(SHOP + "testata=betting"));
		assertEquals(0, pv.getCurrentPage());
	}

	@Test
	public void cambioBlocco() throws Exception {
		ViewerActivity v = apri();
		// Blocks hold 4 pages here, so page 5 lies in block 1, pages 4 to 7. Moving there shows a
		// progress dialog, finishes this viewer and opens one whose controller index is 5 - 4 = 1,
		// while PaperView keeps the absolute page 5.
		v.moveToPage(5);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		ViewerActivity w = attendiViewer();
		assertTrue(v.isFinishing());
		assertEquals(1, w.getController().getCurrentIndex());
		assertEquals(5, pv.getCurrentPage());
		assertNotNull(conTesto(w, "(6/10) Betting Magazine 16/12/2026"));
	}

	@Test
	public void scaricamentoProgressivo() throws Exception {
		// The server files are copied to a temporary folder so the catalogue can be edited without
		// touching stubs/server.
		Path da = new File("stubs/server").toPath(), a = tmp.getRoot().toPath();
		try (Stream<Path> s = Files.walk(da)) {
			for (Path p : (Iterable<Path>) s::iterator)
				if (!Files.isDirectory(p))
					Files.copy(p, Files.createDirectories(a.resolve(da.relativize(p)).getParent()).resolve(p.getFileName()));
		}
		Path cat = a.resolve("edizioni.json");
		// Marking the editions owned removes the purchase message and lets the downloads run until
		// the progress bar is gone.
		Files.writeString(cat, Files.readString(cat).replace("\"owned\": false", "\"owned\": true"));
		ContentServer.setRoot(a.toFile());
		ViewerActivity v = apri();
		attendi(() -> v.progressBar.getVisibility() == View.GONE);
		assertNull(conTesto(v, MSG));
		assertEquals("Sport Extra - Pagine disponibili: 6/6", ((DoubleProgress) v.progressBar).getStatusText());
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		// The completed download leaves betting with 3 PDF blocks and sport with 2.
		assertEquals(3, db.getEdition(Testata.getWrappedTestata("betting"), pv.getCurrentEdition()).getPdfBlocksCount());
		assertEquals(2, db.getEdition(Testata.getWrappedTestata("sport"), pv.getCurrentEdition()).getPdfBlocksCount());
		v.moveToPage(9);
		ViewerActivity w = attendiViewer();
		// On the last page, shown as 10/10, a right key press stays there, and getLastPageIndex
		// reports 9.
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle(400);
		assertNotNull(conTesto(w, "(10/10) Betting Magazine 16/12/2026"));
		assertEquals(9, db.getEdition(Testata.getWrappedTestata("betting"), pv.getCurrentEdition()).getLastPageIndex());
	}

	@Test
	public void ultimaPaginaLetta() throws Exception {
		// A fresh launch after moving to page 2 shows page 2 again.
		apri().moveToPage(2);
		ViewerActivity w = apri();
		assertEquals(2, w.getController().getCurrentIndex());
		assertNotNull(conTesto(w, "(3/10) Betting Magazine 16/12/2026"));
	}

	@Test
	public void aritmeticaBlocchi() throws Exception {
		ViewerActivity v = apri();
		// With blocks of 4, the first block holds pages 0 to 3, so 4 and -1 fall outside.
		assertTrue(pv.isPageInCurrentBlock(3));
		assertFalse(pv.isPageInCurrentBlock(4));
		assertFalse(pv.isPageInCurrentBlock(-1));
		// With the block count lowered to 2, page 9 opens block 2, pages 8 to 11, at index 9 - 8 =
		// 1; a progress of 80 matches 2 blocks of 4 out of 10 pages.
		VNPDatabaseCenter.getInstance().setPdfBlocksCount(pv.getCurrentEdition(), 2);
		v.moveToPage(9);
		ViewerActivity w = attendiViewer();
		assertEquals(2, pv.getCurrentBlock());
		assertTrue(pv.isPageInCurrentBlock(8));
		assertFalse(pv.isPageInCurrentBlock(7));
		assertEquals(1, pv.getPageIndexFromBlockPage(9));
		assertEquals(80, w.progressBar.getProgress());
		Edizione e = new Edizione("k", "", "", null, null);
		// Each pair is a last page and the expected block total, matching a round-up to whole
		// blocks of 4: 10 gives 3, 8 gives 2.
		int[][] casi = { { 10, 3 }, { 8, 2 } };
		for (int[] c : casi) {
			e.setLastPage(c[0]);
			assertEquals(c[1], pv.getTotalBlocks(e));
		}
	}

	@Test
	public void sezioniDaScaricare() throws Exception {
		apri();
		VNPDatabaseCenter db = VNPDatabaseCenter.getInstance();
		Edizione e = pv.getCurrentEdition(), s = db.getEdition(Testata.getWrappedTestata("sport"), e);
		// For betting, sections remain while sport has fewer than 2 blocks; for sport, they remain
		// until betting reaches 3.
		assertTrue(db.hasSectionsToDownload(e));
		db.setPdfBlocksCount(s, 1);
		assertTrue(db.hasSectionsToDownload(e));
		db.setPdfBlocksCount(s, 2);
		assertFalse(db.hasSectionsToDownload(e));
		assertTrue(db.hasSectionsToDownload(s));
		db.setPdfBlocksCount(e, 3);
		assertFalse(db.hasSectionsToDownload(s));
	}
}
