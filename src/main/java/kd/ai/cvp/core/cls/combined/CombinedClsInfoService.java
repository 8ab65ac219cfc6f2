/*
 * Writes combined classifiers (cvp_cls_info) from request items keyed by number and reports what
 * was saved. Both write methods build every object first and throw on the first bad item, so a
 * batch is saved only when all its items pass. Both return the saved records as VOs, with the LLM
 * numbers split back into a list. LLM numbers are stored as one comma-joined string.
 */
package kd.ai.cvp.core.cls.combined;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import kd.ai.cvp.entity.classifier.CombinedClsInfo;
import kd.ai.cvp.entity.classifier.CombinedClsInfoVO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Maintains combined classifiers: create or update, set their LLMs, delete by number.
 */
public class CombinedClsInfoService {
    private static final String APPID = "ai-cvp-mservice";
    private static final String ENTITY = "cvp_cls_info";

    /** 按编码新建（已发布状态）或更新组合识别器的名称、模板与大模型 */
    public static List<CombinedClsInfoVO> createOrUpdateClsInfos(List<CombinedClsInfo> infos) {
        List<DynamicObject> objs = new ArrayList<>();
        for (CombinedClsInfo info : infos) {
            // A blank number aborts the whole batch with 40002 before anything is saved.
            if (StringUtils.isBlank(info.getNumber())) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("组合识别器编码不能为空。", "CombinedClsInfoService_1", APPID, new Object[0])));
            }
            DynamicObject obj = load(info.getNumber());
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                obj.set("number", info.getNumber());
                // New classifiers are created with status C; existing ones keep their status.
                obj.set("status", "C");
            }
            obj.set("name", info.getName());
            DynamicObjectCollection rows = obj.getDynamicObjectCollection("templateentry");
            // Templates are replaced, not merged: the entry is rebuilt from the given numbers, and
            // a null list leaves it empty.
            rows.clear();
            for (String templateNumber : info.getTemplateNumbers() == null ? List.<String>of() : info.getTemplateNumbers()) {
                DynamicObject template = BusinessDataServiceHelper.loadSingle("cvp_template", "id", new QFilter[]{new QFilter("number", "=", templateNumber)});
                // An unknown template number aborts the whole batch with 40002.
                if (template == null) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("编码为{0}的识别模板不存在。", "CombinedClsInfoService_2", APPID, new Object[]{templateNumber})));
                }
                rows.addNew().set("template", template.getPkValue());
            }
            setLlmNumbers(obj, info.getLlmNumbers());
            objs.add(obj);
        }
        return save(objs);
    }

    /** 按编码更新已有组合识别器关联的大模型，任一编码不存在时不做修改 */
    public static List<CombinedClsInfoVO> updateClsInfoLlmNumbers(List<CombinedClsInfo> infos) {
        List<DynamicObject> objs = new ArrayList<>();
        for (CombinedClsInfo info : infos) {
            DynamicObject obj = load(info.getNumber());
            if (obj == null) {
                throw new KDBizException(ResManager.loadKDString("编码为{0}的组合识别器不存在。", "CombinedClsInfoService_3", APPID, new Object[]{info.getNumber()}));
            }
            setLlmNumbers(obj, info.getLlmNumbers());
            objs.add(obj);
        }
        return save(objs);
    }

    /** 按编码删除组合识别器，返回删除的条数 */
    public static int deleteClsInfos(List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return 0;
        }
        QFilter[] filters = {new QFilter("number", "in", numbers)};
        // The matches are counted before the delete, because that count is the return value;
        // numbers with no classifier add nothing.
        int rows = BusinessDataServiceHelper.load(ENTITY, "id", filters).length;
        DeleteServiceHelper.delete(ENTITY, filters);
        return rows;
    }

    private static DynamicObject load(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,status,llmnumbers,templateentry", new QFilter[]{new QFilter("number", "=", number)});
    }

    private static void setLlmNumbers(DynamicObject obj, List<String> llmNumbers) {
        // Joins with commas, so [a, b] gives "a,b"; null stores an empty string.
        obj.set("llmnumbers", llmNumbers == null ? "" : String.join(",", llmNumbers));
    }

    private static List<CombinedClsInfoVO> save(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        return objs.stream().map(obj -> {
            CombinedClsInfoVO vo = new CombinedClsInfoVO();
            // The id is read after the save, so newly created classifiers report their id.
            vo.setId(obj.getLong("id"));
            vo.setNumber(obj.getString("number"));
            vo.setName(obj.getString("name"));
            String llmNumbers = obj.getString("llmnumbers");
            // An empty string gives an empty list; otherwise the stored comma list is split back,
            // so "a,b" gives [a, b].
            vo.setLlmNumbers(StringUtils.isEmpty(llmNumbers) ? List.of() : Arrays.asList(llmNumbers.split(",")));
            return vo;
        }).collect(Collectors.toList());
    }
}
