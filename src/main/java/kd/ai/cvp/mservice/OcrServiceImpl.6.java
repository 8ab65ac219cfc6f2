package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.ResolutionConstants;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.tie.history.TieSubtaskHistoryService;
import kd.ai.cvp.utils.CacheUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OcrServiceImpl implements OcrService {
    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);
    /**
     * Shared distributed cache region. The "length" exceed flags live here so any node can read
     * them.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ai-cvp");

    /**
     * The default entry always comes first. Services are appended only when active and tagged with
     * "D". A null result from the service leaves the default alone.
     */
    private void getMultiModelList(JSONArray mutilModelList) {
		JSONObject defaultMultiModel = new JSONObject();
		defaultMultiModel.put("name", new LocaleString("示例公司自研多模态模型").getLocaleValue());
		defaultMultiModel.put("value", "kingdee_multi_llm");
		mutilModelList.add(defaultMultiModel);
		List<Map<String, Object>> list = null;
		String cloudId = "ai";
        String appId = "aicc";
        String serviceName = "AiccService";
        String methodName = "getLlmList";
        Object serviceResult = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[0]);
        if (serviceResult != null) {
            list = (List<Map<String, Object>>) serviceResult;
            if (!list.isEmpty()) {
                for (Map<String, Object> map : list) {
                    Object serviceNumber = map.get("number");
                    Object name = map.get("name");
                    Object active = map.get("active");
                    String servicetag = (String) map.get("servicetag");
                    // Any "active" value other than a case-insensitive "true" skips the service.
                    if (active != null && Boolean.parseBoolean(active.toString()) && StringUtils.isNotEmpty(servicetag)) {
                        if (servicetag.contains("D")) {
							JSONObject multiModel = new JSONObject();
							multiModel.put("name", new LocaleString(String.valueOf(name)).getLocaleValue());
							multiModel.put("value", String.valueOf(serviceNumber));
							mutilModelList.add(multiModel);
						}
                    }
                }
            }
        }
    }
	
	/**
	 * The flag is set in getResult when a response finished for "length". A missing key parses as
	 * false.
	 */
	private boolean exceedMaxToken(String taskId) {
		String cacheKey = "cvp_llm_exceed_length_" + taskId;
		String exceedBool = (String) cache.get(cacheKey);
		return Boolean.parseBoolean(exceedBool);
	}
	
	/**
	 * If the continued request fails, it throws before anything here is written, so the old task
	 * id, its cached result and its exceed flag stay as they were.
	 */
	private void reqLLMContinue(DynamicObject ieHistory, DynamicObject llmHistory, String llmNumber, String reqParam, StringBuilder sb) {
		String oldLlmtaskId = llmHistory.getString("llmtaskid");
        Map<String, String> llmResultMap = doReqLLMContinue(llmNumber, reqParam, sb);
        String newLlmTaskId = "";
        String llmReqParam = "";
        if (!llmResultMap.isEmpty()) {
            newLlmTaskId = llmResultMap.get("taskId");
			llmReqParam = llmResultMap.get("llmParams");
        }
        // The new result is cached before the old one is removed, and the exceed flag is cleared
        // last, after both history records are saved.
        setLLMResult(newLlmTaskId, sb.toString());
        removeLLMResult(oldLlmtaskId);
        llmHistory.set("reqparam_tag", llmReqParam);
        llmHistory.set("llmtaskid", newLlmTaskId);
		TieSubtaskHistoryService.updateSubTaskLlmTaskId(ieHistory, oldLlmtaskId, newLlmTaskId);
        SaveServiceHelper.update(new DynamicObject[] { llmHistory });
        SaveServiceHelper.update(new DynamicObject[] { ieHistory });
		removeLLMExceedFlag(oldLlmtaskId);
	}
	
	private void removeLLMExceedFlag(String taskId) {
		String cacheKey = "cvp_llm_exceed_length_" + taskId;
		cache.remove(cacheKey);
	}
	
	/**
	 * Fails with KDBizException when the service returns nothing or an errorCode other than "0". A
	 * missing errorCode also counts as failure. On success returns the new task id and the exact
	 * parameters sent.
	 */
	private Map<String, String> doReqLLMContinue(String serviceNumber, String reqParam, StringBuilder sb) {
		Map<String, String> map = new HashMap<String, String>(2);
		Map<String, String> callbackMap = CommonUtil.buildCallBackParam();
		String paramsStr = buildContinuedReqParam(reqParam, sb);
		Object[] objects = new Object[] {callbackMap, serviceNumber, paramsStr};
		// log at most the first 1000 characters of the request
		logger.info("aicc 续调用参数：{},参数长度：{}", kd.bos.util.StringUtils.isNotEmpty(paramsStr) ? paramsStr.substring(0, Math.min(1000, paramsStr.length())) : "", kd.bos.util.StringUtils.isNotEmpty(paramsStr) ? paramsStr.length() : 0);
		@SuppressWarnings("unchecked")
		Map<String, String> resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService", objects);
		if (resultMap == null) {
			logger.error("调用aicc创建任务失败。");
			throw new KDBizException(new ErrorCode("403001", ResManager.loadKDString("大模型任务创建失败,请联系管理员检查。", "OcrServiceImpl_84", "ai-cvp-mservice", new Object[0])), new Object[0]);
        }
		if (!"0".equals(resultMap.get("errorCode"))) {
			String errorCode = resultMap.get("errorCode");
			String message = resultMap.get("message");
			logger.error("error:{},message:{}", errorCode, message);
			throw new KDBizException(new ErrorCode(errorCode, message));
        }
		map.put("taskId", (String) resultMap.get("id"));
		map.put("llmParams", paramsStr);
		return map;
	}
	
	/**
	 * Adds the partial output collected so far as an assistant turn so the model continues from
	 * it. The request must hold a non-empty "messages" array, since the last element is read
	 * without a size check.
	 */
	private String buildContinuedReqParam(String reqParam, StringBuilder sb) {
		JSONObject jsonObject = JSON.parseObject(reqParam);
		JSONArray messages = jsonObject.getJSONArray("messages");
		int size = messages.size();
		Object lastEle = messages.get(size - 1);
		if (lastEle == null) {
			return jsonObject.toJSONString();
		}
		JSONObject lastJSONObj = JSON.parseObject(lastEle.toString());
		if (lastJSONObj == null) {
			return jsonObject.toJSONString();
		}
		String role = lastJSONObj.getString("role");
		if ("assistant".equalsIgnoreCase(role)) {
			String content = lastJSONObj.getString("content");
			lastJSONObj.put("content", content.concat(sb.toString()));
		} else {
			Map<String, String> map = new HashMap<>(2);
			map.put("role", "assistant");
			map.put("content", sb.toString());
			messages.add(map);
		}
		return jsonObject.toJSONString();
	}
	
	/**
	 * Starts a fresh LLM task for the same extraction history after the callback timed out or was
	 * reset, then points every record at the new task.
	 */
	private void reRequestForLLM(DynamicObject llmHistoryObj) {
		String iehistory = llmHistoryObj.getString("iehistory");
		DynamicObject historyObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(iehistory)), "cvp_ie_history");
		QFilter qFilter = new QFilter("iehistory", "=", iehistory);
		QFilter repealFilter = new QFilter("requesttask", "=", Boolean.valueOf(false));
		// Each retry sets requesttask=false on the record it replaces, so once two such records
		// exist for this history, further retries are refused.
		DynamicObject[] llmHisObjList = BusinessDataServiceHelper.load("cvp_ie_llm_history", "id,extractstatus,requesttask", new QFilter[] { qFilter, repealFilter});
		if (llmHisObjList != null && llmHisObjList.length >= 2) {
			throw new KDBizException(OcrCommon.ResCode.repeal_times_out());
		}
		Map<String, Object> varParams = new HashMap<>(8);
		DynamicObject iemould = llmHistoryObj.getDynamicObject("ieplan");
		Object pkValue = iemould.getPkValue();
		DynamicObject planObj = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_mouldplan", "id,number,docdescrip,reserve_tokens,llmentryentity,llmentryentity.llmtabnum,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype,llmentryentity.llmexdescription,llmentryentity.llmoutput,extract_way,multi_model,llm,resolution");
		String oldLlmTaskId = llmHistoryObj.getString("llmtaskid");
		String docStr = TieSubtaskHistoryService.getSubDocStrBySubTaskLlmTaskId(historyObj, oldLlmTaskId);
		String tieType = historyObj.getString("tieType");
		if (StringUtils.isBlank(tieType)) {
			logger.info("【大模型提取回调-异常失败重试】id为{}的IeHistory的提取类型为空，执行普通大模型重试流程。", historyObj.getPkValue());
		}
		// Only the COMMON_SPLIT extraction type takes the image path. A blank or any other type
		// sends the stored text as docWord.
		boolean isMultiModalModel = Objects.equals(tieType, String.valueOf(IeExtractTypeEnum.COMMON_SPLIT.getExtractType()));
		if (isMultiModalModel) {
			String taskId = historyObj.getString("taskid");
			DynamicObjectCollection images = getImageInfosByTaskId(taskId);
			Map<String, ConversionAlgoInfo> imageMap = mapImageIdToImageInstance(taskId, images);
			logger.info("【大模型提取回调-异常失败重试】信息提取历史子任务(llmTaskId = {})中，记录有图片id: {}", oldLlmTaskId, docStr);
			if (!docStr.startsWith("$ImageIds:")) {
				logger.error("【大模型提取回调-异常失败重试】信息提取历史子任务(id = {})中，图片IdKey前缀不为{}", oldLlmTaskId, "$ImageIds:");
				throw new KDBizException(OcrCommon.ResCode.invalid_image_idKey_error());
			}
			// "$ImageIds:a,b" gives the ids ["a", "b"].
			String imageIdsKey = docStr.substring("$ImageIds:".length());
			String[] imageIds = imageIdsKey.split(",");
			List<ConversionAlgoInfo> imageInfos = new ArrayList<>(imageIds.length);
			// Ids with no matching image for this task are dropped. The order of the stored list
			// is kept.
			for (String imageId : imageIds) {
				ConversionAlgoInfo conversionAlgoInfo = imageMap.get(imageId);
				if (conversionAlgoInfo != null) {
					imageInfos.add(conversionAlgoInfo);
				}
			}
			if (imageInfos.isEmpty()) {
				logger.error("【大模型提取回调-异常失败重试】信息提取历史子任务(llmTaskId = {})中，图片id内容为空", oldLlmTaskId);
				throw new KDBizException(OcrCommon.ResCode.invalid_image_idKey_error());
			}
			// Default total pixel budget (2048 × 2048). The plan's resolution replaces it only for
			// multi-model extraction with the built-in multi-model value.
			long targetTotalPixels = 4194304L;
			if ("multi_model_extract".equals(planObj.getString("extract_way")) && "kingdee_multi_llm".equalsIgnoreCase(planObj.getString("multi_model"))) {
				String resolution = planObj.getString("resolution");
				targetTotalPixels = ResolutionConstants.parseTotalPixels(resolution);
			}
			CommonUtil.transferUrl(imageInfos, false, targetTotalPixels);
			varParams.put("images", imageInfos);
		} else {
			varParams.put("docWord", docStr);
		}
		varParams.put("docDescription", planObj.getString("docdescrip"));
		varParams.put("fieldParam", CommonUtil.getFieldParam(planObj));
		String llmNumber = historyObj.getString("llmnumber");
		// A non-empty extract_way picks the model from the plan: multi_model for multi-model
		// extraction, llm otherwise. Without it the history's llmnumber is kept.
		if (StringUtils.isNotEmpty(planObj.getString("extract_way"))) {
			if (planObj.getString("extract_way").equals("multi_model_extract")) {
				llmNumber = planObj.getString("multi_model");
			} else {
				llmNumber = planObj.getString("llm");
			}
		}
		varParams.put("llmNumber", llmNumber);
		varParams.put("max_tokens", Integer.valueOf(planObj.getInt("reserve_tokens")));
		logger.info("aicc回调http超时或重置，重新创建新任务提取。");
		Map<String, String> llmResultMap = CommonUtil.createLLMTaskV2(varParams, historyObj.getString("tieType"));
		String taskId = "";
		String llmReqParam = "";
		if (!llmResultMap.isEmpty()) {
			taskId = llmResultMap.get("taskId");
			llmReqParam = llmResultMap.get("llmParams");
		}
		// The new record copies layout and page data from the one it replaces. It is marked as the
		// active request task.
		DynamicObject ieLLMhistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
		ieLLMhistoryObj.set("layoutdata_tag", llmHistoryObj.getString("layoutdata_tag"));
		ieLLMhistoryObj.set("pageinfo_tag", llmHistoryObj.getString("pageinfo_tag"));
		ieLLMhistoryObj.set("reqparam_tag", llmReqParam);
		ieLLMhistoryObj.set("ieplan", pkValue);
		ieLLMhistoryObj.set("llmtaskid", taskId);
		ieLLMhistoryObj.set("iehistory", iehistory);
		ieLLMhistoryObj.set("id", Long.valueOf(DB.genLongId("cvp_ie_llm_history")));
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieLLMhistoryObj.getDataEntityType().getName(), ieLLMhistoryObj, null);
		ieLLMhistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ieLLMhistoryObj));
		ieLLMhistoryObj.set("createtime", new Date());
		ieLLMhistoryObj.set("modifytime", ieLLMhistoryObj.getDate("createtime"));
		ieLLMhistoryObj.set("extractstatus", "running");
		ieLLMhistoryObj.set("firstextract", Boolean.valueOf(true));
		ieLLMhistoryObj.set("requesttask", Boolean.valueOf(true));
		SaveServiceHelper.save(new DynamicObject[]{ ieLLMhistoryObj });
		// This false flag is what the retry count above counts.
		llmHistoryObj.set("requesttask", Boolean.valueOf(false));
		SaveServiceHelper.update(new DynamicObject[]{ llmHistoryObj });
		// The sub-document is re-keyed to the new task id, so a later lookup by that id finds the
		// same text or image ids.
		TieSubtaskHistoryService.updateSubTaskLlmTaskId(historyObj, oldLlmTaskId, taskId);
		SaveServiceHelper.update(new DynamicObject[]{ historyObj });
	}

	
	/**
	 * Expects one stream line of the form "data: {...}". Everything before the first "{" is cut,
	 * so "data: {\"choices\":[]}" parses as {"choices":[]}.
	 */
	private String getResult(String result, String taskId) {
		if (!result.startsWith("data:")) {
			throw new KDBizException(new ErrorCode("405001", "大模型返回结果异常，请检查ai能力中心调用结果。"));
        }
		if (result.startsWith("data:")) {
			if (result.indexOf("{") != -1) {
				result = result.substring(result.indexOf("{"));
			}
		}
		JSONObject jsonObject = JSON.parseObject(result);
		JSONArray choices = jsonObject.getJSONArray("choices");
        // Usage is recorded before the choices check, so a chunk with usage but no choices still
        // stores its token counts.
        getResultToken(result, taskId);
		if (choices == null || choices.isEmpty()) {
			this.logger.warn("choice为空");
			return "";
		}
		Object finish_reason = ((JSONObject)choices.get(0)).get("finish_reason");
		// An empty, null, "stop" or "length" finish reason is accepted. Any other value is
		// rejected as an abnormal model result.
		if (finish_reason == null || StringUtils.isEmpty(finish_reason.toString()) || finish_reason.equals("stop") || finish_reason.equals("length")) {
			// a "length" finish marks the task so the output can be continued later
			if (finish_reason != null && finish_reason.toString().equalsIgnoreCase("length")) {
				String cacheKey = "cvp_llm_exceed_length_" + taskId;
				cache.put(cacheKey, "true");
			}
			Object content = ((JSONObject)((JSONObject)choices.get(0)).get("delta")).get("content");
			if (content != null)
				return content.toString();
			return "";
        }
		throw new KDBizException(new ErrorCode("405001", "大模型返回结果异常，请检查ai能力中心调用结果。"));
    }

	
	/**
	 * Counts go to the local memory cache, not the distributed one. saveResultToken reads them
	 * from there by the same task id.
	 */
	private void getResultToken(String result, String taskId) {
	  if (JSONPath.contains(result, "$.usage")) {
		String cacheKey = "CVP_TASK_TOKEN_KEY";
		LocalMemoryCache localCache = CacheUtils.getLocalCache(cacheKey);
		 
		Long input_tokens = (Long)JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
		localCache.put("CVP_TASK_PROMPT_TOKENS" + taskId, input_tokens);
		
		Long output_tokens = (Long)JSONPath.read(result, "$.usage.completion_tokens", Long.class);
		localCache.put("CVP_TASK_COMPLETION_TOKENS" + taskId, output_tokens);		
		
		Long total_tokens = (Long)JSONPath.read(result, "$.usage.total_tokens", Long.class);
		localCache.put("CVP_TASK_TOTAL_TOKENS" + taskId, total_tokens);
      } 
	}	
	
	/**
	 * Only counts found in the local cache are written. Absent ones leave the stored task fields
	 * unchanged. taskId must parse as a long.
	 */
	private void saveResultToken(String taskId) {
	 
	  DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "aicc_task", "id,formatcontent_tag,prompttokens,completiontokens,totaltokens");
      String cacheKey = "CVP_TASK_TOKEN_KEY";
      LocalMemoryCache localCache = CacheUtils.getLocalCache(cacheKey);
      if (null != localCache.get("CVP_TASK_PROMPT_TOKENS" + taskId)) {	     
	     this.logger.info("cvp更新模型token消耗：" +  taskId + " prompt token消耗：" +  localCache.get("CVP_TASK_PROMPT_TOKENS" + taskId));
	     taskObject.set("prompttokens", localCache.get("CVP_TASK_PROMPT_TOKENS" + taskId));	     
      }
      if (null != localCache.get("CVP_TASK_COMPLETION_TOKENS" + taskId)) {
         this.logger.info("cvp更新模型token消耗：" +  taskId + " completion token消耗：" +  localCache.get("CVP_TASK_COMPLETION_TOKENS" + taskId));
         taskObject.set("completiontokens", localCache.get("CVP_TASK_COMPLETION_TOKENS" + taskId));         
      }
      if (null != localCache.get("CVP_TASK_TOTAL_TOKENS" + taskId)) {	     
       this.logger.info("cvp更新模型token消耗：" +  taskId + " total token消耗：" +  localCache.get("CVP_TASK_TOTAL_TOKENS" + taskId));
        taskObject.set("totaltokens", localCache.get("CVP_TASK_TOTAL_TOKENS" + taskId));
      }
	  SaveServiceHelper.update(taskObject);
	} 
	
	private DynamicObjectCollection getImageInfosByTaskId(String taskId) {
		logger.info("【大模型提取回调-二次提取】开始查找taskId为{}的图片提取结果", taskId);
		QFilter qFilter = new QFilter("taskid", "=", taskId);
		String selectFields = String.format("%s, %s, %s, %s, %s, %s", "imagepath", "imagewidth",
				"imageheight", "pagenum", "imageid", "sourcepath");
		DynamicObjectCollection images =  QueryServiceHelper.query("cvp_tda_task_image", selectFields, new QFilter[]{qFilter});
		logger.info("【大模型提取回调-二次提取】找到taskId为{}的图片提取结果，一共有{}张图片", taskId, images.size());
		return images;
	}
	
}
