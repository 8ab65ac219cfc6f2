package kd.ai.cvp.utils;

/**
 * Licence handling of combined classifiers: takes a count before a classification and settles it afterwards.
 */
public class ClsUtils {
    public static boolean validLicense(int count, long classifierId, String serviceName, String requestId) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void ensureLic(boolean status, boolean async, long classifierId, String requestId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
