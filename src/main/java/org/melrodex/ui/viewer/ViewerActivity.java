/*
 * Hosts the page viewer for one newspaper edition and builds its whole layout in code. The
 * document view sits in a frame between four colored margin panels, sized from the first page's
 * aspect ratio and the display size. Around it are a download progress bar, a purchase bar, a
 * fullscreen bar, a bottom tab bar, and web views for page thumbnails, the table of contents and
 * articles. Page changes go through gotoPage and moveToPage, which update the PaperView singleton,
 * load page blocks and schedule a 300 ms deferred refresh of the article list and tab bar. Overlay
 * taps open MultimediaActivity or an external viewer, using an article HTML template that is
 * downloaded once and cached in articoloHtml. Most methods use views that onCreate creates, so
 * they assume onCreate has already run.
 */
package org.melrodex.ui.viewer;

import Configs.ConfigsWithDefaults;
import Configs.DeviceInfo;

import GUI.PaperView;
import GUI.PlusSelector;
import GUI.SfoglioTabBar;
import GUI.VNPWebView;

import VNPObjects.Edizione;
import VNPObjects.Testata;

import VirtualNewsPaper.User;
import VirtualNewsPaper.VNPDatabaseCenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenGroup;
import aurelienribon.tweenengine.equations.Quint;

import gigaFrame.ContentCenter.ContentCenter;
import gigaFrame.ContentCenter.ContentRequest;
import gigaFrame.ContentCenter.Listeners.ContentRequestTextCallback;
import gigaFrame.ContentCenter.MIME;
import gigaFrame.GUI.Animations.TweenLooper;
import gigaFrame.Helper.Develop;
import gigaFrame.Helper.UniversalGetter;
import gigaFrame.Utils.IDUtils;
import gigaFrame.Utils.UnitUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import lhmsport.bettingmagazine.AnalyticsTracker;
import lhmsport.bettingmagazine.GUI.DoubleProgress;
import lhmsport.bettingmagazine.MultimediaActivity;
import lhmsport.bettingmagazine.R;
import lhmsport.bettingmagazine.VNPApplication;
import lhmsport.bettingmagazine.VirtualNewspaperAndroidActivity;

import org.melrodex.common.settings.AppSettings;
import org.melrodex.common.settings.types.ToastPosition;
import org.melrodex.common.touch.TouchManagerView;
import org.melrodex.core.codec.PageLink;
import org.melrodex.ui.viewer.dialogs.GoToPageDialog;
import org.melrodex.ui.viewer.views.PageViewZoomControls;
import org.melrodex.ui.viewer.views.SearchControls;
import org.melrodex.ui.viewer.views.ViewEffects;
import org.emdev.common.log.LogContext;
import org.emdev.common.log.LogManager;
import org.emdev.ui.AbstractActionActivity;
import org.emdev.ui.actions.ActionEx;
import org.emdev.ui.actions.ActionMethod;
import org.emdev.ui.actions.ActionMethodDef;
import org.emdev.ui.actions.ActionTarget;
import org.emdev.ui.uimanager.IUIManager;
import org.emdev.utils.LayoutUtils;
import org.emdev.utils.LengthUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action framework binds the about menu item to a method by name. Everything else here is
 * driven by PaperView and the tab bar calling the public methods below.
 */
@ActionTarget(actions = { @ActionMethodDef(id = R.id.mainmenu_about, method = "showAbout"), })
public class ViewerActivity extends AbstractActionActivity<ViewerActivity, ViewerActivityController> {

	// Dialog id passed to showDialog; onCreateDialog maps it to a GoToPageDialog.
	public static final int DIALOG_GOTO = 0;
	// Shared display metrics that onCreate fills from the default display. calculateMarginsViewer
	// reads them, so they must be filled before the margins are computed.
	public static final DisplayMetrics DM = new DisplayMetrics();
	// Counter that gives each instance its own number, which is appended to that instance's log
	// context name.
	private static final AtomicLong SEQ = new AtomicLong();

	// Set in onCreate to the activity being created. sharePage reaches the current viewer's bitmap
	// through getInstance.
	private static ViewerActivity instance = null;

	public static ViewerActivity getInstance() {
		return instance;
	}

	@Override
	protected ViewerActivityController createController() {
		return new ViewerActivityController(this);
	}

	// Log context named after the class, then the instance number: the first instance logs under
	// "0", the next under "1".
	final LogContext LCTX = LogManager.root().lctx(this.getClass().getSimpleName(), true)
			.lctx("" + SEQ.getAndIncrement(), true);

	private Toast availablePagesToast;
	// Dialog handed over by ChangeBlockTask. onDestroy dismisses it if one was ever created.
	private ProgressDialog changeBlockProgress;

	private FrameLayout frameLayout;
	private PageViewZoomControls zoomControls;
	private Toast zoomToast;

	// Created lazily by getTouchView and stacked above the document view in frameLayout.
	private TouchManagerView touchView;

	private SearchControls searchControls;

	// Cleared at the start of onPanelClosed. This class never sets it to true, so
	// onOptionsMenuClosed runs after every panel close.
	private boolean menuClosedCalled;
	public float currentScrollY;
	public float currentScrollX;

	// Document view chosen by AppSettings in onCreate. dispatchKeyEvent, getBitmap and
	// redrawOverlays all use it, so those must not run before onCreate.
	IView view;

	// Margin panels painted in the configured background color, with frameLayout placed between
	// them. Landscape shows the left and right panels, portrait the top and bottom ones.
	private RelativeLayout zeppaRight, zeppaLeft, zeppaTop, zeppaBottom;
	private Timer hideTime = new Timer();
	// Timer for the deferred tab bar and article refresh. It is cancelled and replaced on every
	// page change, so only the latest change's task runs.
	private Timer worker = null;
	private RelativeLayout content = null; // conterrà tutti i controlli
	// Initial value only. onCreate replaces it with the configured tab bar height, and showTabBar
	// applies it as the bar's layout height.
	private int tabbarHeight = 55;
	// Tracks whether the tab bar is expanded; showTabBar sets it and hideTabBar clears it.
	private boolean tabBarVisible = false;
	public SfoglioTabBar tabBar = null;
	// articoloHtml caches the article template shared by every article and overlay launch; null
	// means it has not arrived yet. sommarioHtml holds the table-of-contents page once its
	// download finishes.
	private String articoloHtml = null, sommarioHtml = null;
	// articoliView starts invisible. pageSlider shows page thumbnails and sommarioMagazine the
	// table of contents; both load their URL at most once, guarded by pagesLoaded and
	// sommarioLoaded.
	private VNPWebView articoliView = null, pageSlider = null, sommarioMagazine = null;
	private RelativeLayout fullscreenBar = null, acquistaContainer = null;
	private ImageButton buttonFullScreenOn = null, buttonFullScreenOff = null;
	private RelativeLayout containerLoading = null;
	// Overlay icons, one per link kind, filled by loadOverlayImagesAndHtmlArticolo from configured
	// URLs.
	public Bitmap overlayVideo = null;
	public Bitmap overlayFoto = null;
	public Bitmap overlayLink = null;
	public Bitmap overlayNews = null;
	public Bitmap overlayArticle = null;
	public Bitmap overlayFile = null;

	// Top download progress bar. A progressBarHeight of 0 marks that no bar space is reserved;
	// newBlockPagesAdded restores the real height when new blocks arrive.
	public DoubleProgress progressBar = null;
	private int progressBarHeight = 0;
	// Last zoom factor reported through zoomChanged.
	public float lastZoom = 0;

	// Playback flag flipped by stopPlayer and JavaScriptInterface.toggle; player is only touched
	// while this flag says playback is on.
	private boolean isPlaying = false;
	private MediaPlayer player = null;
	// currentZoom comes from the INITIAL_ZOOM extra. A value above 1 starts the viewer zoomed and
	// in fullscreen, with the margins hidden.
	public boolean zoomOn = false;
	public boolean fullscreenOn = false;
	public float currentZoom = 1;

	/**
	 * variabili di appoggio e flag
	 */
	private boolean pagesLoaded = false, sommarioLoaded = false, fullscreenBarEnabled = false, overlaysEnabled = false,
			overlaysOn = false;
	private int acquistaContainerHeight = DeviceInfo.getAcquistaContainerHeight();
	// Pixel sizes computed by calculateMarginsViewer: the total margin height for portrait, the
	// total margin width for landscape, and the page width fitted to each orientation.
	private int zeppaHeight = 0, zeppaWidth = 0, zeppaColor = 0, scaledPageWidthLand = 0, scaledPageWidthPort = 0;
	// True until the first gotoPage, which makes the initial jump and removes the loading cover.
	private boolean recenterPage = true;
	// Set by the article list dialog: whether an article was opened, and which list index was
	// opened last.
	private boolean  articoliWasShown = false;
	private int lastArticolo = -1;

	@Override
	protected void onNewIntent(Intent intent) {
		// Only logs the new intent; the viewer's state and page are left as they are.
		super.onNewIntent(intent);
		if (LCTX.isDebugEnabled()) {
			LCTX.d("onNewIntent(): " + intent);
		}
	}

