package unnamed;

public interface PdfViewListener {
	/**
	 * The document is open and has pageCount pages.
	 */
	public void onLoadComplete(int pageCount);
}
