package kd.ai.cvp.utils;

/**
 * Settings of the algorithm service: its base URL comes from the system property ocr_service_url.
 */
public class OcrMCUtils {
    public static String getOcrServiceIp() {
        return System.getProperty("ocr_service_url", "");
    }
}
