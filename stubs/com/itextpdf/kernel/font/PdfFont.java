// Stand-in for iText's PdfFont (iText itself is not used here): holds the font program it was made
// from.
package com.itextpdf.kernel.font;

import com.itextpdf.io.font.FontProgram;

public class PdfFont {
    private final FontProgram fontProgram;

    PdfFont(FontProgram fontProgram) {
        this.fontProgram = fontProgram;
    }

    public FontProgram getFontProgram() {
        return fontProgram;
    }
}
