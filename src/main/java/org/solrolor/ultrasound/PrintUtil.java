/*
 * Takes an HTML file on disk and either sends it to the Android print service or converts it to a
 * PDF under the public Downloads folder, optionally sharing that PDF afterwards. printHtmlContent
 * checks that the file exists and then, on the UI thread, loads it into a new WebView. When the
 * page finishes loading, the print type picks the path: "PDF" or "PDFAndShare" starts
 * generatePdfFromHtml on a background thread, and any other value hands the loaded WebView to
 * startPrinting. The PDF path reads the file from disk again, patches its CSS text, embeds two
 * font assets and reports back with toasts on the UI thread. The context must be an Activity,
 * because both paths call runOnUiThread through it.
 */
package org.solrolor.ultrasound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.itextpdf.html2pdf.ConverterProperties;
import com.itextpdf.html2pdf.HtmlConverter;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.font.FontProvider;
import com.garvavo.ultrasound.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class PrintUtil {
    /**
     * Static, so every call shares it: a second call before the first page finishes replaces it,
     * and the PDF branch clears it only if it still points at the view whose load just finished.
     */
    private static WebView mWebView;

    /**
     * Returns at once; the real work runs later in WebView callbacks. printType "PDF" or
     * "PDFAndShare" selects PDF output, and any other value, null included, prints. pdfFileName is
     * used only on the PDF path, as the file name inside Downloads/us_PDF.
     */
    public static void printHtmlContent(Context context, String htmlFilePath, String printType, String pdfFileName) {
        // 文件存在性检查
        File file = new File(htmlFilePath);
        if (!file.exists()) {
            Log.e("PrintUtil", "文件不存在：" + htmlFilePath);
            return;
        }
        Log.d("PrintUtil", "文件存在，大小：" + file.length() + " bytes");
        // This check comes after the existence check, so a missing file with a non-Activity
        // context only logs and never throws.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context 必须是 Activity 实例");
        }
        ((Activity) context).runOnUiThread(() -> {
            try {
                Log.d("PrintUtil", "初始化 WebView");
                mWebView = new WebView(context);
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setAllowFileAccess(true);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);

                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d("PrintUtil", "页面加载完成，触发打印");
                        // The comparison is written constant-first, so a null printType falls
                        // through to the printing branch instead of throwing.
                        if ("PDF".equals(printType)||"PDFAndShare".equals(printType)) {
                            // The PDF path reads the HTML file again by itself; the loaded view
                            // serves only as the trigger, so it is destroyed right after the
                            // background work starts.
                            generatePdfFromHtml(context, htmlFilePath, pdfFileName,printType);
                            view.destroy();
                            if (mWebView == view)
                                mWebView = null;
                        } else {
                            // The view stays alive here because the print adapter renders from it;
                            // mWebView still refers to it afterwards.
                            startPrinting(context,view);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.e("PrintUtil", "加载错误: " + description);
                        view.destroy();
                        mWebView = null;
                    }
                });
                // 使用 file:// 协议加载文件
                String fileUrl = Uri.fromFile(file).toString();
                Log.d("PrintUtil", "开始加载 HTML: " + fileUrl);
                mWebView.loadUrl(fileUrl);
            } catch (Exception e) {
                Log.e("PrintUtil", "初始化异常", e);
            }
        });
    }
    /**
     * Prints the loaded page on A4 at 600×600 dpi, under the job name "<app_name> Document". The
     * system print dialog takes over from there. If no PrintManager is available, nothing happens
     * and nothing is logged.
     */
    private static void startPrinting(Context context, WebView webView) {
        Log.d("PrintUtil", "页面加载完成，开始配置打印参数");
        // 创建PrintAttributes
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "custom", 600, 600)); // 使用高分辨率

        // 创建WebView的打印适配器
        Log.d("PrintUtil", "创建打印适配器");
        String jobName = context.getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // 执行打印
        Log.d("PrintUtil", "执行打印");
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager != null) {
            Log.d("PrintUtil", "触发打印任务");
            printManager.print(jobName, printAdapter, builder.build());
        }
    }

    /**
     * Reads the file line by line and appends "\n" after every line, so CRLF endings become LF and
     * a file without a final newline gains one; an empty file gives "". Returns null on
     * IOException, which the caller treats as a silent stop with no toast.
     */
    private static String readHtmlFile(String filePath) {
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            return content.toString();
        } catch (IOException e) {
            Log.e("PrintUtil", "读取HTML文件失败", e);
            return null;
        }
    }

    /**
     * File reading and conversion run on a new thread; results return to the UI thread by casting
     * the context to Activity, which printHtmlContent has already checked.
     */
    private static void generatePdfFromHtml(Context context, String htmlFilePath, String pdfFileName, String printType) {
        new Thread(() -> {
            try {
                // 1. 读取HTML内容
                String htmlContent = readHtmlFile(htmlFilePath);
                if (htmlContent == null) return;
                // 2. 调整渲染样式
                htmlContent = htmlContent.replace("body {", "@page { margin: 1;}body { transform: scale(0.8); transform-origin: 0 0;");
                htmlContent = htmlContent.replace("font-weight: bolder;", "font-weight: 900;");
                Log.e("PrintUtil", "配置PDF输出路径");
                // 3. 配置PDF输出路径
                File outputDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "us_PDF");
                if (!outputDir.exists()) {
                    if (!outputDir.mkdirs()) {
                        Log.e("PrintUtil", "创建目录失败!");
                    }
                }
                File pdfFile = new File(outputDir, pdfFileName);

                // 配置中文字体
                byte[] fontRegular = readFontData(context, "fonts/notosanssc_regular.ttf");
                byte[] fontBold = readFontData(context, "fonts/notosanssc_bold.ttf");
                PdfFont regularFont = PdfFontFactory.createFont(fontRegular, "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
                PdfFont boldFont = PdfFontFactory.createFont(fontBold, "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);

                // try-with-resources closes the writer and the PdfDocument even when the
                // conversion throws.
                try (PdfWriter pdfWriter = new PdfWriter(pdfFile);
                     PdfDocument pdfDocument = new PdfDocument(pdfWriter)) {

                    // 4. 设置PDF转换属性
                    ConverterProperties converterProperties = new ConverterProperties();
                    // Relative links in the HTML, such as images or stylesheets, resolve against
                    // the app's asset folder.
                    converterProperties.setBaseUri("file:///android_asset/");

                    Document document = new Document(pdfDocument, PageSize.A4);
                    document.setMargins(30, 30, 30, 30);

                    // 5. 添加字体到转换器
                    FontProvider fontProvider = new FontProvider();
                    fontProvider.addFont(regularFont.getFontProgram(),"Identity-H");
                    fontProvider.addFont(boldFont.getFontProgram(),"Identity-H");
                    converterProperties.setFontProvider(fontProvider);

                    // 6. 转换HTML到PDF
                    HtmlConverter.convertToPdf(htmlContent, pdfDocument, converterProperties);
                    document.close();
                }
                ((Activity) context).runOnUiThread(() -> {
                    try {
                        // The file is exposed through the FileProvider authority
                        // "<package>.fileprovider", and the receiving app gets read permission
                        // through the intent flag.
                        if ("PDFAndShare".equals(printType)) {
                            Uri pdfUri = FileProvider.getUriForFile(context,
                                    context.getPackageName() + ".fileprovider", pdfFile);

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("application/pdf");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(Intent.createChooser(shareIntent, "Share PDF files"));
                        }
                        // This toast appears in both PDF modes, in share mode after the chooser
                        // has been launched.
                        Toast.makeText(context,
                                "PDF has been saved to：" + pdfFile.getAbsolutePath(),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e("PrintUtil", "分享失败", e);
                        Toast.makeText(context,
                                "Share failure：" + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                Log.e("PrintUtil", "生成PDF失败", e);
                ((Activity) context).runOnUiThread(() ->
                        Toast.makeText(context, "PDF generation failure：" + e.getMessage(),
                                Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Shows a long toast only when the context is an AppCompatActivity; for other contexts it does
     * nothing.
     */
    private static void showResult(Context context, String message) {
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(() ->
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }
    /**
     * Returns the asset's bytes in a buffer sized by available() and filled by a single read call;
     * the stream is closed by the try block.
     */
    private static byte[] readFontData(Context context, String fontName) throws Exception {
        try (InputStream is = context.getAssets().open(fontName)) {
            byte[] fontData = new byte[is.available()];
            is.read(fontData);
            return fontData;
        }
    }
}
