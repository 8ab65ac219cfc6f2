package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.MouldPlanExtractWay;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexReqVO;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.task.KDLLMResultCallBack;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Service entry points for document extraction queries, model callbacks and extraction plans.
 * Results are serialized AlgoResultData carrying the request trace id.
 */
public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * Shared distributed cache region for the whole class. Progress text and percentage are read
     * from it by key prefix plus task id.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    @Override
    public String querySimpleComplexDocExtractBatch(List<Long> taskIds) {
        // 检查入参
        if (taskIds == null || taskIds.isEmpty()) {
            return SerializationUtils.toJsonString(AlgoResultData.error(40002, ResManager.loadKDString("必要参数为空。", "OcrServiceImpl_302", "ai-cvp-mservice", new Object[0])));
        }
        // Ids of 0 are dropped. If nothing is left, the request fails with 40002 just as for an
        // empty list.
        List<Long> rightTaskIds = taskIds.stream().filter(x -> 0 != x).collect(Collectors.toList());
        if (rightTaskIds.isEmpty()) {
            return SerializationUtils.toJsonString(AlgoResultData.error(40002, ResManager.loadKDString("必要参数为空，请检查传递数据是否正常。", "OcrServiceImpl_304", "ai-cvp-mservice", new Object[0])));
        }
        List<ComplexReqVO> list = new ArrayList<>(rightTaskIds.size());
        QFilter idFilter = new QFilter("id", "in", rightTaskIds);
        // Ids with no record are simply absent from the result, so the list can be shorter than
        // the input. Its order follows the load result, not the input.
        DynamicObject[] taskobjs = BusinessDataServiceHelper.load("cvp_simple_ctie_history", "id,docname,extractstatus,docpath,doccontent_tag,progress", new QFilter[]{idFilter});
        if (taskobjs != null) {
            for (DynamicObject taskobj : taskobjs) {
                ComplexReqVO complexReqVO = new ComplexReqVO();
                complexReqVO.setTaskId(Long.parseLong(taskobj.getPkValue().toString()));
                complexReqVO.setProgress(taskobj.getString("progress"));
                complexReqVO.setDocContent(taskobj.getString("doccontent_tag"));
                complexReqVO.setStatus(taskobj.getString("extractstatus"));
                list.add(complexReqVO);
            }
        }
        return SerializationUtils.toJsonString(AlgoResultData.success(list));
    }

    @Override
    public String queryComplexDocExtractInfo(String taskId) {
        // 做任务调度
        CtiePullResultServiceNew.executeQuery(RequestContext.getOrCreate());
        AlgoResultData algoResultData = new AlgoResultData();

        String traceId = RequestContext.get().getTraceId();
        if (StringUtils.isEmpty(taskId)) {
            algoResultData.setErrorCode(40002);
            algoResultData.setDescription(ResManager.loadKDString("任务不存在", "OcrServiceImpl_2201", "ai-cvp-mservice", new Object[0]));
            algoResultData.setRequestId(traceId);
            return JSON.toJSONString(algoResultData);
        }

        try {
            // 进行业务请求
            CtieResultVO ctieResultVO = doQueyCtieResult(taskId);
            // 获取进度信息
            String progress = (String) cache.get("COMPLEX_DOC_PROGRESS" + taskId);
            String progressPecentage = (String) cache.get("COMPLEX_DOC_PROGRESS_PECENTAGE" + taskId);
            // When the cache has no progress yet, "文件传输中..." and "0%" are returned.
            ctieResultVO.setTaskProgress(StringUtils.isEmpty(progress) ? "文件传输中..." : progress);
            ctieResultVO.setTaskProgressPercentage(StringUtils.isEmpty(progressPecentage) ? "0%" : progressPecentage);

            algoResultData.setData(ctieResultVO);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription("ok");
            algoResultData.setErrorCode(0);
        } catch (KDException kde) {
            logger.error("业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            String code = errorCode.getCode();
            String message = errorCode.getMessage();
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription("fail " + message);
            // The error code of the KDException is returned as the numeric error code.
            algoResultData.setErrorCode(Integer.parseInt(code));
        } catch (Exception e) {
            logger.error("查询失败", e);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription(ResManager.loadKDString("fail 未知的异常，请联系管理员处理。", "OcrServiceImpl_102", "ai-cvp-mservice", new Object[0]));
            algoResultData.setErrorCode(40000);
        }
        return JSON.toJSONString(algoResultData);
    }

    /**
     * 大模型流式结果回调处理
     *
     * @param data 回调数据
     */
    @Override
    public void llmStreamResponseHandler(List<Map<String, String>> data) {
        //自动回调
        logger.info("开始回调,回调结果：{}", JSON.toJSONString(data));
        // Declared outside the try so the catch can mark the records loaded last as error. When
        // data holds several entries, only the most recent pair is marked.
        DynamicObject historyObj = null;
        DynamicObject llmHistoryObj = null;
        String ieTaskId = null;
        try {

            if (data != null && !data.isEmpty()) {

                for (Map<String, String> map : data) {

                    String taskId = map.get("id");
                    String status = map.get("status");
                    String result = map.get("result");
                    String errorCode = map.get("errorCode");
                    String message = map.get("message");
                    QFilter qFilter = new QFilter("llmtaskid", "=", taskId);
                    llmHistoryObj = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,llmresult_tag,layoutdata_tag,pageinfo_tag,reqparam_tag,requesttask,ismultiple,ieplan,firstextract,extractstatus,iehistory,llmtaskid,modifytime,llmresultreal_tag", new QFilter[]{qFilter});
                    // llmHistoryObj is already null here, so the catch leaves it alone. historyObj
                    // may still hold the record from the previous entry, and that record is the
                    // one marked as error.
                    if (llmHistoryObj == null) {
                        throw new KDBizException(ResManager.loadKDString("回调的大模型提取任务不存在，请检查。任务id:", "OcrServiceImpl_83", "ai-cvp-mservice", new Object[0]) + taskId);
                    }
                    String iehistory = llmHistoryObj.getString("iehistory");
                    // iehistory holds the id of the cvp_ie_history record as a string.
                    historyObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(iehistory)), "cvp_ie_history");
                    ieTaskId = historyObj.getString("taskid");
                    String llmNumber = historyObj.getString("llmnumber");
                    // Only errorCode "0" counts as success. Any other value, or a missing one,
                    // takes the error branch.
                    if (!StringUtils.isNotEmpty(errorCode) || !"0".equals(errorCode)) {
                        if (logger.isInfoEnabled()) {
                            logger.info("请求aicc返回异常，errorcode:{},message:{}", errorCode, message);
                        }
                        // 回调时连接可能中断，此时重新请求大模型
                        if (errorCode.equals("aicc.100007") && (message.contains("Connection reset") || message.contains("Read timed out"))) {
                            reRequestForLLM(llmHistoryObj);
                        } else {
                            throw new KDBizException(new ErrorCode(errorCode, message), new Object[0]);
                        }
                    } else {
                        if (StringUtils.isNotEmpty(status)) {
                            // Starts from the text accumulated by earlier callbacks of the same
                            // task. A non-empty chunk while running is appended and stored back,
                            // so chunks must arrive in order.
                            StringBuilder sb = new StringBuilder(getLLMResult(taskId));
                            // The stream ends when the result is the "data: [DONE]" marker or the
                            // status is no longer "running". At that point the status must be
                            // "success", so a [DONE] marker that arrives while the status is still
                            // "running" also fails as unknown callback data.
                            if ("data: [DONE]".equals(result) || !"running".equals(status)) {
                                if (!"success".equals(status)) {
                                    logger.error("未知异常，任务id:{}", taskId);
                                    throw new KDBizException(ResManager.loadKDString("未知回调信息,请检查。", "OcrServiceImpl_81", "ai-cvp-mservice", new Object[0]));
                                }
                                // 超过输出长度时继续请求大模型
                                if (exceedMaxToken(taskId)){
                                    logger.info("超过输出长度，跳过已输出内容，重新请求大模型");
                                    String reqParam = llmHistoryObj.getString("reqparam_tag");
                                    reqLLMContinue(historyObj,llmHistoryObj,llmNumber, reqParam, sb);
                                    return;
                                }

                                // 保存结果的token
                                saveResultToken(taskId);
                                // 后处理
                                KDLLMResultCallBack.doAfterHandler(sb.toString(), llmHistoryObj, historyObj);
                                //结果结束,删除缓存当中的数据
                                removeLLMResult(taskId);
                            } else if (StringUtils.isNotEmpty(result)) {
                                sb.append(getResult(result, taskId));
                                setLLMResult(taskId, sb.toString());
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error("回调结果失败,data信息：{}", JSON.toJSONString(data), e);
            if (historyObj != null) {
                // The call is reported through LicenseUtils with false only for non-test histories
                // that have a task id.
                if (!historyObj.getBoolean("istest") && StringUtils.isNotEmpty(ieTaskId)) {
                    LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", ieTaskId, SourceTypeEnum.INFOEXTRACT);
                }
                historyObj.set("extractstatus", "error");
                String message = e.getMessage();
                // The stored progress info is capped at 200 characters, so a 350-character message
                // keeps its first 200. An empty message stores the localized default text instead.
                if (StringUtils.isNotEmpty(message) && message.length() > 200) {
                    message = message.substring(0, 200);
                }
                historyObj.set("progressinfo", StringUtils.isEmpty(message) ? ResManager.loadKDString("回调结果处理异常，请联系管理员检查问题。", "OcrserviceImpl_301", "ai-cvp-mservice", new Object[0]) : message);
                // The callback runs before the history is saved, using the in-memory error status.
                CommonUtil.doCallBack(historyObj);
                SaveServiceHelper.update(new DynamicObject[]{historyObj});
            }
            if (llmHistoryObj != null) {
                llmHistoryObj.set("extractstatus", "error");
                SaveServiceHelper.update(new DynamicObject[]{llmHistoryObj});
            }
        }

    }

    @Override
    public String createIeMouldPlan(Map<String, Object> planInfo) {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        // 修改方案或是新增方案
        try {
            // fnumber is required. When it is missing, the lookup throws and the generic catch
            // reports 40000.
            createMouldPlan(planInfo.get("fnumber").toString(), planInfo, null);
            Map<String, Object> resMap = new HashMap<>();
            resMap.put("planNumber", planInfo.get("fnumber").toString());
            algoResultData.setData(resMap);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription(ResManager.loadKDString("请求成功。", "IeUtils_005", "ai-cvp-common", new Object[0]));
            algoResultData.setErrorCode(0);
        } catch (KDBizException ke) {
            logger.error("业务异常", ke);
            String customErrorMsg = ke.getMessage();
            // Business errors are always reported as 42000. The original code is only logged, and
            // the ErrorCode message replaces the exception message when it is non-empty.
            int bizCode = 42000;
            ErrorCode errorCode = ke.getErrorCode();
            if (errorCode != null) {
                String code = errorCode.getCode();
                logger.error("biz error code :{}", code);
                String message = errorCode.getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    customErrorMsg = message;
                }
            }
            algoResultData.setErrorCode(bizCode);
            algoResultData.setDescription(customErrorMsg);
            algoResultData.setRequestId(traceId);

        } catch (Exception e) {
            logger.error("未知异常", e);
            String message = e.getMessage();
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString("未知异常，请联系管理员处理。", "IeUtils_003", "ai-cvp-common", new Object[0]) : message);
            algoResultData.setRequestId(traceId);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    @Override
    public String deleteIeMouldPlan(String planNumber) {
        // 判断是否有信息提取授权
        if (!LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_EXT"})) {
            throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "OcrServiceImpl_76", "ai-cvp-mservice", new Object[0]));
        }
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        if (StringUtils.isEmpty(planNumber)) {
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(ResManager.loadKDString("信息提取方案编码不能为空。", "OcrServiceImpl_200", "ai-cvp-mservice", new Object[0]));
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }
        QFilter numberFilter = new QFilter("number", "=", planNumber);
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,number", new QFilter[]{numberFilter});
        if (planObj == null) {
            // A missing plan is thrown with code "40002" rather than returned as a result.
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不存在，请检查方案是否存在或是否已发布。", "OcrServiceImpl_204", "ai-cvp-mservice", new Object[0])), new Object[0]);
        }
        // Deletes by the same number filter that found the plan.
        DeleteServiceHelper.delete("cvp_ie_mouldplan", new QFilter[]{numberFilter});
        algoResultData.setRequestId(traceId);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "IeUtils_005", "ai-cvp-common", new Object[0]));
        algoResultData.setErrorCode(0);
        return SerializationUtils.toJsonString(algoResultData);
    }

    @Override
    public String queryIePlanExtractWay() {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        JSONArray array = new JSONArray();
        for (MouldPlanExtractWay way : MouldPlanExtractWay.values()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("desc", way.getName());
            jsonObject.put("value", way.getValue());
            array.add(jsonObject);
        }
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("extractWay", array);
        algoResultData.setData(resMap);
        algoResultData.setRequestId(traceId);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "IeUtils_005", "ai-cvp-common", new Object[0]));
        algoResultData.setErrorCode(0);
        return SerializationUtils.toJsonString(algoResultData);
    }

    @Override
    public String queryIePlanModelList(String extractWay) {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        algoResultData.setRequestId(traceId);
        if (StringUtils.isEmpty(extractWay)) {
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(ResManager.loadKDString("提取方式不能为空。", "OcrServiceImpl_200", "ai-cvp-mservice", new Object[0]));
            return SerializationUtils.toJsonString(algoResultData);
        }
        // 返回用于返回结果
        Map<String, Object> resMap = new HashMap<>();
        resMap.put("extractWay", extractWay);
        JSONArray mutilModelList = new JSONArray();
        JSONArray LLMModelList = new JSONArray();
        JSONArray docExtractModel = new JSONArray();
        //根据不同提取方式获取不同的模型
        switch (extractWay) {
            // 多模态提取
            case "multi_model_extract":
                getMultiModelList(mutilModelList);
                break;
            // 大模型提取
            case "llm_extract":
                getLLMModelList(LLMModelList, docExtractModel);
                break;
            default:
                algoResultData.setErrorCode(40000);
                algoResultData.setDescription(ResManager.loadKDString("提取方式未适配。", "OcrServiceImpl_200", "ai-cvp-mservice", new Object[0]));
                return SerializationUtils.toJsonString(algoResultData);
        }
        resMap.put("docExtractModel", docExtractModel);
        resMap.put("mutilModel", mutilModelList);
        resMap.put("LLMModel", LLMModelList);
        algoResultData.setData(resMap);
        algoResultData.setRequestId(traceId);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "IeUtils_005", "ai-cvp-common", new Object[0]));
        algoResultData.setErrorCode(0);
        return SerializationUtils.toJsonString(algoResultData);
    }

    /**
     * The fixed entries come first: DOUBAO_PRO in the model list and the two document extraction
     * models. Models from the aicc service are appended after them.
     */
    private void getLLMModelList(JSONArray LLMModelList, JSONArray docExtractModel) {
        JSONObject defaultModel = new JSONObject();
        defaultModel.put("name", new LocaleString("豆包pro系列模型组合").getLocaleValue());
        defaultModel.put("value", "DOUBAO_PRO");
        LLMModelList.add(defaultModel);

        JSONObject v1 = new JSONObject();
        v1.put("name", new LocaleString("示例自研复杂文档解析模型V1").getLocaleValue());
        v1.put("value", "kingdee_fileextract_v1");
        docExtractModel.add(v1);

        JSONObject v2 = new JSONObject();
        v2.put("name", new LocaleString("示例自研复杂文档解析模型V2（多模态版）").getLocaleValue());
        v2.put("value", "kingdee_fileextract_v2");
        docExtractModel.add(v2);

        List<Map<String, Object>> list = null;
        Object response = DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "getLlmList", new Object[0]);
        if (response != null) {
            list = (List<Map<String, Object>>) response;
            if (list != null && !list.isEmpty()) {
                for (Map<String, Object> map : list) {
                    Object serviceNumber = map.get("number");
                    Object name = map.get("name");
                    Object active = map.get("active");
                    // Only models whose active flag parses as true are listed.
                    // Boolean.parseBoolean ignores case, and a missing flag is skipped.
                    if (active != null && Boolean.parseBoolean(active.toString())) {
                        JSONObject multiModel = new JSONObject();
                        multiModel.put("name", new LocaleString(String.valueOf(name)).getLocaleValue());
                        multiModel.put("value", String.valueOf(serviceNumber));
                        LLMModelList.add(multiModel);
                    }
                }
            }
        }
    }

}