	// Routes a tap on one page overlay. FILE links are opened outside the app, except multimedia
	// PDFs, which go to PaperView. All other links open MultimediaActivity with the article
	// template, fetching the template first when it is not cached.
	public void overlayTapped(final PageLink link) {
		if (link.type.equals(PageLink.FILE)) {
			String url = link.url;
			if (url.startsWith("multimedia://")) {
				String jsonMultimedia = url.substring(13);
				try {
					JSONObject obj = new JSONObject(jsonMultimedia);
					url = obj.getString("url");
					String title = obj.getString("title");
					// PDFs are handed to PaperView and the method returns, so no browsable intent
					// is sent for them.
					if (url.endsWith(".pdf")) {
						PaperView.getInstance().openExternalPdf(url);
						return;
					}
					AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.OPEN_MULTIMEDIA,
							PaperView.getInstance().getLabelPageFlipAction(title));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Any app that can view the URI can handle it; CATEGORY_BROWSABLE restricts the choice
			// to targets that accept browser-style links.
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(intent);
		} else {
			// Links that are neither files nor articles pass their URL to MultimediaActivity as
			// "url".
			if (!link.type.equals(PageLink.ARTICOLO)) {
				if (articoloHtml != null) {
					Intent intent = new Intent(ViewerActivity.this, MultimediaActivity.class);
					intent.putExtra("url", link.url);
					intent.putExtra("fromOverlay", true);
					intent.putExtra("template", articoloHtml);
					startActivity(intent);
				} else {
					// Scarica template
					ContentRequest request = new ContentRequest();
					// The template is fetched only when the cache is empty. The callback stores it
					// in articoloHtml, so later taps launch at once.
					request.url = (String) VNPDatabaseCenter.getInstance().getSetting("urlArticoloEsploso");
					request.mime = MIME.HTML;
					request.cache = ContentRequest.CacheStates.CACHE;
					// The activity starts only when the download finishes. If it never arrives,
					// the tap has no visible effect.
					request.downloadCallback = new ContentRequestTextCallback() {

						@Override
						public void onDownloadFinished(String html) {
							articoloHtml = html;
							Intent intent = new Intent(ViewerActivity.this, MultimediaActivity.class);
							intent.putExtra("url", link.url);
							intent.putExtra("fromOverlay", true);
							intent.putExtra("template", articoloHtml);
							startActivity(intent);
						}

					};
					ContentCenter.getInstance().newRequest(request);
				}
			} else {
				// For article links, link.url holds the article's JSON, not an address; it is
				// passed as the "jsonArticle" extra.
				if (articoloHtml != null) {
					Intent intent = new Intent(ViewerActivity.this, MultimediaActivity.class);
					intent.putExtra("template", articoloHtml);
					intent.putExtra("fromOverlay", true);
					intent.putExtra("jsonArticle", link.url);
					startActivity(intent);
				} else {
					// Scarica template
					ContentRequest request = new ContentRequest();
					request.url = (String) VNPDatabaseCenter.getInstance().getSetting("urlArticoloEsploso");
					request.mime = MIME.HTML;
					request.cache = ContentRequest.CacheStates.CACHE;
					request.downloadCallback = new ContentRequestTextCallback() {

						@Override
						public void onDownloadFinished(String html) {
							articoloHtml = html;
							Intent intent = new Intent(ViewerActivity.this, MultimediaActivity.class);
							intent.putExtra("template", articoloHtml);
							intent.putExtra("fromOverlay", true);
							intent.putExtra("jsonArticle", link.url);
							startActivity(intent);
						}

					};
					ContentCenter.getInstance().newRequest(request);
				}
			}
		}
	}

	// Each tap takes exactly one step. An open thumbnail strip or table of contents is closed
	// first. Otherwise, with the tab bar hidden and overlays on, the tap turns overlays off. With
	// both off, it turns overlays on (if enabled) and shows the tab bar. With the tab bar visible,
	// it turns overlays off and hides the bar.
	public void singleTapReceived() {
		// se i tools sono visibili li nascondo
		if (pageSlider.isShown()) {
			pageSlider.setVisibility(View.GONE);
		} else if (sommarioMagazine.isShown()) {
			sommarioMagazine.setVisibility(View.GONE);
		} else {
			if (!tabBarVisible) {
				if (overlaysOn) {
					overlaysOn = false;
				} else {
					if (overlaysEnabled)
						overlaysOn = true;
					showTabBar();
				}
			} else {
				overlaysOn = false;
				hideTabBar();
			}
			// Redraws the page after overlaysOn has changed; this only runs on the tab bar branch,
			// since a tap that closes a panel returns without redrawing.
			redrawOverlays();
		}
	}

	public boolean isTabbarVisible() {
		return tabBarVisible;
	}

	public boolean isOverlaysOn() {
		return overlaysOn;
	}

	// Re-lays out the bars for the new orientation before handing off to the superclass. The
	// progress bar is removed and re-added only while the current download edition still has
	// blocks to fetch; otherwise its height is zeroed.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// se siamo in portrait e la pagina è pari (e non la prima)
		// decremento di uno la pagina

		int noHeight = 0;
		int totalBlocks = PaperView.getInstance().getTotalBlocks(PaperView.getInstance().getCurrentDownloadEdition());
		// Compares the blocks downloaded so far with getTotalBlocks; fewer means the progressive
		// download is still running.
		if (PaperView.getInstance().getCurrentDownloadEdition().getPdfBlocksCount() < totalBlocks) {
			// The view is removed and added again with new parameters because RelativeLayout rules
			// are fixed when the view is added.
			content.removeView(progressBar);
			RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, progressBarHeight);
			progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			progressBar.setMax(100);

			// Example: if getPdfBlocksCount() times BLOCK_SIZE comes to 8 pages and the last page
			// is 32, the division is done in float (8 / 32 * 100) and the bar shows 25.
			float downloadedPages = PaperView.getInstance().getCurrentEdition().getPdfBlocksCount() * PaperView.BLOCK_SIZE;
			int percentage = (int) (downloadedPages / PaperView.getInstance().getCurrentEdition().getLastPage() * 100f);
			progressBar.setProgress(percentage);

			content.addView(progressBar, progressBarParams);
		} else {
			progressBarHeight = 0;
		}

		// The tab bar is re-added at the bottom with its full height when it is showing, and with
		// height 0 when it is hidden.
		content.removeView(tabBar);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				tabBarVisible ? tabbarHeight : noHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		content.addView(tabBar, params);

		System.gc();

