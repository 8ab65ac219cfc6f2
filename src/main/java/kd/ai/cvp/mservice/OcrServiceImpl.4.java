package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.CosmicFileTypeEnum;
import kd.ai.cvp.core.ie.ComplexExtractService;
import kd.ai.cvp.core.ie.SimpleComplexExtractRunner;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * OcrService entry points. The first two build extraction requests for ComplexExtractService. The
 * third validates a batch of file-service paths, records one history task per path, and starts
 * extraction for the accepted ones.
 */
public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * @param bizTaskId                  调用该服务的前端业务的任务ID
     * @param fileUrl                    文档访问链接
     * @param extractTable               是否提取表格信息
     * @param extractImageInDoc          是否提取文档内图片文字
     * @param tableOutType               表格输出类型
     * @param bizCallBackInfo            调用方参数，退回给调用方
     * @return param--jsonObj
     */
    @Deprecated
    @Override
    public String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable,
                                    boolean extractImageInDoc, String tableOutType, Map<String, String> bizCallBackInfo) {
        // This older entry point always leaves docWithSiteAndPage false and sets no version,
        // chunking or page options.
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(bizTaskId,extractTable, extractImageInDoc, false, tableOutType);
        ComplexExtractService extractService = new ComplexExtractService();
        return extractService.createComplexExtractTask(fileUrl, reqVO, bizCallBackInfo,"N");
    }

    /**
     * @param bizParam 抽取参数,例如：
     *     {
     *         "bizTaskId": "test001", 调用该服务的前端业务的任务ID，选填
     *         "fileUrl": 文档访问链接
     *         "extractTable": true,是否抽取表格
     *         "tableOutType": "html",html，md
     *         "extractImageInDoc": false,是否抽取文档内图片中文字
     *         "docWithSiteAndPage": false，是否需要提取 文档内容（含块及页码信息）
     *         "version":"v2",版本号,默认为v1，有v2版本
     *     }
     * @param bizCallBackInfo 调用方参数，退回给调用方
     * @return param--jsonObj
     */
    @Override
    public String complexDocExtract(Map<String, Object> bizParam, Map<String, String> bizCallBackInfo) {
        logger.info("入参:{},callback:{}",
            bizParam != null ? JSON.toJSONString(bizParam) : "",
            bizCallBackInfo != null ? JSON.toJSONString(bizCallBackInfo) : "");
        String requestId = RequestContext.get().getRequestId();
        // A null or empty parameter map returns a 40002 error result instead of throwing.
        if (bizParam == null || bizParam.isEmpty()) {
            AlgoResultData resultData = new AlgoResultData();
            resultData.setErrorCode(40002);
            resultData.setRequestId(requestId);
            resultData.setDescription(ResManager.loadKDString("请求失败", "OcrServiceImpl_205","ai-cvp-mservice",new Object[0]));
            return JSON.toJSONString(resultData);
        }
        Object bizTaskIdObj = bizParam.get("bizTaskId");
        Object fileUrlObj = bizParam.get("fileUrl");
        Object extractTableObj = bizParam.get("extractTable");
        Object extractImageInDocObj = bizParam.get("extractImageInDoc");
        Object docWithSiteAndPageObj = bizParam.get("docWithSiteAndPage");
        Object tableOutTypeObj = bizParam.get("tableOutType");
        Object versionObj = bizParam.get("version");
        // quicklyParse is true only when the key is present and its text parses as "true",
        // ignoring case.
        boolean quicklyParse =  bizParam.get("quicklyParse") != null
                && Boolean.parseBoolean(bizParam.get("quicklyParse").toString());
        // useChunk and chunkSize must be strings, and splitChar and extractPages must be lists
        // when present. A value of another type fails here with a ClassCastException.
        String useChunk = (String)bizParam.get("useChunk");
        String chunkSize = (String)bizParam.get("chunkSize");
        List<String> splitChar  = (List<String>)bizParam.get("splitChar");
        List<Integer> extractPages  =  (List<Integer>)bizParam.getOrDefault("extractPages", null);
        String version = "v1";
        // Any version other than "v2", in any case, falls back to "v1".
        if (versionObj != null && "v2".equalsIgnoreCase(versionObj.toString())){
            version = "v2";
        }
        boolean extractTable = false;
        boolean extractImageInDoc = false;
        boolean docWithSiteAndPage = false;
        String bizTaskId = null;
        // A blank or missing bizTaskId is passed on as null. A non-blank one keeps its untrimmed
        // text.
        if (bizTaskIdObj != null && StringUtils.isNotEmpty(bizTaskIdObj.toString().trim())){
            bizTaskId = String.valueOf(bizTaskIdObj);
        }
        // A missing fileUrl or tableOutType becomes the text "null" rather than null.
        String fileUrl = String.valueOf(fileUrlObj);
        String tableOutType = String.valueOf(tableOutTypeObj);
        if (extractTableObj != null){
            extractTable = Boolean.parseBoolean(extractTableObj.toString());
        }
        if (extractImageInDocObj != null){
            extractImageInDoc = Boolean.parseBoolean(extractImageInDocObj.toString());
        }
        if (docWithSiteAndPageObj != null){
            docWithSiteAndPage = Boolean.parseBoolean(docWithSiteAndPageObj.toString());
        }
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(bizTaskId,extractTable, extractImageInDoc, docWithSiteAndPage,
            tableOutType , version,useChunk,chunkSize,splitChar,extractPages);
        reqVO.setQuicklyParse(quicklyParse);
        ComplexExtractService extractService = new ComplexExtractService();
        return extractService.createComplexExtractTask(fileUrl, reqVO, bizCallBackInfo,"N");
    }

    /**
     * @param urls 文件路径 example : ["/testFolder/10-测试文件.doc"]；可以是文件服务附件路径，也可以是文件服务临时路径
     * @return 请求结果的 json，data 为按路径顺序排列的任务ID
     */
    @Override
    public String createSimpleComplexDocExtract(List<String> urls) {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        logger.info("入参:{}", urls == null ? urls : JSON.toJSONString(urls));
        // Results are ordered by the numeric value of the index keys, not their text, so the
        // returned IDs follow the input order. With eleven paths, a text order would put "10"
        // before "2"; this order keeps 0, 1, 2, …, 10.
        Map<String, Long> taskMaps = new TreeMap<>(Comparator.comparingInt(Integer::parseInt));
        try {
            if (urls == null || urls.isEmpty()) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("必要参数不存在，请核实后再试。", "OcrServiceImpl_4001",
                                "ai-cvp-mservice", new Object[0])));
            }
            // Each path is keyed by its list position as text. Paths then move between the
            // attachment, temp and error groups, but each index lands in exactly one group. The
            // merged result therefore holds one task ID per input path.
            Map<String, String> map = new HashMap<>(urls.size());
            for (int i = 0; i < urls.size(); i++) {
                map.put(String.valueOf(i), urls.get(i));
            }
            FileService attService = FileServiceFactory.getAttachmentFileService();
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The attachment store is checked first. A path that exists there is removed before
            // the temp check, so it is never also treated as a temp file.
            List<Map.Entry<String, String>> sucList = map.entrySet().stream().filter(entry -> attService.exists(entry.getValue())).collect(Collectors.toList());
            sucList.forEach(stringStringEntry -> map.remove(stringStringEntry.getKey()));
            // Temp 路径
            List<Map.Entry<String, String>> tempList = new ArrayList<>(16);
            if (!map.isEmpty()) {
                tempList = map.entrySet().stream().filter(entry -> {
                    String url = entry.getValue();
                    try {
                        // A failure while looking up the temp cache counts as "not present", so
                        // the path falls through to the unsupported-path error task.
                        return tempFileCache.exists(url);
                    } catch (Exception e1) {
                        logger.error("路径{}不存在", url);
                        return false;
                    }
                }).collect(Collectors.toList());
                tempList.forEach(stringStringEntry -> map.remove(stringStringEntry.getKey()));
                // Temp 缓存和 attachment 路径均不能存在该路径记录一次错误任务
                if (!map.isEmpty()) {
                    // Paths found in neither store still get a task ID, as an error record, so the
                    // caller can match every input.
                    taskMaps.putAll(insertErrorTaskWithErrorMsg(map, ResManager.loadKDString("不支持的路径，请核实后再试。", "OcrServiceImpl_401",
                            "ai-cvp-mservice", new Object[0])));
                }
            }
            List<Map.Entry<String, String>> suitableUrls = getSuitableAttUrls(sucList, attService);
            List<Map.Entry<String, String>> suitableTempUrls = getSuitableTempUrls(tempList, tempFileCache);
            if (!suitableTempUrls.isEmpty()) {
                logger.info("suitableTempUrls:{}", SerializationUtils.toJsonString(suitableTempUrls));
                // 记录不符合规则的路径
                // 返回错误任务ID
                tempList.removeAll(suitableTempUrls);
                if (!tempList.isEmpty()) {
                    Map<String, String> notSuitableTempMap = new HashMap<>(tempList.size());
                    for (Map.Entry<String, String> entry : tempList) {
                        notSuitableTempMap.put(entry.getKey(), entry.getValue());
                    }
                    taskMaps.putAll(insertErrorTaskWithErrorMsg(notSuitableTempMap, ResManager.loadKDString("不支持的文件类型的路径，请核实后再试。", "OcrServiceImpl_402",
                            "ai-cvp-mservice", new Object[0])));
                }
                Map<String, String> suitableTempMap = new HashMap<>(suitableTempUrls.size());
                for (Map.Entry<String, String> entry : suitableTempUrls) {
                    suitableTempMap.put(entry.getKey(), entry.getValue());
                }
                taskMaps.putAll(insertAndDoExtract(suitableTempMap, CosmicFileTypeEnum.TYPE_TEMP));
            } else {
                Map<String, String> notSuitableTempMap = new HashMap<>(tempList.size());
                for (Map.Entry<String, String> entry : tempList) {
                    notSuitableTempMap.put(entry.getKey(), entry.getValue());
                }
                taskMaps.putAll(insertErrorTaskWithErrorMsg(notSuitableTempMap, ResManager.loadKDString("不支持的文件类型的路径，请核实后再试。", "OcrServiceImpl_403",
                        "ai-cvp-mservice", new Object[0])));
            }
            if (!suitableUrls.isEmpty()) {
                logger.info("suitableUrls：{}", SerializationUtils.toJsonString(suitableUrls));
                // 记录不符合规则的路径
                // 返回错误任务ID
                sucList.removeAll(suitableUrls);
                if (!sucList.isEmpty()) {
                    Map<String, String> notSuitableMap = new HashMap<>(sucList.size());
                    for (Map.Entry<String, String> entry : sucList) {
                        notSuitableMap.put(entry.getKey(), entry.getValue());
                    }
                    taskMaps.putAll(insertErrorTaskWithErrorMsg(notSuitableMap, ResManager.loadKDString("不支持的文件类型的路径，请核实后再试。", "OcrServiceImpl_403",
                            "ai-cvp-mservice", new Object[0])));
                }
                Map<String, String> suitableMap = new HashMap<>(suitableUrls.size());
                for (Map.Entry<String, String> entry : suitableUrls) {
                    suitableMap.put(entry.getKey(), entry.getValue());
                }
                taskMaps.putAll(insertAndDoExtract(suitableMap, CosmicFileTypeEnum.TYPE_ATTACHEMENT));
            } else {
                Map<String, String> notSuitableMap = new HashMap<>(sucList.size());
                for (Map.Entry<String, String> entry : sucList) {
                    notSuitableMap.put(entry.getKey(), entry.getValue());
                }
                taskMaps.putAll(insertErrorTaskWithErrorMsg(notSuitableMap, ResManager.loadKDString("不支持的文件类型的路径，请核实后再试。", "OcrServiceImpl_403",
                        "ai-cvp-mservice", new Object[0])));
            }
            algoResultData.setErrorCode(0);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription(ResManager.loadKDString("请求成功。", "OcrServiceImpl_301", "ai-cvp-mservice", new Object[0]));
            // data holds only task IDs, one per input path in input order. Failed paths have IDs
            // too, so the caller must read each task's status to tell success from failure.
            algoResultData.setData(taskMaps.values());
        } catch (KDBizException kbe) {
            logger.error("业务异常", kbe);
            ErrorCode errorCode = kbe.getErrorCode();
            String message = errorCode.getMessage();
            String code = errorCode.getCode();
            // Business errors must carry numeric code text such as "40002", because the code is
            // parsed into the integer result code.
            algoResultData.setErrorCode(Integer.parseInt(code));
            // The description is cut to at most 255 characters.
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString("业务异常,请联系管理员处理。", "OcrServiceImpl_36",
                    "ai-cvp-mservice", new Object[0]) : (message.length() > 255 ? message.substring(0, 255) : message));
            algoResultData.setRequestId(traceId);
            algoResultData.setData(null);
        } catch (Exception e) {
            logger.error("创建任务异常", e);
            String message = e.getMessage();
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString("业务异常,请联系管理员处理。", "OcrServiceImpl_36",
                    "ai-cvp-mservice", new Object[0]) : message);
            algoResultData.setRequestId(traceId);
            algoResultData.setData(null);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    /**
     * 筛选符合要求的attachment路径
     *
     * @param sucList    存在的附件路径
     * @param attService attment service
     * @return 文件类型被允许的路径
     */
    private List<Map.Entry<String, String>> getSuitableAttUrls(List<Map.Entry<String, String>> sucList, FileService attService) {
        return sucList.stream().filter(sucEntry -> {
            String value = sucEntry.getValue();
            try (InputStream inputStream = attService.getInputStream(value)) {
                // The allowed-type check receives only the stream, so the path's extension does
                // not decide it. The stream is closed after the check, and any read error counts
                // as not allowed.
                return CommonUtil.fileTypeInAllowed(inputStream, "doc,docx,pdf,xls,xlsx");
            } catch (Exception e) {
                logger.error("异常", e);
                return false;
            }
        }).collect(Collectors.toList());
    }

    /**
     * 筛选符合要求的temp路径
     *
     * @param list          存在的临时路径
     * @param tempFileCache temp 缓存
     * @return 文件类型被允许的路径
     */
    private List<Map.Entry<String, String>> getSuitableTempUrls(List<Map.Entry<String, String>> list, TempFileCache tempFileCache) {
        return list.stream().filter(sucEntry -> {
            String value = sucEntry.getValue();
            try (InputStream inputStream = tempFileCache.getInputStream(value)) {
                // Same rule as for attachments: decided from the stream, and read errors count as
                // not allowed.
                return CommonUtil.fileTypeInAllowed(inputStream, "doc,docx,pdf,xls,xlsx");
            } catch (Exception e) {
                logger.error("异常", e);
                return false;
            }
        }).collect(Collectors.toList());
    }

    /**
     * 插入任务并执行文档抽取
     *
     * @param sucMaps     成功的路径
     * @param fileType {@link CosmicFileTypeEnum} temps and attachemtnt
     * @return site and task id
     */
    private Map<String, Long> insertAndDoExtract(Map<String, String> sucMaps, CosmicFileTypeEnum fileType) {
        // Records are saved in status "running" before the background runner starts, so the IDs
        // can be returned at once while extraction continues asynchronously.
        Map<String, Long> ids = insertSucTask(sucMaps);
        ThreadUtils.get().execute(new SimpleComplexExtractRunner(sucMaps, ids, fileType));
        return ids;
    }

    /**
     * 插入文档抽取任务
     *
     * @param sucMaps success path and site
     * @return site and task id
     */
    private Map<String, Long> insertSucTask(Map<String, String> sucMaps) {
        // Null or empty input returns an empty map and saves nothing.
        Map<String, Long> sucIdMaps = new HashMap<>(16);
        String sucUrl;
        String site;
        if (sucMaps != null && !sucMaps.isEmpty()) {
            Map<String, DynamicObject> saveObjMap = new HashMap<>(sucMaps.size());
            for (Map.Entry<String, String> sucEntry : sucMaps.entrySet()) {
                sucUrl = sucEntry.getValue();
                site = sucEntry.getKey();
                DynamicObject simpleExtractHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_simple_ctie_history");
                // The ID is generated before saving so it can be returned to the caller keyed by
                // the path's position.
                long id = DB.genLongId("cvp_simple_ctie_history");
                sucIdMaps.put(site, id);
                simpleExtractHistoryObj.set("id", id);
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(simpleExtractHistoryObj.getDataEntityType().getName(), simpleExtractHistoryObj, null);
                simpleExtractHistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, simpleExtractHistoryObj));
                simpleExtractHistoryObj.set("billstatus", "A");
                simpleExtractHistoryObj.set("docname", "");
                simpleExtractHistoryObj.set("extractstatus", "running");
                simpleExtractHistoryObj.set("docpath", sucUrl);
                simpleExtractHistoryObj.set("createtime", new Date());
                simpleExtractHistoryObj.set("creator", RequestContext.get().getCurrUserId());
                simpleExtractHistoryObj.set("progress", ResManager.loadKDString("正在提取中,请稍后...", "OcrServiceImpl_5301",
                        "ai-cvp-mservice", new Object[0]));
                saveObjMap.put(site, simpleExtractHistoryObj);
            }
            // All new records are written in a single batch save.
            SaveServiceHelper.save(saveObjMap.values().toArray(new DynamicObject[0]));
        }
        return sucIdMaps;
    }

    /**
     * 插入一条错误任务,errorMsg 作为msg填入history 中的progress字段
     *
     * @param errMaps  error path and site
     * @param errorMsg 错误描述：创建任务失败，请检查路径是否正常
     * @return key:site--value:taskID
     */
    private Map<String, Long> insertErrorTaskWithErrorMsg(Map<String, String> errMaps, String errorMsg) {
        // Null or empty input returns an empty map and saves nothing.
        Map<String, Long> errIdMaps = new HashMap<>(16);
        String errUrl;
        String site;
        if (errMaps != null && !errMaps.isEmpty()) {
            // An empty message is replaced by a default text. Longer messages are cut to 200
            // characters before they are stored in progress.
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = ResManager.loadKDString("创建任务失败，请检查路径是否正常。", "OcrServiceImpl_210", "ai-cvp-mservice", new Object[0]);
            } else if (errorMsg.length() > 200) {
                errorMsg = errorMsg.substring(0, 200);
            }
            Map<String, DynamicObject> saveObjMap = new HashMap<>(errMaps.size());
            for (Map.Entry<String, String> errEntry : errMaps.entrySet()) {
                errUrl = errEntry.getValue();
                site = errEntry.getKey();
                DynamicObject simpleExtractHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_simple_ctie_history");
                long id = DB.genLongId("cvp_simple_ctie_history");
                errIdMaps.put(site, id);
                simpleExtractHistoryObj.set("id", id);
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(simpleExtractHistoryObj.getDataEntityType().getName(), simpleExtractHistoryObj, null);
                simpleExtractHistoryObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, simpleExtractHistoryObj));
                simpleExtractHistoryObj.set("billstatus", "A");
                simpleExtractHistoryObj.set("docname", "");
                simpleExtractHistoryObj.set("extractstatus", "error");
                simpleExtractHistoryObj.set("docpath", errUrl);
                simpleExtractHistoryObj.set("createtime", new Date());
                simpleExtractHistoryObj.set("creator", RequestContext.get().getCurrUserId());
                simpleExtractHistoryObj.set("progress", errorMsg);
                saveObjMap.put(site, simpleExtractHistoryObj);
            }
            SaveServiceHelper.save(saveObjMap.values().toArray(new DynamicObject[0]));
        }
        return errIdMaps;
    }

}
