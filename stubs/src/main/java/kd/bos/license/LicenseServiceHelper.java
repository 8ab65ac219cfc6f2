// Stand-in for the platform's licence server. It always refuses: no licence group is held here
// and no count can be taken. Nothing switches this.
package kd.bos.license;

public class LicenseServiceHelper {
    public static boolean hasGroupLicense(String groupNumber) {
        return false;
    }

    public static boolean takeCount(String groupNumber, int count, String requestId) {
        return false;
    }

    /** Settles a count taken by takeCount; since none is ever taken, there is nothing to settle. */
    public static void settleCount(String groupNumber, String requestId, boolean success) {
    }
}