		// In portrait, an even page index above 0 drops by one: index 4 becomes 3, while index 0
		// stays put.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			int currentPage = PaperView.getInstance().getCurrentPage();
			if ((currentPage % 2 == 0) && (currentPage > 0))
				PaperView.getInstance().decreaseCurrentPage();
		}

		super.onConfigurationChanged(newConfig);
	}

	// Sets overlaysOn only when overlays are enabled and the current page has at least one overlay
	// link; a null or empty list leaves overlays off.
	private void initOverlayFlag() {
		List<PageLink> links = PaperView.getInstance().getCurrentEdition().getMultimediaOverlays()
				.get(PaperView.getInstance().getCurrentPage());
		this.overlaysOn = this.overlaysEnabled && (links != null) && (links.size() > 0);
	}

	// Loads everything overlays and articles need, in this order: the article template (from
	// preferences, else a download), the table-of-contents HTML, then the six overlay icons.
	private void loadOverlayImagesAndHtmlArticolo() {

		// Recupero template articolo
		articoloHtml = UniversalGetter.getContext().getSharedPreferences("TEMPLATES", 0)
				.getString("TEMPLATE_ARTICOLO", null);
		// The template is downloaded only when the "TEMPLATE_ARTICOLO" preference is absent.
		if (articoloHtml == null) {
			// Scarica template
			ContentRequest request = new ContentRequest();
			request.url = (String) VNPDatabaseCenter.getInstance().getSetting("urlArticoloEsploso");
			request.mime = MIME.HTML;
			request.cache = ContentRequest.CacheStates.CACHE;
			request.downloadCallback = new ContentRequestTextCallback() {

				@Override
				public void onDownloadFinished(String html) {
					articoloHtml = html;
				}

			};
			ContentCenter.getInstance().newRequest(request);
		}
		// Recupero html sommario
		String url = (String) VNPDatabaseCenter.getInstance().getSetting("urlWebviewSommario");
		// Downloads the table of contents only when the URL setting is non-empty. $1 is replaced
		// by the edition key and $2 by the heading directory, and the result lands in
		// sommarioHtml.
		if (url != null && url.length() > 0) {
			url = url.replace("$1", PaperView.getInstance().getCurrentEdition().getKey());
			url = url.replace("$2", PaperView.getInstance().getCurrentEdition().getHeading().getDirectory());
			// Scarica template
			ContentRequest request = new ContentRequest();
			request.url = url;
			request.mime = MIME.HTML;
			request.cache = ContentRequest.CacheStates.CACHE;
			request.downloadCallback = new ContentRequestTextCallback() {

				@Override
				public void onDownloadFinished(String html) {
					sommarioHtml = html;
				}

			};
			ContentCenter.getInstance().newRequest(request);
		}

		// Scarica icona video
		ContentRequest request = new ContentRequest();
		// Each icon request reuses the same pattern, and the value returned by newRequest is cast
		// straight to a Bitmap. Every icon comes from its own setting key.
		request.url = (String) VNPDatabaseCenter.getInstance().getSetting("OverlayIconVideo");
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		overlayVideo = (Bitmap) ContentCenter.getInstance().newRequest(request);
		// Scarica icona foto
		request = new ContentRequest();
		request.url = (String) VNPDatabaseCenter.getInstance().getSetting("OverlayIconFoto");
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		overlayFoto = (Bitmap) ContentCenter.getInstance().newRequest(request);
		// Scarica icona link
		request = new ContentRequest();
		request.url = (String) VNPDatabaseCenter.getInstance().getSetting("OverlayIconLink");
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		overlayLink = (Bitmap) ContentCenter.getInstance().newRequest(request);
		// Scarica icona notizie
		request = new ContentRequest();
		request.url = (String) VNPDatabaseCenter.getInstance().getSetting("OverlayIconNews");
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		overlayNews = (Bitmap) ContentCenter.getInstance().newRequest(request);
		// Scarica icona articoli
		request = new ContentRequest();
		request.url = (String) VNPDatabaseCenter.getInstance().getSetting("OverlayIconArticles");
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		overlayArticle = (Bitmap) ContentCenter.getInstance().newRequest(request);
		// Scarica icona file
		request = new ContentRequest();
		request.url = (String) VNPDatabaseCenter.getInstance().getSetting("OverlayIconFile");
		request.mime = MIME.IMAGE;
		request.cache = ContentRequest.CacheStates.CACHE;
		overlayFile = (Bitmap) ContentCenter.getInstance().newRequest(request);
	}

	// Builds the viewer. The order matters: the controller is restored before beforeCreate, and DM
	// is filled before margins are computed. content must become the content view before any panel
	// is added to it. Margin views need ids before frameLayout refers to them, and the tab bar
	// needs an id before panels are placed above it. The loading cover is added last so it sits
	// above everything.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (LCTX.isDebugEnabled()) {
			LCTX.d("onCreate(): " + getIntent());
		}

		super.onCreate(savedInstanceState);

		// inizializzo progressBar
		progressBar = new DoubleProgress(UniversalGetter.getContext(), null, android.R.attr.progressBarStyleHorizontal,
				true);
		// The bar's real height is kept here; it is set to 0 further down when no download is
		// pending.
		progressBarHeight = progressBar.getContainerHeight();
		progressBar.setMax(100);
		progressBar.setId(IDUtils.getNewID());

		String message;

		// When every section is being downloaded, the status text is prefixed with the heading
		// label, as in "Label - <available pages text>".
		if (PaperView.getInstance().isDownloadAllSection()) {
			message = PaperView.getInstance().getCurrentDownloadEdition().getHeading().getLabel()
					+ " - "
					+ (String) VNPDatabaseCenter.getInstance().getSetting("strLabelPagineDisponibili");
		} else {
			message = (String) VNPDatabaseCenter.getInstance().getSetting("strLabelPagineDisponibili");
		}

		progressBar.setStatusText(message);

		// Recupero barra acquista
		acquistaContainer = new RelativeLayout(UniversalGetter.getContext());

		// Recupero il flag per verificare se gli overlays multimediali sono
		// abilitati
		overlaysEnabled = Boolean.parseBoolean(VNPDatabaseCenter.getInstance()
				.getSetting("multimediaOverlaysEnabled", "false").toString());

		// Reads overlaysEnabled first, because the template and icon loading feed the overlay code
		// that relies on it.
		loadOverlayImagesAndHtmlArticolo();

		// Published before the controller hooks run, so code reached from beforeCreate can already
		// find this activity through getInstance.
		instance = this;
		restoreController();
		getController().beforeCreate(this);
		getWindowManager().getDefaultDisplay().getMetrics(DM);
		LCTX.i("XDPI=" + DM.xdpi + ", YDPI=" + DM.ydpi);

		// An INITIAL_ZOOM extra above 1 opens zoomed and in fullscreen; a missing extra counts as
		// 1, which leaves both flags off.
		if (getIntent() != null && getIntent().getExtras() != null) {
			currentZoom = getIntent().getExtras().getFloat("INITIAL_ZOOM", 1f);
			if (currentZoom > 1) {
				zoomOn = true;
				fullscreenOn = true;

			}
		}

		// creo il frameLayout parent che conterrà la vista del documento
		frameLayout = new FrameLayout(this);

		// FrameLayout stacks children in the order added. The zoom controls, the touch layer and
		// the search controls therefore sit above the page view.
		view = AppSettings.current().viewType.create(getController());
		registerForContextMenu(view.getView());
		LayoutUtils.fillInParent(frameLayout, view.getView());
		frameLayout.addView(view.getView());
		frameLayout.addView(getZoomControls());
		frameLayout.addView(getTouchView());
		frameLayout.addView(getSearchControls());

		getController().afterCreate();
		// inizio frame
		content = new RelativeLayout(UniversalGetter.getContext());

		// Set before the margins are created, since createMarginsForViewer adds its panels to
		// content.
		setContentView(content);

		// Calcolo e creo i margini
		calculateMarginsViewer();
		createMarginsForViewer();

		// Setto la barra di avanzamento
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, progressBarHeight);
		progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		float downloadedPages = PaperView.getInstance().getCurrentEdition().getPdfBlocksCount() * PaperView.BLOCK_SIZE;
		int percentage = (int) (downloadedPages / PaperView.getInstance().getCurrentEdition().getLastPage() * 100f);
		progressBar.setProgress(percentage);
		progressBar.setVisibility(View.GONE);
		int totalBlocks = PaperView.getInstance().getTotalBlocks(PaperView.getInstance().getCurrentDownloadEdition());

		// Hides the bar and reserves no height when every block is downloaded and there are no
		// more sections to fetch, either because sections are not being downloaded all at once or
		// because none are left.
		if (PaperView.getInstance().getCurrentDownloadEdition().getPdfBlocksCount() >= totalBlocks
				&& (!PaperView.getInstance().isDownloadAllSection() || !VNPDatabaseCenter.getInstance()
						.hasSectionsToDownload(PaperView.getInstance().getCurrentDownloadEdition()))) {
			progressBarHeight = 0;
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}

		// aggiungo il layout al parent content
		RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The page frame fills whatever space the four margin panels leave, so margin sizes
		// directly set the page area.
		frameLayoutParams.addRule(RelativeLayout.BELOW, zeppaTop.getId());
		frameLayoutParams.addRule(RelativeLayout.ABOVE, zeppaBottom.getId());
		frameLayoutParams.addRule(RelativeLayout.LEFT_OF, zeppaRight.getId());
		frameLayoutParams.addRule(RelativeLayout.RIGHT_OF, zeppaLeft.getId());
		content.addView(frameLayout, frameLayoutParams);

		content.addView(progressBar, progressBarParams);

		// Aggiungo le top buttons solo se necessario
		if (PaperView.getInstance().isOwnedEdition() == false) {
			createAcquistaContainerTopBar();

			progressBar.setVisibility(View.GONE);

			RelativeLayout.LayoutParams acquistaContainerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			acquistaContainerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			content.addView(acquistaContainer, acquistaContainerParams);
		}

		// Landscape uses the side margins and never enables the fullscreen bar. Portrait uses the
		// top and bottom margins and reads the fullscreen bar flag from settings;
		// createFullscreenBar relies on that flag being set first.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fullscreenBarEnabled = false;
			zeppaTop.setVisibility(View.GONE);
			zeppaBottom.setVisibility(View.GONE);
			zeppaLeft.setVisibility(View.VISIBLE);
			zeppaRight.setVisibility(View.VISIBLE);
		} else {
			fullscreenBarEnabled = Boolean.parseBoolean(VNPDatabaseCenter.getInstance()
					.getSetting("fullscreenBarOnSfoglioEnabled", "false").toString());
			zeppaLeft.setVisibility(View.GONE);
			zeppaRight.setVisibility(View.GONE);
		}

		// Creo la barra in FS
		createFullscreenBar();

		// Creo la tabBar
		tabbarHeight = ((Float) VNPDatabaseCenter.getInstance()
				.getSetting(ConfigsWithDefaults.TABBAR_SFOGLIO_HEIGHT)).intValue();
		tabBar = new SfoglioTabBar(UniversalGetter.getContext(), PaperView.getInstance());

		// Se è indicata una pagina iniziale nascondo i controlli fullscreen
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("INITIAL_PAGE_INDEX")) {
			fullscreenBar.setVisibility(View.INVISIBLE);
		}

		tabBar.setId(IDUtils.getNewID());

		// The tab bar starts with height 0, which means hidden; showTabBar later sets its real
		// height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		content.addView(tabBar, params);

		// Aggiungo menu extra
		moreTabOptions = new RelativeLayout(this);
		moreTabOptions.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams paramsMoreOptions = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsMoreOptions.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsMoreOptions.addRule(RelativeLayout.ABOVE, tabBar.getId());
		moreTabOptions.setVisibility(View.INVISIBLE);
		content.addView(moreTabOptions, paramsMoreOptions);


		// Creo la webview che conterrà l'articolo
		articoliView = new VNPWebView(this);
		articoliView.setVisibility(View.INVISIBLE);

		articoliView.getSettings().setJavaScriptEnabled(true);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		content.addView(articoliView, relativeParams);

		// Inizializzo flag articoli
		initOverlayFlag();

		// Creo la webview che conterrà la previews delle pagine
		createPageSliderWebview();

		// Creo la webview che conterrà il sommario
		createSommarioWebview();

		// Fullscreen from INITIAL_ZOOM hides all four margins once they exist.
		if (fullscreenOn) {
			hideZeppa();
		}

		// Layout caricamento
		containerLoading = new RelativeLayout(this);
		containerLoading.setBackgroundColor(Color.BLACK);

		ProgressBar loading = new ProgressBar(UniversalGetter.getContext());
		loading.setIndeterminate(true);
		loading.setVisibility(View.VISIBLE);
		loading.setId(IDUtils.getNewID());
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		containerLoading.addView(loading, loadingParams);
		RelativeLayout.LayoutParams containerLoadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		content.addView(containerLoading, containerLoadingParams);
	}

	// Builds the table-of-contents web view at the bottom. It loads the configured page once, with
	// $edizione and $testata filled from the current edition, and turns taps on result links into
	// page jumps.
	private void createSommarioWebview() {
		sommarioMagazine = new VNPWebView(this);
		sommarioMagazine.setVisibility(View.INVISIBLE);

		sommarioMagazine.getSettings().setJavaScriptEnabled(true);
		sommarioMagazine.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		String url = (String) VNPDatabaseCenter.getInstance().getSetting("urlWebviewSommarioMagazine");
		if (url != null) {
			url = url.replace("$edizione", PaperView.getInstance().getCurrentEdition().getKey());
			url = url.replace("$testata", PaperView.getInstance().getCurrentEdition().getHeading().getDirectory());
			if (!sommarioLoaded) {
				sommarioLoaded = true;
				sommarioMagazine.loadUrl(url);
			}
		}

		sommarioMagazine.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Develop.log(getClass(), "LOADED: " + url);
				String edizione;
				String testata;
				int pageNumber = 0;
				boolean res = true;
				if (url.contains("ricerca.html?open=true")) {
					edizione = url.split("&edizione=")[1].split("&")[0];
					testata = url.split("&testata=")[1].split("&")[0];
					try {
						// An unparsable page number leaves pageNumber at 0, so moveToPage receives
						// -1. For "&pag=7" it receives 6, since pages are 1-based in the link and
						// 0-based here.
						pageNumber = Integer.parseInt(url.split("&pag=")[1].split("&")[0]);
					} catch (Exception e) {
					}
					sommarioMagazine.setVisibility(View.INVISIBLE);
					ViewerActivity.this.moveToPage(pageNumber - 1);
					AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.CHANGE_PAGE,
							PaperView.getInstance().getLabelPageFlipAction());
				} else {
					res = false;
				}
				return res;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Develop.log(getClass(), "ERRORE: " + errorCode + " " + description + " " + failingUrl);
				// A load error only hides the panel; sommarioLoaded stays true, so later toggles
				// do not retry the load.
				sommarioMagazine.setVisibility(View.INVISIBLE);
			}

		});

		// The height is a dp value from settings, with 270 used when unset, converted to pixels.
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(Float.parseFloat(VNPDatabaseCenter
						.getInstance().getSetting("heightWebviewSommarioMagazine", "270")
						.toString())));

		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		content.addView(sommarioMagazine, relativeParams);
	}

	// Builds the thumbnail strip at the bottom, 200 dp tall. It loads the thumbnails page once,
	// with $1 as the edition key and $2 as the heading directory.
	private void createPageSliderWebview() {
		pageSlider = new VNPWebView(this);
		pageSlider.setVisibility(View.INVISIBLE);

		pageSlider.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		String url = (String) VNPDatabaseCenter.getInstance().getSetting("urlGetThumbnails");
		if (url != null) {
			url = url.replace("$1", PaperView.getInstance().getCurrentEdition().getKey());
			url = url.replace("$2", PaperView.getInstance().getCurrentEdition().getHeading().getDirectory());
			if (!pagesLoaded) {
				pagesLoaded = true;
				pageSlider.loadUrl(url);
			}
		}

		pageSlider.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Develop.log(getClass(), "LOADED: " + url);
				String edizione;
				String testata;
				int pageNumber = 0;
				boolean res = true;
				// Only links containing "ricerca.html&open=true" are intercepted here; the pag
				// value turns into a zero-based moveToPage call, and other links load in the web
				// view.
				if (url.contains("ricerca.html&open=true")) {
					edizione = url.split("&edizione=")[1].split("&")[0];
					testata = url.split("&testata=")[1].split("&")[0];
					try {
						pageNumber = Integer.parseInt(url.split("&pag=")[1].split("&")[0]);
					} catch (Exception e) {
					}
					pageSlider.setVisibility(View.INVISIBLE);

					ViewerActivity.this.moveToPage(pageNumber - 1);
					AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.CHANGE_PAGE,
							PaperView.getInstance().getLabelPageFlipAction());
				} else {
					res = false;
				}
				return res;

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Develop.log(getClass(), "ERRORE: " + errorCode + " " + description + " " + failingUrl);
				pageSlider.setVisibility(View.INVISIBLE);
				// On error the strip is blanked. pagesLoaded is reset so the next toggle reloads
				// it, and PaperView's own page picker is shown once per failed load.
				pageSlider.loadData("<HTML><BODY></BODY></HTML>", "text/html", "UTF-8");
				if (pagesLoaded) {
					pagesLoaded = false;
					PaperView.getInstance().showSelectPage();
				}
			}

		});

		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(200));
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		content.addView(pageSlider, relativeParams);
	}

	// Builds the portrait fullscreen bar: app icon on the left and an on/off button pair on the
	// right, where only one button is visible at a time. The bar is attached only when there is a
	// top or bottom margin and the setting allows it.
	private void createFullscreenBar() {
		fullscreenBar = new RelativeLayout(UniversalGetter.getContext());
		ImageView appIcon = new ImageView(UniversalGetter.getContext());
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		// Scales the icon by getScaleDensity / MAX_DENSITY. For example, a 192 px icon on a device
		// at half of MAX_DENSITY becomes 96 px.
		float iconWidth = icon.getWidth() / (DeviceInfo.MAX_DENSITY / DeviceInfo.getScaleDensity());
		float iconHeight = icon.getHeight() / (DeviceInfo.MAX_DENSITY / DeviceInfo.getScaleDensity());

		appIcon.setImageBitmap(Bitmap.createScaledBitmap(icon, (int) iconWidth, (int) iconHeight, false));
		appIcon.setId(IDUtils.getNewID());

		buttonFullScreenOn = new ImageButton(UniversalGetter.getContext());

		// Controllo la versione SDK in uso
		int sdk = Build.VERSION.SDK_INT;
		// setBackground exists only from Jelly Bean on; earlier versions clear the background
		// through the deprecated setter.
		if (sdk < Build.VERSION_CODES.JELLY_BEAN)
			buttonFullScreenOn.setBackgroundDrawable(null);
		else
			buttonFullScreenOn.setBackground(null);

		buttonFullScreenOn.setImageResource(R.drawable.fullscreen_on);

		// Entering fullscreen hides all margins, swaps the buttons and collapses the tab bar.
		buttonFullScreenOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideZeppa();

				fullscreenOn = true;

				buttonFullScreenOn.setVisibility(View.INVISIBLE);
				buttonFullScreenOff.setVisibility(View.VISIBLE);
				hideTabBar();
			}
		});

		buttonFullScreenOff = new ImageButton(UniversalGetter.getContext());

		// Controllo la versione SDK in uso
		if (sdk < Build.VERSION_CODES.JELLY_BEAN)
			buttonFullScreenOff.setBackgroundDrawable(null);
		else
			buttonFullScreenOff.setBackground(null);

		buttonFullScreenOff.setVisibility(View.INVISIBLE);
		buttonFullScreenOff.setImageResource(R.drawable.fullscreen_off);

		// Leaving fullscreen restores the margins for the current orientation and re-aligns the
		// page through recenterPage before the flag is cleared.
		buttonFullScreenOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showZeppa();
				recenterPage();

				fullscreenOn = false;

				buttonFullScreenOn.setVisibility(View.VISIBLE);
				buttonFullScreenOff.setVisibility(View.INVISIBLE);
				hideTabBar();
			}
		});

		// Both buttons share one set of layout parameters, so they occupy the same spot and
		// visibility decides which one shows.
		RelativeLayout.LayoutParams buttonFullscreenParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonFullscreenParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		buttonFullscreenParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		fullscreenBar.addView(buttonFullScreenOff, buttonFullscreenParams);
		fullscreenBar.addView(buttonFullScreenOn, buttonFullscreenParams);

		fullscreenBar.setBackgroundColor(Color.DKGRAY);
		RelativeLayout.LayoutParams labelIconaParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelIconaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		labelIconaParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		fullscreenBar.addView(appIcon, labelIconaParams);

		RelativeLayout.LayoutParams fullscreenBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fullscreenBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		// showTabBar and hideFullscreenBar test the same condition, so they only touch the bar
		// when it was actually added here.
		if (zeppaHeight > 0 && fullscreenBarEnabled)
			content.addView(fullscreenBar, fullscreenBarParams);
	}

	// Builds the bar shown over editions the user does not own: a message label, plus (only when
	// "showButtonsAndIconWhenEditionNotReadable" is "true") an icon, a login button and a shop
	// button. The label is always added.
	private void createAcquistaContainerTopBar() {

		ImageView appIcon = new ImageView(UniversalGetter.getContext());
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

		// creo l'icona
		float iconWidth = UnitUtils.dpToPX(60);
		float iconHeight = UnitUtils.dpToPX(60);
		appIcon.setImageBitmap(Bitmap.createScaledBitmap(icon, (int) iconWidth, (int) iconHeight, false));
		appIcon.setId(IDUtils.getNewID());

		TextView labelAcquista = new TextView(UniversalGetter.getContext());
		labelAcquista.setId(IDUtils.getNewID());

		// scelgo la size della label
		if (DeviceInfo.isTablet()) {
			labelAcquista.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		} else {
			labelAcquista.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}

		// Setto il font default, qualora differisse da quello di sistema
		labelAcquista.setTypeface(VNPApplication.getInstance().getFont());

		labelAcquista.setText(VNPDatabaseCenter
				.getInstance()
				.getSetting("strMessaggioAcquistaLogin",
						"To browse the edition you need to log or to purchase").toString());

		// On one specific manufacturer, the label and the shop button take their own configured
		// strings.
		if (DeviceInfo.getManufacturer().equalsIgnoreCase("amazon")) {
			labelAcquista.setText(VNPDatabaseCenter
					.getInstance()
					.getSetting("strMessaggioAcquistaLoginKindle", "Purchase")
					.toString());
		}

		// Costruisco le parti della label "Acquista"
		labelAcquista.setGravity(Gravity.CENTER_HORIZONTAL);

		Button buttonLogin = new Button(UniversalGetter.getContext());

		buttonLogin.setText(VNPDatabaseCenter.getInstance()
				.getSetting("strGoToLogin", "Login")
				.toString());
		buttonLogin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

		buttonLogin.setId(IDUtils.getNewID());
		// A logged-in user gets INVISIBLE rather than GONE, so the button keeps its space.
		if (User.getInstance().isLogged())
			buttonLogin.setVisibility(View.INVISIBLE);
		buttonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PaperView.getInstance().actionOpenLogin();

			}
		});

		Button buttonShop = new Button(UniversalGetter.getContext());

		buttonShop.setText(VNPDatabaseCenter.getInstance()
				.getSetting("strGoToAcquista", "Purchase").toString());
		buttonShop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

		if (DeviceInfo.getManufacturer().equalsIgnoreCase("amazon")) {
			buttonShop.setText(VNPDatabaseCenter.getInstance()
					.getSetting("strGoToAcquistaKindle", "Purchase").toString());
		}

		buttonShop.setId(IDUtils.getNewID());
		buttonShop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On that manufacturer, the shop opens an external URL with $1 replaced by the
				// main directory, $2 by the encrypted user id and $3 by the device id. Everywhere
				// else the purchase is left to PaperView.
				if (DeviceInfo.getManufacturer().equalsIgnoreCase("amazon")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String urlShop = VNPDatabaseCenter.getInstance()
							.getSetting("urlGoToAcquistaKindle")
							.toString();
					urlShop = urlShop.replace("$1", VNPDatabaseCenter.getInstance().getMainDirectory());
					urlShop = urlShop.replace("$2", User.getInstance().getEncryptedUserID());
					urlShop = urlShop.replace("$3", DeviceInfo.getDeviceID());

					intent.setData(Uri.parse(urlShop));
					startActivity(intent);
				} else {
					PaperView.getInstance().actionOpenShop();
				}
			}
		});

		RelativeLayout.LayoutParams buttonShopParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonShopParams.addRule(RelativeLayout.BELOW, labelAcquista.getId());
		buttonShopParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// The setting is compared as the exact string "true", so any other value, in any case,
		// hides the buttons and the icon.
		if (VNPDatabaseCenter.getInstance().getSetting("showButtonsAndIconWhenEditionNotReadable")
				.toString().equals("true"))
			acquistaContainer.addView(buttonShop, buttonShopParams);

		acquistaContainer.setBackgroundColor(Color.parseColor("#CC000000"));
		RelativeLayout.LayoutParams buttonLoginParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLoginParams.addRule(RelativeLayout.BELOW, labelAcquista.getId());
		// The login button sits left of the shop button, and both sit below the label on the right
		// side.
		buttonLoginParams.addRule(RelativeLayout.LEFT_OF, buttonShop.getId());
		if (VNPDatabaseCenter.getInstance().getSetting("showButtonsAndIconWhenEditionNotReadable")
				.toString().equals("true"))
			acquistaContainer.addView(buttonLogin, buttonLoginParams);

		RelativeLayout.LayoutParams labelIconaParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelIconaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		labelIconaParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		if (VNPDatabaseCenter.getInstance().getSetting("showButtonsAndIconWhenEditionNotReadable")
				.toString().equals("true"))
			acquistaContainer.addView(appIcon, labelIconaParams);

		acquistaContainer.setId(IDUtils.getNewID());

		RelativeLayout.LayoutParams labelAcquistaParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (VNPDatabaseCenter.getInstance().getSetting("showButtonsAndIconWhenEditionNotReadable")
				.toString().equals("true"))
			labelAcquistaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		labelAcquistaParams.addRule(RelativeLayout.RIGHT_OF, appIcon.getId());
		labelAcquistaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		acquistaContainer.addView(labelAcquista, labelAcquistaParams);
	}

	// Creates the four margin panels in the configured color and adds them to content. Left and
	// right widths come from zeppaWidth, top and bottom heights from zeppaHeight, with the
	// odd-pixel and first-page cases handled below.
	private void createMarginsForViewer() {
		// A value like "0xFF0000" becomes "#FF0000". A bare "FF0000" fails the first parse and is
		// retried as "#FF0000"; if that also fails, the exception is not caught here.
		try {
			zeppaColor = Color.parseColor(VNPDatabaseCenter.getInstance()
					.getSetting("backgroundSfoglio", "#FFFFFF").toString()
					.replaceAll("0x", "#"));
		} catch (Exception e) {
			zeppaColor = Color.parseColor("#"
					+ VNPDatabaseCenter.getInstance().getSetting("backgroundSfoglio", "#FFFFFF")
							.toString().replaceAll("0x", "#"));
		}

		zeppaLeft = new RelativeLayout(UniversalGetter.getContext());
		zeppaLeft.setId(IDUtils.getNewID());
		zeppaLeft.setBackgroundColor(zeppaColor);

		// An even zeppaWidth splits in half. An odd one gives the left panel half minus one: 301
		// gives 150 / 2 rounded down, so 149 on the left and 150 on the right.
		RelativeLayout.LayoutParams zeppaLeftContainerParams = new RelativeLayout.LayoutParams(
				(zeppaWidth % 2 == 0 ? zeppaWidth / 2 : zeppaWidth / 2 - 1),
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// On the first page the left panel also covers one page width, so page 0 appears alone in
		// the right half. With zeppaWidth 300 and scaledPageWidthLand 810, it is 960 wide.
		if (PaperView.getInstance().getCurrentPage() == 0) {
			zeppaLeftContainerParams = new RelativeLayout.LayoutParams(zeppaWidth / 2 + scaledPageWidthLand,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		}

		zeppaLeftContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		content.addView(zeppaLeft, zeppaLeftContainerParams);

		zeppaRight = new RelativeLayout(UniversalGetter.getContext());
		zeppaRight.setId(IDUtils.getNewID());
		zeppaRight.setBackgroundColor(zeppaColor);
		RelativeLayout.LayoutParams zeppaRightContainerParams = new RelativeLayout.LayoutParams(zeppaWidth / 2,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		zeppaRightContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		content.addView(zeppaRight, zeppaRightContainerParams);

		zeppaTop = new RelativeLayout(UniversalGetter.getContext());
		zeppaTop.setId(IDUtils.getNewID());
		zeppaTop.setBackgroundColor(zeppaColor);
		RelativeLayout.LayoutParams zeppaContainerTopParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, zeppaHeight / 2);
		zeppaContainerTopParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		content.addView(zeppaTop, zeppaContainerTopParams);

		zeppaBottom = new RelativeLayout(UniversalGetter.getContext());
		zeppaBottom.setId(IDUtils.getNewID());
		zeppaBottom.setBackgroundColor(zeppaColor);

		// Same odd-size rule as the left panel: a zeppaHeight of 481 gives 240 on top and 239 at
		// the bottom.
		RelativeLayout.LayoutParams zeppaBottomContainerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (zeppaHeight % 2 == 0 ? zeppaHeight / 2 : zeppaHeight / 2 - 1));

		zeppaBottomContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		content.addView(zeppaBottom, zeppaBottomContainerParams);
	}

	// Sizes are taken from the first page only. Example for a 600x800 page: on a 1080x1920
	// portrait display with no title bar, widthAtHeight is 1440, scaledPageWidthPort is 1080,
	// zeppaHeight is 1920 - 1440 = 480, scaledPageWidthLand is 540 and zeppaWidth is 0.
	private void calculateMarginsViewer() {
		final RectF page = getController().getDocumentModel().getPageSize(0);
		// The viewer's space: the display less the title bar while it shows.
		final TypedValue bar = new TypedValue();
		final int height = DM.heightPixels - (IUIManager.instance.isTitleVisible(this)
				&& getTheme().resolveAttribute(android.R.attr.actionBarSize, bar, true)
				? TypedValue.complexToDimensionPixelSize(bar.data, DM) : 0);
		// the page's width at the full height
		final float widthAtHeight = page.width() * height / page.height();
		// Portrait: the page fits the width; the height left over goes above and below.
		scaledPageWidthPort = (int) Math.min(DM.widthPixels, widthAtHeight);
		zeppaHeight = (int) Math.max(0, height - page.height() * DM.widthPixels / page.width());
		// Landscape: two pages side by side fit the height; the width left over goes to the sides.
		scaledPageWidthLand = (int) Math.min(DM.widthPixels / 2, widthAtHeight);
		// Landscape example with the same page on a 1920x1080 display: widthAtHeight is 810,
		// scaledPageWidthLand is min(960, 810) = 810, and zeppaWidth is 1920 - 1620 = 300.
		zeppaWidth = Math.max(0, DM.widthPixels - 2 * scaledPageWidthLand);
	}

	public void toggleSearch() {
		if (searchControls.getVisibility() == View.VISIBLE) {
			searchControls.setVisibility(View.GONE);
		} else {
			searchControls.setVisibility(View.VISIBLE);
		}
	}

	// Finishes the viewer; the Back key comes through here as well.
	public void returnNow() {
		finish();
	}

	// Sets the result code for the caller before finishing.
	public void returnNow(int code) {
		setResult(code);
		finish();
	}

	// Re-runs the controller's post-create step without rebuilding the layout.
	public void update() {
		getController().afterCreate();
	}

	@Override
	protected void onResume() {
		if (LCTX.isDebugEnabled()) {
			LCTX.d("onResume()");
		}

		// The controller hooks wrap the superclass call, and the UI manager resumes in between.
		getController().beforeResume();
		super.onResume();
		IUIManager.instance.onResume(this);
		getController().afterResume();
		
		Log.d("onResume", "resetChangingBlock");
		// Clears PaperView's block-change flag on every resume, so a block change that was left
		// running while the viewer was paused does not stay marked.
		PaperView.getInstance().setChangingBlock(false);
	}

	@Override
	protected void onPause() {
		if (LCTX.isDebugEnabled()) {
			LCTX.d("onPause(): " + isFinishing());
		}

		getController().beforePause();
		super.onPause();
		IUIManager.instance.onPause(this);
		getController().afterPause();
	}

	// Safe to call from any thread: the dialog is built on the UI thread. ChangeBlockTask stores
	// it in changeBlockProgress and shows it, and any error is only printed.
	public void changeBlock(final String message) {
		ViewerActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ProgressDialog progress = new ProgressDialog(ViewerActivity.this);
					progress.setMessage(message);
					ChangeBlockTask task = new ChangeBlockTask(progress);
					task.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (LCTX.isDebugEnabled()) {
			LCTX.d("onDestroy(): " + isFinishing());
		}

		// The controller is told whether the activity is really finishing, and any block-change
		// dialog still held is dismissed last.
		getController().beforeDestroy();
		super.onDestroy();
		getController().afterDestroy(isFinishing());
		if (changeBlockProgress != null) {
			changeBlockProgress.dismiss();
		}
	}

	// Uses the same settings-driven factory as onCreate.
	protected IView createView() {
		return AppSettings.current().viewType.create(getController());
	}

	public TouchManagerView getTouchView() {
		if (touchView == null) {
			touchView = new TouchManagerView(getController());
		}
		return touchView;
	}


	// Shows the progress bar with new status text and restores its real height, so a later
	// configuration change lays it out at full size.
	public void newBlockPagesAdded(String text) {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
			progressBarHeight = progressBar.getContainerHeight();
			progressBar.setStatusText(text);
		}
	}

	// Sets the window title only when pageText is non-empty, the title bar is visible and the
	// setting asks for it. Page text "5" with title "Paper" gives "(5) Paper".
	public void currentPageChanged(String pageText, final String bookTitle) {
		if (!LengthUtils.isEmpty(pageText)) {
			final AppSettings app = AppSettings.current();
			if (IUIManager.instance.isTitleVisible(this) && app.pageInTitle) {
				getWindow().setTitle("(" + pageText + ") " + bookTitle);
			}
		}
	}

	// Stores the zoom, and reports a zoom event to analytics for the current edition whenever the
	// factor is above 1.
	public void zoomChanged(float zoom) {
		lastZoom = zoom;

		if (zoom > 1) {
			AnalyticsTracker.getInstance().setCurrentEdition(PaperView.getInstance().getCurrentEdition());
			AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.ZOOM,
					PaperView.getInstance().getLabelPageFlipAction());
		}

		if (!getZoomControls().isShown()) {
			final AppSettings app = AppSettings.current();
			if (app.zoomToastPosition == ToastPosition.Invisible) {
				return;
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Controller hooks run around the superclass call.
		getController().beforePostCreate();
		super.onPostCreate(savedInstanceState);
		getController().afterPostCreate();
	}

	// Acts as a toggle. When the article view is showing, it hides it, stops playback and
	// collapses the tab bar. Otherwise it lists the page's article titles in a dialog, or shows a
	// short toast when the page has none.
	public void showArticoli() {
		if (articoliView.isShown()) {
			frameLayout.setVisibility(View.VISIBLE);
			stopPlayer();

			articoliView.setVisibility(View.INVISIBLE);
			hideTabBar();
		} else {
			if (PaperView.getInstance().hasArticles()) {
				try {
					CharSequence[] items = new CharSequence[PaperView.getInstance().articoli.length()];
					for (int i = 0; i < PaperView.getInstance().articoli.length(); i++) {
                        String titolo = PaperView.getInstance().articoli.getJSONObject(i).getString("titolo");
                        // When the VERSIONE setting starts with "3", titles arrive Base64-encoded
                        // and are decoded into a String with the platform's default charset.
                        if (VNPDatabaseCenter.getInstance().getSetting(ConfigsWithDefaults.VERSIONE).toString().startsWith("3")) {
                            byte[] bytes = Base64.decode(titolo, Base64.DEFAULT);
                            titolo = new String(bytes);
                        }

						items[i] = titolo;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// In landscape past the first page, the title names both pages of the spread:
					// index 4 gives "5 - 6".
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
							&& PaperView.getInstance().getCurrentPage() > 0) {
						builder.setTitle(VNPDatabaseCenter.getInstance()
								.getSetting("strTitoloArticoliTestualiLandscape", "Articles for pages:")
								.toString()
								+ " "
								+ (PaperView.getInstance().getCurrentPage() + 1)
								+ " - "
								+ (PaperView.getInstance().getCurrentPage() + 2));
					} else {
						builder.setTitle(VNPDatabaseCenter
								.getInstance()
								.getSetting("strTitoloArticoliTestuali", "Articles for this page:")
								.toString());
					}
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// Picking an item opens the article only while articoliView is hidden;
							// lastArticolo records the chosen index.
							if (articoliView.isShown()) {
								articoliWasShown = false;
							} else {
								articoliWasShown = true;
								lastArticolo = item;
								showArticolo(item);
							}
						}
					});

					AlertDialog alert = builder.create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();

				} catch (JSONException e) {
					// A malformed article entry aborts the whole dialog, and nothing is shown.
					e.printStackTrace();
				}
			} else {
				// mostro toast che non ci sono articoli
				Toast.makeText(
						this,
						VNPDatabaseCenter
								.getInstance()
								.getSetting("strNoArticoli",
										"Non ci sono articoli disponibili in questa pagina").toString(),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	// True only while the article web view is showing.
	public boolean hasOverlays() {
		return articoliView.isShown();
	}

	// With an empty list, showMultimedia always opens the multimedia page for the current page or
	// spread.
	public void showMultimedia() {
		showMultimedia(new ArrayList<PageLink>());
	}

	// Fills the multimedia URL: $1 is the heading directory, $2 the page, $3 the edition key and
	// $4 the device tag. In landscape $2 covers the spread, so index 4 gives "5&pag=6". Each
	// overlay then appends "&ida=" for articles or "&idm=" for others.
	public void showMultimedia(List<PageLink> overlays) {
		String url = (String) VNPDatabaseCenter.getInstance().getSetting("urlMultimedia");
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			url = url.replace("$1", PaperView.getInstance().getCurrentEdition().getHeading().getDirectory())
					.replace("$2",
							(PaperView.getInstance().getCurrentPage() + 1) + "&pag="
									+ (PaperView.getInstance().getCurrentPage() + 2))
					.replace("$3", PaperView.getInstance().getCurrentEdition().getKey())
					.replace("$4", DeviceInfo.getDeviceInfo().getTag());
		} else
			url = url.replace("$1", PaperView.getInstance().getCurrentEdition().getHeading().getDirectory())
					.replace("$2", "" + (PaperView.getInstance().getCurrentPage() + 1))
					.replace("$3", PaperView.getInstance().getCurrentEdition().getKey())
					.replace("$4", DeviceInfo.getDeviceInfo().getTag());
		int multimediaCount = 0;
		for (PageLink pageLink : overlays) {
			if (pageLink.type.equals(PageLink.ARTICOLO)) {
				url += "&ida=" + pageLink.id;
			} else {
				url += "&idm=" + pageLink.id;
				multimediaCount++;
			}
		}
		// Any non-article overlay, or an empty list, opens MultimediaActivity with the URL. A list
		// that holds only articles opens just its first article through overlayTapped.
		if (multimediaCount > 0 || overlays.size() == 0) {
			Intent intent = new Intent(this, MultimediaActivity.class);
			intent.putExtra("template", articoloHtml);
			intent.putExtra("url", url);
			startActivity(intent);
		} else {
			overlayTapped(overlays.get(0));
		}
	}

	// Created once with the controller's zoom model and anchored to the bottom-right corner.
	public PageViewZoomControls getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new PageViewZoomControls(this, getController().getZoomModel());
			zoomControls.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		}
		return zoomControls;
	}

	
	// Created once; onCreate stacks it on top of frameLayout.
	public SearchControls getSearchControls() {
		if (searchControls == null) {
			searchControls = new SearchControls(this);
		}
		return searchControls;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	// Calls onOptionsMenuClosed after the superclass has closed the panel, as long as
	// menuClosedCalled is still false.
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		menuClosedCalled = false;
		super.onPanelClosed(featureId, menu);
		if (menuClosedCalled == false) {
			onOptionsMenuClosed(menu);
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}

	// Only DIALOG_GOTO builds a dialog; any other id returns null.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GOTO:
				dialog = new GoToPageDialog(getController());
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	// Checks fullscreen mode on every key event. The controller sees the key first, and the
	// superclass handles it only when the controller does not.
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {

		view.checkFullScreenMode();
		return getController().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	// Formats a string resource with the given arguments and shows it as a toast.
	public void showToastText(int duration, int resource, Object... params) {
		Toast.makeText(getApplicationContext(), getResources().getString(resource, params), duration).show();
	}

	// Opens the article at the given index in PaperView's current article list, downloading the
	// template first if it is not cached. A bad index or malformed article JSON is only printed.
	public void showArticolo(final int article) {
		if (articoloHtml != null) {
			try {
				JSONObject articolo = PaperView.getInstance().articoli.getJSONObject(article);
				Intent intent = new Intent(ViewerActivity.this, MultimediaActivity.class);
				intent.putExtra("template", articoloHtml);
				intent.putExtra("jsonArticle", articolo.toString());
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Scarica template
			ContentRequest request = new ContentRequest();
			request.url = (String) VNPDatabaseCenter.getInstance().getSetting("urlArticoloEsploso");
			request.mime = MIME.HTML;
			request.cache = ContentRequest.CacheStates.CACHE;
			request.downloadCallback = new ContentRequestTextCallback() {

				@Override
				public void onDownloadFinished(String html) {
					try {
						articoloHtml = html;
						JSONObject articolo = PaperView.getInstance().articoli.getJSONObject(article);
						Intent intent = new Intent(ViewerActivity.this, MultimediaActivity.class);
						intent.putExtra("template", articoloHtml);
						intent.putExtra("jsonArticle", articolo.toString());
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			};
			ContentCenter.getInstance().newRequest(request);
		}
	}

	// Pauses playback and rewinds to the start, but only while the flag says the player is
	// running.
	private void stopPlayer() {
		if (isPlaying) {
			player.pause();
			player.seekTo(0);
			isPlaying = !isPlaying;
		}
	}

	// Each toggle pauses and rewinds, or starts, depending on the flag, then inverts the flag.
	public class JavaScriptInterface {
		JavaScriptInterface() {}

		public void toggle() {
			if (isPlaying) {
				player.pause();
				player.seekTo(0);
			} else {
				player.start();
			}
			isPlaying = !isPlaying;
		}
	}

	// Passes the dialog through to the outer changeBlockProgress field, so onDestroy can dismiss
	// it. The dialog is shown before the background step.
	public class ChangeBlockTask extends AsyncTask<Void, Void, Void> {

		public ChangeBlockTask(ProgressDialog progress) {
			changeBlockProgress = progress;
		}

		@Override
		public void onPreExecute() {
			changeBlockProgress.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
		}
	}

	// Back always closes the viewer and consumes the key; other keys go to the superclass.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnNow();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// Shows the configured confirmation text for a saved favorite as a long toast.
	public void bookmark() {
		Toast.makeText(
				ViewerActivity.this,
				(String) VNPDatabaseCenter.getInstance().getSetting("strMessagePreferitiAdd"),
				Toast.LENGTH_LONG).show();

	}

	// Defaults to block checking, which is the usual path for a page inside the edition.
	public void gotoPage(int pageNumber) {
		gotoPage(pageNumber, true);
	}

	// Jumps to a zero-based page. For an edition the user does not own, a page at or past the last
	// page shows the purchase warning instead. Otherwise it updates the multimedia button,
	// schedules the deferred refresh, and either jumps within the loaded block or asks PaperView
	// to load the block holding that page.
	public void moveToPage(final int pageNumber) {

		// The check compares against the edition's last page: with lastPage 32, index 32 and above
		// are refused for editions the user does not own.
		if (PaperView.getInstance().isOwnedEdition() == false
				&& pageNumber >= PaperView.getInstance().getCurrentEdition().getLastPage()) {
			PaperView.getInstance().showWarningAcquista();
		} else {

			// Verifico se sono disponibili overlays per la pagina corrente
			if (PaperView
					.getInstance()
					.getCurrentEdition()
					.isMultimediaAvailable("" + (pageNumber + 1),
							getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
				// Mostro bottone multimedia per quella pagina
				overlaysOn = true;
				if (tabBar != null)
					tabBar.showMultimediaButton();
			} else {
				// Nascondo bottone multi per quella pagina
				if (tabBar != null)
					tabBar.hideMultimediaButton();
			}

			// Cancelling the previous timer means rapid page changes run only the last refresh.
			if (worker != null) {
				worker.cancel();
				worker.purge();
				worker = null;
			}

			worker = new Timer();

			// After 300 ms the UI thread collapses the tab bar, reloads the article list
			// (landscape by page number, portrait for the current block), and re-shows the bar if
			// overlaysOn is set.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					UniversalGetter.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideTabBar();

							if (PaperView.getInstance().getCurrentEdition().isArticlesAvailable()) {

								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									PaperView.getInstance().loadCurrentArticleList(pageNumber, false);
								} else {
									// carico la lista degli articoli sul nuovo
									// blocco
									PaperView.getInstance().loadCurrentArticleList();

								}
							}

							if (overlaysOn) {
								showTabBar();
							}

						}
					});

				}
			};
			worker.schedule(task, 300);

			if (PaperView.getInstance().isPageInCurrentBlock(pageNumber)) {
				int documentIndex = PaperView.getInstance().getPageIndexFromBlockPage(pageNumber);
				// Clamps the block-relative index to the last document page: with lastPage 32, an
				// index of 35 becomes 31.
				if (documentIndex > PaperView.getInstance().getCurrentEdition().getLastPage() - 1)
					documentIndex = PaperView.getInstance().getCurrentEdition().getLastPage() - 1;
				PaperView.getInstance().setCurrentPage(documentIndex);
				getController().jumpToPage(documentIndex, 0, 0, true);
			} else {
				PaperView.getInstance().loadBlockByPage(pageNumber);
			}
		}
	}

	// Like moveToPage, but the controller jump happens only on the very first call, which also
	// removes the loading cover. Later calls just set PaperView's current page, or load the right
	// block when checkBlock is set and the page lies outside the current block.
	public void gotoPage(final int pageNumber, boolean checkBlock) {

		if (PaperView.getInstance().isOwnedEdition() == false
				&& pageNumber >= PaperView.getInstance().getCurrentEdition().getLastPage()) {
			PaperView.getInstance().showWarningAcquista();
		} else {
			if (recenterPage) {
				getController().jumpToPage(pageNumber, 0, 0, true);
				containerLoading.setVisibility(View.GONE);
				recenterPage = false;
			}

			// Setto la currentPage di PaperView
			int pageLoaded = pageNumber;
			// Without block checking the page is set right away and read back, so the overlay
			// check uses whatever page PaperView actually accepted.
			if (!checkBlock) {
				PaperView.getInstance().setCurrentPage(pageNumber);
				pageLoaded = PaperView.getInstance().getCurrentPage();
			}

			// Verifico se sono disponibili overlays per la pagina corrente
			if (PaperView
					.getInstance()
					.getCurrentEdition()
					.isMultimediaAvailable("" + (pageLoaded + 1),
							getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
				// Mostro bottone multimedia per quella pagina
				overlaysOn = true;
				if (tabBar != null)
					tabBar.showMultimediaButton();
			} else {
				// Nascondo bottone multi per quella pagina
				if (tabBar != null)
					tabBar.hideMultimediaButton();
			}

			if (worker != null) {
				worker.cancel();
				worker.purge();
				worker = null;
			}

			worker = new Timer();

			// Captured as final so the deferred task uses the page this call resolved, even if
			// later calls change the current page.
			final int page = pageLoaded;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					UniversalGetter.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideTabBar();

							if (PaperView.getInstance().getCurrentEdition().isArticlesAvailable()) {

								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									PaperView.getInstance().loadCurrentArticleList(page, false);
								} else {
									// carico la lista degli articoli sul nuovo
									// blocco
									PaperView.getInstance().loadCurrentArticleList();

								}
							}

							if (overlaysOn) {
								showTabBar();
							}

						}
					});

				}
			};
			worker.schedule(task, 300);

			// leggo il blocco
			if (checkBlock) {
				if (PaperView.getInstance().isPageInCurrentBlock(pageNumber)) {
					int documentIndex = PaperView.getInstance().getPageIndexFromBlockPage(pageNumber);
					PaperView.getInstance().setCurrentPage(documentIndex);
				} else {
					PaperView.getInstance().loadBlockByPage(pageNumber);
				}
			} else {
				PaperView.getInstance().setCurrentPage(pageNumber);
			}

		}
	}

	// Bound to both zoom actions; the action carries the view whose controls are toggled.
	@ActionMethod(ids = { R.id.actions_zoomIn, R.id.actions_zoomOut })
	public void toggleControls(final ActionEx action) {
		final View view = (View) action.getParameter("view");
		ViewEffects.toggleControls(view);
	}

	public Bitmap getBitmap() {
		View rootView = view.getView();
		rootView.setDrawingCacheEnabled(true);
		// No cache is built for a view that is not laid out or too large: there is no picture then
		Bitmap cache = rootView.getDrawingCache();
		Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
		rootView.setDrawingCacheEnabled(false);
		return bitmap;
	}

	// Shows the tab bar without skipping any reload.
	public void showTabBar() {
		showTabBar(false);
	}

	// Expands the tab bar to its configured height and, where the fullscreen bar exists, shows it
	// in place of the purchase bar.
	public void showTabBar(boolean skipReload) {

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabBar.getLayoutParams();
		params.height = tabbarHeight;
		tabBar.setLayoutParams(params);

		if (zeppaHeight > 0 && fullscreenBarEnabled) {
			acquistaContainer.setVisibility(View.GONE);
			fullscreenBar.setVisibility(View.VISIBLE);
		}
		tabBarVisible = true;
	}

	// Swaps back to the purchase bar, but only under the same condition that attached the
	// fullscreen bar.
	public void hideFullscreenBar() {
		if (zeppaHeight > 0 && fullscreenBarEnabled) {
			fullscreenBar.setVisibility(View.INVISIBLE);
			acquistaContainer.setVisibility(View.VISIBLE);
		}

	}

	// With overlays enabled, the bar is collapsed at once. Otherwise the fullscreen bar is hidden
	// on the UI thread and the tab bar is tweened (tween type 0) toward 0 over 150 with a Quint
	// ease-out, driven by TweenLooper. Both paths mark the bar hidden right away.
	public void hideTabBar() {

		if (overlaysEnabled) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabBar.getLayoutParams();
			params.height = 0;
			tabBar.setLayoutParams(params);
			hideFullscreenBar();
		} else {

			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					hideFullscreenBar();
					
				}
				
			});
			
			
			Tween t = Tween.to(tabBar, 0, 150, Quint.OUT).target(0);
			TweenGroup g = new TweenGroup();
			g.pack(t);
			TweenLooper.getInstance().addG(g.sequence().start());
			
			
			
		}
		tabBarVisible = false;
	}

	// Toggles the thumbnail strip. Opening it closes the table of contents, loads thumbnails on
	// first use, and re-adds the strip directly above the tab bar instead of at the bottom.
	public void toggleSelectPagine() {
		if (pageSlider.getVisibility() == View.VISIBLE) {
			pageSlider.setVisibility(View.INVISIBLE);
		} else {
			hideSommarioOrThumbs();

			String url = (String) VNPDatabaseCenter.getInstance().getSetting("urlGetThumbnails");
			url = url.replace("$1", PaperView.getInstance().getCurrentEdition().getKey());
			url = url.replace("$2", PaperView.getInstance().getCurrentEdition().getHeading().getDirectory());
			if (!pagesLoaded) {
				pagesLoaded = true;
				pageSlider.loadUrl(url);
			}
			content.removeView(pageSlider);

			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, UnitUtils.dpToPX(200));
			relativeParams.addRule(RelativeLayout.ABOVE, tabBar.getId());

			content.addView(pageSlider, relativeParams);
			pageSlider.setVisibility(View.VISIBLE);
		}
	}

	// Same toggle for the table of contents, which also reports the opening to analytics. Its
	// configured height is applied again when it is re-added above the tab bar.
	public void toggleSelectSommarioMagazine() {
		if (sommarioMagazine.getVisibility() == View.VISIBLE) {
			sommarioMagazine.setVisibility(View.INVISIBLE);
		} else {
			AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.OPEN_SUMMARY,
					PaperView.getInstance().getLabelPageFlipAction());
			hideSommarioOrThumbs();

			String url = (String) VNPDatabaseCenter.getInstance().getSetting("urlWebviewSommarioMagazine");
			url = url.replace("$edizione", PaperView.getInstance().getCurrentEdition().getKey());
			url = url.replace("$testata", PaperView.getInstance().getCurrentEdition().getHeading().getDirectory());
			if (!sommarioLoaded) {
				sommarioLoaded = true;
				sommarioMagazine.loadUrl(url);
			}
			content.removeView(sommarioMagazine);

			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					UnitUtils.dpToPX(Float.parseFloat(VNPDatabaseCenter.getInstance()
							.getSetting("heightWebviewSommarioMagazine", "270").toString())));
			relativeParams.addRule(RelativeLayout.ABOVE, tabBar.getId());

			content.addView(sommarioMagazine, relativeParams);
			sommarioMagazine.setVisibility(View.VISIBLE);
		}
	}

	// Hides the article view and brings back the page frame.
	public void closeOverlays() {
		articoliView.setVisibility(View.GONE);
		frameLayout.setVisibility(View.VISIBLE);
	}

	public void hideProgressiveDownloadBar() {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}

	// Hides all four margins, whichever orientation is active.
	public void hideZeppa() {

		zeppaLeft.setVisibility(View.GONE);
		zeppaRight.setVisibility(View.GONE);
		zeppaTop.setVisibility(View.GONE);
		zeppaBottom.setVisibility(View.GONE);

	}

	// Restores only the margin pair used by the current orientation, as onCreate does.
	public void showZeppa() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			zeppaTop.setVisibility(View.VISIBLE);
			zeppaBottom.setVisibility(View.VISIBLE);
		} else {
			zeppaLeft.setVisibility(View.VISIBLE);
			zeppaRight.setVisibility(View.VISIBLE);
		}
	}

	// In landscape an odd index moves forward to the even one, so index 3 becomes 4; in portrait
	// the page stays as it is.
	public void recenterPage() {
		int page = PaperView.getInstance().getCurrentPage();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && page % 2 > 0)
			page++;

		moveToPage(page);
	}

	// The selector is added only on the first call, and later calls reuse it. Opening the panel
	// shows the tab bar; closing it collapses the bar.
	public void showTabPlus(PlusSelector select, RelativeLayout.LayoutParams params) {
		if (moreTabOptions.getChildCount() == 0)
			moreTabOptions.addView(select, params);

		if (moreTabOptions.getVisibility() == View.VISIBLE) {
			moreTabOptions.setVisibility(View.INVISIBLE);
			hideTabBar();
		} else {
			moreTabOptions.setVisibility(View.VISIBLE);
			showTabBar(true);
		}
	}

	public void hideTabPlus() {
		moreTabOptions.setVisibility(View.INVISIBLE);
	}

	// Created in onCreate and placed above the tab bar.
	private RelativeLayout moreTabOptions;

	// Asks the document view to redraw itself.
	public void redrawOverlays() {
		view.redrawView();
	}

	// Lists the edition's available sections, read from a JSON array of objects with "value"
	// labels and "dir" directories. Choosing one finishes this viewer and opens the same edition
	// key under that section's heading, at the stored edition's last page index, carrying the
	// section list over.
	public void ShowSections() {
		final String jsonAvailableSections = PaperView.getInstance().getCurrentEdition().getJsonAvailableSections();
		if (jsonAvailableSections != null) {

			CharSequence[] items = null;
			try {
				JSONArray array = new JSONArray(jsonAvailableSections);
				items = new CharSequence[array.length()];
				for (int x = 0; x < array.length(); x++) {
					items[x] = array.getJSONObject(x).getString("value");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle((String) VNPDatabaseCenter.getInstance().getSetting(
					"strSelectEdition", "Choose an edition:"));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					try {
						// The array is parsed again here from the captured string, because items
						// holds only labels.
						JSONArray array = new JSONArray(jsonAvailableSections);

						Testata currentHeading = VNPDatabaseCenter.getInstance().getTestata(
								Testata.getWrappedTestata(array.getJSONObject(item).getString("dir")));
						ViewerActivity.this.finish();
						Edizione newEdition = new Edizione(PaperView.getInstance().getCurrentEdition().getKey(),
								"", "", currentHeading, null);
						Edizione dbEdition = VNPDatabaseCenter.getInstance()
								.getEdition(currentHeading, newEdition);
						dbEdition.setJsonAvailableSections(PaperView.getInstance().getCurrentEdition()
								.getJsonAvailableSections());

						VirtualNewspaperAndroidActivity.getInstance().pushShowEdition(dbEdition,
								dbEdition.getLastPageIndex());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();

		}
	}

	// Closes at most one panel, checking the thumbnail strip first.
	public void hideSommarioOrThumbs() {
		if (pageSlider.isShown()) {
			pageSlider.setVisibility(View.GONE);
		} else if (sommarioMagazine.isShown()) {
			sommarioMagazine.setVisibility(View.GONE);
		}
	}

	// Shares the current page: it saves a JPEG of the page view under the app's external files
	// directory, builds the web link, and opens the share chooser.
	public void sharePage() {
		hideSommarioOrThumbs();
		AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.SHARE_PAGE,
				PaperView.getInstance().getLabelPageFlipAction());

		String mPath = getExternalFilesDir(null).getAbsolutePath() + "//VirtualNewsPaper/";
		File newFile = new File(mPath);

		newFile.mkdirs();
		// The file name is the heading label with spaces turned into underscores, plus the edition
		// label with slashes turned into underscores: "A B" and "1/2" give "A_B_1_2.jpg".
		mPath += PaperView.getInstance().getCurrentEdition().getHeading().getLabel().replace(" ", "_") + "_"
				+ PaperView.getInstance().getCurrentEdition().getLabel().replace("/", "_") + ".jpg";
		Bitmap bitmap = ViewerActivity.getInstance().getBitmap();
		File imageFile = new File(mPath);

		OutputStream fout = null;
		Uri thumb = null;

		try {
			fout = new FileOutputStream(imageFile);
			// JPEG at quality 90. The file goes with the share only once it is written whole; without
			// a picture, or if writing fails, sharing still goes ahead with the link alone.
			if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout)) {
				fout.flush();
				fout.close();
				thumb = Uri.fromFile(imageFile);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fout != null)
					fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The web link has $1 replaced by the edition key, $2 by the heading directory and $3 by
		// the one-based page number.
		String url = (String) VNPDatabaseCenter.getInstance().getSetting("urlOpenWeb");
		url = url.replace("$1", PaperView.getInstance().getCurrentEdition().getKey());
		url = url.replace("$2", PaperView.getInstance().getCurrentEdition().getHeading().getDirectory());
		url = url.replace("$3", (PaperView.getInstance().getCurrentPage() + 1) + "");

		sharePage(PaperView.getInstance().getCurrentEdition().getHeading().getLabel() + " - "
				+ PaperView.getInstance().getCurrentEdition().getLabel(), url, thumb);
	}

	// Sends the title as subject, the link as text and the image, if any, as stream, with an empty
	// recipient list. The chooser title comes from settings, and the request code is 9999.
	public void sharePage(String title, String link, Uri thumb) {
		String[] mailto = new String[0];

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.putExtra(Intent.EXTRA_STREAM, thumb);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, link);

		sendIntent.setType("image/*");
		startActivityForResult(Intent.createChooser(sendIntent, VNPDatabaseCenter.getInstance()
				.getSetting("strMandaRitaglio", "Manda il ritaglio")
				.toString()), 9999);
	}

	// A tap that hits several overlays is treated like the multimedia button for just those
	// overlays.
	public void overlayTapped(List<PageLink> overlaysTapped) {
		showMultimedia(overlaysTapped);
	}

	// Does nothing until the table-of-contents HTML has downloaded.
	public void ShowSommario() {
		if (sommarioHtml != null) {
			ShowSommarioDialog(sommarioHtml);
		}
	}

	// Shows the table-of-contents HTML in a dialog web view, with no base URL. Links of either
	// "ricerca.html" form jump to their one-based "&pag=" page through gotoPage and close the
	// dialog.
	private void ShowSommarioDialog(String html) {
		AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.OPEN_SUMMARY,
				PaperView.getInstance().getLabelPageFlipAction());

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(VNPDatabaseCenter.getInstance().getSetting("strSommarioTitle", "Summary")
				.toString());

		VNPWebView sommarioWebview = new VNPWebView(this);
		sommarioWebview.getSettings().setJavaScriptEnabled(true);
		sommarioWebview.loadDataWithBaseURL(null, html, null, "UTF-8", null);

		alert.setView(sommarioWebview);
		alert.setIcon(R.drawable.icon);
		final AlertDialog dialog = alert.create();
		sommarioWebview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean res = false;
				if (url.contains("ricerca.html&open=true") || url.contains("ricerca.html?open=true")) {
					try {
						int pageNumber = Integer.parseInt(url.split("&pag=")[1].split("&")[0]);
						ViewerActivity.this.gotoPage(pageNumber - 1);
						AnalyticsTracker.getInstance().trackEditionAction(AnalyticsTracker.CHANGE_PAGE,
								PaperView.getInstance().getLabelPageFlipAction());
						dialog.dismiss();
					} catch (Exception e) {
					}
					res = true;
				}
				return res;
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// Landscape example: with scaledPageWidthLand 810 and zoom 2, the result is 810 * 2 * 0.75 =
	// 1215. Portrait example: with scaledPageWidthPort 1080 and zoom 2, it is 1080 * 2 / 2 = 1080.
	public float getLimitedArea() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return scaledPageWidthLand * currentZoom * 0.75f;
		} else {
			return scaledPageWidthPort * currentZoom / 2f;
		}
	}

}
