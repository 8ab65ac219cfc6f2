package kd.ai.cvp.common;

/**
 * Image resolution settings of multi-model extraction plans.
 */
public class ResolutionConstants {

    /** 2048 × 2048, the pixel budget used when a plan sets no resolution. */
    private static final long DEFAULT_TOTAL_PIXELS = 4194304L;

    /**
     * Total pixels of a resolution written as width and height, e.g. "1920*1080", "1920x1080" or
     * "1920×1080" give 2073600. A blank or unreadable value gives DEFAULT_TOTAL_PIXELS.
     */
    public static long parseTotalPixels(String resolution) {
        if (resolution == null) {
            return DEFAULT_TOTAL_PIXELS;
        }
        String[] parts = resolution.trim().split("\\s*[*xX×]\\s*");
        if (parts.length != 2) {
            return DEFAULT_TOTAL_PIXELS;
        }
        try {
            long width = Long.parseLong(parts[0]);
            long height = Long.parseLong(parts[1]);
            return width > 0 && height > 0 ? width * height : DEFAULT_TOTAL_PIXELS;
        } catch (NumberFormatException e) {
            return DEFAULT_TOTAL_PIXELS;
        }
    }
}
