/*
 * Drives the classifier service through its public calls and checks state in DataStore afterwards.
 * Covered are single-file parameter checks, multi-file classify tasks and their queries, and
 * upkeep of classifier records. It also covers the LLM stream callbacks that fill in each file's
 * result and the complex-extraction callback that records an error and calls the registered caller
 * back. Each test saves the classifier or history rows it needs through save or SaveServiceHelper
 * before calling the service.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.ai.cvp.ServiceTestSupport;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DataStore;

class OcrClassifierServiceTest extends ServiceTestSupport {
    private static final String SERVICE = "OcrClassifierService";

    /**
     * Saves a classifier with the given number and status and returns its primary key, which
     * singleClassify takes as classifierId.
     */
    private long classifier(String number, String status) {
        return (Long) save("cvp_cls_info", "number", number, "name", number + "名", "status", status).getPkValue();
    }

    /**
     * Arguments go in the order businessObject, classifierId, fileName, fileType, fileSize, a
     * fixed file path, storageType; strings are JSON-encoded and numbers passed as plain text.
     */
    private JSONObject classify(long clsId, String name, String type, long size, String storage) throws Throwable {
        return callJson(SERVICE, "singleClassify", "\"cvp_template\"", String.valueOf(clsId), JSON.toJSONString(name), JSON.toJSONString(type),
                String.valueOf(size), "\"/a/x.pdf\"", JSON.toJSONString(storage));
    }

    private JSONObject query(String taskId) throws Throwable {
        // queryClassifyResult returns a Map rather than JSON text, so it is wrapped to read fields
        // the same way.
        return new JSONObject((Map<String, Object>) call(SERVICE, "queryClassifyResult", JSON.toJSONString(taskId)));
    }

    @Test
    void singleClassifyChecksParamsThenMeetsLicenceRefusal() throws Throwable {
        long id = classifier("C1", "C");
        // Each call below breaks one parameter and expects that parameter's own message.
        assertEquals("参数:fileName 文件名 为空 ", classify(id, "", "pdf", 100, "att").getString("description"));
        assertEquals("参数:fileType 文件类型参数有误,可支持的类型：jpg,jpeg,png,pdf", classify(id, "a.gif", "gif", 100, "att").getString("description"));
        // 11L << 20 is 11 MiB, above the 10 MB PDF limit; 9L << 20 below is 9 MiB, above the 8 MB
        // image limit.
        assertEquals("参数:fileSize 文件超出限制，pdf文单页大小<=10m ", classify(id, "a.pdf", "pdf", 11L << 20, "att").getString("description"));
        assertEquals("参数:fileSize 文件超出限制，图片单张<=8m ", classify(id, "a.png", "png", 9L << 20, "att").getString("description"));
        JSONObject noObject = callJson(SERVICE, "singleClassify", "\"\"", String.valueOf(id), "\"a.pdf\"", "\"pdf\"", "100", "\"/a/x.pdf\"", "\"att\"");
        assertEquals("40002|参数:businessObject 业务对象标识 为空 ", noObject.getString("errorCode") + "|" + noObject.getString("description"));
        assertEquals("参数:storageType 文件存储类型参数有误，支持：att:附件服务器存储; img:图片服务器存储", classify(id, "a.pdf", "pdf", 100, "ftp").getString("description"));
        // An unknown classifier with several other bad parameters reports the missing classifier,
        // so that check comes before the others.
        JSONObject unknown = classify(999, "", "gif", 100, "ftp");
        assertEquals("40002", unknown.getString("errorCode"));
        assertEquals("参数:classifierId 选择的组合组合识别器不存在，请检查是否被删除 ", unknown.getString("description"));
        // Seven calls were rejected, and each left one invoke record.
        assertEquals(7, DataStore.query("cvp_api_invoke_info", null).size());

        JSONObject refused = classify(id, "a.pdf", "pdf", 100, "att");
        assertEquals("您没有相关视觉识别服务许可，无法使用本功能。", refused.getString("description"));
        // The licence refusal adds no invoke record; the count stays at seven.
        assertEquals(7, DataStore.query("cvp_api_invoke_info", null).size());
    }

    @Test
    void classifyTaskSortsFilesAndReportsEachResult(@TempDir Path dir) throws Throwable {
        System.setProperty("file_server_root", dir.toString());
        Files.createDirectories(dir.resolve("inv"));
        Files.write(dir.resolve("inv/a.pdf"), new byte[]{1, 2});
        // The second file comes from the temp file cache instead of the file server, given as the
        // URL saveAsUrl returns.
        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("b.png", new byte[]{3}, 60);
        classifier("C1", "C");

        // The list holds an existing attachment, a blank entry, a temp-cache file and a missing
        // attachment. Only three results come back, so the blank entry is dropped.
        JSONObject created = callJson(SERVICE, "createClassifyFilesTask", "\"C1\"", "\"\"", "\"\"", JSON.toJSONString(new String[]{"/inv/a.pdf", " ", temp, "/inv/none.pdf"}));
        assertEquals(0, created.getIntValue("errorCode"));
        JSONObject result = query(created.getString("data"));
        assertEquals("0", result.getString("errorCode"));
        JSONObject vo = JSON.parseObject(result.getString("data"));
        assertEquals("complete", vo.getString("status"));
        JSONArray files = vo.getJSONArray("files");
        assertEquals(3, files.size());
        // Results keep the input order; the missing file has no name but keeps its URL as fileId.
        assertEquals("[a.pdf, b.png, null]", files.stream().map(f -> ((JSONObject) f).getString("fileName")).toList().toString());
        assertEquals("40004|您没有相关视觉识别服务许可，无法使用本功能。", line(files.getJSONObject(0)));
        assertEquals("40004|您没有相关视觉识别服务许可，无法使用本功能。", line(files.getJSONObject(1)));
        assertEquals("40002|文件不存在或已过期，请检查文件地址。", line(files.getJSONObject(2)));
        assertEquals("/inv/none.pdf", files.getJSONObject(2).getString("fileId"));

        // A task whose only file is missing still ends as complete.
        JSONObject missingOnly = callJson(SERVICE, "classifyFilesForOpenApi", "\"C1\"", "[\"/inv/none.pdf\"]");
        assertEquals("complete", JSON.parseObject(query(missingOnly.getString("data")).getString("data")).getString("status"));
        // A list holding just an empty string counts as missing required parameters.
        assertEquals("必要参数为空，请检查后再试。", callJson(SERVICE, "createClassifyFilesTask", "\"C1\"", "\"\"", "\"\"", "[\"\"]").getString("description"));
    }

    /**
     * Joins errorCode and progress with "|" so one assertion checks both.
     */
    private static String line(JSONObject file) {
        return file.getString("errorCode") + "|" + file.getString("progress");
    }

    @Test
    void classifyTaskRejectsMissingClassifierOrBillAndQueryRejectsBadIds() throws Throwable {
        // A classifier with status "A" is reported the same way as one that does not exist.
        classifier("C2", "A");
        assertEquals("编码为C9的组合识别器不存在或未发布。", callJson(SERVICE, "createClassifyFilesTask", "\"C9\"", "\"\"", "\"\"", "[\"x\"]").getString("description"));
        assertEquals("编码为C2的组合识别器不存在或未发布。", callJson(SERVICE, "createClassifyFilesTask", "\"C2\"", "\"\"", "\"\"", "[\"x\"]").getString("description"));
        classifier("C1", "C");
        // A business object and bill id that match nothing fail with 40000.
        assertEquals(40000, callJson(SERVICE, "createClassifyFilesTask", "\"C1\"", "\"cvp_template\"", "\"777\"", "[\"x\"]").getIntValue("errorCode"));

        // An empty id, a non-numeric id and an unknown numeric id get 40002, a parameter error and
        // "task does not exist" in turn.
        assertEquals("40002", query("").getString("errorCode"));
        assertEquals("参数错误，请传递正确的组合识别器任务id", query("abc").getString("errorMsg"));
        JSONObject unknown = query("123456");
        assertEquals("40000", unknown.getString("errorCode"));
        assertEquals("任务不存在，请核实后再试。", unknown.getString("errorMsg"));
    }

    @Test
    void classifierUpkeep() throws Throwable {
        // No classifier exists yet, so this update fails with KDBizException. The argument is
        // JSON-encoded twice, as a string holding array text.
        assertThrows(KDBizException.class, () -> call(SERVICE, "updateClassifierInfos", JSON.toJSONString("[{\"number\":\"C1\"}]")));
        classifier("C1", "C");
        classifier("C2", "C");
        classifier("C3", "C");

        // The llmNumbers array is stored as the comma-joined text "m1,m2" and returned as a JSON
        // array.
        JSONObject updated = callJson(SERVICE, "updateClassifierInfoLlms", JSON.toJSONString("[{\"number\":\"C1\",\"llmNumbers\":[\"m1\",\"m2\"]}]"));
        assertEquals("[\"m1\",\"m2\"]", updated.getJSONArray("data").getJSONObject(0).getString("llmNumbers"));
        assertEquals("m1,m2", DataStore.query("cvp_cls_info", null).get(0).getString("llmnumbers"));
        // The batch names C2 and then the unknown C9. The call fails on C9, and C2's llmnumbers
        // stays null, so the valid entry is not written.
        JSONObject unknown = callJson(SERVICE, "updateClassifierInfoLlms", JSON.toJSONString("[{\"number\":\"C2\",\"llmNumbers\":[\"m3\"]},{\"number\":\"C9\"}]"));
        assertEquals(40000, unknown.getIntValue("errorCode"));
        assertEquals("编码为C9的组合识别器不存在。", unknown.getString("description"));
        assertNull(DataStore.query("cvp_cls_info", null).get(1).getString("llmnumbers"));

        // C9 matches nothing, so two rows are deleted and only C3 remains.
        assertEquals("succeed delete 2 row(s)", callJson(SERVICE, "deleteClassifierInfos", JSON.toJSONString("[\"C1\",\"C2\",\"C9\"]")).getString("data"));
        assertEquals(1, DataStore.query("cvp_cls_info", null).size());
    }

    @Test
    void llmAnswersCompleteTheirFiles() throws Throwable {
        // A running history with four running file entries, each tied to one LLM task id.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cvp_cls_history");
        task.set("status", "running");
        for (String llmTaskId : new String[]{"901", "902", "903", "904"}) {
            DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
            row.set("status", "running");
            row.set("llmtaskid", llmTaskId);
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
        // One streamed chunk, with %s as the content delta.
        String chunk = "data: {\"choices\":[{\"delta\":{\"content\":\"%s\"}}]}";
        // Task 901 gets " T" and "1 " and then [DONE], ending with template number T1. Task 902
        // fails with a code and message. Task 903 gets a chunk that is not valid JSON. Id 999
        // matches no entry and is not expected to throw.
        call(SERVICE, "llmResponseHandlerForCls", JSON.toJSONString(new Object[]{
                Map.of("id", "901", "status", "running", "result", String.format(chunk, " T"), "errorCode", "0"),
                Map.of("id", "901", "status", "running", "result", String.format(chunk, "1 "), "errorCode", "0"),
                Map.of("id", "902", "status", "failed", "errorCode", "aicc.100002", "message", "模型不可用"),
                Map.of("id", "903", "status", "running", "result", "data: {oops", "errorCode", "0"),
                Map.of("id", "901", "status", "success", "result", "data: [DONE]", "errorCode", "0"),
                Map.of("id", "999", "status", "success", "errorCode", "0")}));
        JSONObject vo = JSON.parseObject(query(String.valueOf(task.getPkValue())).getString("data"));
        // The task stays running while entry 904 has had no answer.
        assertEquals("running", vo.getString("status"));
        JSONArray files = vo.getJSONArray("files");
        assertEquals("success|T1", files.getJSONObject(0).getString("status") + "|" + files.getJSONObject(0).getString("templateNumber"));
        assertEquals("error|aicc.100002|模型不可用", files.getJSONObject(1).getString("status") + "|" + line(files.getJSONObject(1)));
        assertEquals("40000", files.getJSONObject(2).getString("errorCode"));

        // [DONE] with no content before it finishes 904 with the unknown-callback error, and with
        // every entry answered the task becomes complete.
        call(SERVICE, "llmResponseHandlerForCls", JSON.toJSONString(new Object[]{Map.of("id", "904", "status", "running", "result", "data: [DONE]", "errorCode", "0")}));
        vo = JSON.parseObject(query(String.valueOf(task.getPkValue())).getString("data"));
        assertEquals("complete", vo.getString("status"));
        assertEquals("40000|未知回调信息,请检查。", line(vo.getJSONArray("files").getJSONObject(3)));
    }

    @Test
    void complexTieCallBackRecordsErrorOnTaskAndCallsTheCallerBack() throws Throwable {
        // The list is registered as the callee for app "biz" and service "Receiver", which the
        // callback_tag below names with method add.
        List<Object> received = new ArrayList<>();
        DispatchServiceHelper.register("biz", "Receiver", received);
        save("cvp_ctie_history", "taskid", "t-1", "extractstatus", "running",
                "callback_tag", "{\"bizCloudId\":\"c\",\"bizAppId\":\"biz\",\"bizCallBackService\":\"Receiver\",\"bizCallBackMethod\":\"add\"}");
        // An error callback with a message stores both the error status and that message on the
        // history row.
        call(SERVICE, "complexTieCallBack", JSON.toJSONString("{\"taskId\":\"t-1\",\"status\":\"error\",\"message\":\"文件解析失败\"}"));
        DynamicObject task = DataStore.query("cvp_ctie_history", null).get(0);
        assertEquals("error|文件解析失败", task.getString("extractstatus") + "|" + task.getString("progressinfo"));
        // After the two error callbacks the receiver holds exactly one entry, a JSON string whose
        // status is error.
        call(SERVICE, "complexTieCallBack", JSON.toJSONString("{\"taskId\":\"t-1\",\"status\":\"error\"}"));
        assertEquals(1, received.size());
        assertEquals("error", JSON.parseObject((String) received.get(0)).getString("status"));
        // A callback for a task id with no history row throws KDBizException.
        assertThrows(KDBizException.class, () -> call(SERVICE, "complexTieCallBack", JSON.toJSONString("{\"taskId\":\"t-2\",\"status\":\"success\"}")));
    }
}
