/*
 * Serves two open-interface calls around recognition templates and extraction plans. One lists the
 * business objects linked to a given template, and the other describes the template's extracted
 * fields next to the business-object fields mapped to them. Each public method validates its
 * arguments, checks API permission and licenses, and then hands off to private helpers. The
 * helpers query records through BusinessDataServiceHelper and build nested FieldVO maps. Every
 * failure inside the try blocks becomes a numeric code in a JSON response. Field maps share one
 * shape throughout: COMMON string leaves with an empty value, ENTRY arrays holding a single row
 * map, and BASE objects holding a sub-field map.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.ai.cvp.common.Enum.flow.TemplateTypeCodeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.agentflow.BizObjFieldVO;
import kd.ai.cvp.entity.agentflow.Enum.DataTypeEnum;
import kd.ai.cvp.entity.agentflow.Enum.DataUpdateTypeEnum;
import kd.ai.cvp.entity.agentflow.Enum.FieldTypeEnum;
import kd.ai.cvp.entity.agentflow.FieldVO;
import kd.ai.cvp.entity.agentflow.Output;
import kd.ai.cvp.entity.agentflow.TemplateFieldVO;
import kd.ai.cvp.entity.ie.MserviceRetCoreVO;
import kd.ai.cvp.entity.ie.MserviceRetVO;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The only field is the logger, so each call builds its own result maps and no request state is
 * kept between calls.
 */
public class AgentFlowServiceImpl implements AgentFlowService{

    private Log logger = LogFactory.getLog(AgentFlowServiceImpl.class);

