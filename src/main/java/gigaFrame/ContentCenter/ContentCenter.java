/*
 * Fetches URL content on a cached thread pool, optionally through a file cache in the app's cache
 * directory. Image requests block the caller until the bytes arrive and return a decoded Bitmap.
 * Every other request returns null at once and later posts its result to downloadCallback on the
 * main thread: text, or for PDF the cached file's path.
 */
package gigaFrame.ContentCenter;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import gigaFrame.Helper.Develop;
import gigaFrame.Helper.UniversalGetter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentCenter {

	private static final ContentCenter instance = new ContentCenter();
	private final ExecutorService worker = Executors.newCachedThreadPool();
	private final Handler main = new Handler(Looper.getMainLooper());

	public static ContentCenter getInstance() {
		return instance;
	}

	/**
	 * IMAGE: restituisce la Bitmap (null se fallisce). Gli altri tipi: il testo, o per PDF il percorso
	 * del file, va alla downloadCallback sul thread principale.
	 */
	public Object newRequest(final ContentRequest request) {
		if (request.mime == MIME.IMAGE) {
			try {
				byte[] data = worker.submit(new Callable<byte[]>() {

					@Override
					public byte[] call() {
						return load(request);
					}
				}).get();
				// Null when loading failed, and also when decodeByteArray cannot decode the bytes.
				return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				return null;
			}
		}
		worker.execute(new Runnable() {

			@Override
			public void run() {
				byte[] data = load(request);
				String result = null;
				if (data != null)
					result = request.mime == MIME.PDF ? cacheFile(request.url).getPath()
							: new String(data, StandardCharsets.UTF_8);
				final String finale = result;
				// The callback is posted to the main looper so it runs on the UI thread.
				main.post(new Runnable() {

					@Override
					public void run() {
						if (request.downloadCallback != null)
							request.downloadCallback.onDownloadFinished(finale);
					}
				});
			}
		});
		return null;
	}

	private File cacheFile(String url) {
		// The name is the hex hash of the URL string, so the same URL always maps to the same
		// file.
		return new File(UniversalGetter.getContext().getCacheDir(), "cc_" + Integer.toHexString(url.hashCode()));
	}

	private byte[] load(ContentRequest request) {
		File file = cacheFile(request.url);
		try {
			// CACHE serves an existing file without network access, while NO_CACHE always
			// downloads.
			if (request.cache == ContentRequest.CacheStates.CACHE && file.exists())
				return Files.readAllBytes(file.toPath());
			HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
			// Any status other than 200 gives null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(out);
			}
			byte[] data = out.toByteArray();
			// PDFs are written even with NO_CACHE, because their callers receive a file path.
			if (request.cache == ContentRequest.CacheStates.CACHE || request.mime == MIME.PDF) {
				try (FileOutputStream fout = new FileOutputStream(file)) {
					fout.write(data);
				}
			}
			return data;
		} catch (Exception e) {
			Develop.log(ContentCenter.class, "ERRORE " + request.url + ": " + e);
			return null;
		}
	}
}
