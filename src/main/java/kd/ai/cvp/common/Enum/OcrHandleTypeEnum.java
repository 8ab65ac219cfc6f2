package kd.ai.cvp.common.Enum;

/**
 * How a file is sent to template recognition: as an image, as the first page of a PDF, as every
 * page of a PDF, or as the original PDF.
 */
public enum OcrHandleTypeEnum {
    TYPE_IMG,
    TYPE_PDF_FIRSTPAGE,
    TYPE_PDF_ALLPAGES,
    TYPE_PDF_ORIGIN
}
