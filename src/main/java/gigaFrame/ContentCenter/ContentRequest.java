/*
 * Describes one ContentCenter fetch; unset fields mean HTML without caching.
 */
package gigaFrame.ContentCenter;

import gigaFrame.ContentCenter.Listeners.ContentRequestTextCallback;

public class ContentRequest {

	public enum CacheStates {
		CACHE, NO_CACHE
	}

	public String url;
	public MIME mime = MIME.HTML;
	public CacheStates cache = CacheStates.NO_CACHE;
	public ContentRequestTextCallback downloadCallback;
}
