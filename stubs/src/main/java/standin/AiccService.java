// Stand-in for the AI capability centre ("aicc"): lists the LLM services held in the data and
// records model tasks. It writes no model text.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AiccService {
    public List<Map<String, Object>> getLlmList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("aicc_llmservice", "number,name,active,servicetag", new QFilter[0])) {
            Map<String, Object> map = new HashMap<>();
            map.put("number", row.getString("number"));
            map.put("name", row.getString("name"));
            map.put("active", row.getBoolean("active"));
            map.put("servicetag", row.getString("servicetag"));
            list.add(map);
        }
        return list;
    }

    public Map<String, String> asyncService(Map<String, String> callback, String serviceNumber, String params) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("aicc_task");
        task.set("servicenumber", serviceNumber);
        task.set("params_tag", params);
        task.set("callback_tag", JSON.toJSONString(callback));
        task.set("status", "running");
        DynamicObject saved = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{task})[0];
        Map<String, String> result = new HashMap<>();
        result.put("errorCode", "0");
        result.put("id", String.valueOf(saved.getPkValue()));
        return result;
    }
}
