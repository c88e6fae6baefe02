/*
 * Tracks the edition being read and downloads its PDF in blocks of BLOCK_SIZE pages. showEdition
 * fetches the block that holds the requested page and opens ViewerActivity on it; for owned
 * editions it then starts downloadNextBlock, which fetches missing blocks one at a time through
 * ContentCenter callbacks and can move on to other sections found by VNPDatabaseCenter.
 * loadBlockByPage swaps blocks while reading and is guarded by changingBlock so only one swap is
 * pending. Pages are 0-based within the edition, while the viewer uses indexes within the current
 * block, converted by getPageIndexFromBlockPage and setCurrentPage. Article lists are fetched as
 * JSON and appended to articoli asynchronously.
 */
package GUI;

import VNPObjects.Edizione;

import VirtualNewsPaper.User;
import VirtualNewsPaper.VNPDatabaseCenter;

import Configs.DeviceInfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import gigaFrame.ContentCenter.ContentCenter;
import gigaFrame.ContentCenter.ContentRequest;
import gigaFrame.ContentCenter.Listeners.ContentRequestTextCallback;
import gigaFrame.ContentCenter.MIME;
import gigaFrame.Helper.UniversalGetter;

import lhmsport.bettingmagazine.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.melrodex.ui.viewer.ViewerActivity;

/**
 * L'edizione in lettura: blocchi PDF di BLOCK_SIZE pagine, pagina corrente (0-based
 * nell'edizione), articoli della pagina e scaricamento progressivo.
 */
public class PaperView {

	/**
	 * Changing this value changes the block numbers in download URLs and the missing-block test in
	 * VNPDatabaseCenter.getSectionToDownload.
	 */
	public static final int BLOCK_SIZE = 4;
	private static final PaperView instance = new PaperView();

	public static PaperView getInstance() {
		return instance;
	}

	/**
	 * Replaced by a new array on every edition or article load; each download appends to the array
	 * that was current when it was requested, so late results from an earlier load land in a
	 * discarded array.
	 */
	public JSONArray articoli = new JSONArray();
	/**
	 * currentDownloadEdition can differ from currentEdition while blocks of another section are
	 * downloading.
	 */
	private Edizione currentEdition, currentDownloadEdition;
	private int currentPage = 0, currentBlock = 0;
	private String blockPath;
	/**
	 * True while loadBlockByPage waits for a block; further page-change requests are dropped until
	 * the callback or setChangingBlock clears it.
	 */
	private boolean changingBlock = false;

	private VNPDatabaseCenter db() {
		return VNPDatabaseCenter.getInstance();
	}

	public Edizione getCurrentEdition() {
		return currentEdition;
	}

