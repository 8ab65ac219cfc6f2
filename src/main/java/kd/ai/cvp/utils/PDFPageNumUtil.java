package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the pages of a PDF read from a stream.
 */
public class PDFPageNumUtil {
    public static int getPdfPageNumByBufferedArrNew(InputStream inputStream) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
