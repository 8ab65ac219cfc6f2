/*
 * Checks that getAllTieFields returns one entry per plan number in a comma-separated list, each
 * carrying that plan's extract fields. Common fields come from the enabled cvp_ie_extract_common
 * rows, and LLM fields come from the plan's own entry rows.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.ai.cvp.ServiceTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;

class GetAllTieFieldsTest extends ServiceTestSupport {

    @Test
    void returnsCommonAndLlmFieldsOfEachPlan() throws Throwable {
        // P1 turns on both common and LLM extraction and carries two LLM entry rows that share one
        // table.
        DynamicObject p1 = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
        p1.set("number", "P1");
        p1.set("name", "方案1");
        p1.set("commonextract", true);
        p1.set("usellmextract", true);
        for (String field : new String[]{"goods", "amount"}) {
            DynamicObject row = p1.getDynamicObjectCollection("llmentryentity").addNew();
            row.set("llmextractfield", field + "名称");
            row.set("llmextractnum", field);
            row.set("llmtabnum", "t1");
            row.set("llmtabname", "明细表");
        }
        SaveServiceHelper.save(new DynamicObject[]{p1});
        // P2 turns both kinds of extraction off, so its field list is expected to be empty.
        save("cvp_ie_mouldplan", "number", "P2", "name", "方案2", "commonextract", false, "usellmextract", false);
        // party_b is saved first but has the later createtime; the expected order below puts
        // party_a first.
        save("cvp_ie_extract_common", "extractfield", "乙方", "extractnum", "party_b", "enable", "1", "status", "C", "createtime", "2026-01-02 00:00:00");
        save("cvp_ie_extract_common", "extractfield", "甲方", "extractnum", "party_a", "enable", "1", "status", "C", "createtime", "2026-01-01 00:00:00");
        // A disabled common field, with enable "0", must not appear in any plan.
        save("cvp_ie_extract_common", "extractfield", "停用", "extractnum", "off", "enable", "0", "status", "C");

        JSONArray plans = JSON.parseArray((String) call("OcrService", "getAllTieFields", "\"P1,P2\""));

        assertEquals(2, plans.size());
        JSONObject first = plans.getJSONObject(0);
        assertEquals("P1", first.getString("planNumber"));
        JSONArray fields = first.getJSONArray("fields");
        // Common fields come first in createtime order, then the LLM fields in entry order; the
        // disabled field is absent.
        assertEquals("[party_a, party_b, goods, amount]", fields.stream().map(f -> ((JSONObject) f).getString("fnumber")).toList().toString());
        // The table flag is compared as the strings "false" and "true".
        assertEquals("false", fields.getJSONObject(0).getString("fisTableField"));
        assertEquals("true", fields.getJSONObject(2).getString("fisTableField"));
        assertEquals("t1", fields.getJSONObject(2).getString("ftableNumber"));
        assertEquals("明细表", fields.getJSONObject(3).getString("ftableName"));
        assertEquals(0, plans.getJSONObject(1).getJSONArray("fields").size());

        // "," names no plan, so the answer is an empty array; an empty string is instead rejected
        // with 40002.
        assertEquals("[]", call("OcrService", "getAllTieFields", "\",\""));
        assertEquals(40002, callJson("OcrService", "getAllTieFields", "\"\"").getIntValue("errorCode"));
    }
}