    /**
     * 开放接口获取业务对象列表
     *
     * @param templateId   模板ID
     * @param templateType 模板类型
     * @param filterParams 筛选字段map object
     */
    @Override
    public String getBizObjList(String templateId, String templateType, Map<String, String> filterParams) {
        // Assigned on every path (success, business error or any other exception), so the
        // serialization at the end always has a value.
        AlgoResultData resultData;
        // A random id per call is logged with the parameters and returned inside AlgoResultData,
        // so one response can be matched to its log lines.
        String traceId = UUID.randomUUID().toString();
        logger.info("param:{},keycode:{},traceId:{}", templateId, templateType, traceId);
        // All validation failures below are thrown as KDBizException inside this try, so the
        // caller gets an error payload instead of an exception.
        try {
            //模板ID empty
            if (StringUtils.isEmpty(templateId) || StringUtils.isEmpty(templateType)) {
                // The blank-argument check runs before the permission check, so a blank argument
                // yields 40002 even for a user without API rights.
                logger.error("参数错误");
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数错误", "AgentFlowServiceImpl_0", "ai-cvp-mservice", new Object[0])));
            }

            //接口调用权限校验
            boolean hasRight = LicenseUtils.validApiPermission();
            // Code 40012 marks a missing API permission, as distinct from 40002 for bad arguments.
            if (!hasRight) {
                logger.error("用户没有权限，请检查权限配置。");
                throw new KDBizException(new ErrorCode("40012", ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "AgentFlowServiceImpl_1", "ai-cvp-mservice", new Object[0])));
            }
            //模板类型枚举 null
            TemplateTypeCodeEnum enumByCode = TemplateTypeCodeEnum.getEnumByCode(templateType);
            // An unrecognised type code is reported with the same 40002 code and message as an
            // empty argument.
            if (enumByCode == null) {
                logger.error("参数错误");
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数错误", "AgentFlowServiceImpl_0", "ai-cvp-mservice", new Object[0])));
            }
            //模板ID转long
            validTemplateIdLong(templateId);

            //筛选字段拼装
            Map<String, String> filterMap = new HashMap<>(16);
            // When filterParams is present, both keys are put even if absent, so filterMap is
            // non-empty and buildFilter then tests each value for emptiness; when it is null the
            // map stays empty and only the template id filters.
            if (filterParams != null) {
                String bizName = filterParams.get("bizName");//业务对象名称
                String bizNumber = filterParams.get("bizNumber");//业务对象Number
                filterMap.put("bizName", bizName);
                filterMap.put("bizNumber", bizNumber);
            }

            //获取业务数据
            Map<String, Object> result = getBizListByTemplate(templateId, enumByCode, filterMap);
            //校验识别服务 license
            List<Map<String, Object>> list = (List<Map<String, Object>>)result.get("list");
            // getBizListByTemplate always stores a "list" entry. An empty list returns success
            // without any license check.
            if (list.size() > 0) {
                if (!LicenseUtils.checkPureLicense(new String[] {"AI_CVP_EXT"})) {
                    throw new KDBizException(ResManager.loadKDString("没有视觉识别服务许可:", "AgentFlowServiceImpl_10",
                        "ai-cvp-mservice", new Object[0]) + "AI_CVP_EXT" + ResManager.loadKDString(
                        "，请联系管理员购买视觉识别服务许可后再试。", "AgentFlowServiceImpl_11", "ai-cvp-mservice", new Object[0]));
                }
                // The values handed to the license-group lookup are the "number" entries of the
                // rows, which getBizListByTemplate fills from the linked business object's number.
                String[] templateIds = list.stream().map(bizObj -> bizObj.get("number").toString()).toArray(String[]::new);
                Set<String> groups = LicenseUtils.getLicGroupsByTemplates(templateIds);
                // The license groups for those numbers are checked together. The KDBizException
                // here carries only a message, so the handler below falls back to code 40000
                // unless the exception exposes a non-empty code.
                if (!LicenseUtils.checkPureLicense(groups.toArray(new String[0]))) {
                    throw new KDBizException(ResManager.loadKDString("没有视觉识别服务许可相关模板使用许可，请联系管理员购买视觉识别服务许可后再试。",
                        "AgentFlowServiceImpl_12", "ai-cvp-mservice", new Object[0]));
                }
            }

            //结果封装
            resultData = new AlgoResultData(traceId, 0, "success", result);
        } catch (KDBizException kde) {
            // A non-empty code from the exception's ErrorCode is kept along with its message.
            // Otherwise the generic code 40000 is used with the exception's own message.
            logger.error("业务异常：{}", kde.getMessage(), kde);
            String code;
            String message;
            ErrorCode errorCode = kde.getErrorCode();
            if (errorCode != null && StringUtils.isNotEmpty(errorCode.getCode())) {
                code = errorCode.getCode();
                message = errorCode.getMessage();
            } else {
                code = "40000";//服务异常
                message = kde.getMessage();
            }
            // A non-empty error code string is parsed to int, so every code used in this class
            // must be numeric.
            resultData = new AlgoResultData(traceId, Integer.parseInt(code), message);
        } catch (Exception e) {
            // Any other exception, such as a NumberFormatException or a query failure, becomes
            // 40000 with its raw message, which may be null.
            logger.error("业务异常：{}", e.getMessage(), e);
            String message = e.getMessage();//服务异常
            resultData = new AlgoResultData(traceId, 40000, message);
        }
        // This response is serialized with SerializationUtils, while getTemplateAndMappingFields
        // uses fastjson.
        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * Only checks that the id parses as a long and discards the value; "12a", for example, fails
     * and becomes 40002 with the templateId type message. Because this runs first, the later
     * Long.parseLong in buildFilter sees only parsable input.
     */
    private void validTemplateIdLong(String templateId) {
        try {
            Long.parseLong(templateId);
        } catch (NumberFormatException e) {
            logger.error("参数错误", e);
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("templateId参数类型错误", "AgentFlowServiceImpl_5", "ai-cvp-mservice", new Object[0])));
        }
    }

    /**
     * Returns a map with "newFormId" (the type's relate form id) and "list", which is always
     * present. Each row holds name, number, seqno and id of one relation record whose business
     * object is set.
     */
    private Map<String, Object> getBizListByTemplate(String templateId, TemplateTypeCodeEnum enumByCode, Map<String, String> filterMap) {
        //返回结果封装
        Map<String, Object> map = new HashMap<>(16);

        //根据模板类型选择不同的实体，查询列表结果集
        enumByCode.getFormid();
        String orderby = "";
        String selectProperties = "";
        // The relation records are read from the type's relate form, not from the template form
        // returned by getFormid.
        String newFormId = enumByCode.getRelateFormid();
        map.put("newFormId", newFormId);
        String bizObjKey = "";
        String bizNameKey = "";
        String bizNumberKey = "";
        String basedataIdKey = "";

        // For extraction plans, rows are ordered by createtime, the business object sits under
        // businessobj, and the template id is matched against the multi-basedata column mulieplan.
        if (enumByCode == TemplateTypeCodeEnum.IE_PLAN) {
            //select properties
            orderby = "createtime desc";
            selectProperties = "id,number,businessobj,businessobj.number,businessobj.name";
            //entity property
            bizObjKey = "businessobj";
            bizNameKey = "businessobj.name";
            bizNumberKey = "businessobj.number";
            basedataIdKey = "mulieplan.fbasedataid.id";
        } else if(enumByCode == TemplateTypeCodeEnum.OCR_TEMPLATE) {
            orderby = "createdate desc";
            selectProperties = "id,number,businessobject,businessobject.number,businessobject.name";
            bizObjKey = "businessobject";
            bizNameKey = "businessobject.name";
            bizNumberKey = "businessobject.number";
            basedataIdKey = "choosetemplatebase.fbasedataid.id";
        }

        QFilter qFilter = buildFilter(templateId, filterMap, bizNameKey, bizNumberKey, basedataIdKey);

        //数据查询
        DynamicObject[] planObjArr = BusinessDataServiceHelper.load(newFormId, selectProperties, new QFilter[]{qFilter}, orderby);
        // Load results are ordered newest first by the desc clauses above.
        if (planObjArr != null && planObjArr.length > 0) {
            List<Map<String, Object>> list = new ArrayList<>(16);
            // seqno is incremented only when a row is kept, so the numbering has no gaps: three
            // records where the second has no business object give seqno 1 and 2.
            int seqno = 0;
            for (DynamicObject plan : planObjArr) {
                Object pkValue = plan.getPkValue();
                DynamicObject bizObj = plan.getDynamicObject(bizObjKey);
                // Relation records without a linked business object are left out of the list.
                if (bizObj != null) {
                    String bizNumber = bizObj.getString("number");
                    String bizName = bizObj.getString("name");
                    Map<String, Object> bizMap = new HashMap<>(2);
                    bizMap.put("name", bizName);
                    bizMap.put("number", bizNumber);
                    bizMap.put("seqno", ++seqno);
                    // The id is the relation record's primary key, not the business object's.
                    bizMap.put("id", pkValue);
                    list.add(bizMap);
                }
            }
            map.put("list", list);
        } else {
            // An empty list is stored rather than leaving the key out, because getBizObjList reads
            // list.size() directly.
            map.put("list", new ArrayList<Map<String, Object>>(1));
        }

        return map;
    }

    /**
     * 构建筛选条件
     */
    private QFilter buildFilter(String templateId, Map<String, String> filterMap, String bizNameKey, String bizNumberKey, String basedataIdKey) {
        // The base condition is equality of the template-id column with the numeric id; name and
        // number conditions are ANDed onto it only when their values are non-empty.
        QFilter qFilter = new QFilter(basedataIdKey, "=", Long.parseLong(templateId));
        if (filterMap != null && !filterMap.isEmpty()) {
            String bizName = filterMap.get("bizName");//业务对象名称
            String bizNumber = filterMap.get("bizNumber");//业务对象Number
            if (StringUtils.isNotEmpty(bizName)) {
                // Both sides are wildcarded, so bizName "发票" becomes name like "%发票%" and matches
                // the value anywhere in the name.
                QFilter nameFilter = new QFilter(bizNameKey, "like", "%" + bizName + "%");
                qFilter = qFilter.and(nameFilter);
            }
            if (StringUtils.isNotEmpty(bizNumber)) {
                QFilter numberFilter = new QFilter(bizNumberKey, "like", "%" + bizNumber + "%");
                qFilter = qFilter.and(numberFilter);
            }
        }
        return qFilter;
    }

    /**
     * 开放接口获取模板字段及业务对象映射字段值
     *
     * @param templateId   模板ID
     * @param templateType 模板类型
     * @param bizFormId    业务对象ID formId
     * @param mapId        业务映射记录id
     */
    @Override
    public String getTemplateAndMappingFields(String templateId, String templateType, String bizFormId, String mapId) {
        // The platform request id, rather than a random trace id, is echoed in both success and
        // error payloads.
        String requestId = RequestContext.get().getRequestId();

        Map<String, Object> map;
        try {
            logger.info("getTemplateAndMappingFields 入参：templateId:{},templateType:{},bizObjNumber:{},mapId:{}",
                    templateId, templateType, bizFormId, mapId);

            //模板ID & 模板类型
            if (StringUtils.isEmpty(templateId) || StringUtils.isEmpty(templateType)) {
                // Here the blank check and the type lookup run before the permission check, the
                // reverse of the order in getBizObjList.
                logger.error("必要参数为空");
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数为空", "AgentFlowServiceImpl_6", "ai-cvp-mservice", new Object[0])));
            }
            TemplateTypeCodeEnum enumByCode = TemplateTypeCodeEnum.getEnumByCode(templateType);
            if (enumByCode == null) {
                logger.error("参数错误");
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数错误", "AgentFlowServiceImpl_0", "ai-cvp-mservice", new Object[0])));
            }

            //接口调用权限校验
            boolean hasRight = LicenseUtils.validApiPermission();
            if (!hasRight) {
                logger.error("用户没有权限，请检查权限配置。");
                throw new KDBizException(new ErrorCode("40012", ResManager.loadKDString("用户没有接口调用权限，请检查权限配置。", "AgentFlowServiceImpl_1", "ai-cvp-mservice", new Object[0])));
            }

            //定义输出结果的对象
            Output output = new Output();

            //获取模板字段信息
            Map<String, TemplateFieldVO> templateMap = getTemplateFields(templateId, enumByCode);
            // getTemplateFields returns at most one entry, keyed by template number. An empty map
            // means the template's fields could not be built and is reported as 42000.
            if (templateMap.isEmpty()) {
                throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("获取模版提取字段信息失败,请检查模版是否正常。",
                    "AgentFlowServiceImpl_7", "ai-cvp-mservice", new Object[0])));
            }
            //校验服务 license
            if (enumByCode == TemplateTypeCodeEnum.IE_PLAN) {
                //视觉识别服务 纯许可
                if (!LicenseUtils.checkPureLicense(new String[] {"AI_CVP_EXT"})) {
                    throw new KDBizException(ResManager.loadKDString("没有视觉识别服务许可:", "AgentFlowServiceImpl_10",
                        "ai-cvp-mservice", new Object[0]) + "AI_CVP_EXT" + ResManager.loadKDString(
                        "，请联系管理员购买视觉识别服务许可后再试。", "AgentFlowServiceImpl_11", "ai-cvp-mservice", new Object[0]));
                }
            } else {
                // For types other than IE_PLAN, the template numbers used as keys of templateMap
                // select the license groups to check. IE_PLAN checks only AI_CVP_EXT.
                String[] templateIds = templateMap.keySet().toArray(new String[0]);
                Set<String> groups = LicenseUtils.getLicGroupsByTemplates(templateIds);
                if (!LicenseUtils.checkPureLicense(groups.toArray(new String[0]))) {
                    throw new KDBizException(ResManager.loadKDString("没有视觉识别服务许可相关模板使用许可，请联系管理员购买视觉识别服务许可后再试。",
                        "AgentFlowServiceImpl_12", "ai-cvp-mservice", new Object[0]));
                }
            }

            // The template output is set only after the license checks pass, so a license failure
            // returns no field data.
            output.setTemplateOutput(templateMap);

            //业务对象映射字段
            Map<String, BizObjFieldVO> bizMap = getBizMappedFields(enumByCode, templateId, bizFormId, mapId);
            // bizMap is empty when bizFormId or mapId is blank, and bizOutput is then left unset.
            if (!bizMap.isEmpty()) {
                output.setBizOutput(bizMap);
            }

            // Wraps the Output under "data" with code 0. The catch blocks below use the same
            // numeric-code rules as getBizObjList.
            map = buildSucResult(requestId, output);
        } catch (KDBizException kde) {
            logger.error("业务异常：{}", kde.getMessage(), kde);
            String code;
            String message;
            ErrorCode errorCode = kde.getErrorCode();
            if (errorCode != null && StringUtils.isNotEmpty(errorCode.getCode())) {
                code = errorCode.getCode();
                message = errorCode.getMessage();
            } else {
                code = "40000";//服务异常
                message = kde.getMessage();
            }
            map = buildErrorResult(requestId, Integer.parseInt(code), message);
        } catch (Exception e) {
            logger.error("未知异常：{}", e.getMessage(), e);
            String message = e.getMessage();//服务异常
            map = buildErrorResult(requestId, 40000, message);
        }
        return JSON.toJSONString(map);
    }

    /**
     * Returns a single entry keyed by bizFormId. Its BizObjFieldVO carries the form's app id, the
     * INSERT update type and a data map built from the relation record's mapping config; the data
     * map stays empty when the record or config yields nothing.
     */
    private Map<String, BizObjFieldVO> getBizMappedFields(TemplateTypeCodeEnum enumByCode, String templateId, String bizFormId, String mapId) {
        //业务字段定义
        Map<String, BizObjFieldVO> map = new HashMap<>();
        // Both the form id and the relation record id are needed, since the mapping is read from
        // that record.
        if (StringUtils.isEmpty(bizFormId) || StringUtils.isEmpty(mapId)) {
            return map;
        }

        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(bizFormId);
        String bizAppId = bizEntityType.getAppId();
        BizObjFieldVO bizVO = new BizObjFieldVO();
        bizVO.setBizAppId(bizAppId);
        bizVO.setBizFormId(bizFormId);
        //默认新增
        bizVO.setDataUpdateType(DataUpdateTypeEnum.INSERT.getType());

        //data 核心字段的赋值
        Map<String, FieldVO> dataMap = new HashMap<>(16);

        String relateFormId = enumByCode.getRelateFormid();
        String properties = "";
        String config = "";
        // The config column that holds the mapping JSON depends on the type: templateconfig for
        // recognition templates and relateconfig for extraction plans.
        if (enumByCode == TemplateTypeCodeEnum.OCR_TEMPLATE) {
            properties = "id,number,templateconfig";
            config = "templateconfig";
        } else if (enumByCode == TemplateTypeCodeEnum.IE_PLAN) {
            properties = "id,billno,relateconfig";
            config = "relateconfig";
        }

        //获取关联记录
        DynamicObject bizObj = getBizRelateObj(properties, mapId, relateFormId);
        // getBizRelateObj parses mapId with Long.parseLong, so a non-numeric mapId surfaces as a
        // NumberFormatException and the generic 40000 response.
        if (bizObj != null) {
            //获取扫描字段与业务字段的与映射关系
            List<Map<String, String>> businessFields = IeUtils.getBusinessFieldsList(bizEntityType, "cvp_ie_relateconfig");
            // businessFields comes from the business entity type. Each of its maps is looked up by
            // a dotted business field path to get that path's display name.
            updateDataMap(bizObj, config, templateId, bizEntityType, businessFields, dataMap);
        }
        bizVO.setData(dataMap);
        map.put(bizFormId, bizVO);
        return map;
    }

    /**
     * Loads only the given properties of one relation record by its numeric primary key.
     */
    private DynamicObject getBizRelateObj(String properties, String mapId, String relateFormId) {
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(mapId), relateFormId, properties);
    }

    /**
     * Expects config JSON shaped as {templateId: {"value": [ {anyKey: "fieldPath", ...}, ... ]}}.
     * Each non-empty value in those objects is a business field path that is looked up in
     * businessFields, turned into a nested FieldVO tree by build, and merged into dataMap. For
     * example, {"x": "e_entry.amount"} with a businessFields map {"e_entry.amount": "分录.金额"} adds
     * an entry field e_entry with an amount column.
     */
    private void updateDataMap(DynamicObject bizObj, String config, String templateId, MainEntityType bizEntityType, List<Map<String, String>> businessFields, Map<String, FieldVO> dataMap) {
        String configStr = bizObj.getString(config);
        if (StringUtils.isNotEmpty(configStr)) {
            JSONObject jsonObject = JSON.parseObject(configStr);
            // The config may hold mappings for several templates. Only the one under this template
            // id is read.
            if (jsonObject.containsKey(templateId)) {
                JSONObject bizJSONObj = jsonObject.getJSONObject(templateId);
                if (bizJSONObj != null) {
                    JSONArray valueArr = bizJSONObj.getJSONArray("value");
                    if (valueArr != null && !valueArr.isEmpty()) {
                        for (Object o : valueArr) {
                            if (o instanceof JSONObject) {
                                Set<Map.Entry<String, Object>> entries = ((JSONObject) o).entrySet();
                                for (Map.Entry<String, Object> entry : entries) {
                                    // Only the values of the mapping objects matter; their keys
                                    // are never read.
                                    if (entry.getValue() != null && StringUtils.isNotEmpty(entry.getValue().toString())) {
                                        String bizField = entry.getValue().toString();
                                        if (StringUtils.isNotEmpty(bizField) && businessFields != null && !businessFields.isEmpty()) {
                                            for (Map<String, String> businessField : businessFields) {
                                                if (businessField.containsKey(bizField)) {
                                                    //bizField = amount or e_amount or (base.number)?
                                                    String bizFieldName = businessField.get(bizField);
                                                    Map<String, FieldVO> resultMap = build(bizEntityType, bizField, bizFieldName);

                                                    //1.1 resultMap merge dataMap  需要判断聚合字段的类型，entry or base
                                                    mergeDataMap(dataMap, resultMap);

                                                    // The first businessFields map that contains the
                                                    // path supplies its display name, so the path is
                                                    // built and merged once even if several maps list
                                                    // it.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges one build() result into the accumulated data map. An unseen key is added as is. If
     * both values are lists, the first rows are merged the same way. If both are maps, sub-fields
     * are merged the same way. Any other pairing keeps the existing value. For example, existing
     * "e" = [ {a} ] merged with "e" = [ {b} ] becomes "e" = [ {a, b} ], and a base data under the
     * same sub-key keeps the sub-fields of both.
     */
    private void mergeDataMap(Map<String, FieldVO> dataMap, Map<String, FieldVO> resultMap) {
        for (Map.Entry<String, FieldVO> resultEntry : resultMap.entrySet()) {
            String key = resultEntry.getKey();
            FieldVO value = resultEntry.getValue();
            if (!dataMap.containsKey(key)) {
                dataMap.put(key, value);
            } else {
                FieldVO fieldVO = dataMap.get(key);
                //判断数据类型 如果是基础项，保留已有值。
                //如果是聚合类型：分录合并第一行的字段，基础资料直接合并子字段。
                Object existingValue = fieldVO.getValue();
                Object newValue = value.getValue();
                if (existingValue instanceof List && newValue instanceof List) {
                    List<Map<String, FieldVO>> dataListMerge = (List<Map<String, FieldVO>>) existingValue;
                    List<Map<String, FieldVO>> resultListMerge = (List<Map<String, FieldVO>>) newValue;
                    // Indexing row 0 relies on build producing entry lists with exactly one row,
                    // which merging keeps at one.
                    Map<String, FieldVO> map = dataListMerge.get(0);
                    Map<String, FieldVO> resMap = resultListMerge.get(0);
                    mergeDataMap(map, resMap);
                    // The field's value is replaced by a fresh single-row list holding the merged
                    // first row.
                    List<Object> list = new ArrayList<>(1);
                    list.add(map);
                    fieldVO.setValue(list);
                } else if (existingValue instanceof Map && newValue instanceof Map) {
                    Map<String, FieldVO> dataMapMerge = (Map<String, FieldVO>) existingValue;
                    Map<String, FieldVO> resultMapMerge = (Map<String, FieldVO>) newValue;
                    mergeDataMap(dataMapMerge, resultMapMerge);
                    fieldVO.setValue(dataMapMerge);
                }
                //put
                dataMap.put(key, fieldVO);
            }
        }
    }

    /**
     * Recursively turns a dotted business field path and its parallel dotted display name into a
     * map with one top key. "amount" yields {amount: COMMON string ""}. "entry.base.number" with
     * "分录.物料.编码" yields entry as an ENTRY array whose single row is the result for "base.number"
     * on the entry's row type, where base becomes BASE if its property is a BasedataProp, holding
     * {number} with key name "编码".
     */
    private Map<String, FieldVO> build(IDataEntityType bizEntityType, String bizField, String bizFieldName) {
        Map<String, FieldVO> dataMap = new HashMap<>(16);//返回的字段信息
        IDataEntityProperty currentFirstNodeType =  null;
        FieldVO fieldVO = new FieldVO();
        if (bizField.contains(".")) {//amount or e_amount or (base.number)?
            //按第一段拆分字段路径，剩余部分递归处理
            String[] split = bizField.split("\\.");
            // If the display name has fewer dots than the path, indexOf returns -1 and
            // substring(0) keeps the whole remaining name, so deeper levels reuse it as their key
            // name.
            String[] splitBizName = bizFieldName.split("\\.");
            //.分割后前面的即为分录或者基础资料
            String baseKey = split[0];
            String baseKeyName = splitBizName[0];

            fieldVO.setKeyName(baseKeyName);

            bizField = bizField.substring(bizField.indexOf(".") + 1);
            bizFieldName = bizFieldName.substring(bizFieldName.indexOf(".") + 1);

            //记录当前字段类型
            IDataEntityType type = bizEntityType;//业务实体里面的分录、基础资料
            IDataEntityProperty property;
            // On the main entity, an EntryProp switches the recursion to the entry's row type. A
            // basedata or plain property leaves the type as the main entity for the recursion.
            if (bizEntityType instanceof MainEntityType) {
                property = bizEntityType.getProperties().get(baseKey);
                if (property instanceof EntryProp) {//分录属性
                    type = ((EntryProp) property).getItemType();
                } else if (property == null) {
                    //对于单据来说 会存在部分隐藏分录的情况 eg：bos_billapply >>`applicentry`entry
                    //property 为null 需要进一步确认多实体集合里面的类型
                    Object entity = ((BillEntityType) bizEntityType).getAllEntities().get(baseKey);
                    //缺失属性的是隐藏分录的分录类型
                    if (entity instanceof SubEntryType) {
                        // When the property is missing, the bill's full entity collection is
                        // searched, and a SubEntryType found there under the same key becomes the
                        // type for deeper segments; otherwise the type stays the parent's.
                        type = (IDataEntityType) entity;
                    }
                }
            } else {
                // Below the main entity, the current type is treated as an EntryType and the
                // segment is looked up with getProperty.
                property = ((EntryType) bizEntityType).getProperty(baseKey);
            }
            //递归组织字段
            Map<String, FieldVO> subMap = build(type, bizField, bizFieldName);
            //多级路径按分录处理
            if (split.length > 2) {
                // With three or more segments, the first one is always shaped as an entry holding
                // one row, whatever its property kind.
                fieldVO.setDataType(DataTypeEnum.ENTRY.getValue());
                fieldVO.setType(FieldTypeEnum.ARRAY.getValue());
                List<Map<String, FieldVO>> maps = new ArrayList<>(1);
                maps.add(subMap);
                fieldVO.setValue(maps);
            } else {
                // With two segments, the shape follows the property. If it is neither basedata nor
                // entry (including null), only the key name is set and dataType, type and value
                // stay unset.
                if (property instanceof BasedataProp) {
                    fieldVO.setDataType(DataTypeEnum.BASE.getValue());
                    fieldVO.setType(FieldTypeEnum.OBJECT.getValue());
                    fieldVO.setValue(subMap);
                } else if (property instanceof EntryProp) {
                    fieldVO.setDataType(DataTypeEnum.ENTRY.getValue());
                    fieldVO.setType(FieldTypeEnum.ARRAY.getValue());
                    List<Map<String, FieldVO>> maps = new ArrayList<>(1);
                    maps.add(subMap);
                    fieldVO.setValue(maps);
                }
            }
            // The node is keyed by the field code, not the display name, which lets mergeDataMap
            // join paths sharing a first segment.
            dataMap.put(baseKey, fieldVO);
        } else {//造最底层的数据
            // The leaf is keyed by the last path segment, with an empty string as a placeholder
            // value to be filled in by the consumer.
            fieldVO.setKeyName(bizFieldName);
            fieldVO.setDataType(DataTypeEnum.COMMON.getValue());
            fieldVO.setType(FieldTypeEnum.STRING.getValue());
            fieldVO.setValue("");
            dataMap.put(bizField, fieldVO);
        }
        return dataMap;
    }

    private IDataEntityType getCurrentType(IDataEntityType bizEntityType, String key) {
        EntryProp entryProp = (EntryProp) bizEntityType.getProperties().get(key);
        return entryProp.getItemType();
    }

    /**
     * 获取模板字段信息
     *
     * @param templateId 模板ID
     */
    private Map<String, TemplateFieldVO> getTemplateFields(String templateId, TemplateTypeCodeEnum enumByCode) {
        //templateNumber 为key
        Map<String, TemplateFieldVO> templateMap = new HashMap<>(16);
        TemplateFieldVO templateFieldVO = null;

        //获取模板字段 formid number
        String templateFormId = enumByCode.getFormid();
        //properties
        String properties = "id,number";

        //获取 templateid 对应的模板信息
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(templateId), templateFormId, properties);
        // The record's number becomes the only key of the result, and the caller uses that key for
        // license lookup.
        String number = templateObj.getString("number");

        // Only these two types fill the map. Any other type leaves it empty, which the caller
        // reports as 42000.
        if (enumByCode == TemplateTypeCodeEnum.OCR_TEMPLATE) {
            //模板字段信息获取 和赋值
            templateFieldVO = buildTemplateVO(templateObj);
            if (templateFieldVO != null) {
                templateMap.put(number, templateFieldVO);
            }
        } else if (enumByCode == TemplateTypeCodeEnum.IE_PLAN) {
            templateFieldVO = buildIePlanVO(templateObj);
            if (templateFieldVO != null) {
                templateMap.put(number, templateFieldVO);
            }
        }

        return templateMap;
    }

    /**
     * Fetches the plan's fields as a JSON array of MserviceRetVO and uses only the first element.
     * When the field text is empty or the array is empty, a TemplateFieldVO with no number, id or
     * data is still returned; it is non-null, so getTemplateFields keeps it.
     */
    private TemplateFieldVO buildIePlanVO(DynamicObject templateObj) {
        if (templateObj == null) {
            return null;
        }
        TemplateFieldVO templateFieldVO = new TemplateFieldVO();
        String number = templateObj.getString("number");
        String id = templateObj.getString("id");
        if (StringUtils.isNotEmpty(number)) {
            OcrServiceImpl ocrService = new OcrServiceImpl();
            String allTieFields = ocrService.getAllTieFields(number);
            if (StringUtils.isNotEmpty(allTieFields)) {
                List<MserviceRetVO> mserviceRetVOS = JSON.parseArray(allTieFields, MserviceRetVO.class);
                if (mserviceRetVOS != null && !mserviceRetVOS.isEmpty()) {
                    MserviceRetVO mserviceRetVO = mserviceRetVOS.get(0);
                    List<MserviceRetCoreVO> fields = mserviceRetVO.getFields();
                    // The template number comes from the service's planNumber, while
                    // getTemplateFields keys the map by the loaded record's number.
                    String planNumber = mserviceRetVO.getPlanNumber();
                    //set id number
                    templateFieldVO.setTemplateNumber(planNumber);
                    templateFieldVO.setTemplateId(id);

                    //一级字段组装
                    Map<String, FieldVO> dataMap = new HashMap<>(16);

                    //取出fields 组装数据
                    if (fields != null && !fields.isEmpty()) {
                        for (MserviceRetCoreVO mserviceRetCoreVO : fields) {
                            String fname = mserviceRetCoreVO.getFname();
                            String fnumber = mserviceRetCoreVO.getFnumber();
                            String fisTableField = mserviceRetCoreVO.getFisTableField();
                            String ftableName = mserviceRetCoreVO.getFtableName();
                            String ftableNumber = mserviceRetCoreVO.getFtableNumber();

                            //分录
                            if (Boolean.parseBoolean(fisTableField)) {
                                // Table fields are grouped by ftableNumber into one ENTRY field
                                // with a single row: fields a and b of table t give t = [{a, b}].
                                // Only a case-insensitive "true" marks a table field; null or any
                                // other text makes a plain field.
                                if (!dataMap.containsKey(ftableNumber)) {
                                    FieldVO entryVo = new FieldVO();
                                    entryVo.setType(FieldTypeEnum.ARRAY.getValue());
                                    entryVo.setDataType(DataTypeEnum.ENTRY.getValue());
                                    entryVo.setKeyName(ftableName);
                                    List<Map<String, FieldVO>> list = new ArrayList<>(16);
                                    Map<String, FieldVO> fMap = new HashMap<>(16);
                                    FieldVO f = new FieldVO();
                                    f.setType(FieldTypeEnum.STRING.getValue());
                                    f.setDataType(DataTypeEnum.COMMON.getValue());
                                    f.setKeyName(fname);
                                    f.setValue("");
                                    fMap.put(fnumber, f);
                                    list.add(fMap);
                                    entryVo.setValue(list);
                                    dataMap.put(ftableNumber, entryVo);
                                } else {
                                    // A later field of a known table adds its column to row 0 of
                                    // the list created above, which is an ArrayList, so the cast
                                    // holds.
                                    FieldVO entryVo = dataMap.get(ftableNumber);
                                    Object value = entryVo.getValue();
                                    List<Map> maps = (ArrayList) value;
                                    Map<String, FieldVO> fMap = maps.get(0);
                                    FieldVO f = new FieldVO();
                                    f.setType(FieldTypeEnum.STRING.getValue());
                                    f.setDataType(DataTypeEnum.COMMON.getValue());
                                    f.setKeyName(fname);
                                    f.setValue("");
                                    fMap.put(fnumber, f);
                                }
                            } else {

                                FieldVO fieldVO = new FieldVO();
                                fieldVO.setKeyName(fname);
                                fieldVO.setType(FieldTypeEnum.STRING.getValue());
                                fieldVO.setDataType(DataTypeEnum.COMMON.getValue());
                                fieldVO.setValue("");
                                // A plain field whose fnumber repeats replaces the earlier entry
                                // under that key.
                                dataMap.put(fnumber, fieldVO);
                            }
                        }
                    }

                    //字段组装结束
                    templateFieldVO.setData(dataMap);

                }
            }
        }
        // For non-empty numbers, the VO here has the id and number set only when the service
        // returned at least one result.
        return templateFieldVO;
    }

    /**
     * 获取识别配置字段信息
     */
    private TemplateFieldVO buildTemplateVO(DynamicObject templateObj) {
        // Returns null when the field text is empty, when errorCode is not "0", or when data is
        // missing or empty. A null result leaves the caller's map empty, which becomes 42000.
        if (templateObj == null) {
            return null;
        }
        String number = templateObj.getString("number");
        String id = templateObj.getString("id");

        OcrTemplateFiledsServiceImpl ocrTemplateFiledsService = new OcrTemplateFiledsServiceImpl();
        String allTieFields = ocrTemplateFiledsService.getFiledInfoByNumber("cvp_template", number);

        //字段获取成功
        if (StringUtils.isNotEmpty(allTieFields)) {
            //一级字段组装
            TemplateFieldVO templateFieldVO = new TemplateFieldVO();
            templateFieldVO.setTemplateNumber(number);
            templateFieldVO.setTemplateId(id);

            //设置字段
            Map<String, FieldVO> dataMap = new HashMap<>(16);
            JSONObject jsonObject = JSON.parseObject(allTieFields);
            // Only errorCode "0" counts as success; a missing errorCode or any other value yields
            // null.
            if (jsonObject != null && "0".equals(jsonObject.getString("errorCode"))) {
                JSONObject dataObj = jsonObject.getJSONObject("data");
                if (dataObj != null && !dataObj.isEmpty()) {
                    //识别区字段处理
                    JSONArray recArr = dataObj.getJSONArray("recognitionAreaFiled");
                    //表格字段处理
                    JSONArray tableArr = dataObj.getJSONArray("tableFiled");

                    if (recArr != null && !recArr.isEmpty()) {
                        for (Object o : recArr) {
                            // Each element is re-parsed from its string form, so elements given as
                            // JSON objects and as JSON text are handled alike.
                            JSONObject fObj = JSON.parseObject(o.toString());
                            String desc = fObj.getString("desc");
                            String filed = fObj.getString("filed");

                            //单值支持
                            FieldVO fieldVO = new FieldVO();
                            fieldVO.setKeyName(desc);
                            fieldVO.setDataType(DataTypeEnum.COMMON.getValue());
                            fieldVO.setType(FieldTypeEnum.STRING.getValue());
                            fieldVO.setValue("");
                            dataMap.put(filed, fieldVO);
                        }
                    }

                    if (tableArr != null && !tableArr.isEmpty()) {
                        for (Object o : tableArr) {
                            // Without tableInfo, the table's key and label stay empty strings.
                            String desc = "";
                            String filed = "";
                            JSONObject fObj = JSON.parseObject(o.toString());
                            JSONArray tableHeader = fObj.getJSONArray("tableHeader");
                            JSONObject tableInfo = fObj.getJSONObject("tableInfo");

                            if(tableInfo != null) {
                                desc = tableInfo.getString("desc");
                                filed = tableInfo.getString("filed");
                            }
                            List<Map<String, FieldVO>> fdatasList = new ArrayList<>(16);
                            // All header columns go into one row map. A table without headers gets
                            // an empty list.
                            if (tableHeader != null && !tableHeader.isEmpty()) {
                                Map<String, FieldVO> fmap = new HashMap<>(16);
                                for (Object t : tableHeader) {
                                    JSONObject tableObj = JSON.parseObject(t.toString());
                                    String tableFName = tableObj.getString("desc");
                                    String tableFKey = tableObj.getString("filed");
                                    FieldVO fieldVO = new FieldVO();
                                    fieldVO.setKeyName(tableFName);
                                    fieldVO.setDataType(DataTypeEnum.COMMON.getValue());
                                    fieldVO.setType(FieldTypeEnum.STRING.getValue());
                                    fieldVO.setValue("");
                                    fmap.put(tableFKey, fieldVO);
                                }
                                fdatasList.add(fmap);
                            }

                            FieldVO tableFVO = new FieldVO();
                            tableFVO.setKeyName(desc);
                            tableFVO.setDataType(DataTypeEnum.ENTRY.getValue());
                            tableFVO.setType(FieldTypeEnum.ARRAY.getValue());
                            tableFVO.setValue(fdatasList);
                            // Tables are added after the recognition-area fields, so a table whose
                            // key equals a recognition field's key replaces that field.
                            dataMap.put(filed, tableFVO);
                        }
                    }
                } else {
                    return null;
                }
                templateFieldVO.setData(dataMap);
            } else {
                return null;
            }
            return templateFieldVO;
        }
        return null;
    }

    /**
     * 构建异常返回
     *
     * @param code
     * @param message
     * @return
     */
    private Map<String, Object> buildErrorResult(String requestId, int code, String message) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("code", code);
        map.put("requestId", requestId);
        // A null or empty message, as from an exception without text, is replaced by the localized
        // "unknown error" text.
        map.put("message", StringUtils.isNotEmpty(message) ? message :
                ResManager.loadKDString("未知异常，请联系管理员检查。", "AgentFlowServiceImpl_8", "ai-cvp-mservice", new Object[0]));
        return map;
    }

    /**
     * 构建成功返回
     *
     * @param data
     * @return
     */
    private Map<String, Object> buildSucResult(String requestId, Object data) {
        Map<String, Object> map = new HashMap<>(16);
        // Code 0 marks success. The "data" value is the Output object, which JSON.toJSONString
        // serializes by its getters.
        map.put("code", 0);
        map.put("requestId", requestId);
        map.put("message", ResManager.loadKDString("请求成功。", "AgentFlowServiceImpl_9", "ai-cvp-mservice", new Object[0]));
        map.put("data", data);
        return map;
    }

}
