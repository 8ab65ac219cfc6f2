package kd.ai.cvp.utils;

import java.util.Set;
import kd.ai.cvp.common.Enum.SourceTypeEnum;

/**
 * Licence checks against the licence server: groups held, counts taken before an algorithm call and settled after it, API permission.
 */
public class LicenseUtils {
    public static boolean checkPureLicense() {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean checkPureLicense(String[] groupNumbers) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static boolean checkLicense(String[] groupNumbers, String[] templateNumbers) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean checkLicense(int count, String groupNumber, String serviceName, String requestId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean checkLicenses(int count, String[] groupNumbers, String templateNumber, String traceId, boolean anyGroup) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void ensureCallNumToAlgo(boolean success, String groupNumber, String requestId, SourceTypeEnum sourceType) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void ensureCallNumToAlgo(boolean success, String[] groupNumbers, String traceId, SourceTypeEnum sourceType,
            boolean anyGroup) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void ensureCallNumToAlgoAsync(boolean success, String groupNumber, String taskId, SourceTypeEnum sourceType) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getGroupByTemplate(String templateNumber) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean isCustomTemplate(String templateNumber) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean checkHasGroupLicenseD(String[] groupNumbers) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static boolean checkHasGroupLicenseD(String[] groupNumbers, boolean anyGroup) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Set<String> getLicGroupsByTemplates(String[] templateNumbers) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static boolean validApiPermission() {
        throw new UnsupportedOperationException("issue 8");
    }
}