	// L'edizione di cui si stanno scaricando i blocchi
	public Edizione getCurrentDownloadEdition() {
		return currentDownloadEdition;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getCurrentBlock() {
		return currentBlock;
	}

	public String getBlockPath() {
		return blockPath;
	}

	public boolean isDownloadAllSection() {
		return Boolean.parseBoolean(db().getSetting("downloadAllSections", "false").toString());
	}

	public int getTotalBlocks(Edizione edizione) {
		// Ceiling division: 10 pages gives (10 + 3) / 4 = 3 blocks, and 0 pages gives 0.
		return (edizione.getLastPage() + BLOCK_SIZE - 1) / BLOCK_SIZE;
	}

	public boolean isOwnedEdition() {
		return currentEdition.isOwned();
	}

	public boolean isPageInCurrentBlock(int page) {
		// For example, with currentBlock 1, only pages 4 to 7 qualify, and only if they are below
		// the page count.
		return page >= 0 && page < currentEdition.getLastPage() && page / BLOCK_SIZE == currentBlock;
	}

	public int getPageIndexFromBlockPage(int page) {
		// Converts an edition page to an index inside the current block: page 9 in block 2 gives 9
		// - 8 = 1. Pages outside the block give a negative or too-large index.
		return page - currentBlock * BLOCK_SIZE;
	}

	// La pagina del documento (blocco corrente) diventa la pagina dell'edizione letta
	public void setCurrentPage(int documentIndex) {
		// Block 2 with document index 1 gives edition page 9, which is saved as the last page
		// read; the viewer jump still uses the block-relative index.
		currentPage = currentBlock * BLOCK_SIZE + documentIndex;
		db().setLastPageIndex(currentEdition, currentPage);
		if (ViewerActivity.getInstance() != null)
			ViewerActivity.getInstance().getController().jumpToPage(documentIndex, 0, 0, false);
	}

	public void decreaseCurrentPage() {
		ViewerActivity.getInstance().moveToPage(currentPage - 1);
	}

	public void setChangingBlock(boolean changingBlock) {
		this.changingBlock = changingBlock;
	}

	// Mostra l'edizione: scarica il blocco della pagina e apre il visore
	public void showEdition(final Edizione edizione, final int page) {
		currentEdition = edizione;
		currentDownloadEdition = edizione;
		// Integer division picks the block: page 9 falls in block 2.
		currentBlock = page / BLOCK_SIZE;
		currentPage = page;
		articoli = new JSONArray();
		downloadBlock(edizione, currentBlock, new ContentRequestTextCallback() {

			@Override
			public void onDownloadFinished(String path) {
				// If the download fails, the viewer is not opened and no background download
				// starts.
				if (path == null)
					return;
				blockPath = path;
				UniversalGetter.getActivity().startActivity(viewerIntent(page));
				// Only owned editions get their remaining blocks downloaded in the background.
				if (edizione.isOwned())
					downloadNextBlock();
			}
		});
	}

	// Cambio blocco: scarica il blocco della pagina se manca e riapre il visore su di essa
	public void loadBlockByPage(final int page) {
		final ViewerActivity viewer = ViewerActivity.getInstance();
		// Ignores pages outside the edition and any request made while another block change is
		// pending.
		if (page < 0 || page >= currentEdition.getLastPage() || changingBlock)
			return;
		changingBlock = true;
		viewer.changeBlock(viewer.getString(R.string.cambio_blocco));
		downloadBlock(currentEdition, page / BLOCK_SIZE, new ContentRequestTextCallback() {

			@Override
			public void onDownloadFinished(String path) {
				// Cleared before the null check so that a failed download allows another attempt.
				changingBlock = false;
				if (path == null)
					return;
				blockPath = path;
				// Block and page are committed only after a successful download, so a failure
				// keeps the current ones.
				currentBlock = page / BLOCK_SIZE;
				currentPage = page;
				db().setLastPageIndex(currentEdition, page);
				// The viewer is finished and restarted on the new block file, carrying over its
				// current zoom.
				viewer.finish();
				viewer.startActivity(viewerIntent(page).putExtra("INITIAL_ZOOM", viewer.currentZoom));
			}
		});
	}

	// Il visore sulla pagina, nel blocco corrente
	private Intent viewerIntent(int page) {
		// Relies on currentBlock already holding the block of page, as both callers ensure before
		// calling it.
		return new Intent(UniversalGetter.getContext(), ViewerActivity.class).putExtra("INITIAL_PAGE_INDEX",
				getPageIndexFromBlockPage(page));
	}

	private void downloadBlock(Edizione edizione, int block, ContentRequestTextCallback callback) {
		ContentRequest request = new ContentRequest();
		// Fills the URL template with $1 edition key, $2 section directory and $3 the 1-based
		// block number, so block 0 is requested as 1.
		request.url = db().getSetting("urlPdfBlock").toString().replace("$1", edizione.getKey())
				.replace("$2", edizione.getHeading().getDirectory()).replace("$3", "" + (block + 1));
		request.mime = MIME.PDF;
		// With CACHE, ContentCenter serves an existing file for this URL without a network
		// request.
		request.cache = ContentRequest.CacheStates.CACHE;
		request.downloadCallback = callback;
		ContentCenter.getInstance().newRequest(request);
	}

	// Scarica uno alla volta i blocchi mancanti, poi quelli delle altre sezioni
	private void downloadNextBlock() {
		final Edizione edizione = currentDownloadEdition;
		// The stored count of downloaded blocks is also the index of the next block to fetch, so
		// blocks arrive in order.
		final int block = edizione.getPdfBlocksCount();
		if (block >= getTotalBlocks(edizione)) {
			// When this edition is complete, the chain can move to another section of the same
			// edition that still lacks blocks. Otherwise currentDownloadEdition is restored and
			// the progress bar is hidden.
			currentDownloadEdition = isDownloadAllSection() ? db().getSectionToDownload(edizione) : null;
			if (currentDownloadEdition != null) {
				downloadNextBlock();
			} else {
				currentDownloadEdition = edizione;
				if (ViewerActivity.getInstance() != null)
					ViewerActivity.getInstance().hideProgressiveDownloadBar();
			}
			return;
		}
		downloadBlock(edizione, block, new ContentRequestTextCallback() {

			@Override
			public void onDownloadFinished(String path) {
				// A failed block ends the chain, and nothing here retries it.
				if (path == null)
					return;
				// Saving block + 1 makes the next call fetch the following block.
				db().setPdfBlocksCount(edizione, block + 1);
				ViewerActivity viewer = ViewerActivity.getInstance();
				if (viewer != null) {
					String label = db().getSetting("strLabelPagineDisponibili").toString();
					if (isDownloadAllSection())
						label = edizione.getHeading().getLabel() + " - " + label;
					// Caps pages at the page count: after block 2 of a 10-page edition, min(12,
					// 10) = 10 pages, so progress is 10 * 100 / 10 = 100.
					int pagine = Math.min((block + 1) * BLOCK_SIZE, edizione.getLastPage());
					viewer.progressBar.setProgress(pagine * 100 / edizione.getLastPage());
					viewer.newBlockPagesAdded(viewer.getString(R.string.pagine_disponibili, label, pagine,
							edizione.getLastPage()));
				}
				// Continues the chain from the callback, so each block is requested only after the
				// previous one finishes.
				downloadNextBlock();
			}
		});
	}

	public boolean hasArticles() {
		return articoli != null && articoli.length() > 0;
	}

	public void loadCurrentArticleList() {
		loadCurrentArticleList(currentPage, true);
	}

	// In landscape (singlePage false) anche la pagina accanto
	public void loadCurrentArticleList(int page, boolean singlePage) {
		articoli = new JSONArray();
		// In landscape, both requests append to the same array in whatever order they complete.
		loadArticles(articoli, page);
		if (!singlePage)
			loadArticles(articoli, page + 1);
	}

	private void loadArticles(final JSONArray lista, int page) {
		ContentRequest request = new ContentRequest();
		request.url = db().getSetting("urlArticoli").toString().replace("$1", currentEdition.getKey())
				.replace("$2", currentEdition.getHeading().getDirectory()).replace("$3", "" + (page + 1));
		request.mime = MIME.TEXT;
		request.downloadCallback = new ContentRequestTextCallback() {

			@Override
			public void onDownloadFinished(String json) {
				try {
					// A failed download, which gives null, counts as an empty list.
					JSONArray array = new JSONArray(json == null ? "[]" : json);
					for (int i = 0; i < array.length(); i++)
						lista.put(array.get(i));
				} catch (JSONException e) {
					// Malformed JSON fails at parsing, so nothing from this page is appended.
					e.printStackTrace();
				}
			}
		};
		ContentCenter.getInstance().newRequest(request);
	}

	public String getLabelPageFlipAction() {
		// Pages are shown 1-based: currentPage 4 appears as "pag. 5".
		return currentEdition.getHeading().getLabel() + " - " + currentEdition.getLabel() + " - pag. "
				+ (currentPage + 1);
	}

	public String getLabelPageFlipAction(String title) {
		return getLabelPageFlipAction() + " - " + title;
	}

	private void open(String url, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// With a null type, only the URI is used to choose the app that handles it.
		intent.setDataAndType(Uri.parse(url), type);
		UniversalGetter.getActivity().startActivity(intent);
	}

	public void openExternalPdf(String url) {
		open(url, "application/pdf");
	}

	public void actionOpenLogin() {
		open(db().getSetting("urlLogin").toString(), null);
	}

	// $1 cartella principale, $2 utente cifrato, $3 id del dispositivo
	public void actionOpenShop() {
		open(db().getSetting("urlGoToAcquista").toString().replace("$1", db().getMainDirectory())
				.replace("$2", User.getInstance().getEncryptedUserID()).replace("$3", DeviceInfo.getDeviceID()), null);
	}

	public void showWarningAcquista() {
		// Stored settings override the English fallback texts, and the positive button leads to
		// actionOpenShop.
		new AlertDialog.Builder(ViewerActivity.getInstance())
				.setMessage(db().getSetting("strMessaggioAcquistaLogin",
						"To browse the edition you need to log or to purchase").toString())
				.setPositiveButton(db().getSetting("strGoToAcquista", "Purchase").toString(),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								actionOpenShop();
							}
						}).show();
	}

	@SuppressWarnings("deprecation")
	public void showSelectPage() {
		ViewerActivity.getInstance().showDialog(ViewerActivity.DIALOG_GOTO);
	}
}
