// Stand-in for iText's FontProvider (iText itself is not used here): the fonts that HtmlConverter
// embeds and renders the HTML with.
package com.itextpdf.layout.font;

import com.itextpdf.io.font.FontProgram;

import java.util.ArrayList;
import java.util.List;

public class FontProvider {
    private final List<FontProgram> fonts = new ArrayList<>();

    public boolean addFont(FontProgram fontProgram, String encoding) {
        return fonts.add(fontProgram);
    }

    public List<FontProgram> getFonts() {
        return fonts;
    }
}
