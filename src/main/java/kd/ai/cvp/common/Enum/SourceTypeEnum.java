package kd.ai.cvp.common.Enum;

/**
 * Source of a recognition call, reported with the licence count.
 */
public enum SourceTypeEnum {
    PRESETTEMPLATE,
    SELFDESIGNTEMPLATE,
    INFOEXTRACT,
    EXTRACT_VARIABLES_SITE,
    FILEDIFFERENCE
}
