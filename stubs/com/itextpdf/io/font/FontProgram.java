// Stand-in for iText's FontProgram (iText itself is not used here): a TrueType font's bytes with
// the family and weight read from its name and OS/2 tables by PDFBox's fontbox.
package com.itextpdf.io.font;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import java.io.IOException;

public class FontProgram {
    private final byte[] data;
    private final String family;
    private final int weight;

    public FontProgram(byte[] data) throws IOException {
        this.data = data;
        try (TrueTypeFont font = new TTFParser().parse(new RandomAccessReadBuffer(data))) {
            family = font.getNaming().getFontFamily();
            weight = font.getOS2Windows().getWeightClass();
        }
    }

    public byte[] getData() {
        return data;
    }

    public String getFamily() {
        return family;
    }

    public int getWeight() {
        return weight;
    }
}
