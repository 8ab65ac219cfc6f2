/*
 * Tests the AgentFlowService business-object listing and template field mapping through the
 * launcher, the template field info of OcrTemplateFiledsServiceImpl, and, by reflection, the
 * private getBizMappedFields. Rows are built with save, relate and ocrTemplate. Most tests first
 * save user 1 with openapipermission, because without it calls return 40012. A licence refusal
 * shows as 40000 and a parameter error as 40002.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.ai.cvp.ServiceTestSupport;
import kd.ai.cvp.common.Enum.flow.TemplateTypeCodeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DataStore;

class AgentFlowServiceTest extends ServiceTestSupport {

    /**
     * The id and type are JSON-quoted here, while filter goes in as raw JSON, so callers pass "{}"
     * or "null".
     */
    private JSONObject bizList(String id, String type, String filter) throws Throwable {
        return callJson("AgentFlowService", "getBizObjList", JSON.toJSONString(id), JSON.toJSONString(type), filter);
    }

    private JSONObject fields(String id, String type) throws Throwable {
        // The last two arguments are sent as JSON null.
        return callJson("AgentFlowService", "getTemplateAndMappingFields", JSON.toJSONString(id), JSON.toJSONString(type), "null", "null");
    }

    /**
     * Saves one relation row whose multi-select field templateKey holds templateId under
     * fbasedataid, binding business object bizObj to that template.
     */
    private static void relate(String entity, String bizKey, String bizObj, String templateKey, long templateId) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(bizKey, bizObj);
        obj.getDynamicObjectCollection(templateKey).addNew().set("fbasedataid", templateId);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * With withFields false every entry stays empty, which the service answers with 42000.
     */
    private static DynamicObject ocrTemplate(String number, boolean withFields) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("cvp_template");
        t.set("number", number);
        if (withFields) {
            DynamicObject area = t.getDynamicObjectCollection("fieldentry").addNew();
            area.set("fieldname", "发票号码");
            area.set("fieldnumber", "invoiceno");
            DynamicObject table = t.getDynamicObjectCollection("tableentry").addNew();
            table.set("tablename", "明细");
            table.set("tablenumber", "items");
            DynamicObject header = table.getDynamicObjectCollection("headerentry").addNew();
            header.set("fieldname", "金额");
            header.set("fieldnumber", "amount");
        }
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t;
    }

    @Test
    void getBizObjListListsBoundObjectsOrMeetsLicence() throws Throwable {
        // The user with openapipermission lets the calls past the check that otherwise gives
        // 40012.
        save("bos_user", "id", 1L, "openapipermission", true);
        relate("cvp_template_relateconfig", "businessobject", "bos_user", "choosetemplatebase", 100L);

        // Template 100 is bound to bos_user, so listing it ends in the licence refusal naming
        // AI_CVP_EXT.
        JSONObject refused = bizList("100", "ocr_template", "{}");
        assertEquals(40000, refused.getIntValue("errorCode"));
        assertEquals("没有视觉识别服务许可:AI_CVP_EXT，请联系管理员购买视觉识别服务许可后再试。", refused.getString("description"));

        // An unbound template id returns code 0 with an empty list and the relate-config form id.
        JSONObject empty = bizList("101", "ocr_template", "{}");
        assertEquals(0, empty.getIntValue("errorCode"));
        assertEquals("cvp_template_relateconfig", empty.getJSONObject("data").getString("newFormId"));
        assertEquals(0, empty.getJSONObject("data").getJSONArray("list").size());
    }

    @Test
    void getTemplateAndMappingFieldsBuildsTemplateFieldsThenMeetsLicence() throws Throwable {
        save("bos_user", "id", 1L, "openapipermission", true);
        DynamicObject t = ocrTemplate("T1", true);

        // getTemplateAndMappingFields answers with code/message rather than errorCode/description.
        JSONObject refused = fields(t.getPkValue().toString(), "ocr_template");
        assertEquals(40000, refused.getIntValue("code"));
        assertEquals("没有视觉识别服务许可相关模板使用许可，请联系管理员购买视觉识别服务许可后再试。", refused.getString("message"));

        // Called directly rather than through the launcher; for the same template it returns
        // errorCode "0" and a tree mirroring fieldentry and tableentry/headerentry.
        JSONObject info = JSON.parseObject(new OcrTemplateFiledsServiceImpl().getFiledInfoByNumber("cvp_template", "T1"));
        assertEquals("0", info.getString("errorCode"));
        // Each recognition field maps fieldname/fieldnumber to desc/filed, and each table gives
        // tableInfo plus its tableHeader list.
        assertEquals(JSON.parse("{\"recognitionAreaFiled\":[{\"desc\":\"发票号码\",\"filed\":\"invoiceno\"}],\"tableFiled\":[{\"tableInfo\":"
                + "{\"desc\":\"明细\",\"filed\":\"items\"},\"tableHeader\":[{\"desc\":\"金额\",\"filed\":\"amount\"}]}]}"), info.getJSONObject("data"));
    }

    @Test
    void templateWithoutFieldsIsABusinessErrorAndIePlanMeetsItsLicence() throws Throwable {
        save("bos_user", "id", 1L, "openapipermission", true);
        DynamicObject bare = ocrTemplate("T0", false);
        // A template without fields gives 42000, and an unknown number in the direct call gives
        // 40002.
        assertEquals(42000, fields(bare.getPkValue().toString(), "ocr_template").getIntValue("code"));
        assertEquals(40002, JSON.parseObject(new OcrTemplateFiledsServiceImpl().getFiledInfoByNumber("cvp_template", "none")).getIntValue("errorCode"));

        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
        plan.set("number", "P1");
        // A plan using LLM extraction with one llmentryentity row is expected to get as far as the
        // licence refusal.
        plan.set("usellmextract", true);
        DynamicObject row = plan.getDynamicObjectCollection("llmentryentity").addNew();
        row.set("llmextractfield", "金额");
        row.set("llmextractnum", "amount");
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // The type is upper case here and lower case in other calls; both forms are accepted.
        JSONObject refused = fields(plan.getPkValue().toString(), "IE_PLAN");
        assertEquals(40000, refused.getIntValue("code"));
        assertTrue(refused.getString("message").contains("AI_CVP_EXT"));
    }

    @Test
    void rejectsMissingOrWrongParametersAndUsersWithoutPermission() throws Throwable {
        // An empty id gives 40002 even before any user exists, while a valid id with no permitted
        // user gives 40012.
        assertEquals(40002, bizList("", "ocr_template", "null").getIntValue("errorCode"));
        assertEquals(40012, bizList("1", "ocr_template", "null").getIntValue("errorCode"));
        assertEquals(40012, fields("1", "ie_plan").getIntValue("code"));
        save("bos_user", "id", 1L, "openapipermission", true);
        // Once the user exists, a non-numeric id, an unknown type such as pdf, and an empty type
        // each give 40002.
        JSONObject badId = bizList("abc", "ie_plan", "null");
        assertEquals(40002, badId.getIntValue("errorCode"));
        assertEquals("templateId参数类型错误", badId.getString("description"));
        assertEquals(40002, bizList("1", "pdf", "null").getIntValue("errorCode"));
        assertEquals(40002, fields("1", "").getIntValue("code"));
        assertEquals(40002, fields("1", "pdf").getIntValue("code"));
    }

    @Test
    void bizFiltersMatchTemplateAndNameAndNumberTogether() throws Throwable {
        save("bos_user", "id", 1L, "openapipermission", true);
        // Template 100 is bound to cvp_tda_plan and 200 to bos_user, while 300 has no binding.
        relate("cvp_ie_relateconfig", "businessobj", "cvp_tda_plan", "mulieplan", 100L);
        relate("cvp_ie_relateconfig", "businessobj", "bos_user", "mulieplan", 200L);

        // Here 40000 means a bound object survived the filter and met the licence check, while 0
        // means nothing matched and an empty list came back.
        assertEquals(40000, bizList("100", "ie_plan", "null").getIntValue("errorCode"));
        assertEquals(0, bizList("300", "ie_plan", "null").getIntValue("errorCode"));
        // bizName matches on the object name: 比对 still matches 100's object, while 用户 filters it
        // out.
        assertEquals(40000, bizList("100", "ie_plan", "{\"bizName\":\"比对\"}").getIntValue("errorCode"));
        assertEquals(0, bizList("100", "ie_plan", "{\"bizName\":\"用户\"}").getIntValue("errorCode"));
        // bizNumber matches on the object number, and an empty bizName adds no condition; a
        // matching name with a non-matching number gives an empty result, so the filters combine
        // with AND.
        assertEquals(40000, bizList("200", "ie_plan", "{\"bizNumber\":\"bos_\",\"bizName\":\"\"}").getIntValue("errorCode"));
        assertEquals(0, bizList("200", "ie_plan", "{\"bizNumber\":\"cvp\"}").getIntValue("errorCode"));
        assertEquals(0, bizList("200", "ie_plan", "{\"bizName\":\"用户\",\"bizNumber\":\"cvp\"}").getIntValue("errorCode"));
    }

    @Test
    void mappedBusinessFieldsFormEntryAndBaseDataTrees(@TempDir Path dir) throws Exception {
        // Relate config for template 9, where each value entry maps an arbitrary key to a dotted
        // field path: a plain field, ref subfields, an entry field, a ref inside an entry and the
        // unknown path nosuch.
        String config = "{\"9\":{\"value\":[{\"a\":\"billno\",\"b\":\"customer.number\"},{\"c\":\"customer.name\",\"d\":\"entry.qty\"},"
                + "{\"e\":\"entry.material.number\",\"f\":\"nosuch\",\"g\":\"entry.material.name\"}]}}";
        Path data = dir.resolve("data.json");
        // The metadata defines biz_order with a plain field, a ref to bos_user and an entry
        // holding qty and a ref; row 5 of cvp_ie_relateconfig stores the config as a JSON string.
        Files.writeString(data, "{\"entityTypes\":{\"biz_order\":{\"name\":\"订单\",\"appId\":\"scm\",\"properties\":{"
                + "\"billno\":{\"name\":\"单据编号\"},\"customer\":{\"name\":\"客户\",\"type\":\"ref\",\"ref\":\"bos_user\"},"
                + "\"entry\":{\"name\":\"明细\",\"type\":\"entry\",\"properties\":{\"qty\":{\"name\":\"数量\"},"
                + "\"material\":{\"name\":\"物料\",\"type\":\"ref\",\"ref\":\"bos_user\"}}}}}},"
                + "\"data\":{\"cvp_ie_relateconfig\":[{\"id\":5,\"relateconfig\":" + JSON.toJSONString(config) + "}]}}");
        DataStore.load(data);

        // getBizMappedFields is private, so it is reached by reflection with the template type,
        // template id, business object and config row id.
        Method m = AgentFlowServiceImpl.class.getDeclaredMethod("getBizMappedFields", TemplateTypeCodeEnum.class, String.class, String.class, String.class);
        m.setAccessible(true);
        Map<?, ?> out = (Map<?, ?>) m.invoke(new AgentFlowServiceImpl(), TemplateTypeCodeEnum.IE_PLAN, "9", "biz_order", "5");
        JSONObject biz = JSON.parseObject(JSON.toJSONString(out)).getJSONObject("biz_order");
        assertEquals("scm", biz.getString("bizAppId"));
        assertEquals("insert", biz.getString("dataUpdateType"));
        JSONObject f = biz.getJSONObject("data");
        // nosuch is dropped, and the paths collapse to their top-level fields billno, customer and
        // entry.
        assertEquals("[billno, customer, entry]", f.keySet().stream().sorted().toList().toString());
        assertEquals(JSON.parse("{\"dataType\":\"common\",\"keyName\":\"单据编号\",\"type\":\"string\",\"value\":\"\"}"), f.getJSONObject("billno"));
        JSONObject customer = f.getJSONObject("customer");
        // A ref field becomes dataType base with an object value keyed by the referenced subfields
        // number and name, labelled 编码 and 名称.
        assertEquals("客户/base/object", customer.getString("keyName") + "/" + customer.getString("dataType") + "/" + customer.getString("type"));
        assertEquals("名称", customer.getJSONObject("value").getJSONObject("name").getString("keyName"));
        assertEquals("编码", customer.getJSONObject("value").getJSONObject("number").getString("keyName"));
        JSONObject entry = f.getJSONObject("entry");
        // An entry becomes an array holding one row object whose keys are the mapped subfields qty
        // and material.
        assertEquals("明细/entry/array", entry.getString("keyName") + "/" + entry.getString("dataType") + "/" + entry.getString("type"));
        assertEquals(1, entry.getJSONArray("value").size());
        JSONObject row = entry.getJSONArray("value").getJSONObject(0);
        assertEquals("数量", row.getJSONObject("qty").getString("keyName"));
        JSONObject material = row.getJSONObject("material");
        assertEquals("物料/base", material.getString("keyName") + "/" + material.getString("dataType"));
        assertEquals("编码", material.getJSONObject("value").getJSONObject("number").getString("keyName"));
        assertEquals("名称", material.getJSONObject("value").getJSONObject("name").getString("keyName"));
    }
}
