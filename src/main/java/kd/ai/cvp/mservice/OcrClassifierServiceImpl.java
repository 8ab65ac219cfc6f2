/*
 * Exposes combined-classifier operations as a microservice. It runs one file through a classifier
 * synchronously, creates multi-file classification tasks for internal and open-API callers, and
 * reads a task's result back by id. It also creates, updates and deletes classifier definitions,
 * and forwards LLM and platform callbacks. singleClassify validates parameters, checks the
 * license, runs the classifier, records an API-call row through setApiInfo, and settles license
 * use in its finally block. Task creation goes through validParams and toStringList before
 * ClassifierTaskService builds the task. Most entry points turn failures into a response that
 * carries a trace id, an error code (0 success, 40000 general, 40002 bad parameter) and a message.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.cls.ClassifierTaskService;
import kd.ai.cvp.core.cls.combined.CombinedClsInfoService;
import kd.ai.cvp.core.op.ClassifierOperateMService;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.ClsTaskResultVO;
import kd.ai.cvp.entity.classifier.CombinedClsInfo;
import kd.ai.cvp.entity.classifier.CombinedClsInfoVO;
import kd.ai.cvp.entity.rpc.CvpMServiceResult;
import kd.ai.cvp.entity.rpc.ParamsCheckResult;
import kd.ai.cvp.task.tie.ComplexCallBackService;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.time.StopWatch;

public class OcrClassifierServiceImpl implements OcrClassifierService {

    private final Log logger = LogFactory.getLog(OcrClassifierServiceImpl.class);

    /**
     * Resource application id passed to every ResManager.loadKDString lookup in this class, so
     * localized messages resolve against this app's resources.
     */
    private static final String APPID = "ai-cvp-mservice";

    /**
     * Classifies one stored file with the classifier whose id is given and returns a serialized
     * CvpMServiceResult. The request id combines the trace id with a generated string id, so logs
     * and the response can be matched.
     */
    @Override
    public String singleClassify(String businessObject, long classifierId, String fileName, String fileType, long fileSize, String filePath, String storageType) {
        //组装请求ID，返回结果会带上，方便分析问题
        String requestId = String.format("%s_%s", RequestContext.get().getTraceId(), ORM.create().genStringId("cvp_distinguish"));
        // Becomes true only when the classifier returns no error code; the finally block hands it
        // to ensureLic on every path, including parameter failure, a missing license and
        // exceptions.
        boolean status = false; //许可核销参数
        CvpMServiceResult result;
        // Stays empty unless classification succeeds; setApiInfo uses it to look up the template,
        // and finds none for an empty value.
        String templateNumber = "";
        try {
            logger.info(String.format("视觉识别【组合识别器】微服务API调用-start 请求ID:%s, params: businessObject:%s,classifierId:%s,fileName:%s,fileType:%s,filePath:%s,storageType:%s", requestId, businessObject, classifierId, fileName, fileType, filePath, storageType));
            StopWatch stopwatch = new StopWatch();
            stopwatch.start();
            // Invoke type "K" makes getValidMessage check businessObject; only "L" skips that
            // check.
            ParamsCheckResult paramsCheckResult = getValidMessage("K", businessObject, classifierId, fileName, fileType, fileSize, filePath, storageType);
            if (paramsCheckResult.isNoStatus()) {
                logger.error(String.format("视觉识别【组合识别器】微服务API，参数校验不通过: %s", paramsCheckResult.getMsg()));
                // A parameter failure produces 40002 without throwing, so the stopwatch stops and
                // the call is still recorded through setApiInfo below.
                result = CvpMServiceResult.ERROR(requestId, String.valueOf(40002), paramsCheckResult.getMsg());
            } else {
                logger.info("视觉识别【组合识别器】微服务API调用-许可校验");
                //校验许可，服务点数>0;
                boolean isOk = ClsUtils.validLicense(1, classifierId, LicenseCountServiceNameEnum.COMBINATION_OCR.getName(), requestId);
                if (isOk) {
                    //fileType 统一转为小写
                    fileType = fileType.replaceAll("/.", "").toLowerCase();
                    StorageTypeEnum storageTypeEnum = StorageTypeEnum.getStorageTypeEnum(storageType);
                    // Each call gets a fresh global long id as the file id, and the size is passed
                    // as text.
                    ClsTargetFile clsTargetFile = new ClsTargetFile(filePath, String.valueOf(DB.genGlobalLongId()), fileName, fileType, String.valueOf(fileSize), storageTypeEnum);
                    ClsMServiceSingleData mserviceData = ClassifierOperateMService.instance.operate(clsTargetFile, classifierId);
                    String errorCode = mserviceData.getErrorCode();
                    // A non-blank error code from the classifier means failure: the result keeps
                    // that code and the progress but no data, and status stays false.
                    if (StringUtils.isNotBlank(errorCode)) {
                        logger.error(String.format("视觉识别【组合识别器】微服务API调用，分类调用异常: %s", mserviceData.toString()));
                        result = new CvpMServiceResult(requestId, errorCode, false, mserviceData.getProgress(), null);
                    } else {
                        result = CvpMServiceResult.OK(requestId, mserviceData);
                        templateNumber = mserviceData.getTemplateNumber();
                        status = true;
                        logger.info(String.format("视觉识别【组合识别器】微服务API调用,匹配模版：%s", templateNumber));
                    }
                } else {
                    // Caught by the catch below, so the stopwatch stop and setApiInfo are skipped
                    // and no API-call row is written for a missing license.
                    throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "OcrClassifierServiceImpl_28", APPID));
                }
            }
            // Reached only on the three non-throwing paths. The API record is written with invoke
            // type "J". If saving it throws, the catch turns the response into an error even
            // though status is already true.
            stopwatch.stop();
            // 添加接口调用埋点
            setApiInfo(businessObject, templateNumber, result, "J", stopwatch.getTime());
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("视觉识别【组合识别器】微服务API调用异常，%s", "OcrClassifierServiceImpl_29", APPID), e.getMessage());
            logger.error(message, e);
            // A business exception that carries an ErrorCode returns that code and message
            // unchanged. Any other failure returns 40000 with the localized text wrapping the
            // exception message.
            if (e instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                if (Objects.nonNull(errorCode)) {
                    result = CvpMServiceResult.ERROR(requestId, errorCode.getCode(), errorCode.getMessage());
                } else {
                    result = CvpMServiceResult.ERROR(requestId, String.valueOf(40000), message);
                }
            } else {
                result = CvpMServiceResult.ERROR(requestId, String.valueOf(40000), message);
            }
        } finally {
            // Runs after both the try and the catch, so license settlement always sees the final
            // success flag.
            ClsUtils.ensureLic(status, false, classifierId, requestId);
            logger.info("视觉识别【组合识别器】微服务API调用-许可核销 结束");
        }
        logger.info("视觉识别【组合识别器】微服务API调用-结束");
        return SerializationUtils.toJsonString(result);
    }

    /**
     * Runs every check in order (businessObject, fileName, fileType, size, storageType, filePath,
     * classifierId), and each failure overwrites msg. Only the last failing check is reported:
     * with an empty fileName and an empty filePath, the filePath message is returned.
     */
    private ParamsCheckResult getValidMessage(String invokeType, String businessObject, long classifierId, String fileName, String fileType, long fileSize, String filePath, String storageType) {
        String msg = null;
        // 来自开放API请求的，不校验业务对象
        if (!"L".equals(invokeType)) {
            if (StringUtils.isEmpty(businessObject)) {
                msg = ResManager.loadKDString("参数:businessObject 业务对象标识 为空 ", "OcrClassifierServiceImpl_2", APPID);
            } else {
                MainEntityType entityType = null;
                try {
                    // Lookup failures are caught so that an unknown identifier becomes a parameter
                    // message instead of an exception.
                    entityType = MetadataServiceHelper.getDataEntityType(businessObject);
                } catch (Exception e) {
                    msg = ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrClassifierServiceImpl_3", APPID);
                }
                // Covers both a thrown lookup, which leaves entityType null, and a lookup that
                // returns null.
                if (entityType == null) {
                    msg = ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ", "OcrClassifierServiceImpl_3", APPID);
                }
            }
        }
        if (StringUtils.isEmpty(fileName)) {
            msg = ResManager.loadKDString("参数:fileName 文件名 为空 ", "OcrClassifierServiceImpl_4", APPID);
        }
        if (StringUtils.isEmpty(fileType)) {
            msg = ResManager.loadKDString("参数:fileType 文件类型 为空 ", "OcrClassifierServiceImpl_5", APPID);
        } else {
            // The type must match an entry of FILE_ALL_TYPE ignoring case. Types outside both the
            // pdf and image branches get no size limit.
            if (Arrays.stream(ClsCommon.ViewParam.FILE_ALL_TYPE).noneMatch(t -> t.equalsIgnoreCase(fileType))) {
                msg = ResManager.loadKDString("参数:fileType 文件类型参数有误,可支持的类型：jpg,jpeg,png,pdf", "OcrClassifierServiceImpl_6", APPID);
            } else if ("pdf".equalsIgnoreCase(fileType)) {
                // The pdf limit is 10 * 1024 * 1024 = 10,485,760 bytes.
                if (fileSize > 10 * 1024 * 1024) {
                    // The comparison is strict, so a file of exactly 10,485,760 bytes passes.
                    msg = ResManager.loadKDString("参数:fileSize 文件超出限制，pdf文单页大小<=10m ", "OcrClassifierServiceImpl_8", APPID);
                }
            } else if (Arrays.stream(ClsCommon.ViewParam.FILE_IMAGE_TYPE).anyMatch(t -> t.equalsIgnoreCase(fileType))) {
                // The limit for image types is 8 * 1024 * 1024 = 8,388,608 bytes.
                if (fileSize > 8 * 1024 * 1024) {
                    // As with pdf, exactly 8,388,608 bytes is still accepted.
                    msg = ResManager.loadKDString("参数:fileSize 文件超出限制，图片单张<=8m ", "OcrClassifierServiceImpl_7", APPID);
                }
            }
        }
        if (StringUtils.isEmpty(storageType)) {
            msg = ResManager.loadKDString("参数:storageType 文件存储类型 为空 ", "OcrClassifierServiceImpl_9", APPID);
        } else {
            StorageTypeEnum storageTypeEnum = StorageTypeEnum.getStorageTypeEnum(storageType);
            // A value that maps to no StorageTypeEnum is rejected; singleClassify later builds its
            // target file from the same mapping.
            if (Objects.isNull(storageTypeEnum)) {
                msg = ResManager.loadKDString("参数:storageType 文件存储类型参数有误，支持：att:附件服务器存储; img:图片服务器存储", "OcrClassifierServiceImpl_10", APPID);
            }
        }
        if (StringUtils.isEmpty(filePath)) {
            msg = ResManager.loadKDString("参数:filePath 文件路径 为空 ", "OcrClassifierServiceImpl_11", APPID);
        }
        // Runs even when earlier checks failed. It checks existence by id only, whereas
        // validParams also requires status "C".
        if (!QueryServiceHelper.exists("cvp_cls_info", classifierId)) {
            msg = ResManager.loadKDString("参数:classifierId 选择的组合组合识别器不存在，请检查是否被删除 ", "OcrClassifierServiceImpl_12", APPID);
        }
        if (StringUtils.isNotEmpty(msg)) {
            return ParamsCheckResult.NO(msg);
        }
        return ParamsCheckResult.OK();
    }

    /**
     * Writes one cvp_api_invoke_info row describing a call: timing, error code, trace and user
     * details, the matched template, and the business object.
     */
    @Override
    public void setApiInfo(String businessObject, String templateNumber, CvpMServiceResult resultData, String invokeType, long callTime) {
        logger.info(String.format("模版：%s  ,记录苍穹-API 调用信息", templateNumber));
        RequestContext rc = RequestContext.get();
        // 模板
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        String businessName = "";
        try {
            // The lookup throws for an invalid identifier; the catch keeps that from failing the
            // recording.
            businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        } catch (Exception e) {
            // A business object that failed the parameter check has no metadata; its name stays empty.
        }
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        // The result's error code is stored as is: a classifier code, 40002, or the success code.
        apiInfo.set("errorcode", resultData.getErrorCode());
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", template != null ? template.getPkValue() : 0);
        apiInfo.set("templatename", template != null ? template.getString("name") : "");
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        // The status column holds the caller's invoke type, such as "J" from singleClassify, not
        // an outcome.
        apiInfo.set("status", invokeType);
        // Saved right away. A failure propagates to the caller; singleClassify calls this inside
        // its try.
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    @Override
    public String classifyFilesForOpenApi(String classifierNumber, List<String> fileUrls) {
        // The logger uses "{}" placeholders, and the file list is serialized to JSON for the log
        // line.
        logger.info("classifyFilesForOpenapi start...classifyNumber:{},fileUrl:{}", classifierNumber, JSON.toJSONString(fileUrls));
        //开放接口不需要单独传入业务对象和业务ID，传入默认的
        return createClassifyFilesTask(classifierNumber, "cvp_template", "", "L", fileUrls);
    }

    /**
     * Returns serialized AlgoResultData whose data is the new task id. The success code and
     * description preset below stay in place unless a catch overwrites them.
     */
    @Override
    public String createClassifyFilesTask(String classifierNumber, String businessObject, String billId, String callFrom, List<String> fileUrls) {
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(0);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "OcrClassifierServiceImpl_13", APPID));
        String taskId = null;
        String clsId = "";
        try {
            // Throws a business exception for an empty, missing or unpublished classifier, or for
            // a missing bill. Those go to the first catch.
            Map<String, Object> map = validParams(classifierNumber, businessObject, billId, fileUrls);
            Object clsIdObj = map.get("clsId");
            Object fileIdsObj = map.get("fileIds");
            Object invalidFileIdsObj = map.get("invalidFileIds");
            if (clsIdObj != null) {
                clsId = clsIdObj.toString();
            }

            // Accepts a list, a JSON array string or null; see toStringList.
            List<String> fileIdArr = toStringList(fileIdsObj);
            List<String> invalidFileIdArr = toStringList(invalidFileIdsObj);
            // Fails only when both lists are empty. If every URL is invalid, a task is still
            // created with an empty valid list. The lists are joined with commas, so ["a","b"]
            // becomes "a,b".
            if (fileIdArr.isEmpty() && invalidFileIdArr.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查后再试。", "OcrClassifierServiceImpl_14", APPID));
            }
            //businessObject和billId可以为空
            taskId = ClassifierTaskService.createClsTask(clsId, String.join(",", fileIdArr), String.join(",", invalidFileIdArr), callFrom, false);
            algoResultData.setData(taskId);
        } catch (KDBizException ke) {
            //规则校验、资源不存在等业务异常，直接返回其错误码和信息
            logger.error("业务异常，请查看日志分析。traceId:{}", traceId, ke);
            ErrorCode errorCode = ke.getErrorCode();
            String message = errorCode.getMessage();
            String code = errorCode.getCode();
            // The exception's code is parsed as an integer; for example "40002" gives 40002, and
            // an empty code falls back to 40000.
            algoResultData.setErrorCode(StringUtils.isEmpty(code) ? 40000 : Integer.parseInt(code));
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString("业务异常，请联系管理员查看。", "OcrClassifierServiceImpl_30", APPID) : message);
            algoResultData.setData(null);
        } catch (Exception e) {
            logger.error("创建任务异常", e);
            String message = e.getMessage();
            if (kd.bos.util.StringUtils.isEmpty(message)) {
                //翻译一下下
                message = ResManager.loadKDString("创建任务失败，未知异常。", "OcrClassifierServiceImpl_16", APPID);
            }
            // Every non-business failure reports 40000, with the exception message or localized
            // text.
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isNotEmpty(message) ? message : ResManager.loadKDString("未知异常，请联系管理员查看。", "OcrClassifierServiceImpl_17", APPID));
            algoResultData.setData(null);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    /**
     * Internal callers go through this overload, which fixes the call source to "K".
     */
    @Override
    public String createClassifyFilesTask(String classifierNumber, String businessObject, String billId, List<String> fileUrls) {
        logger.info("组合识别器微服务入参：classifierNumber:{},businessObject:{},billId:{},fileUrls:{}", classifierNumber, businessObject, billId, (fileUrls != null ? JSON.toJSONString(fileUrls) : ""));
        return createClassifyFilesTask(classifierNumber, businessObject, billId, "K", fileUrls);
    }

    /**
     * The license check runs before the try, so without a license the exception reaches the caller
     * instead of a JSON error result.
     */
    @Override
    public String updateClassifierInfos(String paramsJson) {
        if (!LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_LIC", "AI_CVP_EXT"}, true)) {
            throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "OcrClassifierServiceImpl_28", APPID));
        }
        logger.info("开始新建/更新组合识别器，微服务入参：{}", paramsJson);
        AlgoResultData result = null;
        try {
            // Expects a JSON array of CombinedClsInfo objects. Parse errors and service errors
            // both end in buildFailResult with code 40000.
            List<CombinedClsInfo> combinedClsInfos = JSON.parseArray(paramsJson, CombinedClsInfo.class);
            List<CombinedClsInfoVO> voList = CombinedClsInfoService.createOrUpdateClsInfos(combinedClsInfos);
            result = buildSuccessResult(voList);
        } catch (Exception e) {
            logger.error("更新组合识别器信息发生异常：{}", e.getMessage(), e);
            result = buildFailResult(e);
        }
        return JSON.toJSONString(result);
    }

    /**
     * Same request and response shape as updateClassifierInfos, but it only updates the LLM
     * numbers linked to the classifiers, and has no license check.
     */
    @Override
    public String updateClassifierInfoLlms(String paramsJson) {
        logger.info("开始更新组合识别器关联的大模型，微服务入参：{}", paramsJson);
        AlgoResultData result = null;
        try {
            List<CombinedClsInfo> combinedClsInfos = JSON.parseArray(paramsJson, CombinedClsInfo.class);
            List<CombinedClsInfoVO> voList = CombinedClsInfoService.updateClsInfoLlmNumbers(combinedClsInfos);
            result = buildSuccessResult(voList);
        } catch (Exception e) {
            logger.error("更新组合识别器信息发生异常：{}", e.getMessage(), e);
            result = buildFailResult(e);
        }
        return JSON.toJSONString(result);
    }

    @Override
    public String deleteClassifierInfos(String numberList) {
        logger.info("开始删除组合识别器，微服务入参：{}", numberList);
        AlgoResultData result = null;
        try {
            // Expects a JSON array of classifier numbers. The data field reports the affected
            // count; 3 deleted rows give "succeed delete 3 row(s)".
            List<String> numbers = JSON.parseArray(numberList, String.class);
            int rows = CombinedClsInfoService.deleteClsInfos(numbers);
            result = buildSuccessResult("succeed delete " + rows + " row(s)");
        } catch (Exception e) {
            logger.error("更新组合识别器信息发生异常：{}", e.getMessage(), e);
            result = buildFailResult(e);
        }
        return JSON.toJSONString(result);
    }

    /**
     * Returns a map with errorCode and errorMsg as strings, traceId, and data holding the task
     * result as a JSON string, or null on failure.
     */
    @Override
    public Map<String, Object> queryClassifyResult(String taskId) {
        logger.info("待查询的组合识别器任务id:{}", taskId);
        Map<String, Object> resultMap = new HashMap<>();
        try {
            if (StringUtils.isEmpty(taskId)) {
                setError(resultMap, String.valueOf(40002), ResManager.loadKDString("待查询的任务id为空，请检查后重试。", "OcrClassifierServiceImpl_18", APPID));
                return resultMap;
            }
            // The id must parse as a long; a value such as "abc" throws NumberFormatException,
            // which is reported as 40002.
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(taskId));
            DynamicObject history = ORM.create().queryOne("cvp_cls_history", new QFilter[]{qFilter});
            if (history != null) {
                setSuccess(resultMap, CommonUtil.buildTaskResult(history));
            } else {
                // Caught by the general catch below, so a missing task is reported with code
                // 40000.
                throw new KDBizException(ResManager.loadKDString("任务不存在，请核实后再试。", "OcrClassifierServiceImpl_19", APPID));
            }
        } catch (NumberFormatException ne) {
            logger.error("任务id传入字符串", ne);
            setError(resultMap, String.valueOf(40002), ResManager.loadKDString("参数错误，请传递正确的组合识别器任务id", "OcrClassifierServiceImpl_20", APPID));
        } catch (Exception e) {
            logger.error("查询异常", e);
            String message = e.getMessage();
            setError(resultMap, String.valueOf(40000), StringUtils.isEmpty(message) ? ResManager.loadKDString("未知异常，请联系管理员处理。", "OcrClassifierServiceImpl_21", APPID) : message);
        }
        return resultMap;
    }

    /**
     * Shared success envelope: code 0, the localized success text and the current trace id.
     */
    private AlgoResultData buildSuccessResult(Object data) {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(0);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "OcrClassifierServiceImpl_13", APPID));
        algoResultData.setData(data);
        return algoResultData;
    }

    /**
     * Always uses code 40000; a blank exception message is replaced with localized text so the
     * description is never empty.
     */
    private AlgoResultData buildFailResult(Throwable t) {
        AlgoResultData algoResultData = new AlgoResultData();
        String message = t.getMessage();
        if (StringUtils.isBlank(message)) {
            message = ResManager.loadKDString("调用识别服务发生未知异常，请联系管理员处理。", "OcrClassifierServiceImpl_22", APPID);
        }
        String traceId = RequestContext.get().getTraceId();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(40000);
        algoResultData.setDescription(message);
        algoResultData.setData(null);
        return algoResultData;
    }

    /**
     * Fills empty inputs with 40000 and a localized message, and always sets data to null.
     */
    private void setError(Map<String, Object> resultMap, String errorCode, String errMsg) {
        if (StringUtils.isEmpty(errorCode)) {
            errorCode = String.valueOf(40000);
        }
        if (StringUtils.isEmpty(errMsg)) {
            errMsg = ResManager.loadKDString("未知系统异常，请联系管理员检查。", "OcrClassifierServiceImpl_23", APPID);
        }
        resultMap.put("errorCode", errorCode);
        resultMap.put("errorMsg", errMsg);
        resultMap.put("traceId", RequestContext.get().getTraceId());
        resultMap.put("data", null);
    }

    private void setSuccess(Map<String, Object> resultMap, ClsTaskResultVO vo) {
        // The result object is stored as a JSON string, so callers receive nested JSON text, not
        // an object.
        resultMap.put("data", JSON.toJSONString(vo));
        resultMap.put("errorCode", String.valueOf(0));
        resultMap.put("traceId", RequestContext.get().getTraceId());
        resultMap.put("errorMsg", ResManager.loadKDString("请求成功", "OcrClassifierServiceImpl_24", APPID));
    }

    /**
     * 参数校验
     *
     * @param classifierNumber 组合识别器编码
     * @param businessObject   标识
     * @param billId           id
     * @param fileUrls         文件地址
     * @return 组合识别器id、有效文件id及无效文件id
     */
    private Map<String, Object> validParams(String classifierNumber, String businessObject, String billId, List<String> fileUrls) {
        Map<String, Object> map = new HashMap<>();
        //判断组合识别器是否存在，且为已发布状态
        if (StringUtils.isEmpty(classifierNumber)) {
            // An empty number is rejected before any query; the formatted message embeds the empty
            // or null value as is.
            throw new KDBizException(ResManager.loadKDString(String.format("编码为%s的组合识别器不存在。", classifierNumber), "OcrClassifierServiceImpl_25", APPID));
        }
        QFilter qFilter = new QFilter("number", "=", classifierNumber);
        // Only a published classifier (status "C") with the given number counts; drafts give the
        // "not found or not published" error.
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject classifierObj = BusinessDataServiceHelper.loadSingle("cvp_cls_info", "id", new QFilter[]{qFilter, statusFilter});
        if (classifierObj == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为%s的组合识别器不存在或未发布。", classifierNumber), "OcrClassifierServiceImpl_26", APPID));
        }
        // The primary key goes back to createClassifyFilesTask, which turns it into text for the
        // task.
        map.put("clsId", classifierObj.getPkValue());
        // The bill is checked only when both the business object and the bill id are non-empty;
        // otherwise it is not checked.
        if (StringUtils.isNotEmpty(businessObject) && StringUtils.isNotEmpty(billId)) {
            QFilter pkFilter = new QFilter("id", "=", billId);
            DynamicObject bizObj = BusinessDataServiceHelper.loadSingle(businessObject, "id", new QFilter[]{pkFilter});
            if (bizObj == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("id为%s的数据不存在%s中，请检查后再试。", billId, businessObject), "OcrClassifierServiceImpl_27", APPID));
            }
        }
        // 容错，排除无效的文件
        Map<String, Object> fileValidResult = CommonUtil.validFileUrlsWithFaultTolerance(fileUrls);
        // Reads the valid and invalid id lists from the keys the fault-tolerant URL check returns.
        map.put("fileIds", fileValidResult.get("validFileIds"));
        map.put("invalidFileIds", fileValidResult.get("invalidFileIds"));
        return map;
    }

    /**
     * Passes the LLM response data straight to the callback service. Exceptions are not caught
     * here, so they reach the caller.
     */
    @Override
    public void llmResponseHandlerForCls(List<Map<String, String>> data) {
        // 调用 call_back_service
        ComplexCallBackService.callback(data);
    }

    /**
     * 平台回调 tie消息
     */
    @Override
    public void complexTieCallBack(String callbackStr) {
        // 调用 call_back_service
        ComplexCallBackService.complexTieCallBack(callbackStr);
    }

    /**
     * Always returns a non-null list. Null gives an empty list. For a List, each non-null
     * element's toString is kept, so [1,null,"x"] gives ["1","x"]. Any other value is parsed as a
     * JSON string array: "[\"a\"]" gives ["a"], while empty or unparsable text such as "abc" gives
     * an empty list.
     */
    @SuppressWarnings("unchecked")
    private static List<String> toStringList(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof List) {
            List<Object> src = (List<Object>) value;
            List<String> result = new ArrayList<>(src.size());
            for (Object o : src) {
                if (o != null) {
                    result.add(o.toString());
                }
            }
            return result;
        }

        String str = value.toString();
        if (StringUtils.isEmpty(str)) {
            return new ArrayList<>();
        }

        try {
            List<String> parsed = JSON.parseArray(str, String.class);
            return parsed == null ? new ArrayList<>() : parsed;
        } catch (Exception ignore) {
            return new ArrayList<>();
        }
    }
}
