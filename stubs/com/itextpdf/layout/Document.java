// Stand-in for iText's layout Document (iText itself is not used here). It sets the PDF's default
// page size; its margins apply to content added through it, and HtmlConverter adds none.
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Document {
    private final PdfDocument pdfDocument;

    public Document(PdfDocument pdfDocument, PageSize pageSize) {
        this.pdfDocument = pdfDocument;
        pdfDocument.setDefaultPageSize(pageSize);
    }

    public void setMargins(float top, float right, float bottom, float left) {
    }

    public void close() {
        try {
            pdfDocument.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
