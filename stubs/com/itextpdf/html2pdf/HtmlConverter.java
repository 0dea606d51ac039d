// Stand-in for iText's HtmlConverter (iText itself is not used here). openhtmltopdf does the work:
// the HTML becomes a PDF on the document's default page size, written to its writer, with the
// provider's fonts embedded as the document's own fonts, picked by weight, for every family.
package com.itextpdf.html2pdf;

import com.itextpdf.io.font.FontProgram;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EnumSet;

public final class HtmlConverter {
    private HtmlConverter() {
    }

    public static void convertToPdf(String html, PdfDocument pdfDocument, ConverterProperties converterProperties) throws IOException {
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();
        builder.withHtmlContent(html, converterProperties.getBaseUri());
        PageSize pageSize = pdfDocument.getDefaultPageSize();
        builder.useDefaultPageSize(pageSize.getWidth() / 72, pageSize.getHeight() / 72, BaseRendererBuilder.PageSizeUnits.INCHES);
        if (converterProperties.getFontProvider() != null) {
            for (FontProgram font : converterProperties.getFontProvider().getFonts()) {
                builder.useFont(() -> new ByteArrayInputStream(font.getData()), font.getFamily(), font.getWeight(),
                        BaseRendererBuilder.FontStyle.NORMAL, true,
                        EnumSet.of(BaseRendererBuilder.FSFontUseCase.DOCUMENT, BaseRendererBuilder.FSFontUseCase.FALLBACK_PRE));
            }
        }
        builder.toStream(pdfDocument.getWriter());
        builder.run();
        pdfDocument.close();
    }
}
