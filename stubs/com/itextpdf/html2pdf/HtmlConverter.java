// Stand-in for iText's HtmlConverter (iText itself is not used here). openhtmltopdf does the work:
// the HTML becomes a PDF on the document's default page size, written to its writer, with the
// provider's fonts embedded and used for every family, each CSS weight taking the provider's font
// of the closest weight.
package com.itextpdf.html2pdf;

import com.itextpdf.io.font.FontProgram;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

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
            List<FontProgram> fonts = converterProperties.getFontProvider().getFonts();
            for (FontProgram font : fonts) {
                for (int weight = 100; weight <= 900; weight += 100) {
                    if (closest(fonts, font.getFamily(), weight) == font)
                        builder.useFont(() -> new ByteArrayInputStream(font.getData()), font.getFamily(), weight,
                                BaseRendererBuilder.FontStyle.NORMAL, true,
                                EnumSet.of(BaseRendererBuilder.FSFontUseCase.DOCUMENT, BaseRendererBuilder.FSFontUseCase.FALLBACK_PRE));
                }
            }
        }
        builder.toStream(pdfDocument.getWriter());
        builder.run();
        pdfDocument.close();
    }

    private static FontProgram closest(List<FontProgram> fonts, String family, int weight) {
        FontProgram best = null;
        for (FontProgram font : fonts) {
            if (font.getFamily().equals(family)
                    && (best == null || Math.abs(font.getWeight() - weight) < Math.abs(best.getWeight() - weight)))
                best = font;
        }
        return best;
    }
}
