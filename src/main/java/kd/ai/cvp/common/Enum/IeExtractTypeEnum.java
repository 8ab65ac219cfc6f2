package kd.ai.cvp.common.Enum;

/**
 * Extraction type recorded on an information extraction history (tieType). COMMON_SPLIT sends the
 * document as page images to a multi-model; a history without it sends the document text.
 */
public enum IeExtractTypeEnum {
    COMMON_SPLIT(1);

    private final int extractType;

    IeExtractTypeEnum(int extractType) {
        this.extractType = extractType;
    }

    public int getExtractType() {
        return extractType;
    }
}
