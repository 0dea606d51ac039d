// Stand-in for iText's PdfDocument (iText itself is not used here): the writer and default page
// size that HtmlConverter renders into. Closing it closes the writer, which ignores a second close.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.PageSize;

import java.io.Closeable;
import java.io.IOException;

public class PdfDocument implements Closeable {
    private final PdfWriter writer;
    private PageSize defaultPageSize = PageSize.A4;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
    }

    public PdfWriter getWriter() {
        return writer;
    }

    public PageSize getDefaultPageSize() {
        return defaultPageSize;
    }

    public void setDefaultPageSize(PageSize pageSize) {
        defaultPageSize = pageSize;
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
