/*
 * Manages text-difference comparison plans stored as cvp_tda_plan records and reads comparison
 * task history from cvp_tda_task_history. Create and update first check that the input parses as
 * JSON and that its parameters are valid. They then pass the real work as a Supplier to
 * executeWithPermissionAndException, which checks the AI_CVP_DIF license, logs the call with its
 * trace id, runs the work and serializes the AlgoResultData or the caught exception. Delete and
 * the two paged queries go straight through that wrapper. Error codes are 40002 for bad
 * parameters, 40012 for a missing license, 42000 or the exception's numeric code for business
 * exceptions, and 40000 for any other exception.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.tda.TdaMultiLang;
import kd.ai.cvp.entity.tda.TdaQueryCompareTaskResultVO;
import kd.ai.cvp.entity.tda.TdaQueryPlanResultVO;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TdaPlanServiceImpl implements TdaPlanService {

    private final Log logger = LogFactory.getLog(TdaPlanServiceImpl.class);
    private static final String APPID = "ai-cvp-mservice";
    /**
     * Allowed items of the comma-separated mulIgnore value. Each item must match one entry
     * exactly, so "1,3" passes and "1, 3" fails.
     */
    private static final String[] SUPPORT_NUMBER_ARRAY = {"1", "2", "3","0"};
    /**
     * Allowed values for isSys, supportEntity and showLevel2 when they are present in the input.
     */
    private static final String[] SUPPORT_BOOL_ARRAY = {"0", "1"};
    /**
     * Allowed values for the field parameter when it is present.
     */
    private static final String[] SUPPORT_LETTER_ARRAY = {"A", "B"};
    /**
     * Source of the localized messages placed in every parameter and license error result.
     */
    public TdaMultiLang tdaMultiLang = new TdaMultiLang();

    @Override
    public String createTdaPlan(String json) {
        // 检验json串
        if(!validateJson(json)){
            // Input that fastjson cannot parse is rejected with 40002 before any parameter check
            // or license check runs.
            return SerializationUtils.toJsonString(AlgoResultData.error(40002, tdaMultiLang.TdaValidateJsonFormatError));
        }
        //参数检验
        AlgoResultData algoResultData = validateParams(JSON.parseObject(json),true);
        if (algoResultData != null){
            //参数检验不通过，直接返回错误结果
            return SerializationUtils.toJsonString(algoResultData);
        }
        // 返回操作结果
        return executeWithPermissionAndException("createTdaPlan", () ->{
            // The JSON is parsed again here because only the raw string is captured by the
            // Supplier.
            JSONObject jsonObject = JSON.parseObject(json);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("cvp_tda_plan");
            long timestamp = new Date().getTime();

            // When no number is given, a unique-looking number is built from "DOCDIFF-" plus the
            // current epoch milliseconds. A supplied number was already checked for duplicates in
            // validateParams.
            setDynamicObjectProperty(dynamicObject, "number", jsonObject.getString("number"), "DOCDIFF-" + timestamp);
            dynamicObject.set("name", jsonObject.getString("name"));
            // A missing businessObjectNumber falls back to cvp_template. validateParams allows
            // this only while no other plan already uses cvp_template, so at most one plan gets
            // the default.
            setDynamicObjectProperty(dynamicObject, "businessobject", jsonObject.getString("businessObjectNumber"), "cvp_template");
            setDynamicObjectProperty(dynamicObject, "field", jsonObject.getString("field"), "A");
            setDynamicObjectProperty(dynamicObject, "description", jsonObject.getString("description"), "");
            // Every omitted flag defaults to "0", and an omitted mulIgnore defaults to an empty
            // string, so a new record never relies on the entity's own defaults for these fields.
            setDynamicObjectProperty(dynamicObject, "issys", jsonObject.getString("isSys"), "0");
            setDynamicObjectProperty(dynamicObject, "mulignore", jsonObject.getString("mulIgnore"), "");
            setDynamicObjectProperty(dynamicObject, "supportentity", jsonObject.getString("supportEntity"), "0");
            setDynamicObjectProperty(dynamicObject, "showlevel2", jsonObject.getString("showLevel2"), "0");

            dynamicObject.set("creatorid", RequestContext.get().getCurrUserId());
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
            // Entry rows are built only when supportEntity is exactly "1". With "0" or no value,
            // the entry collection stays empty.
            if (jsonObject.getString("supportEntity") != null && jsonObject.getString("supportEntity").equals("1")) {
                //存在json串，而且内容不为空
                if (!StringUtils.isBlank(jsonObject.getString("entryEntity")) && JSON.parseArray(jsonObject.getString("entryEntity")).size() != 0){
                    //处理json串
                    int index = 1;
                    // Rows are numbered from 1 in array order. An element that is not a JSON
                    // object fails the cast and is reported by the wrapper as a 40000 error.
                    for (Object obj : JSON.parseArray(jsonObject.getString("entryEntity"))) {
                        JSONObject jsonObjectEntity = (JSONObject) obj;
                        TdaUtils.addTdaEntryRow(collection, index, jsonObjectEntity.getString("showName"), jsonObjectEntity.getString("diffType"));
                        ++index;
                    }
                }else {
                    // An absent, blank or empty entryEntity array with supportEntity "1" fills the
                    // collection through TdaUtils.createTdaEntryEntity instead of leaving it
                    // empty.
                    TdaUtils.createTdaEntryEntity(collection);
                }
            }
            // 保存数据
            Object[] savedObjects = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // The result payload is the id of the saved record, read from the first and only
            // element returned by save.
            return AlgoResultData.success(((DynamicObject) savedObjects[0]).getString("id"));
        }, json);
    }

    @Override
    public String updateTdaPlan(String json) {
        // 检验json串
        if(!validateJson(json)){
            return SerializationUtils.toJsonString(AlgoResultData.error(40002, tdaMultiLang.TdaValidateJsonFormatError));
        }
        //参数检验
        AlgoResultData algoResultData = validateParams(JSON.parseObject(json),false);
        if (algoResultData != null){
            //参数检验不通过，直接返回错误结果
            return SerializationUtils.toJsonString(algoResultData);
        }
        // 返回操作结果
        return executeWithPermissionAndException("updateTdaPlan", () ->{
            JSONObject jsonObject = JSON.parseObject(json);
            String number = jsonObject.getString("number");
            QFilter qFilter = new QFilter("number", "=",number);
            // The record is looked up again by number even though validateParams already found it,
            // because only the raw JSON reaches this Supplier.
            DynamicObject dynamicObject =  BusinessDataServiceHelper.loadSingle("cvp_tda_plan",new QFilter[]{qFilter});
            if (dynamicObject == null){
                return paramError(tdaMultiLang.TdaValidateNotFoundDataByNumber);
            }
            // The three-argument setter skips null values. Keys missing from the input therefore
            // keep their stored values, which makes update a partial update.
            setDynamicObjectProperty(dynamicObject, "name", jsonObject.getString("name"));
            setDynamicObjectProperty(dynamicObject, "businessobject", jsonObject.getString("businessObjectNumber"));
            setDynamicObjectProperty(dynamicObject, "field", jsonObject.getString("field"));
            setDynamicObjectProperty(dynamicObject, "description", jsonObject.getString("description"));
            setDynamicObjectProperty(dynamicObject, "issys", jsonObject.getString("isSys"));
            // Validation accepts "0" as a mulIgnore item, so "0" alone clears the field while
            // "0,1" is stored unchanged.
            if ("0".equals(jsonObject.getString("mulIgnore"))) {
                // 当 mulIgnore 字段值为 "0" 时，清空 mulignore 字段的值
                setDynamicObjectProperty(dynamicObject, "mulignore", "");
            } else {
                // 否则更新 mulignore 字段的值
                setDynamicObjectProperty(dynamicObject, "mulignore", jsonObject.getString("mulIgnore"));
            }
            setDynamicObjectProperty(dynamicObject, "supportentity", jsonObject.getString("supportEntity"));
            setDynamicObjectProperty(dynamicObject, "showlevel2", jsonObject.getString("showLevel2"));

            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // supportEntity has three cases. With "1" the entries are replaced, with "0" they are
            // removed, and when it is absent they are left as stored.
            if (jsonObject.get("supportEntity") != null) {
                if (jsonObject.getString("supportEntity").equals("1")) {
                    // The existing rows are cleared before rebuilding, so the new entryEntity
                    // fully replaces them rather than appending.
                    entryentity.clear();
                    if (!StringUtils.isBlank(jsonObject.getString("entryEntity")) && JSON.parseArray(jsonObject.getString("entryEntity")).size() != 0) {
                        //处理json串
                        int index = 1;
                        for (Object obj : JSON.parseArray(jsonObject.getString("entryEntity"))) {
                            JSONObject jsonObjectEntity = (JSONObject) obj;
                            TdaUtils.addTdaEntryRow(entryentity, index, jsonObjectEntity.getString("showName"), jsonObjectEntity.getString("diffType"));
                            ++index;
                        }
                    }else {
                        TdaUtils.createTdaEntryEntity(entryentity);
                    }
                } else if (jsonObject.getString("supportEntity").equals("0")) {
                    // 清空分录
                    entryentity.clear();
                }
            }
            // 保存数据
            Object[] savedObjects = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return AlgoResultData.success(((DynamicObject) savedObjects[0]).getString("id"));
        }, json);
    }

    @Override
    public String deleteTdaPlan(List<Long> ids) {
        // 返回操作结果
        return executeWithPermissionAndException("deleteTdaPlan", () ->{
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cvp_tda_plan");
            // The ids are loaded first only to count the records that exist. If none exist, the
            // method reports 0 and does not call delete.
            Object[] datas=BusinessDataReader.load(ids.toArray(), dataEntityType, true);
            if(datas.length == 0){
                return AlgoResultData.success(0);
            }
            // Every requested id is passed to delete, but the reported count is the number of
            // records actually loaded. For example, ids [5, 9] with only 5 stored returns 1.
            DeleteServiceHelper.delete(dataEntityType, ids.toArray());
            return AlgoResultData.success(datas.length);
        }, ids);
    }

    @Override
    public String queryTdaPlan(String name,String number,String businessObjectNumber, String creator, int pageIndex, int pageSize, String orderBy) {
        // 返回操作结果
        return executeWithPermissionAndException("queryTdaPlan", () ->{
            // Entry rows are not in this field list, which is why each plan is loaded again in
            // full further down.
            String selectedField = String.join(",", "id", "name", "number", "businessobject", "field", "description",
                    "issys", "mulignore", "supportentity","showlevel2","creatorid","createdate","modifierid","modifydate");
            // Callers pass a 1-based page number and the loader takes a 0-based one, so pageIndex
            // 1 becomes 0.
            int newPageIndex = pageIndex - 1;
            //构建filter
            List<QFilter> filterList = new ArrayList<>(0);
            if (StringUtils.isNotBlank(name)) {
                // name, number and businessObjectNumber are substring matches, and blank arguments
                // add no filter. With no arguments at all, the query is unfiltered.
                filterList.add(new QFilter("name", "like", "%" + name + "%"));
            }
            if (StringUtils.isNotBlank(number)) {
                filterList.add(new QFilter("number", "like", "%" + number + "%"));
            }
            if (StringUtils.isNotBlank(businessObjectNumber)) {
                filterList.add(new QFilter("businessobject", "like", "%" + businessObjectNumber + "%"));
            }
            if (StringUtils.isNotBlank(creator)) {
                // The creator name is turned into a user id by TdaUtils.getUserId and matched
                // exactly against creatorid.
                Long userId = TdaUtils.getUserId(creator);
                filterList.add(new QFilter("creatorid", "=", userId));
            }
            QFilter[] filters = filterList.toArray(new QFilter[0]);
            //构建VO
            List<TdaQueryPlanResultVO> queryPlanResultVOList = new ArrayList<>(0);
            // 执行分页查询
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cvp_tda_plan", selectedField, filters, orderBy, newPageIndex, pageSize);
            if (dynamicObjects!= null) {
                queryPlanResultVOList.addAll(Arrays.stream(dynamicObjects).map(tdaplan -> {
                    TdaQueryPlanResultVO tdaplanVO = new TdaQueryPlanResultVO();
                    tdaplanVO.setId(tdaplan.getLong("id"));
                    tdaplanVO.setName(tdaplan.getString("name"));
                    tdaplanVO.setNumber(tdaplan.getString("number"));
                    tdaplanVO.setDescription(tdaplan.getString("description"));
                    // The "_id" suffix reads the stored key of the businessobject reference
                    // instead of the referenced record.
                    tdaplanVO.setBusinessObjectNumber(tdaplan.getString("businessobject_id"));
                    tdaplanVO.setField(tdaplan.getString("field"));
                    // The stored flags are read as strings and mapped through convertBoolToString,
                    // so the result uses "1", "0" or "" rather than "true" or "false".
                    tdaplanVO.setIsSys(convertBoolToString(tdaplan.getString("issys")));
                    tdaplanVO.setMulignore(tdaplan.getString("mulignore"));
                    tdaplanVO.setSupportEntity(convertBoolToString(tdaplan.getString("supportentity")));
                    tdaplanVO.setShowLevel2(convertBoolToString(tdaplan.getString("showlevel2")));
                    //获取分录List JSON
                    DynamicObjectCollection dynamicObjectCollection = BusinessDataServiceHelper.loadSingle(tdaplan.getPkValue(), "cvp_tda_plan").getDynamicObjectCollection("entryentity");
                    if(dynamicObjectCollection != null) {
                        JSONArray jsonArray = new JSONArray();
                        for (DynamicObject dynamicObject : dynamicObjectCollection) {
                            JSONObject jsonObject = new JSONObject();
                            // Entry properties are renamed to the camelCase keys used by create
                            // and update input, so the output of a query can be sent back as
                            // entryEntity.
                            jsonObject.put("seq", dynamicObject.getString("seq"));
                            jsonObject.put("showName", dynamicObject.getString("showname"));
                            jsonObject.put("diffType", dynamicObject.getString("difftype"));
                            jsonArray.add(jsonObject);
                        }
                        tdaplanVO.setEntryentity(jsonArray);
                    }
                    return tdaplanVO;
                }).collect(Collectors.toList()));
            }
            return AlgoResultData.success(queryPlanResultVOList);
        }, name, number, businessObjectNumber, pageIndex, pageSize, orderBy);
    }

    @Override
    public String queryTdaCompareTask(String originalDoc, String compareDoc, String planName, String status,String creator, String businessObjectNumber,String billId, int pageIndex, int pageSize, String orderBy) {
        // 返回操作结果
        return executeWithPermissionAndException("queryTdaCompareTask", () ->{
            String selectedField = String.join(",", "entryid", "id", "billoriginaldoc", "billoriginaldocpath", "billcomparedoc", "billcomparedocpath", "billstatus", "billdifnumber",
                    "billcreaterid","billcreatedate","planname","taskid","businessobj","variationrate","totalpage","billvalid","billid");
            // Paging works as in queryTdaPlan: pageIndex 1 maps to the loader's page 0.
            int newPageIndex = pageIndex - 1;
            //构建filter
            List<QFilter> filterList = new ArrayList<>(0);
            if (StringUtils.isNotBlank(originalDoc)) {
                filterList.add(new QFilter("billoriginaldoc", "like", "%" + originalDoc + "%"));
            }
            if (StringUtils.isNotBlank(compareDoc)) {
                filterList.add(new QFilter("billcomparedoc", "like", "%" + compareDoc + "%"));
            }
            if (StringUtils.isNotBlank(planName)) {
                filterList.add(new QFilter("planname", "like", "%" + planName + "%"));
            }
            if (StringUtils.isNotBlank(status)) {
                // status and billId are exact matches, while the document, plan and
                // business-object filters are substring matches.
                filterList.add(new QFilter("billstatus", "=", status));
            }
            if (StringUtils.isNotBlank(creator)) {
                Long userId = TdaUtils.getUserId(creator);
                filterList.add(new QFilter("billcreaterid", "=", userId));
            }
            if (StringUtils.isNotBlank(businessObjectNumber)) {
                filterList.add(new QFilter("businessobj", "like", "%" + businessObjectNumber + "%"));
            }
            if (StringUtils.isNotBlank(billId)) {
                // A non-numeric billId throws NumberFormatException here, which the wrapper
                // returns as a 40000 error carrying the parse message.
                filterList.add(new QFilter("billid", "=", Long.parseLong(billId)));
            }
            QFilter[] filters = filterList.toArray(new QFilter[0]);
            //构建VO
            List<TdaQueryCompareTaskResultVO> queryCompareTaskResultVOList = new ArrayList<>(0);
            // 执行分页查询
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cvp_tda_task_history", selectedField, filters, orderBy, newPageIndex, pageSize);
            if (dynamicObjects!= null) {
                queryCompareTaskResultVOList.addAll(Arrays.stream(dynamicObjects).map(tdaCompareTask -> {
                    TdaQueryCompareTaskResultVO tdaCompareTaskVO = new TdaQueryCompareTaskResultVO();
                    tdaCompareTaskVO.setTaskId(tdaCompareTask.getString("taskid"));
                    tdaCompareTaskVO.setOriginalDoc(tdaCompareTask.getString("billoriginaldoc"));
                    tdaCompareTaskVO.setCompareDoc(tdaCompareTask.getString("billcomparedoc"));
                    tdaCompareTaskVO.setId(tdaCompareTask.getLong("id"));
                    tdaCompareTaskVO.setPlanName(tdaCompareTask.getString("planname"));
                    tdaCompareTaskVO.setStatus(tdaCompareTask.getString("billstatus"));
                    tdaCompareTaskVO.setVariationRate(tdaCompareTask.getString("variationrate"));
                    tdaCompareTaskVO.setTotalPage(tdaCompareTask.getInt("totalpage"));
                    tdaCompareTaskVO.setDifNumber(tdaCompareTask.getInt("billdifnumber"));
                    tdaCompareTaskVO.setValid(tdaCompareTask.getString("billvalid"));
                    // billcreaterid_id and businessobj_id read the keys of the referenced user and
                    // business object, not their names.
                    tdaCompareTaskVO.setCreaterId(tdaCompareTask.getString("billcreaterid_id"));
                    tdaCompareTaskVO.setCreateDate(tdaCompareTask.getString("billcreatedate"));
                    tdaCompareTaskVO.setBusinessObjectNumber(tdaCompareTask.getString("businessobj_id"));
                    tdaCompareTaskVO.setCompareDocPath(tdaCompareTask.getString("billcomparedocpath"));
                    tdaCompareTaskVO.setOriginalDocPath(tdaCompareTask.getString("billoriginaldocpath"));
                    tdaCompareTaskVO.setBillId(tdaCompareTask.getString("billid"));
                    return tdaCompareTaskVO;
                }).collect(Collectors.toList()));
            }
            return AlgoResultData.success(queryCompareTaskResultVOList);
        }, originalDoc,compareDoc, planName,  status,pageIndex, pageSize, orderBy);
    }

    /**
     * Shared entry point for every operation. It checks the license, logs, runs the Supplier and
     * turns its AlgoResultData, or any exception it throws, into a serialized result.
     */
    private String executeWithPermissionAndException(String operationName, Supplier<AlgoResultData> operation, Object... params) {
        //校验权限
        boolean hasRight = LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_DIF"});
        // Without the AI_CVP_DIF group license the operation is never run and the result carries
        // 40012.
        if(!hasRight){
            logger.error("用户没有权限，请检查权限配置。");
            return SerializationUtils.toJsonString(AlgoResultData.error( 40012, tdaMultiLang.TdaValidateNoCVPAuthority));
        }
        String traceId = RequestContext.get().getTraceId();
        // params are only used for this log line. Each caller picks what to pass, and the query
        // methods leave out the creator argument.
        String paramStr = params.length > 0 ? JSON.toJSONString(params) : "";
        logger.info("视觉识别-{}微服务开始，入参：{},traceId:{}", operationName, paramStr, traceId);

        try {
            return SerializationUtils.toJsonString(operation.get());
        } catch (KDBizException kde) {
            logger.error("业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            String message = kde.getMessage();
            // 42000 is used when the business exception carries no numeric error code. When it
            // carries a code, the code's message replaces the exception message, and a decimal code
            // string becomes the result code.
            int resultCode = 42000;
            if (errorCode != null) {
                message = errorCode.getMessage();
                // A code such as "40500" becomes result code 40500. A code such as "E01" fails the
                // digits-only test, so the result keeps 42000 but still carries the error code's
                // message.
                if (StringUtils.isNotEmpty(errorCode.getCode()) && errorCode.getCode().matches("\\d+")) {
                    resultCode = Integer.parseInt(errorCode.getCode());
                }
            }
            return SerializationUtils.toJsonString(AlgoResultData.error(resultCode, message));
        } catch (Exception e) {
            logger.error("{}发生异常", operationName, e);
            String message = e.getMessage();
            return SerializationUtils.toJsonString(AlgoResultData.error(40000, message));
        }
    }

    /**
     * 校验json格式问题
     */
    private boolean validateJson(String json){
        try {
            // Only parseability is tested here. The parsed value is discarded, and callers parse
            // the string again.
            JSON.parseObject(json);
        }catch (Exception ex){
            //转换异常
            return false;
        }
        return true;
    }
    /**
     * 校验参数问题
     */
    private AlgoResultData validateParams(JSONObject jsonObject, boolean isCreate) {
        // 从JSONObject中获取相应值
        String name = jsonObject.getString("name");
        // Values are read with getString, so non-string JSON values are checked in their string
        // form, for example a JSON number 1 for isSys is checked as "1".
        String number = jsonObject.getString("number");
        String businessObjectNumber = jsonObject.getString("businessObjectNumber");
        String field = jsonObject.getString("field");
        String isSys = jsonObject.getString("isSys");
        String supportEntity = jsonObject.getString("supportEntity");
        String showLevel2 = jsonObject.getString("showLevel2");
        String mulIgnore = jsonObject.getString("mulIgnore");
        String entryEntity = jsonObject.getString("entryEntity");

        //编码和名称
        if (isCreate) {
            // On create, name is the only required field. An omitted number is generated later, so
            // only a supplied number is checked for duplicates.
            if (StringUtils.isEmpty(name)) {
                return paramError(tdaMultiLang.TdaValidateNameIsEmpty);
            }
            if (StringUtils.isNotEmpty(number)){
                // 创建方法数据库查询形式
                QFilter qFilter = new QFilter("number", "=", number);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{qFilter});
                if (dynamicObject != null) {
                    return paramError(tdaMultiLang.TdaValidateNumberExist);
                }
            }
            // Only a missing key counts as using the default. An empty string is rejected
            // separately below.
            if(businessObjectNumber == null){
                QFilter qFilter = new QFilter("businessobject", "=", "cvp_template");
                DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{qFilter});
                if (planObj != null) {
                    return paramError(tdaMultiLang.TdaValidateDefaultBusinessObjectNumberExistData);
                }
            }
        }else{
            // On update, number identifies the record, so it must be present and must match an
            // existing plan.
            if (StringUtils.isEmpty(number)){
                return paramError(tdaMultiLang.TdaValidateNumberIsEmpty);
            }
            QFilter qFilter = new QFilter("number", "=",number);
            DynamicObject dynamicObject =  BusinessDataServiceHelper.loadSingle("cvp_tda_plan",new QFilter[]{qFilter});
            if (dynamicObject == null){
                return paramError(tdaMultiLang.TdaValidateNotFoundDataByNumber);
            }
        }

        //业务对象编码
        if(businessObjectNumber != null){
            // An explicitly empty businessObjectNumber is rejected, unlike an absent one, which
            // means "use the default" on create and "keep the stored value" on update.
            if ("".equals(businessObjectNumber)){
                return paramError(tdaMultiLang.TdaValidateBusinessObjectNumberIsEmpty);
            }
            try {
                // Any exception from the metadata lookup is reported the same way as an unknown
                // entity, with the not-exist message.
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(businessObjectNumber);
                if(entityType == null){
                    return paramError(tdaMultiLang.TdaValidateBusinessObjectNumberNotExist);
                }
                // 创建查询条件
                QFilter qFilter = new QFilter("businessobject", "=", businessObjectNumber)
                        .and(new QFilter("number", "!=", number));

                // 加载满足条件的方案数据
                DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", new QFilter[]{qFilter});

                // 检查是否存在相关方案数据
                if (planObj != null) {
                    return paramError(tdaMultiLang.TdaValidateBusinessObjectNumberExistData);
                }
            }catch (Exception e){
                //若报错则编码不存在
                return paramError(tdaMultiLang.TdaValidateBusinessObjectNumberNotExist);
            }
        }

        //field
        if(field != null && !checkInArray(field, SUPPORT_LETTER_ARRAY)){
            return paramError(tdaMultiLang.TdaValidateFieldIsAorB);
        }

        //isSys
        if(isSys != null && !checkInArray(isSys, SUPPORT_BOOL_ARRAY)){
            return paramError(tdaMultiLang.TdaValidateIsSysIs1or0);
        }

        //supportEntity
        if(supportEntity != null && !checkInArray(supportEntity, SUPPORT_BOOL_ARRAY)){
            return paramError(tdaMultiLang.TdaValidateSupportEntityIs1or0);
        }

        //showLevel2
        if(showLevel2 != null && !checkInArray(showLevel2, SUPPORT_BOOL_ARRAY)){
            return paramError(tdaMultiLang.TdaValidateShowLevel2Is1or0);
        }


        //分录信息json串
        if(entryEntity != null){
            try{
                // Any valid JSON passes this check, including an object. Create and update later
                // call parseArray on it, and a non-array fails there through the wrapper with
                // 40000 instead of 40002.
                JSON.parse(entryEntity);
            }catch (Exception e){
                return paramError(tdaMultiLang.TdaValidateEntryEntityIsNotStandardJson);
            }

        }

        //mulIgnore
        if(mulIgnore != null){
            //逗号分隔，每项须为0、1、2、3之一
            String[] split = mulIgnore.split(",");
            // Java's split drops trailing empty items, so "1,3," passes. A middle empty item, as
            // in "1,,3", or an empty string fails because "" is not an allowed value.
            for (String s : split) {
                if(!checkInArray(s, SUPPORT_NUMBER_ARRAY)){
                    return paramError(tdaMultiLang.TdaValidateMulignoreIs1or2or3);
                }
            }
        }
        // null means every check passed. Any non-null result is the first failure found, in the
        // order the checks appear.
        return null;
    }

    /**
     * 校验参数中的字段是否在指定的字符串数组中。
     *
     * @param s 待校验的字符串
     * @param array 目标字符串数组
     * @return 如果参数存在于字符串数组中，则返回true；否则，返回false。
     */
    private boolean checkInArray(String s, String[] array) {
        // The comparison is exact and case-sensitive, so "a" is rejected for field, and a null s
        // is never in these arrays.
        return Arrays.asList(array).contains(s);
    }

    /**
     * 生成参数错误的结果。
     *
     * @param message 错误消息
     * @return 返回包含错误码和错误消息的AlgoResultData对象。
     */
    private AlgoResultData paramError(String message) {
        // Every validation failure shares code 40002, the same code used for unparseable JSON, and
        // is told apart only by its message.
        return AlgoResultData.error(40002, message);
    }

    /**
     * 将布尔值字符串转换为表示该布尔值的数字字符串。
     *
     * @param boolValue 要转换的布尔值字符串
     * @return 转换后的表示布尔值的数字字符串，true 转换为 "1"，null 转换为 ""，其他情况转换为 "0"
     */
    private String convertBoolToString(String boolValue) {
        if(boolValue != null){
            // Only the exact string "true" maps to "1". For example "false", "TRUE" or "1" all map
            // to "0".
            return "true".equals(boolValue) ? "1" : "0";
        }
        return "";
    }

    /**
     * Used by update, where a null value means the key was absent, so the stored value is kept.
     */
    private void setDynamicObjectProperty(DynamicObject dynamicObject, String key, Object value) {
        if (value != null) {
            dynamicObject.set(key, value);
        }
    }

    /**
     * Used by create. A null value falls back to the default, and when both are null nothing is
     * set. An empty string counts as a value and is stored as given.
     */
    private void setDynamicObjectProperty(DynamicObject dynamicObject, String key, Object value, Object defaultValue) {
        if (value != null) {
            dynamicObject.set(key, value);
        } else if (defaultValue != null) {
            dynamicObject.set(key, defaultValue);
        }
    }

}
