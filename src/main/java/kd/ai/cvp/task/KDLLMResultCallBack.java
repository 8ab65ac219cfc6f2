/*
 * Merges one LLM extraction answer into the information extraction history that owns it.
 * doAfterHandler parses the answer with parseAnswer, cleans each value with valueOf, and maps it
 * to the field number the plan defines, then saves both histories. Several LLM subtasks can feed
 * one extraction history, so results accumulate in its extractresult_tag. The history is closed
 * only when no running request subtask is left.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Post-processing of a finished LLM extraction result into its extraction histories.
 */
public class KDLLMResultCallBack {
    /**
     * Key under which the answer may group the non-table fields; when it is absent, the answer's
     * top level holds them.
     */
    private static final String COMMON_FIELDS = "非表格字段";
    private static final String NOT_FOUND = "not found";

    /**
     * 解析大模型回答（```json 代码块中的 json）：非表格字段按字段编码、表格按表格编码（每行按字段编码）并入提取历史的
     * extractresult_tag，"not found" 记为空串。子任务全部完成后提取历史记为成功、确认许可次数并回调业务方。
     */
    public static void doAfterHandler(String result, DynamicObject llmHistory, DynamicObject ieHistory) {
        JSONObject answer = parseAnswer(result);
        String saved = ieHistory.getString("extractresult_tag");
        // An empty history starts as an ordered object, and a saved one is parsed with
        // OrderedField, so field numbers keep their order across merges.
        JSONObject extracted = StringUtils.isEmpty(saved) ? new JSONObject(true) : JSON.parseObject(saved, Feature.OrderedField);
        JSONObject common = answer.containsKey(COMMON_FIELDS) ? answer.getJSONObject(COMMON_FIELDS) : answer;
        Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
        for (DynamicObject field : llmHistory.getDynamicObject("ieplan").getDynamicObjectCollection("llmentryentity")) {
            String tabNum = field.getString("llmtabnum");
            if (StringUtils.isNotEmpty(tabNum)) {
                tables.computeIfAbsent(tabNum, k -> new ArrayList<>()).add(field);
                continue;
            }
            String number = field.getString("llmextractnum");
            String value = valueOf(common.get(field.getString("llmextractfield")));
            // A value is written when the number is new or the value isn't empty, so an empty
            // answer never erases what an earlier subtask found: a saved amt of 100 followed by a
            // not found answer keeps 100.
            if (!extracted.containsKey(number) || !value.isEmpty()) {
                extracted.put(number, value);
            }
        }
        tables.forEach((tabNum, fields) -> {
            // Rows are appended to those already saved, so the rows of one table from several
            // subtasks are concatenated.
            JSONArray rows = extracted.containsKey(tabNum) ? extracted.getJSONArray(tabNum) : new JSONArray();
            // Table rows are looked up by the name of the table's first field; a missing table
            // leaves the saved rows unchanged, or stores an empty array if there were none.
            JSONArray answerRows = answer.getJSONArray(fields.get(0).getString("llmtabname"));
            for (int i = 0; answerRows != null && i < answerRows.size(); i++) {
                JSONObject answerRow = answerRows.getJSONObject(i);
                JSONObject row = new JSONObject(true);
                fields.forEach(field -> row.put(field.getString("llmextractnum"), valueOf(answerRow.get(field.getString("llmextractfield")))));
                rows.add(row);
            }
            extracted.put(tabNum, rows);
        });
        llmHistory.set("llmresult_tag", result);
        llmHistory.set("llmresultreal_tag", answer.toJSONString());
        llmHistory.set("extractstatus", "success");
        llmHistory.set("modifytime", new Date());
        SaveServiceHelper.update(new DynamicObject[]{llmHistory});

        ieHistory.set("extractresult_tag", extracted.toJSONString());
        // The LLM history was saved as success just above, so it no longer matches this running
        // filter; only other request subtasks can keep the extraction history open.
        QFilter running = new QFilter("iehistory", "=", String.valueOf(ieHistory.getPkValue()))
                .and(new QFilter("extractstatus", "=", "running")).and(new QFilter("requesttask", "=", Boolean.TRUE));
        boolean finished = BusinessDataServiceHelper.load("cvp_ie_llm_history", "id", new QFilter[]{running}).length == 0;
        if (finished) {
            ieHistory.set("extractstatus", "success");
            ieHistory.set("progressinfo", ResManager.loadKDString("提取完成。", "KDLLMResultCallBack_0", "ai-cvp-mservice", new Object[0]));
            if (!ieHistory.getBoolean("istest")) {
                LicenseUtils.ensureCallNumToAlgoAsync(true, "AI_CVP_EXT", ieHistory.getString("taskid"), SourceTypeEnum.INFOEXTRACT);
            }
        }
        // Saved whether or not all subtasks have finished, so partial results are visible while
        // other subtasks run; the caller is called back only after this save.
        SaveServiceHelper.update(new DynamicObject[]{ieHistory});
        if (finished) {
            CommonUtil.doCallBack(ieHistory);
        }
    }

    /** 取回答中 ```json 代码块（没有代码块时取整个回答）里第一个 { 到最后一个 } 的 json */
    private static JSONObject parseAnswer(String result) {
        String text = result == null ? "" : result;
        int fence = text.indexOf("```json");
        if (fence >= 0) {
            text = text.substring(fence + "```json".length());
            int end = text.indexOf("```");
            // A fence with no closing fence keeps everything after it, e.g. text```json {"a":1}
            // yields {"a":1}.
            text = end >= 0 ? text.substring(0, end) : text;
        }
        int start = text.indexOf('{');
        int stop = text.lastIndexOf('}');
        if (start < 0 || stop < start) {
            // Thrown before anything is saved, so neither history changes when the answer holds no
            // JSON.
            throw new KDBizException(new ErrorCode("405001", ResManager.loadKDString("大模型返回结果中没有json格式的提取结果，请检查。", "KDLLMResultCallBack_1",
                    "ai-cvp-mservice", new Object[0])));
        }
        return JSON.parseObject(text.substring(start, stop + 1));
    }

    private static String valueOf(Object value) {
        // Null and not found, in any letter case and with surrounding spaces such as ' Not Found
        // ', both become the empty string.
        return value == null || NOT_FOUND.equalsIgnoreCase(value.toString().trim()) ? "" : value.toString();
    }
}
