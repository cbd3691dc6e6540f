/*
 * Checks the two document screens. ActHtml loads bundled HTML pages for the saved app language and
 * switches between the terms and privacy tabs. ActPdf opens PDF files written into the app's
 * external Privacy folder and shows a page indicator that hides itself. pdf builds a bare PDF that
 * holds only a catalog and a page tree, which is enough for the screen to count the pages.
 */
package com.activity.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

import unnamed.LocaleHelper;

/** The privacy and terms screens as ActLogin starts them, in the saved app language. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void htmlShowsTheAppLanguagePagesAndSwitches() throws Exception {
        // The language is saved before the screen is built, because the page URL is chosen when
        // the screen opens.
        LocaleHelper.saveLocale(app, Locale.GERMAN);
        Intent terms = new Intent(app, ActHtml.class).putExtra("IsTemsKey", true);
        ActHtml a = Robolectric.buildActivity(ActHtml.class, terms).setup().get();
        // The terms page comes first because IsTemsKey is true, and the language code is appended
        // to the asset name.
        assertEquals("file:///android_asset/Terms_de.htm", shadowOf(a.webView).getLastLoadedUrl());
        a.privacyTab.performClick();
        assertEquals("file:///android_asset/PrivacyPolicy_de.htm", shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(a.privacyTab.getSel() && !a.termsTab.getSel());
        // Opening the assets throws an IOException if either German page is not packaged, so the
        // URLs checked above name real files.
        app.getAssets().open("PrivacyPolicy_de.htm").close();
        app.getAssets().open("Terms_de.htm").close();
    }

    /** A PDF file of that many empty pages. */
    static void pdf(File file, int pages) throws Exception {
        // Object 1 is the catalog and object 2 the page tree, and page objects are numbered from
        // 3, so 3 pages give objects 3, 4 and 5.
        StringBuilder s = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        s.append("2 0 obj << /Type /Pages /Count ").append(pages).append(" >> endobj\n");
        for (int i = 0; i < pages; i++)
            s.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj\n");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ISO-8859-1 writes each char of this ASCII text as a single byte.
            out.write(s.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes("ISO-8859-1"));
        }
    }

    @Test
    public void pdfOpensTheFolderFilesAndShowsThePageOnChanges() throws Exception {
        File dir = app.getExternalFilesDir("Privacy");
        // Both files must exist before the screen is built, and the 3-page privacy file is the one
        // shown first.
        pdf(new File(dir, "PrivacyPolicy_en.pdf"), 3);
        pdf(new File(dir, "Terms_en.pdf"), 2);
        ActPdf a = Robolectric.buildActivity(ActPdf.class).setup().get();
        assertEquals("1 / 3", a.indicator.getText().toString());
        long t = SystemClock.uptimeMillis();
        // A leftward swipe from x=900 to x=10, with both events at the same time, turns one page
        // forward.
        a.pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 50, 0));
        a.pdfView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 50, 0));
        assertEquals("2 / 3", a.indicator.getText().toString());
        // 2100 ms without a page change hides the indicator.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, a.indicator.getVisibility());
        // Switching tabs loads the 2-page terms file, goes back to page 1 and shows the indicator
        // again.
        a.termsTab.performClick();
        assertEquals("1 / 2", a.indicator.getText().toString());
        assertEquals(View.VISIBLE, a.indicator.getVisibility());
    }
}
