// Stand-in for iText's PdfWriter (iText itself is not used here): the output stream of the PDF file.
package com.itextpdf.kernel.pdf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;

public class PdfWriter extends FilterOutputStream {
    public PdfWriter(File file) throws FileNotFoundException {
        super(new BufferedOutputStream(new FileOutputStream(file)));
    }
}
