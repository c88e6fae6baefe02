package gigaFrame.ContentCenter;

public enum MIME {
	HTML, TEXT, IMAGE,
	// Il file viene salvato e la callback riceve il suo percorso
	PDF
}
