package kd.ai.cvp.common.Enum;

/**
 * Kind of file sent for template recognition.
 */
public enum DistingushFileTypeEnum {
    IMAGE,
    PDF
}
