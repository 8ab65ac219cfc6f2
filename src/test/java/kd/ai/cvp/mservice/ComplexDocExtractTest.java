/*
 * Tests complex document extraction end to end. Each test writes docx, pdf, txt and xlsx files
 * into a temp directory that serves as file server root, starts tasks through OcrService and reads
 * the results with queryComplexDocExtractInfo once background work has finished. The tests cover
 * markdown, html and JSON table output, page and site markers, version-two page selection with
 * chunking, and the simple batch API. They also cover parameter errors, failed parsing, an
 * unreachable service, and the success message that stores the result and calls a registered
 * receiver.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.ai.cvp.ServiceTestSupport;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComplexDocExtractTest extends ServiceTestSupport {
    /**
     * Expected markdown for the docx table: a header row, a separator row, then the data row.
     */
    private static final String MD_TABLE = "| 项目 | 金额 |\n| --- | --- |\n| 服务费 | 100 |";

    @TempDir
    Path dir;

    @BeforeEach
    void files() throws IOException {
        // Points the file server at the temp directory so paths like /a.docx resolve to the files
        // written below.
        System.setProperty("file_server_root", dir.toString());
        Files.write(dir.resolve("a.docx"), docx());
        Files.write(dir.resolve("a.pdf"), pdf());
        // A txt file that exists, so the unsupported-type error can be told apart from the
        // missing-file error.
        Files.writeString(dir.resolve("a.txt"), "text");
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.createSheet("s").createRow(0).createCell(0).setCellValue("品名");
            wb.write(out);
            Files.write(dir.resolve("a.xlsx"), out.toByteArray());
        }
    }

    @Test
    void extractsDocxAsMarkdown() throws Throwable {
        // Paragraphs and the table are joined by blank lines in document order, and progress reads
        // 100% once the task is done.
        JSONObject data = extract("{\"fileUrl\":\"/a.docx\",\"extractTable\":true,\"tableOutType\":\"md\"}");
        assertEquals("success", data.getString("status"));
        assertEquals("第一段\n\n第二段\n\n" + MD_TABLE, data.getString("docContent"));
        assertEquals("100%", data.getString("taskProgressPercentage"));
    }

    @Test
    void everySignatureStartsATaskThatCompletes() throws Throwable {
        // Four entry points with two overloads each; the first call passes no table type and gets
        // the table as a JSON array of rows, while the others pass md.
        List<JSONObject> starts = List.of(
                callJson("OcrService", "complexDocExtract", "\"b\"", "\"/a.docx\"", "true", "false", "{\"bizAppId\":\"biz\"}"),
                callJson("OcrService", "complexDocExtract", "\"b\"", "\"/a.docx\"", "true", "false", "\"md\"", "null"),
                callJson("OcrService", "complexDocExtractForOpanAPI", "\"/a.docx\"", "true", "false", "false", "\"md\"", "\"v1\""),
                callJson("OcrService", "complexDocExtractForOpanAPI", "\"/a.docx\"", "true", "false", "false", "\"md\"", "true", "\"v1\""));
        // Each start returns its task id in data, and query reads the finished result.
        List<String> contents = starts.stream().map(s -> query(s.getString("data")).getString("docContent")).collect(Collectors.toList());
        assertEquals("第一段\n\n第二段\n\n[[\"项目\",\"金额\"],[\"服务费\",\"100\"]]", contents.get(0));
        assertTrue(contents.subList(1, 4).stream().allMatch(c -> c.endsWith(MD_TABLE)));
        // The first history row keeps the business task id and the JSON callback tag exactly as
        // they were passed.
        DynamicObject first = BusinessDataServiceHelper.load("cvp_ctie_history", "biztaskid,callback_tag", null)[0];
        assertEquals("b|{\"bizAppId\":\"biz\"}", first.getString("biztaskid") + "|" + first.getString("callback_tag"));
    }

    @Test
    void simpleExtractionRecordsEveryPathInInputOrder() throws Throwable {
        // Temp cache URLs are accepted alongside file server paths, and the stored docname comes
        // from the cached name 临时.docx.
        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("临时.docx", docx(), 600);
        String tempTxt = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("b.txt", "x".getBytes(StandardCharsets.UTF_8), 600);
        // Five inputs give five ids in input order, failing paths included, so each failure is
        // recorded as its own task.
        List<Long> ids = callJson("OcrService", "createSimpleComplexDocExtract",
                JSON.toJSONString(List.of("/a.docx", "/none.docx", "/a.txt", temp, tempTxt))).getJSONArray("data").toJavaList(Long.class);
        Map<Long, JSONObject> byId = callJson("OcrService", "querySimpleComplexDocExtractBatch", JSON.toJSONString(ids))
                .getJSONArray("data").toJavaList(JSONObject.class).stream().collect(Collectors.toMap(o -> o.getLong("taskId"), o -> o));
        // States match by position: a missing path gives the unsupported-path error, and a txt
        // file from disk or cache gives the unsupported-type error.
        List<String> states = ids.stream().map(id -> byId.get(id).getString("status") + ":" + byId.get(id).getString("progress")).collect(Collectors.toList());
        assertEquals(List.of("success:提取完成", "error:不支持的路径，请核实后再试。", "error:不支持的文件类型的路径，请核实后再试。",
                "success:提取完成", "error:不支持的文件类型的路径，请核实后再试。"), states);
        assertTrue(byId.get(ids.get(0)).getString("docContent").endsWith(MD_TABLE));
        assertEquals("临时.docx", BusinessDataServiceHelper.loadSingle(ids.get(3), "cvp_simple_ctie_history").getString("docname"));
        // An empty list and a list holding id 0 are both parameter errors.
        assertEquals(40002, callJson("OcrService", "querySimpleComplexDocExtractBatch", "[]").getIntValue("errorCode"));
        assertEquals(40002, callJson("OcrService", "querySimpleComplexDocExtractBatch", "[0]").getIntValue("errorCode"));
    }

    @Test
    void badRequestsAreParameterErrors() throws Throwable {
        // A missing fileUrl, a missing file and an unsupported type all fail at start with 40002.
        assertEquals(40002, callJson("OcrService", "complexDocExtract", "{}", "null").getIntValue("errorCode"));
        assertEquals(40002, callJson("OcrService", "complexDocExtract", "{\"fileUrl\":\"/none.docx\"}", "null").getIntValue("errorCode"));
        assertEquals(40002, callJson("OcrService", "complexDocExtract", "{\"fileUrl\":\"/a.txt\"}", "null").getIntValue("errorCode"));
        JSONObject unknown = callJson("OcrService", "queryComplexDocExtractInfo", "\"nope\"");
        assertEquals(40002, unknown.getIntValue("errorCode"));
        assertTrue(unknown.getString("description").contains("任务不存在"));
        // An empty task id is rejected with the same code as an unknown one.
        assertEquals(40002, callJson("OcrService", "queryComplexDocExtractInfo", "\"\"").getIntValue("errorCode"));
    }

    @Test
    void tablesFollowTheOutputTypeAndSitesOnlyWhenAsked() throws Throwable {
        // html output renders every cell as td, the header row included.
        assertTrue(extract("{\"fileUrl\":\"/a.docx\",\"extractTable\":true,\"tableOutType\":\"html\"}").getString("docContent")
                .endsWith("<table><tr><td>项目</td><td>金额</td></tr><tr><td>服务费</td><td>100</td></tr></table>"));
        // With extractTable false, only the paragraphs remain.
        assertEquals("第一段\n\n第二段", extract("{\"fileUrl\":\"/a.docx\",\"extractTable\":false}").getString("docContent"));
        // Spreadsheet content gets a sheet marker when docWithSiteAndPage is set, and even a
        // one-row sheet gets a separator row after it.
        assertEquals("<!-- sheet:1 -->\n| 品名 |\n| --- |", extract("{\"fileUrl\":\"/a.xlsx\",\"extractTable\":true,\"docWithSiteAndPage\":true}").getString("docContent"));

        // Without docWithSiteAndPage, pages are plain text joined by a blank line, and layoutData
        // entries have no pageNum.
        JSONObject plain = extract("{\"fileUrl\":\"/a.pdf\"}");
        assertEquals("One\n\nTwo", plain.getString("docContent"));
        assertEquals(2, plain.getJSONArray("pageInfo").size());
        assertFalse(plain.getJSONArray("layoutData").getJSONObject(1).containsKey("pageNum"));
        JSONObject sited = extract("{\"fileUrl\":\"/a.pdf\",\"docWithSiteAndPage\":true}");
        // With it, each page is preceded by a page and site marker; 72.0 matches the x offset the
        // text is drawn at in pdf().
        assertTrue(sited.getString("docContent").matches("<!-- page:1 site:\\[72\\.0,.*\\] -->\nOne\n\n<!-- page:2 site:.* -->\nTwo"));
        assertEquals(2, sited.getJSONArray("layoutData").getJSONObject(1).getIntValue("pageNum"));
    }

    @Test
    void versionTwoPdfGivesPageContents() throws Throwable {
        // extractPages [2] keeps only page two, and chunkSize 2 splits "Two" into Tw and o.
        JSONObject data = extract("{\"fileUrl\":\"/a.pdf\",\"version\":\"V2\",\"extractPages\":[2],\"useChunk\":\"true\",\"chunkSize\":\"2\"}");
        assertEquals("Two", data.getString("docContent"));
        assertEquals(2, data.getJSONArray("vllmLayoutData").getJSONObject(0).getIntValue("pageNum"));
        assertEquals(List.of("Tw", "o"), data.getJSONArray("chunkList").toJavaList(String.class));
    }

    @Test
    void failuresEndTheTaskInError() throws Throwable {
        // A zip holding only a junk workbook part gets past the type check but fails parsing,
        // which ends the task in error.
        Files.write(dir.resolve("bad.xlsx"), zipWith("xl/workbook.xml"));
        JSONObject bad = extract("{\"fileUrl\":\"/bad.xlsx\"}");
        assertEquals("error", bad.getString("status"));
        assertTrue(bad.getString("progress").startsWith("文档解析失败"));

        String url = System.getProperty("ocr_service_url");
        // Loopback port 1 is unreachable, so starting the call fails with 40000; the old URL is
        // put back in finally so later tests still reach the service.
        System.setProperty("ocr_service_url", "http://127.0.0.1:1");
        try {
            assertEquals(40000, callJson("OcrService", "complexDocExtract", "{\"fileUrl\":\"/a.docx\"}", "null").getIntValue("errorCode"));
        } finally {
            System.setProperty("ocr_service_url", url);
        }
        // The second history row belongs to this failed start and is marked error.
        assertEquals("error", BusinessDataServiceHelper.load("cvp_ctie_history", "extractstatus", null)[1].getString("extractstatus"));
    }

    @Test
    void successMessagePullsTheResultAndTheCallerIsCalledBackOnce() throws Throwable {
        List<Object> received = new ArrayList<>();
        // Registers the list as service Receiver of app biz, so the callback method add appends
        // each payload to it.
        DispatchServiceHelper.register("biz", "Receiver", received);
        String taskId = callJson("OcrService", "complexDocExtract", "{\"fileUrl\":\"/a.docx\",\"bizTaskId\":\"B7\"}",
                "{\"bizCloudId\":\"c\",\"bizAppId\":\"biz\",\"bizCallBackService\":\"Receiver\",\"bizCallBackMethod\":\"add\"}").getString("data");
        // The message goes in as a JSON-encoded string; handling it stores the result, marks the
        // task success and calls the receiver exactly once.
        call("OcrClassifierService", "complexTieCallBack", JSON.toJSONString("{\"taskId\":\"" + taskId + "\",\"status\":\"success\"}"));
        assertEquals("success", BusinessDataServiceHelper.load("cvp_ctie_history", "extractstatus", null)[0].getString("extractstatus"));
        // extractTable was not set, so the stored content holds only the paragraphs.
        assertEquals("第一段\n\n第二段", query(taskId).getString("docContent"));
        assertEquals(1, received.size());
        JSONObject payload = JSON.parseObject((String) received.get(0));
        assertEquals(taskId + "|B7|success|Receiver", payload.getString("taskId") + "|" + payload.getString("bizTaskId") + "|"
                + payload.getString("status") + "|" + payload.getJSONObject("callback").getString("bizCallBackService"));
    }

    private JSONObject extract(String params) throws Throwable {
        JSONObject start = callJson("OcrService", "complexDocExtract", params, "null");
        // The service's description is the assertion message, so a rejected start shows why it was
        // rejected.
        assertEquals(0, start.getIntValue("errorCode"), start.getString("description"));
        return query(start.getString("data"));
    }

    /**
     * Wraps Throwable so this can be called inside stream lambdas, which cannot throw checked
     * exceptions.
     */
    private JSONObject query(String taskId) {
        try {
            return callJson("OcrService", "queryComplexDocExtractInfo", JSON.toJSONString(taskId)).getJSONObject("data");
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two paragraphs followed by a 2x2 table, which produce the expected content strings above.
     */
    private static byte[] docx() throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText("第一段");
            doc.createParagraph().createRun().setText("第二段");
            XWPFTable table = doc.createTable(2, 2);
            table.getRow(0).getCell(0).setText("项目");
            table.getRow(0).getCell(1).setText("金额");
            table.getRow(1).getCell(0).setText("服务费");
            table.getRow(1).getCell(1).setText("100");
            doc.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Two pages, each with one word drawn at (72, 700) in 12pt Helvetica, giving the page texts
     * One and Two.
     */
    private static byte[] pdf() throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : new String[]{"One", "Two"}) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Writes one named entry of plain text, so the archive is a valid zip whose part cannot be
     * parsed.
     */
    private static byte[] zipWith(String entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(entry));
            zip.write("not a workbook".getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
