/*
 * Exercises the contract-document services against real .docx files built in memory with Apache
 * POI and written into a per-test temporary directory. Four tests cover the red-clause check,
 * quick document diff, TDA plan and task calls. They check each input rule in order and assert the
 * error code and description returned. They also count the invoke records left behind, including
 * the call that passes validation and then meets the licence refusal. Two tests call the Word text
 * readers and the marker-pair removal directly, to pin down how paragraphs, table rows and content
 * controls turn into text.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.ai.cvp.ServiceTestSupport;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.PoiWordUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocCompareTest extends ServiceTestSupport {
    /**
     * A JSON string literal whose value is itself the text of a JSON array of two content objects.
     * The argument is therefore encoded twice. The second term carries an escaped newline, and the
     * first an inner space.
     */
    private static final String TERMS = "\"[{\\\"content\\\":\\\"付款 条款\\\"},{\\\"content\\\":\\\"违约\\\\n责任\\\"}]\"";

    @TempDir
    Path dir;

    @BeforeEach
    void files() throws Exception {
        // The tests pass URLs such as "/a.docx" for files written here, so the file server root is
        // pointed at this directory before any service call.
        System.setProperty("file_server_root", dir.toString());
        // a.docx and b.docx differ only in the second paragraph, so a comparison between them has
        // exactly one changed span.
        Files.write(dir.resolve("a.docx"), docx("第一条 付款", "保密条款"));
        Files.write(dir.resolve("b.docx"), docx("第一条 付款", "保密条款已改"));
        // Two bytes named .doc: enough to test rejection by file type, with no Word content at
        // all.
        Files.write(dir.resolve("old.doc"), new byte[]{1, 2});
        // Only a PDF header line, which is enough for checks that look at the file type rather
        // than its pages.
        Files.write(dir.resolve("scan.pdf"), "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
    }

    /** Paragraphs, then a 2x2 table, then a block content control. */
    static byte[] docx(String... paragraphs) throws Exception {
        // The document and stream are both closed by try-with-resources after the bytes are taken,
        // so the caller owns the returned array.
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String p : paragraphs) {
                XWPFParagraph paragraph = doc.createParagraph();
                // Each "|" starts a new run, so "第一条|付款" becomes two runs in one paragraph; tests
                // use this to place text or markers across run boundaries.
                for (String part : p.split("\\|")) {
                    paragraph.createRun().setText(part);
                }
            }
            // The table always follows the paragraphs, so its rows come after them in any reading
            // order the tests assert.
            XWPFTable table = doc.createTable(2, 2);
            String[][] cells = {{"甲方", "乙方"}, {"金额", "100元"}};
            for (int r = 0; r < 2; r++) {
                for (int c = 0; c < 2; c++) {
                    table.getRow(r).getCell(c).setText(cells[r][c]);
                }
            }
            // Adds a block-level content control directly on the low-level body, after the table,
            // holding one paragraph with one run of text; POI's high-level API is bypassed for
            // this.
            doc.getDocument().getBody().addNewSdt().addNewSdtContent().addNewP().addNewR().addNewT().setStringValue("锁定内容");
            doc.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Counts every row of cvp_api_invoke_info by loading ids with a null filter; the tests compare
     * this with the number of service calls they made.
     */
    private long apiRecords() {
        return BusinessDataServiceHelper.load("cvp_api_invoke_info", "id", null).length;
    }

    @Test
    void redClauseReadsTheDocxThenMeetsTheLicenceRefusal() throws Throwable {
        // A readable docx with valid terms passes every input check and is refused for lack of
        // licence, with code 40000, and still leaves one invoke record.
        JSONObject r = callJson("OcrService", "getContractRedClauseAlter", "\"/a.docx\"", TERMS);
        assertEquals(40000, r.getIntValue("errorCode"));
        assertEquals("您没有相关视觉识别服务许可，无法使用本功能。", r.getString("description"));
        assertEquals(1, apiRecords());
    }

    @Test
    void redClauseRejectsMissingFilesEmptyTermsAndOtherTypes() throws Throwable {
        // An empty URL and a URL naming no file both give the same "file does not exist" answer.
        for (String url : new String[]{"\"\"", "\"/none.docx\""}) {
            JSONObject r = callJson("OcrService", "getContractRedClauseAlter", url, TERMS);
            assertEquals(40000, r.getIntValue("errorCode"));
            assertEquals("文件不存在，请核实后再试。", r.getString("description"));
        }
        // An empty term array is rejected with 40002, distinct from the 40000 for missing files.
        assertEquals(40002, callJson("OcrService", "getContractRedClauseAlter", "\"/a.docx\"", "\"[]\"").getIntValue("errorCode"));
        JSONObject pdf = callJson("OcrService", "getContractRedClauseAlter", "\"/scan.pdf\"", TERMS);
        assertEquals(40002, pdf.getIntValue("errorCode"));
        assertEquals("文件类型不支持，仅支持docx格式的文件，请核实后再试。", pdf.getString("description"));
        // Four records, one for each rejected call above: two missing-file calls, the empty terms
        // and the PDF.
        assertEquals(4, apiRecords());
    }

    @Test
    void docxTextHoldsParagraphsTableCellsAndContentControls() throws Exception {
        // The second paragraph is whitespace only; the expected text below shows it contributes
        // nothing.
        XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx("第一条|付款", "  ")));
        // Run index 1 is the "付款" run, since "|" split the first paragraph into two runs; a tab
        // and more text are appended to it.
        XWPFRun run = doc.getParagraphs().get(0).getRuns().get(1);
        run.addTab();
        run.setText("按月");
        try (java.io.OutputStream out = Files.newOutputStream(dir.resolve("c.docx"))) {
            doc.write(out);
        }
        // getWordContent is private, so it is reached by reflection with a file path and a type
        // string.
        Method read = OcrServiceImpl.class.getDeclaredMethod("getWordContent", String.class, String.class);
        read.setAccessible(true);
        String temp = CvpFileServiceUtils.attFile2TempFile("/c.docx");
        // Paragraph runs are joined with no separator and the tab is kept. Table cells in a row
        // are joined by a space, with nothing between rows. The content-control text comes last.
        assertEquals("第一条付款\t按月甲方 乙方金额 100元锁定内容", read.invoke(new OcrServiceImpl(), temp, "docx"));
        // The layout gives one entry per non-blank paragraph, one per table row with cells
        // space-joined, and one for the content control; the blank paragraph is dropped.
        assertEquals(List.of("第一条付款\t按月", "甲方 乙方", "金额 100元", "锁定内容"),
                CommonUtil.getParagrapLayout(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("c.docx")))));
    }

    private JSONObject quickDocDiff(String paramMap) throws Throwable {
        return (JSONObject) call("OcrQuickDocDiffService", "quickDocDiff", paramMap);
    }

    @Test
    void quickDocDiffChecksItsInputThenMeetsTheLicenceRefusal() throws Throwable {
        // A JSON fragment appended to the parameter map; ignoreList is a JSON-encoded string
        // holding an array of startMarker/endMarker pairs.
        String ignore = ",\"ignoreList\":\"[{\\\"startMarker\\\":\\\"保密\\\",\\\"endMarker\\\":\\\"条款\\\"}]\"";
        JSONObject r = quickDocDiff("{\"baseUrl\":\"/a.docx\",\"compareUrl\":\"/b.docx\"" + ignore + "}");
        // Two docx files and a valid ignore pair pass every check, so the answer is the licence
        // refusal 40004.
        assertEquals(40004, r.getIntValue("errorCode"));
        assertEquals(40002, quickDocDiff("{}").getIntValue("errorCode"));
        JSONObject doc = quickDocDiff("{\"baseUrl\":\"/old.doc\",\"compareUrl\":\"/b.docx\"}");
        assertEquals("模板文档不支持非docx文档进行快捷比对，请核实后再试。", doc.getString("description"));
        // A startMarker of one space counts as no start at all, even though an endMarker is given.
        JSONObject noStart = quickDocDiff("{\"baseUrl\":\"/a.docx\",\"compareUrl\":\"/b.docx\",\"ignoreList\":\"[{\\\"startMarker\\\":\\\" \\\",\\\"endMarker\\\":\\\"x\\\"}]\"}");
        assertEquals("忽略范围不能没有起点字段，请检查后再试。", noStart.getString("description"));
        // One record for each of the four quickDocDiff calls, including the one that reached the
        // licence refusal.
        assertEquals(4, apiRecords());
    }

    /**
     * Markers are read two at a time as start then end, so an odd count would index past the
     * array; a null end is passed through as given.
     */
    private static List<String> removing(byte[] docx, String... markers) throws Exception {
        List<PoiWordUtils.MarkerPair> pairs = new ArrayList<>();
        for (int i = 0; i < markers.length; i += 2) {
            PoiWordUtils.MarkerPair pair = new PoiWordUtils.MarkerPair();
            pair.setStartMarker(markers[i]);
            pair.setEndMarker(markers[i + 1]);
            pairs.add(pair);
        }
        return CommonUtil.getParagrapLayout(new ByteArrayInputStream(PoiWordUtils.removeContentWithMarkerPairs(docx, pairs)));
    }

    @Test
    void markerRemovalCutsFromEachStartToItsEndAcrossRunsParagraphsAndTables() throws Exception {
        // "总则" is split across two runs, the "[ ... ]" span runs from the first paragraph into the
        // second, and "[注]" sits inside the third.
        byte[] doc = docx("一、总|则说明[略", "中间]二、付款", "三、违约[注]结束");
        // The first paragraph loses "总则说明" and everything after it. The bracketed span is cut
        // across the paragraph break. "[注]" is removed from the middle of the third paragraph. The
        // table and content control are untouched.
        assertEquals(List.of("一、", "二、付款", "三、违约结束", "甲方 乙方", "金额 100元", "锁定内容"),
                removing(doc, "总则", null, "[", "]"));
        // "[注" to "乙方" cuts from the third paragraph through the whole first table row. A start
        // that never appears removes nothing. "说明" with an end that never follows also leaves the
        // first paragraph whole.
        assertEquals(List.of("一、总则说明[略", "中间]二、付款", "三、违约", "金额 100元", "锁定内容"),
                removing(doc, "[注", "乙方", "不存在", "x", "说明", "没有终点"));
    }

    /**
     * Each argument is JSON-encoded before the call, so Java strings arrive quoted, lists as
     * arrays and ints as numbers.
     */
    private JSONObject json(String service, String method, Object... args) throws Throwable {
        return callJson(service, method, Arrays.stream(args).map(JSON::toJSONString).toArray(String[]::new));
    }

    @Test
    void tdaPlanServiceChecksPlanParametersThenRefusesWithoutLicence() throws Throwable {
        // Plan P1 exists so that the duplicate-number create and the update by number have
        // something to find.
        save("cvp_tda_plan", "number", "P1", "name", "方案1");
        // Each row holds the method, its raw argument and the expected description. "not json"
        // becomes a JSON string whose content does not parse as JSON.
        String[][] rejected = {
                {"createTdaPlan", "not json", "参数不是正确的JSON格式，请检查后重试。"},
                {"createTdaPlan", "{\"number\":\"P2\"}", "方案名称不能为空。"},
                {"createTdaPlan", "{\"name\":\"新\",\"field\":\"C\"}", "field 只能为 A 或 B。"},
                {"createTdaPlan", "{\"name\":\"新\",\"number\":\"P1\"}", "方案编码已存在，请更换编码。"},
                {"updateTdaPlan", "{\"name\":\"新\"}", "方案编码不能为空。"},
                {"updateTdaPlan", "{\"number\":\"P9\"}", "未找到该编码对应的比对方案。"}};
        for (String[] c : rejected) {
            JSONObject r = json("TdaPlanService", c[0], c[1]);
            // The argument is the assertion message, so a failure names the row that broke.
            assertEquals(40002, r.getIntValue("errorCode"), c[1]);
            assertEquals(c[2], r.getString("description"));
        }
        // Each of these inputs passes its plan checks, and every one meets the same permission
        // refusal, 40012.
        JSONObject[] refused = {json("TdaPlanService", "createTdaPlan", "{\"name\":\"新\",\"field\":\"B\",\"mulIgnore\":\"1,3\"}"),
                json("TdaPlanService", "updateTdaPlan", "{\"number\":\"P1\",\"name\":\"改\"}"),
                json("TdaPlanService", "deleteTdaPlan", List.of(1L)),
                json("TdaPlanService", "queryTdaPlan", "", "", "", "admin", 1, 10, ""),
                json("TdaPlanService", "queryTdaCompareTask", "", "", "", "", "admin", "", "", 1, 10, "")};
        for (JSONObject r : refused) {
            assertEquals(40012, r.getIntValue("errorCode"));
            assertEquals("您没有视觉识别服务权限，无法使用本功能。", r.getString("description"));
        }
    }

    @Test
    void createTdaTaskChecksFilesAndPlanThenMeetsTheLicenceRefusal() throws Throwable {
        save("cvp_tda_plan", "number", "P1", "name", "方案1");
        // Rows are base URL, compare URL, plan number and expected description. A PDF as the
        // compare file is not rejected here, unlike in the red-clause check.
        String[][] rejected = {
                {"/none.docx", "/b.docx", "P1", "文件不存在，请核实后再试。"},
                {"/a.docx", "/old.doc", "P1", "仅支持docx或pdf格式的文件进行比对，请核实后再试。"},
                {"/a.docx", "/scan.pdf", "P9", "比对方案不存在，请核实后再试。"}};
        for (String[] c : rejected) {
            JSONObject r = json("OcrService", "createTdaTask", c[0], c[1], c[2], "1001");
            assertEquals(40002, r.getIntValue("errorCode"));
            assertEquals(c[3], r.getString("description"));
        }
        // With both files present and plan P1 known, the call is refused for licence with 40004,
        // and no task history row is written.
        JSONObject r = json("OcrService", "createTdaTask", "/a.docx", "/scan.pdf", "P1", "1001");
        assertEquals(40004, r.getIntValue("errorCode"));
        assertEquals("未获得视觉识别服务许可，请先购买。", r.getString("description"));
        assertEquals(0, BusinessDataServiceHelper.load("cvp_tda_task_history", "id", null).length);
    }

    @Test
    void queryTdaTaskResultAnswersAStoredTaskAndRejectsUnknownOrEmptyIds() throws Throwable {
        // A stored task whose billstatus and billdifnumber surface as status and result.difNumber
        // in the answer.
        save("cvp_tda_task_history", "taskid", "T1", "billstatus", "complete", "billdifnumber", 3, "variationrate", "12.5", "totalpage", 2,
                "billoriginaldoc", "a.docx", "billcomparedoc", "b.docx", "planname", "方案1");
        JSONObject r = json("OcrService", "queryTdaTaskResult", "T1");
        assertEquals(0, r.getIntValue("errorCode"));
        assertEquals("complete", r.getJSONObject("data").getString("status"));
        assertEquals(3, r.getJSONObject("data").getJSONObject("result").getIntValue("difNumber"));
        assertEquals("任务不存在，请核实后再试。", json("OcrService", "queryTdaTaskResult", "T2").getString("description"));
        // A blank id is rejected as a parameter error rather than looked up.
        assertEquals(40002, json("OcrService", "queryTdaTaskResult", " ").getIntValue("errorCode"));
    }
}
