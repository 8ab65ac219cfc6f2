/*
 * Checks the image OCR entry points by sending PNG, JPEG and PDF content built in memory as Base64
 * text, raw or under a data URL. Each test asserts the error code and a fragment of the
 * description. With valid input the calls reach the licence refusal, so the tests pin down which
 * parameter, type, page-count and template checks come before it. Two tests also count invoke
 * records or call the licence and cloud-provider queries.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import javax.imageio.ImageIO;
import kd.ai.cvp.ServiceTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OcrImageTest extends ServiceTestSupport {
    private static final String BILL = "cvp_template";

    /**
     * A 4x4 RGB image, the smallest valid PNG the tests need.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * A PDF with the given number of blank pages, used to test the page limit.
     */
    static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private JSONObject ocr(String businessObject, String template, String imageData) throws Throwable {
        return callJson("OcrService", "distinguishOcrImage", JSON.toJSONString(businessObject), JSON.toJSONString(template), JSON.toJSONString(imageData));
    }

    /**
     * A substring match on the description; an empty text matches any description, and the full
     * result is the failure message.
     */
    private void assertResult(int code, String text, JSONObject result) {
        assertEquals(code, result.getIntValue("errorCode"), result.toJSONString());
        assertTrue(result.getString("description").contains(text), result.toJSONString());
    }

    @Test
    void pngIsRefusedByLicenceAndTheCallIsRecorded() throws Throwable {
        save("cvp_template", "number", "OPM-Invoice", "name", "发票");
        assertResult(40004, "未获得视觉识别服务许可", ocr(BILL, "OPM-Invoice", b64(png())));
        // A data URL prefix is accepted as well as bare Base64.
        assertResult(40004, "未获得视觉识别服务许可", ocr(BILL, "OPM-Invoice", "data:image/png;base64," + b64(png())));
        assertResult(40004, "许可", callJson("OcrService", "distinguishOcrImageWithParam", "\"" + BILL + "\"", "\"OPM-Invoice\"",
                JSON.toJSONString(b64(png())), "{\"k\":\"v\"}"));
        // A null business object still reaches the licence check; the final "C" argument shows up
        // as this call's record status below.
        assertResult(40004, "许可", callJson("OcrService", "ocrImage", "null", "\"OPM-Invoice\"", JSON.toJSONString(b64(png())), "\"C\""));

        DynamicObject[] infos = BusinessDataServiceHelper.load("cvp_api_invoke_info", "id", null);
        // One record per call above, in call order. The first carries the saved template's name
        // and "B", and the last carries "C".
        assertEquals(4, infos.length);
        assertEquals("B", infos[0].getString("status"));
        assertEquals(40004, infos[0].getInt("errorcode"));
        assertEquals("发票", infos[0].getString("templatename"));
        assertEquals("识别模板", infos[0].getString("callobjectname"));
        assertEquals("C", infos[3].getString("status"));
    }

    @Test
    void byUrlReadsTheAttachment(@TempDir Path dir) throws Throwable {
        System.setProperty("file_server_root", dir.toString());
        Files.write(dir.resolve("invoice.png"), png());
        String[] args = {"\"" + BILL + "\"", "\"OPM-Invoice\""};
        assertResult(40004, "许可", callJson("OcrService", "distinguishOcrByUrl", args[0], args[1], "\"/invoice.png\""));
        // A missing attachment gives 40000 with any description.
        assertResult(40000, "", callJson("OcrService", "distinguishOcrByUrl", args[0], args[1], "\"/none.png\""));
        assertResult(40002, "文件地址不能为空", callJson("OcrService", "distinguishOcrByUrl", args[0], args[1], "\"\""));
        // Only the call that found its file left a record; the missing and empty URLs left none.
        assertEquals(1, BusinessDataServiceHelper.load("cvp_api_invoke_info", "id", null).length);
    }

    @Test
    void licenceQuestionsAndCloudProvider() throws Throwable {
        assertEquals(false, call("OcrService", "checkCVPLicense"));
        assertEquals(false, call("OcrService", "checkCVPLicense8", "[\"AI_CVP_LIC\"]", "[\"OPM-Invoice\"]"));
        // The property is saved and restored in finally so the URL set below does not reach other
        // tests.
        String url = System.getProperty("ocr_service_url");
        assertEquals(false, call("OcrService", "useCloudServiceProvider"));
        try {
            System.setProperty("ocr_service_url", "https://API.ocr-cloud.example/ocr");
            assertEquals(true, call("OcrService", "useCloudServiceProvider"));
        } finally {
            System.setProperty("ocr_service_url", url);
        }
    }

    @Test
    void parametersAndFileTypesAreChecked() throws Throwable {
        assertResult(40002, "imageData", ocr(BILL, "OPM-Invoice", ""));
        assertResult(40002, "templateNumber", ocr(BILL, "", b64(png())));
        assertResult(40002, "在系统中不存在", ocr("no_such_bill", "OPM-Invoice", b64(png())));
        // A gif data URL is refused by its declared type, while the plain text below, with no
        // prefix, is refused by its content.
        assertResult(40002, "传递的文件类型不支持", ocr(BILL, "OPM-Invoice", "data:image/gif;base64,R0lGODlh"));
        assertResult(40002, "仅支持jpg,jpeg,png,pdf", ocr(BILL, "OPM-Invoice", b64("plain text".getBytes(StandardCharsets.UTF_8))));
        // A few header bytes under a jpeg data URL are enough to pass the type check and reach the
        // licence refusal.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10};
        assertResult(40004, "许可", ocr(BILL, "OPM-Invoice", "data:image/jpeg;base64," + b64(jpeg)));
        assertResult(40004, "许可", ocr(BILL, "OPM-Invoice", "data:application/pdf;base64," + b64(pdf(1))));
    }

    @Test
    void pdfPagesAreCountedAndLimited() throws Throwable {
        // Three pages pass and 101 exceed the limit of 100. A header with no valid body fails as a
        // system error, 40000. No template is saved, so this template number needs none.
        assertResult(40004, "许可", ocr(BILL, "OPM-GeneralTablePreset", b64(pdf(3))));
        assertResult(40002, "文件页数超过系统默认的最大值100", ocr(BILL, "OPM-GeneralTablePreset", b64(pdf(101))));
        assertResult(40000, "系统异常", ocr(BILL, "OPM-GeneralTablePreset", b64("%PDF-1.4 broken".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    void customTemplateMustExistAndBePublished() throws Throwable {
        // An unsaved custom number fails as missing. Saved without algoid it fails as unpublished.
        // With algoid set it passes to the licence check.
        assertResult(40003, "自定义模板不存在", ocr(BILL, "MY-T1", b64(png())));
        save("cvp_template", "number", "MY-T1", "name", "自定义");
        assertResult(40003, "自定义模板未发布", ocr(BILL, "MY-T1", b64(png())));
        save("cvp_template", "number", "MY-T2", "name", "已发布", "algoid", "a-1");
        assertResult(40004, "许可", ocr(BILL, "MY-T2", b64(png())));
    }
}
