/*
 * Tests the tamper-detection calls of OcrService through the test support's callJson. create sends
 * a file URL with an empty second argument, and query sends a task id. assertResult then checks
 * the errorCode and that the description contains a fragment. The file tests point the
 * file_server_root system property at a JUnit temp directory before writing files there, and the
 * test URLs name those files by "/" plus file name. The query test writes cvp_tamper_task rows
 * directly with save and reads them back by their primary keys.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import java.nio.file.Files;
import java.nio.file.Path;
import kd.ai.cvp.ServiceTestSupport;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TamperDetectTest extends ServiceTestSupport {

    private JSONObject create(String url) throws Throwable {
        // Quotes are added by hand to turn each argument into a JSON string literal; the second
        // argument is an empty string in every call here.
        return callJson("OcrService", "createTamperDetectTask", "\"" + url + "\"", "\"\"");
    }

    private JSONObject query(String taskId) throws Throwable {
        return callJson("OcrService", "queryTamperDetectResult", "\"" + taskId + "\"");
    }

    /**
     * Passing the whole result JSON as the assertion message shows the full response on failure;
     * contains lets the description carry more text than the fragment.
     */
    private static void assertResult(int code, String text, JSONObject result) {
        assertEquals(code, result.getIntValue("errorCode"), result.toJSONString());
        assertTrue(result.getString("description").contains(text), result.toJSONString());
    }

    @Test
    void imageTaskIsRefusedByLicence(@TempDir Path dir) throws Throwable {
        System.setProperty("file_server_root", dir.toString());
        Files.write(dir.resolve("photo.png"), OcrImageTest.png());
        Files.write(dir.resolve("scan.pdf"), OcrImageTest.pdf(1));
        // A png and a one-page pdf both get 40004, and the row count below stays 0, so the refusal
        // comes before any task row is stored.
        assertResult(40004, "未获得视觉识别服务许可", create("/photo.png"));
        assertResult(40004, "未获得视觉识别服务许可", create("/scan.pdf"));
        assertEquals(0, BusinessDataServiceHelper.load("cvp_tamper_task", "id", null).length);
    }

    @Test
    void fileUrlMustNameAStoredImageOrPdf(@TempDir Path dir) throws Throwable {
        System.setProperty("file_server_root", dir.toString());
        Files.writeString(dir.resolve("note.txt"), "not an image");
        // Three 40002 cases: an empty URL, a URL with no file behind it, and an existing file
        // (note.txt) whose extension is not in the allowed list.
        assertResult(40002, "文件地址不能为空", create(""));
        assertResult(40002, "文件不存在", create("/none.png"));
        assertResult(40002, "仅支持jpg,jpeg,png,pdf", create("/note.txt"));
    }

    @Test
    void queryReturnsStoredStatusAndResult() throws Throwable {
        // The result is stored as a JSON string, and query returns it as a nested object, so score
        // reads back as 0.93.
        Object done = save("cvp_tamper_task", "status", "success", "scene", "auto", "result", "{\"tampered\":true,\"score\":0.93}").getPkValue();
        Object running = save("cvp_tamper_task", "status", "running", "scene", "auto").getPkValue();

        JSONObject data = query(String.valueOf(done)).getJSONObject("data");
        assertEquals("success", data.getString("status"));
        assertEquals(0.93, data.getJSONObject("result").getDoubleValue("score"));
        // A running task with no stored result still gives errorCode 0, and its data has no
        // "result" key.
        JSONObject pending = query(String.valueOf(running));
        assertEquals(0, pending.getIntValue("errorCode"));
        assertEquals("running", pending.getJSONObject("data").getString("status"));
        assertNull(pending.getJSONObject("data").get("result"));

        // An unknown id gives 42000, while an empty id is rejected earlier with 40002.
        assertResult(42000, "检测任务不存在", query("987654"));
        assertResult(40002, "任务编号不能为空", query(""));
    }
}
