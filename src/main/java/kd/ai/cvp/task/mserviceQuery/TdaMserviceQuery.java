/*
 * Answers a comparison task query from the cvp_tda_task_history record whose taskid matches.
 */
package kd.ai.cvp.task.mserviceQuery;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Query of a document comparison task.
 */
public class TdaMserviceQuery implements MserviceQuery {
    /** 比对任务的状态与结果（差异数、变化率、总页数），无此任务时返回 null */
    @Override
    public Object query(String taskId) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle("cvp_tda_task_history", new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (task == null) {
            return null;
        }
        // The counts go into a nested result map, giving {taskId, status, originalDoc, compareDoc,
        // planName, result: {difNumber, variationRate, totalPage}}; LinkedHashMap keeps that key
        // order in the output.
        Map<String, Object> result = new LinkedHashMap<>();
        // getInt returns the counts as ints, while the variation rate stays text as stored.
        result.put("difNumber", task.getInt("billdifnumber"));
        result.put("variationRate", task.getString("variationrate"));
        result.put("totalPage", task.getInt("totalpage"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", taskId);
        data.put("status", task.getString("billstatus"));
        data.put("originalDoc", task.getString("billoriginaldoc"));
        data.put("compareDoc", task.getString("billcomparedoc"));
        data.put("planName", task.getString("planname"));
        data.put("result", result);
        return data;
    }
}
