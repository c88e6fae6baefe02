package gigaFrame.ContentCenter.Listeners;

public interface ContentRequestTextCallback {

	// Chiamata sul thread principale; null se lo scaricamento è fallito
	void onDownloadFinished(String result);
}
