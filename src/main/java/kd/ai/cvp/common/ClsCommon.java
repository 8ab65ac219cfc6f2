package kd.ai.cvp.common;

/**
 * Common definitions of the combined classifier.
 */
public class ClsCommon {

    /**
     * File types accepted by classification.
     */
    public static class ViewParam {
        public static final String[] FILE_IMAGE_TYPE = {"jpg", "jpeg", "png"};
        public static final String[] FILE_ALL_TYPE = {"jpg", "jpeg", "png", "pdf"};
    }
}
