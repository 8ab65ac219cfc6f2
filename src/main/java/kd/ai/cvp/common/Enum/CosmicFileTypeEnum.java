package kd.ai.cvp.common.Enum;

/**
 * Where a file of the platform's file service is kept: the temp file cache or the attachment
 * store.
 */
public enum CosmicFileTypeEnum {
    TYPE_TEMP,
    TYPE_ATTACHEMENT
}
