/*
 * Tests app start: the launcher opens the newest edition in a viewer on its first page with the
 * purchase message shown, and with the content server stopped it shows its catalogue error text.
 * The server is started again in finally so later tests find it running.
 */
package lhmsport.bettingmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import GUI.PaperView;

import lhmsport.bettingmagazine.host.ContentServer;

import org.junit.Test;
import org.melrodex.ui.viewer.ViewerActivity;
import org.robolectric.Robolectric;

public class StartTest extends ViewerTestBase {

	@Test
	public void startOpensNewestEditionInViewer() throws Exception {
		ViewerActivity viewer = apri();
		assertEquals("20261216", PaperView.getInstance().getCurrentEdition().getKey());
		assertEquals(0, viewer.getController().getCurrentIndex());
		assertNotNull(conTesto(viewer, "(1/10) Betting Magazine 16/12/2026"));
		assertNotNull(conTesto(viewer, "Per sfogliare l'edizione accedi o acquistala"));
	}

	@Test
	public void failedCatalogueFetchIsSaid() throws Exception {
		ContentServer.stop();
		try {
			VirtualNewspaperAndroidActivity launcher = Robolectric.buildActivity(VirtualNewspaperAndroidActivity.class)
					.setup().get();
			attendi(() -> conTesto(launcher, launcher.getString(R.string.catalogo_errore)) != null);
		} finally {
			ContentServer.start();
		}
	}
}
