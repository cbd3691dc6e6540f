/*
 * Counts pages and calls the load listener on the calling thread before load returns, unlike the
 * library, whose load decodes the file in a background task and reports the page count later.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.PdfViewCallback;
import unnamed.PdfViewListener;
import unnamed.PositionListener;

/**
 * Stand-in for the PDF view library the app uses (a native page decoder, not served here). It
 * keeps only the calls ActPdf makes: fromFile and its configurator (default page, page, load and
 * draw listeners, minimap, vertical swipe, swipe, load). It
 * opens the file, counts its page objects, reports the count and every page change (a swipe
 * across an eighth of the width turns the page), and draws nothing: drawing, and with it the
 * draw listener, is the real renderer's.
 */
public class PDFView extends View
{
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

	private int pageCount = 0;
	private int page = 0;
	private float downX = 0;
	private Configurator config = null;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	private void showPage(int newPage) {
		if (newPage < 1 || newPage > pageCount || newPage == page) return;
		page = newPage;
		if (config.pageListener != null) config.pageListener.onPositionChanged(page, pageCount);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (config == null || !config.swipe) return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getX();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			if (Math.abs(dx) > getWidth() / 8f) showPage(page + (dx < 0 ? 1 : -1));
		}
		return true;
	}

	public class Configurator {
		final File file;
		int defaultPage = 1;
		PositionListener pageListener;
		PdfViewListener loadListener;
		boolean swipe = true;

		Configurator(File file) {
			this.file = file;
		}

		public Configurator defaultPage(int defaultPage) { this.defaultPage = defaultPage; return this; }

		public Configurator onPageChange(PositionListener l) { pageListener = l; return this; }

		public Configurator onLoad(PdfViewListener l) { loadListener = l; return this; }

		/** Draw calls come from the renderer, which this stand-in leaves out. */
		public Configurator onDraw(PdfViewCallback l) { return this; }

		/** The minimap is drawn by the renderer, so it has nothing to do here. */
		public Configurator showMinimap(boolean showMinimap) { return this; }

		/** Pages turn by horizontal swipes here. */
		public Configurator swipeVertical(boolean swipeVertical) { return this; }

		public Configurator enableSwipe(boolean enableSwipe) { swipe = enableSwipe; return this; }

		/** Opens the file; a missing or unreadable one leaves the view empty and throws. */
		public void load() throws IOException {
			config = this;
			pageCount = 0;
			page = 0;
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int off = 0;
				for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) off += n;
			} finally {
				in.close();
			}
			Matcher m = PAGE.matcher(new String(data, "ISO-8859-1"));
			while (m.find()) pageCount++;
			if (loadListener != null) loadListener.onLoadComplete(pageCount);
			showPage(Math.max(1, Math.min(defaultPage, pageCount)));
		}
	}
}
