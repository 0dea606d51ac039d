/*
 * Exercises PrintUtil.printHtmlContent on a small HTML report that startMain writes into the
 * activity's files dir before each test. Printing waits for the WebView to load the file, so
 * pageLoads fetches PrintUtil's private static WebView by reflection and fires onPageFinished
 * itself. The PDF paths are then awaited with PassingDevice.waitFor until a toast appears. The
 * print type picks the outcome: "PDF" saves under Downloads/us_PDF, "PDFAndShare" also opens a
 * share chooser, and "Print" goes to the print service.
 */
package org.solrolor.ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** An HTML report printed, or written to PDF and shared. */
@RunWith(RobolectricTestRunner.class)
public class PrintUtilTest {
    private MyActivity activity;
    private File html;

    @Before
    public void startMain() throws Exception {
        PassingDevice.resetApp();
        // As on a device, Downloads lies under the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        activity = Robolectric.setupActivity(MyActivity.class);
        html = new File(activity.getFilesDir(), "report.html");
        // The bold paragraph, with its bolder rule, makes the PDF need a bold face as well as the
        // regular one; the font test checks for both.
        Files.writeString(html.toPath(), "<html><head><style>\nbody { color: black; }\nb { font-weight: bolder; }\n"
                + "</style></head><body><p>Ultrasound report</p><p><b>Liver normal</b></p></body></html>\n");
    }

    /** The WebView fires its page load, as on a device once the file is loaded. */
    private void pageLoads() throws Exception {
        Field field = PrintUtil.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        // The field is static, hence get(null). Checking the last loaded URL first proves that
        // printHtmlContent loaded the given file before the load is reported finished.
        WebView webView = (WebView) field.get(null);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(Uri.fromFile(html).toString(), url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    private File exportPdf(String printType) throws Exception {
        PrintUtil.printHtmlContent(activity, html.getPath(), printType, "report.pdf");
        pageLoads();
        // Waits up to 30 s of real time while pumping the main looper, because the app's own
        // threads write the PDF; the first toast marks the end.
        PassingDevice.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 30000);
        // The PDF is expected at Downloads/us_PDF/ under the name passed to printHtmlContent.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "us_PDF/report.pdf");
        // The toast text, including its full-width colon, must match exactly.
        assertEquals("PDF has been saved to：" + pdf.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        return pdf;
    }

    @Test
    public void pdfHoldsTheReportInTheBundledFonts() throws Exception {
        File pdf = exportPdf("PDF");
        try (PDDocument document = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text, text.contains("Ultrasound report") && text.contains("Liver normal"));
            List<String> fonts = new ArrayList<>();
            PDResources resources = document.getPage(0).getResources();
            for (COSName name : resources.getFontNames())
                fonts.add(resources.getFont(name).getName().replaceFirst("^[A-Z]{6}\\+", ""));
            assertTrue(fonts.toString(), fonts.contains("DejaVuSans") && fonts.contains("DejaVuSans-Bold"));
        }
        // Plain PDF export starts no activity, unlike PDFAndShare.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pdfAndShareOffersTheFileThroughTheProvider() throws Exception {
        File pdf = exportPdf("PDFAndShare");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose stream is the app's FileProvider URI for the
        // saved PDF.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(FileProvider.getUriForFile(activity, "com.garvavo.ultrasound.fileprovider", pdf),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void otherTypeGoesToThePrintService() throws Exception {
        PrintUtil.printHtmlContent(activity, html.getPath(), "Print", "report.pdf");
        pageLoads();
        // idle lets the print request run on the main looper. The hand-off is seen only in the
        // PrintUtil log, and the absence of a toast shows that no PDF was saved.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("PrintUtil").stream().anyMatch(log -> log.msg.equals("触发打印任务")));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFileOnlyLogsAndOtherContextsAreRefused() throws Exception {
        // A missing file returns without throwing. With an existing file, an application context
        // is rejected with IllegalArgumentException.
        PrintUtil.printHtmlContent(RuntimeEnvironment.getApplication(), html.getPath() + ".missing", "PDF", "x.pdf");
        assertThrows(IllegalArgumentException.class,
                () -> PrintUtil.printHtmlContent(RuntimeEnvironment.getApplication(), html.getPath(), "PDF", "x.pdf"));
    }
}
