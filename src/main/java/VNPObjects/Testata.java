package VNPObjects;

public class Testata {

	private final String directory;
	private final String label;

	public Testata(String directory, String label) {
		this.directory = directory;
		this.label = label;
	}

	// Testata con la sola chiave, per le ricerche nel database
	public static Testata getWrappedTestata(String directory) {
		return new Testata(directory, null);
	}

	public String getDirectory() {
		return directory;
	}

	public String getLabel() {
		return label;
	}
}
