/*
 * Counts the pages of a PDF read from a stream with PDFBox, returning 0 when the bytes cannot be
 * parsed.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Counts the pages of a PDF read from a stream.
 */
public class PDFPageNumUtil {
    private static final Log logger = LogFactory.getLog(PDFPageNumUtil.class);

    /** 读不出的PDF返回0，由调用方换方式重读 */
    public static int getPdfPageNumByBufferedArrNew(InputStream inputStream) throws IOException {
        // The whole stream is read into memory first, so it is consumed even when 0 is returned. A
        // read failure here propagates, while a parse failure below returns 0.
        byte[] bytes = inputStream.readAllBytes();
        try (PDDocument document = Loader.loadPDF(bytes)) {
            return document.getNumberOfPages();
        } catch (IOException e) {
            logger.error("PDFBox读取pdf页码失败。", e);
            return 0;
        }
    }
}
