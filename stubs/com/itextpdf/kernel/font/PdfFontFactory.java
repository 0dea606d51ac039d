// Stand-in for iText's PdfFontFactory (iText itself is not used here). The fonts are always
// embedded: HtmlConverter hands them to openhtmltopdf, which embeds a subset of each.
package com.itextpdf.kernel.font;

import com.itextpdf.io.font.FontProgram;

import java.io.IOException;

public final class PdfFontFactory {
    public enum EmbeddingStrategy {
        PREFER_EMBEDDED
    }

    private PdfFontFactory() {
    }

    public static PdfFont createFont(byte[] fontProgram, String encoding, EmbeddingStrategy embeddingStrategy) throws IOException {
        return new PdfFont(new FontProgram(fontProgram));
    }
}
