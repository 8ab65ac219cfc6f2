/*
 * Tests template extraction in OcrService: the createTieTask calls, the page-list parser, the
 * model lists, and the LLM stream handler that fills extraction histories. givenPlan stores plan
 * P1 with status C, two common fields and two fields of table t1. givenRunningExtraction builds a
 * running cvp_ie_history whose single subtask points at a new aicc_task, plus a matching
 * cvp_ie_llm_history request row. The stream tests then send llmStreamResponseHandler a JSON list
 * of chunk maps and read the history back through savedHistory.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import kd.ai.cvp.ServiceTestSupport;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TieTaskTest extends ServiceTestSupport {

    /**
     * Each givenRunningExtraction call overwrites these, so later steps in a test refer to the
     * newest extraction only.
     */
    private DynamicObject history;
    private String llmTaskId;

    private DynamicObject givenPlan() {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
        plan.set("number", "P1");
        plan.set("status", "C");
        plan.set("docdescrip", "采购合同");
        // Each row is display name, field number, and table number, with null for common fields.
        // The table name given here is the key the model's JSON answer uses for that table's rows,
        // as the stream tests show.
        for (String[] f : new String[][]{{"甲方", "cf1", null}, {"乙方", "cf2", null}, {"商品名称", "tf1", "t1"}, {"金额", "tf2", "t1"}}) {
            DynamicObject row = plan.getDynamicObjectCollection("llmentryentity").addNew();
            row.set("llmextractfield", f[0]);
            row.set("llmextractnum", f[1]);
            row.set("llmtabnum", f[2]);
            row.set("llmtabname", f[2] == null ? null : "表格 1 字段");
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    private void givenRunningExtraction(String callback) {
        DynamicObject plan = givenPlan();
        // The pk of this aicc_task, as a string, is the task id that stream items carry in "id"
        // and that the subtask and llm history rows point to.
        llmTaskId = String.valueOf(save("aicc_task", "servicenumber", "DOUBAO_PRO_32K").getPkValue());
        history = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
        history.set("taskid", "T1");
        history.set("extractstatus", "running");
        history.set("llmnumber", "DOUBAO_PRO_32K");
        history.set("callback_tag", callback);
        DynamicObject sub = history.getDynamicObjectCollection("subtaskentry").addNew();
        sub.set("llmtaskid", llmTaskId);
        // This text is expected at the very end of the prompt rebuilt after a connection-reset
        // retry.
        sub.set("subdoc_tag", "甲方：星河公司");
        SaveServiceHelper.save(new DynamicObject[]{history});
        // requesttask true marks the current request row, which the retry test looks up.
        // reqparam_tag holds a single user message, so a continuation's assistant message lands at
        // index 1.
        save("cvp_ie_llm_history", "iehistory", String.valueOf(history.getPkValue()), "ieplan", plan.getPkValue(), "llmtaskid", llmTaskId,
                "extractstatus", "running", "requesttask", true, "reqparam_tag", "{\"messages\":[{\"role\":\"user\",\"content\":\"提取\"}]}");
    }

    private static Map<String, String> chunk(String id, String content, String finish, String usage) {
        // Content and finish are JSON-encoded so quotes and newlines survive, and usage is
        // appended raw when given. For example, chunk("5", "ok", null, null) gives result "data:
        // {"choices":[{"delta":{"content":"ok"},"finish_reason":null}]}".
        return Map.of("id", id, "status", "running", "errorCode", "0", "result", "data: {\"choices\":[{\"delta\":{\"content\":"
                + JSON.toJSONString(content) + "},\"finish_reason\":" + JSON.toJSONString(finish) + "}]" + (usage == null ? "" : ",\"usage\":" + usage) + "}");
    }

    private void stream(Object... items) throws Throwable {
        // All items go in one call as a single JSON array argument, so one call can mix items of
        // several tasks.
        call("OcrService", "llmStreamResponseHandler", JSON.toJSONString(List.of(items)));
    }

    private void streamDone(String id, Map<String, String> chunk) throws Throwable {
        // The closing success item with "data: [DONE]" ends the stream for that id after the given
        // chunk.
        stream(chunk, Map.of("id", id, "status", "success", "errorCode", "0", "result", "data: [DONE]"));
    }

    private DynamicObject savedHistory() {
        // Reloads from the store, so assertions see what the handler saved rather than the test's
        // own history object.
        return BusinessDataServiceHelper.loadSingle(history.getPkValue(), "cvp_ie_history");
    }

    @Test
    void createTieTaskChecksFilePlanAndPagesThenMeetsLicenceRefusal(@TempDir Path dir) throws Throwable {
        System.setProperty("file_server_root", dir.toString());
        Files.writeString(dir.resolve("c.pdf"), "pdf");
        Files.writeString(dir.resolve("c.txt"), "txt");
        givenPlan();
        save("cvp_ie_mouldplan", "number", "DRAFT", "status", "A");
        // Each case is file URL, page list, plan number and expected description fragment. They
        // cover the file missing, the file type, an unknown plan, a plan with status A (reported
        // as missing too), and malformed page lists.
        String[][] cases = {{"none.pdf", "", "P1", "文件不存在"}, {"c.txt", "", "P1", "文件类型不支持"}, {"c.pdf", "", "NOPE", "方案不存在"},
                {"c.pdf", "", "DRAFT", "方案不存在"}, {"c.pdf", "3-1", "P1", "“3-1”格式不正确"}, {"c.pdf", "a", "P1", "“a”格式不正确"}};
        for (String[] c : cases) {
            JSONObject res = callJson("OcrService", "createTieTask", JSON.toJSONString(c[0]), JSON.toJSONString(c[1]), JSON.toJSONString(c[2]), "\"cvp_template\"", "\"1\"");
            assertEquals(40002, res.getIntValue("errorCode"), c[3]);
            assertTrue(res.getString("description").contains(c[3]), res.getString("description"));
        }
        // Once file, plan and pages are valid, the call reaches the 40004 refusal. So does the
        // OpenAPI variant with an empty page list, and no history row is left behind.
        assertEquals(40004, callJson("OcrService", "createTieTask", "\"c.pdf\"", "\"1,3-5\"", "\"P1\"", "\"cvp_template\"", "\"1\"").getIntValue("errorCode"));
        assertEquals(40004, callJson("OcrService", "createTieTask4OpenAPI", "\"c.pdf\"", "\"\"", "\"P1\"").getIntValue("errorCode"));
        assertEquals(0, BusinessDataServiceHelper.load("cvp_ie_history", "id", null).length);
    }

    @Test
    void planJobsAndVariableSitesMeetLicenceRefusal() throws Throwable {
        // Both extraction flags are false in this plan info.
        String planInfo = "{\"fnumber\":\"P9\",\"fname\":\"方案\",\"fbusinessconfig\":\"A\",\"fcommonextract\":\"false\",\"fusellmextract\":\"false\"}";
        // Creating plan P9, directly or through createTieTaskV2, gives 42000. Deleting it throws
        // KDBizException instead of returning an error code.
        assertEquals(42000, callJson("OcrService", "createIeMouldPlan", planInfo).getIntValue("errorCode"));
        assertEquals(42000, callJson("OcrService", "createTieTaskV2", "\"c.pdf\"", "\"\"", "\"P9\"", planInfo, "null").getIntValue("errorCode"));
        assertThrows(KDBizException.class, () -> call("OcrService", "deleteIeMouldPlan", "\"P9\""));
        // extractVariablesSite rejects an empty or non-JSON argument with 40002, while "{}" passes
        // parsing and gets 40004.
        assertEquals(40002, callJson("OcrService", "extractVariablesSite", "\"\"").getIntValue("errorCode"));
        assertEquals(40002, callJson("OcrService", "extractVariablesSite", "\"not json\"").getIntValue("errorCode"));
        assertEquals(40004, callJson("OcrService", "extractVariablesSite", "\"{}\"").getIntValue("errorCode"));
    }

    @Test
    void pageListRules() {
        TreeSet<Integer> pages = new TreeSet<>();
        // Both the ASCII comma and the full-width comma before 7 separate items, and spaces around
        // "-" are allowed. 3-5 expands to 3, 4 and 5, but 7 - L adds only 7 and Integer.MAX_VALUE,
        // which stands for L.
        CommonUtil.validAndGetInputPages(pages, "1,3-5，7 - L");
        assertEquals("[1, 3, 4, 5, 7, " + Integer.MAX_VALUE + "]", pages.toString());
        // Rejected are a reversed range, a non-number, zero, a three-part range, an empty item, L
        // at the start of a range and an empty string, each with error code "40002".
        for (String bad : new String[]{"3-1", "a", "0", "1-2-3", "1,,2", "L-2", ""}) {
            KDBizException e = assertThrows(KDBizException.class, () -> CommonUtil.validAndGetInputPages(new TreeSet<>(), bad), bad);
            assertEquals("40002", e.getErrorCode().getCode());
        }
    }

    @Test
    void modelListsAndExtractWays() throws Throwable {
        save("aicc_llmservice", "number", "TEXT", "name", "文本模型", "active", true, "servicetag", "A");
        save("aicc_llmservice", "number", "VL", "name", "视觉模型", "active", true, "servicetag", "AD");
        save("aicc_llmservice", "number", "OFF", "name", "停用模型", "active", false, "servicetag", "D");
        // DOUBAO_PRO is not saved by the test, yet it heads the llm_extract list. TEXT (tag A) and
        // VL (tag AD) follow, and the inactive OFF appears in neither list.
        assertEquals("[DOUBAO_PRO, TEXT, VL]", values(callJson("OcrService", "queryIePlanModelList", "\"llm_extract\"").getJSONObject("data").getJSONArray("LLMModel")));
        // The multi-model list holds kingdee_multi_llm and VL; TEXT, whose tag lacks D, is left
        // out.
        assertEquals("[kingdee_multi_llm, VL]", values(callJson("OcrService", "queryIePlanModelList", "\"multi_model_extract\"").getJSONObject("data").getJSONArray("mutilModel")));
        // An empty extract way and "ocr" both give 40000.
        assertEquals(40000, callJson("OcrService", "queryIePlanModelList", "\"\"").getIntValue("errorCode"));
        assertEquals(40000, callJson("OcrService", "queryIePlanModelList", "\"ocr\"").getIntValue("errorCode"));
        assertEquals("[llm_extract, multi_model_extract]", values(callJson("OcrService", "queryIePlanExtractWay").getJSONObject("data").getJSONArray("extractWay")));
    }

    private static String values(JSONArray array) {
        // Collects each element's "value" into a list string such as "[TEXT, VL]".
        return array.stream().map(o -> ((JSONObject) o).getString("value")).toList().toString();
    }

    @Test
    void finishedStreamFillsHistorySavesTokensCallsBackAndIsQueried() throws Throwable {
        List<Object> received = new ArrayList<>();
        // The callback JSON below names app biz, service Receiver and method add, and the test
        // expects the callback to add one JSON string to received.
        DispatchServiceHelper.register("biz", "Receiver", received);
        givenRunningExtraction("{\"bizCloudId\":\"c\",\"bizAppId\":\"biz\",\"bizCallBackService\":\"Receiver\",\"bizCallBackMethod\":\"add\",\"bizTaskId\":\"B1\"}");
        // The answer is split over two chunks. Text before the json fence is ignored, and "not
        // found" becomes an empty string. The final chunk's usage gives total 165, saved on the
        // aicc_task, and prompt 120, reported as prompttokens.
        stream(chunk(llmTaskId, "好的```json\n{\"非表格字段\":{\"甲方\":\"星河公司\",\"乙方\":\"not found\"},", null, null));
        streamDone(llmTaskId, chunk(llmTaskId, "\"表格 1 字段\":[{\"商品名称\":\"钢材\",\"金额\":\"1200\"},{\"商品名称\":\"水泥\"}]}\n```", "stop",
                "{\"prompt_tokens\":120,\"completion_tokens\":45,\"total_tokens\":165}"));

        // Display names are replaced by field numbers, and the table key by t1. The second table
        // row, which lacks a value for its second field, gets "" for tf2.
        String expected = "{\"cf1\":\"星河公司\",\"cf2\":\"\",\"t1\":[{\"tf1\":\"钢材\",\"tf2\":\"1200\"},{\"tf1\":\"水泥\",\"tf2\":\"\"}]}";
        assertEquals("success", savedHistory().getString("extractstatus"));
        assertEquals(expected, savedHistory().getString("extractresult_tag"));
        assertEquals(165L, BusinessDataServiceHelper.loadSingle(llmTaskId, "aicc_task").getLong("totaltokens"));
        JSONObject data = callJson("OcrService", "queryTieTaskResult", "\"T1\"").getJSONObject("data");
        assertEquals(JSON.parseObject(expected), data.getJSONObject("result"));
        assertEquals(120L, data.getJSONObject("usage").getLongValue("prompttokens"));
        assertEquals("B1", JSON.parseObject((String) received.get(0)).getJSONObject("callback").getString("bizTaskId"));

        // Both an empty and an unknown task id give 40002.
        assertEquals(40002, callJson("OcrService", "queryTieTaskResult", "\"\"").getIntValue("errorCode"));
        assertEquals(40002, callJson("OcrService", "queryTieTaskResult", "\"NOPE\"").getIntValue("errorCode"));
    }

    @Test
    void lengthFinishContinuesInANewTaskThatCompletesTheAnswer() throws Throwable {
        givenRunningExtraction(null);
        // A "length" finish makes the handler start a new aicc_task. It writes the new id into the
        // subtask and the llm history row, and its params carry the partial answer as an assistant
        // message.
        streamDone(llmTaskId, chunk(llmTaskId, "```json\n{\"甲方\":\"星河", "length", null));

        String newTaskId = savedHistory().getDynamicObjectCollection("subtaskentry").get(0).getString("llmtaskid");
        assertNotEquals(llmTaskId, newTaskId);
        // Only one cvp_ie_llm_history row exists in this test, so the unfiltered load reads that
        // row.
        assertEquals(newTaskId, BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", new QFilter[0]).getString("llmtaskid"));
        JSONObject continued = JSON.parseObject(BusinessDataServiceHelper.loadSingle(newTaskId, "aicc_task").getString("params_tag")).getJSONArray("messages").getJSONObject(1);
        assertEquals("assistant", continued.getString("role"));
        assertEquals("```json\n{\"甲方\":\"星河", continued.getString("content"));

        streamDone(newTaskId, chunk(newTaskId, "公司", "length", null));
        String thirdTaskId = savedHistory().getDynamicObjectCollection("subtaskentry").get(0).getString("llmtaskid");
        JSONArray messages = JSON.parseObject(BusinessDataServiceHelper.loadSingle(thirdTaskId, "aicc_task").getString("params_tag")).getJSONArray("messages");
        // After a second "length" finish, messages stay at two: the assistant message holds the
        // joined text instead of a third message being added.
        assertEquals(2, messages.size());
        assertEquals("```json\n{\"甲方\":\"星河公司", messages.getJSONObject(1).getString("content"));

        streamDone(thirdTaskId, chunk(thirdTaskId, "\"}\n```", "stop", null));
        // The first field is taken from the joined answer; the absent second field becomes "", and
        // the absent table becomes an empty array.
        assertEquals("{\"cf1\":\"星河公司\",\"cf2\":\"\",\"t1\":[]}", savedHistory().getString("extractresult_tag"));
    }

    @Test
    void failuresMarkHistoriesUnknownTasksChangeNothingAndConnectionResetRetries() throws Throwable {
        givenRunningExtraction(null);
        // The unknown id 999 in the same batch changes nothing, and the history stays running
        // until the error item arrives.
        stream(chunk(llmTaskId, "好", null, null), Map.of("id", "999", "status", "running", "errorCode", "0", "result", "data: {}"));
        assertEquals("running", savedHistory().getString("extractstatus"));
        stream(Map.of("id", llmTaskId, "status", "error", "errorCode", "aicc.500", "message", "模型服务不可用"));
        assertEquals("error", savedHistory().getString("extractstatus"));
        assertEquals("模型服务不可用", savedHistory().getString("progressinfo"));
        // Only one llm history row exists at this point, so the unfiltered load finds it.
        assertEquals("error", BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", new QFilter[0]).getString("extractstatus"));

        givenRunningExtraction(null);
        // A stopped answer with no JSON in it marks the history error.
        streamDone(llmTaskId, chunk(llmTaskId, "没有找到任何字段", "stop", null));
        assertEquals("error", savedHistory().getString("extractstatus"));

        givenRunningExtraction(null);
        stream(Map.of("id", llmTaskId, "status", "error", "errorCode", "aicc.100007", "message", "Connection reset"));
        // Earlier extractions left rows behind, so the current request row is found by requesttask
        // and this history's id.
        QFilter current = new QFilter("requesttask", "=", true).and(new QFilter("iehistory", "=", String.valueOf(history.getPkValue())));
        String newTaskId = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", new QFilter[]{current}).getString("llmtaskid");
        assertEquals(newTaskId, savedHistory().getDynamicObjectCollection("subtaskentry").get(0).getString("llmtaskid"));
        String prompt = JSON.parseObject(BusinessDataServiceHelper.loadSingle(newTaskId, "aicc_task").getString("params_tag"))
                .getJSONArray("messages").getJSONObject(0).getString("content");
        // The reqparam_tag prompt was just a single word, yet the retry prompt contains the plan's
        // docdescrip and a line per table field with its table name, and it ends with the
        // subtask's subdoc_tag. So the prompt is rebuilt from the plan, not copied.
        assertTrue(prompt.contains("文档描述：采购合同") && prompt.contains("- 金额；所属表格：表格 1 字段") && prompt.endsWith("甲方：星河公司"), prompt);
    }
}
