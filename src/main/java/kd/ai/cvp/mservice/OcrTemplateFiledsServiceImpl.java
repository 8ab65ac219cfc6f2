/*
 * Builds a JSON description of a recognition template's fields. The template is loaded by number
 * from the entity the caller names, and the filed helper turns its entry rows into desc and filed
 * pairs. The lists are then wrapped in an AlgoResultData success or error and serialized with
 * fastjson.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Field information of a recognition template (recognition area fields and table fields) as JSON.
 */
public class OcrTemplateFiledsServiceImpl {
    /**
     * The template's fields from its entries: fieldentry rows (fieldname, fieldnumber) as recognitionAreaFiled,
     * tableentry rows (tablename, tablenumber) with their headerentry rows as tableFiled.
     */
    public String getFiledInfoByNumber(String entity, String number) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
        // A number with no template gives error 40002 instead of an exception.
        if (template == null) {
            return JSON.toJSONString(AlgoResultData.error(40002, ResManager.loadKDString("模板不存在。", "OcrTemplateFiledsServiceImpl_0", "ai-cvp-mservice", new Object[0])));
        }
        List<JSONObject> areaFields = new ArrayList<>();
        for (DynamicObject row : template.getDynamicObjectCollection("fieldentry")) {
            areaFields.add(filed(row.getString("fieldname"), row.getString("fieldnumber")));
        }
        List<JSONObject> tableFields = new ArrayList<>();
        for (DynamicObject table : template.getDynamicObjectCollection("tableentry")) {
            List<JSONObject> header = new ArrayList<>();
            for (DynamicObject row : table.getDynamicObjectCollection("headerentry")) {
                header.add(filed(row.getString("fieldname"), row.getString("fieldnumber")));
            }
            // The table itself is described by the same desc and filed pair as its columns, for
            // example tableInfo {desc: Items, filed: items}, with tableHeader listing each header
            // row.
            tableFields.add(new JSONObject().fluentPut("tableInfo", filed(table.getString("tablename"), table.getString("tablenumber")))
                    .fluentPut("tableHeader", header));
        }
        // Error 42000 is returned only when both lists are empty; a single table without header
        // rows still counts as configured.
        if (areaFields.isEmpty() && tableFields.isEmpty()) {
            return JSON.toJSONString(AlgoResultData.error(42000, ResManager.loadKDString("模板没有配置字段。", "OcrTemplateFiledsServiceImpl_1", "ai-cvp-mservice", new Object[0])));
        }
        return JSON.toJSONString(AlgoResultData.success(new JSONObject().fluentPut("recognitionAreaFiled", areaFields).fluentPut("tableFiled", tableFields)));
    }

    /**
     * Every field, table or column becomes an object with the keys desc, taken from its name
     * column, and filed, taken from its number column.
     */
    private static JSONObject filed(String desc, String filed) {
        return new JSONObject().fluentPut("desc", desc).fluentPut("filed", filed);
    }
}
