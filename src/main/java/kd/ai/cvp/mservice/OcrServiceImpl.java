package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.MserviceRetCoreVO;
import kd.ai.cvp.entity.ie.MserviceRetVO;
import kd.ai.cvp.entity.ie.VariableSiteVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.OcrMCUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Every public entry point returns a JSON string, and failures are turned into AlgoResultData
 * errors instead of being thrown to the caller.
 */
public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * 文件后缀支持
     */
    private static final String SUPPORTFILETYPES = "jpg,jpeg,png,pdf";

    /**
     * 应用标识
     */
    private static final String APPID = "ai-cvp-mservice";
    /**
     * pdf文件最大页数
     */
    private static final String PDF_PAGENUM_MAX =  System.getProperty("pdf_max_pagenum", "100");
    /**
     * 每次拆分为几页
     */
    private static final int PDF_SPLIT_SIZE =  Integer.parseInt(System.getProperty("pdf_split_size", "10"));
    /**
     * 通用错误消息
     */
    private static final String ERROR_TIPS = "系统异常，请联系管理员处理。";

    //大模型结果未找到标识
    private static final String LLM_RESULT_NOT_FOUND = "not found";

    /**
     * 请求失败，提示信息
     */
    private static final String SYSTEM_ERROR_ALERT_MESSAGE =
            ResManager.loadKDString("请求失败，请联系管理员处理。", "OcrServiceImpl_004", APPID);

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");
    /**
     * 默认模型组合的编码与名称
     */
    private static final String DEFAULT_ITEM_NUMBER = "DOUBAO_PRO";
    private static final String DEFAULT_ITEM_NAME = "豆包pro系列模型组合";

    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData) {
        logger.info("视觉识别微服务API调用-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber);
        return ocrImage(businessObject, templateNumber, imageData, "B");
    }


    public String distinguishOcrByUrl(String businessObject, String templateNumber, String fileUrl) {
        logger.info("视觉识别微服务API调用-byUrl-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber);
        // 校验文件地址并获取文件内容
        AlgoResultData algoResult = null;
        try {
            Map<String, Object> map = CommonUtil.validFileUrl(fileUrl);
            // An empty map skips recognition and leaves algoResult null, which is reported below
            // as a 40000 request failure.
            if (!map.isEmpty()) {
                byte[] bytes = (byte[]) map.get("bytes");
                String fileName = (String) map.get("fileName");
                logger.info("文件名称：{}，bytes大小：{}", fileName, bytes == null ? 0 : bytes.length);
                // 文件转base64
                String imageData = OcrControlUtils.getFileBase64(bytes);
                // OCR识别
                return ocrImage(businessObject, templateNumber, imageData, "B");
            }
        } catch (KDBizException kde) {
            logger.error("业务异常", kde);
            ErrorCode errorCode = kde.getErrorCode();
            // Business errors default to 42000 unless the exception carries its own numeric code
            // text.
            int eCode = Integer.parseInt("42000");
            String code = errorCode.getCode();
            String message = errorCode.getMessage();
            if (StringUtils.isNotEmpty(code)) {
                eCode = Integer.parseInt(kde.getErrorCode().getCode());
            }
            // An empty message is replaced so the caller never receives a blank error description.
            if (StringUtils.isEmpty(message)) {
                message = ResManager.loadKDString("未知业务异常，请联系管理员处理。", "OcrServiceImpl_1002", APPID);
            }
            algoResult = AlgoResultData.error(eCode, message);
        } catch (Exception e) {
            logger.error("系统异常", e);
            algoResult = AlgoResultData.error(40000, ResManager.loadKDString("系统异常，请稍后再试或联系管理员处理。", "OcrServiceImpl_1001", APPID));
        }
        // Only reached when the file map was empty; every exception path has already set a result.
        if (algoResult == null) {
            logger.error("文件校验获取文件信息异常。");
            algoResult = AlgoResultData.error(40000, SYSTEM_ERROR_ALERT_MESSAGE);
        }
        return SerializationUtils.toJsonString(algoResult);
    }

    /**
     * The file type argument is ignored; every type goes through the same image path.
     */
    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData, DistingushFileTypeEnum distingushFileTypeEnum) {
        return distinguishOcrImage(businessObject,templateNumber,imageData);
    }

    public String distinguishOcrImageWithParam(String businessObject, String templateNumber, String imageData, Map<String, String> bizParam) {
        logger.info("视觉识别微服务API调用-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber);
        return ocrImage(businessObject, templateNumber, imageData, "B", bizParam);
    }

    @Deprecated
    public boolean checkCVPLicense() {
        return LicenseUtils.checkPureLicense();
    }

    public boolean checkCVPLicense8(String[] groupNumbers, String[] templateNumbers) {
        return LicenseUtils.checkLicense(groupNumbers, templateNumbers);
    }

    public boolean useCloudServiceProvider() {
        String svcUrl = OcrMCUtils.getOcrServiceIp();
        // Cloud use is decided by a case-insensitive match on the configured service address.
        return svcUrl.toLowerCase().contains("api.ocr-cloud.example");
    }

    public String extractVariablesSite(String wordJsonStr) {
        // Long input is cut for the log: a 500-character string logs its first 199 characters,
        // while one of exactly 200 is logged whole.
        logger.info("变量提取微服务接口，开始。入参：{}",
                StringUtils.isNotEmpty(wordJsonStr) && wordJsonStr.length() > 200 ? wordJsonStr.substring(0, 199)
                        : wordJsonStr);

        AlgoResultData resultData = null;
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        String requestId = UUID.randomUUID().toString();
        try {
            //入参校验
            validInputParam(wordJsonStr);

            //校验授权
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, "AI_CVP_EXT", LicenseCountServiceNameEnum.EXTRACT_VARIABLES.getName(),requestId);
            // The check takes one count for this requestId, and every path below settles that
            // count through ensureCallNumToAlgo, either as success or as failure.
            if (!licenseCheckFlag) {
                throw new KDBizException(OcrCommon.ResCode.no_cvp_auth(), new Object[]{});
            }


            //算法请求
            resultData = requestAlgoResultForVariablesSite(wordJsonStr, requestId);
            //回调计数：按算法请求是否成功确认调用次数
            LicenseUtils.ensureCallNumToAlgo(resultData.getErrorCode() == 0, "AI_CVP_EXT", requestId, SourceTypeEnum.INFOEXTRACT);
        } catch (KDBizException ke) {
            logger.error("业务异常,请查看日志。", ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            // A missing error code, or one with empty code text, falls back to 40000; otherwise
            // the code text is parsed as the numeric result code.
            resultData = new AlgoResultData(requestId,
                    errorCode == null
                            || StringUtils.isEmpty(errorCode.getCode())
                            ? 40000
                            : Integer.parseInt(errorCode.getCode()),
                    message,
                    null);
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_EXT", requestId, sourceTypeEnum);
        } catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            // The requestId is put into the message so the failure can be matched to the server
            // logs.
            String message = ResManager.loadKDString(String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()), "OcrServiceImp_004", APPID);
            resultData = new AlgoResultData(requestId, 40000, message, null);
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_EXT", requestId, sourceTypeEnum);
        }
        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * 请求算法服务，获取结果
     */
    private AlgoResultData requestAlgoResultForVariablesSite(String wordJsonStr, String requestId) throws Exception {
        if (StringUtils.isNotEmpty(wordJsonStr)) {
            StringEntity entity = new StringEntity(wordJsonStr, ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");
            String resultStr;
            long startReqTime = System.currentTimeMillis();
            resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/keywords_extract", entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求变量位置提取接口用时:%s,结果为：%s", endReqTime - startReqTime, resultStr));
            return analysisResp(resultStr);
        }
        // Empty input gets an error result here without any request being sent to the algorithm
        // service.
        return new AlgoResultData(requestId, 40000, SYSTEM_ERROR_ALERT_MESSAGE);
    }

    /**
     * 解析算法结果
     */
    private AlgoResultData analysisResp(String resultStr) {
        AlgoResultData algoResultData = JSON.parseObject(resultStr, AlgoResultData.class);
        String errorMsg = ResManager.loadKDString("算法请求异常，请联系管理员查看。", "OcrServiceImpl_010", APPID);
        if (null != algoResultData) {
            int errorCode = algoResultData.getErrorCode();
            errorMsg = algoResultData.getDescription();
            //判断是否成功
            if (0 == errorCode) {
                Object data = algoResultData.getData();
                if (null != data) {
                    // The data is read back from its string form, so it must be JSON array text;
                    // any other shape fails to parse and ends up in the generic 40000 branch of
                    // extractVariablesSite.
                    JSONArray arr = JSON.parseArray(data.toString());
                    algoResultData.setData(arr);
                    return algoResultData;
                }
            }
        }
        // Reached when the response is empty or unparsable as an object, when the error code is
        // not 0, or when a success carries no data.
        throw new KDBizException(new ErrorCode("30011", errorMsg), new Object[]{});
    }

    /**
     * 入参校验
     */
    private void validInputParam(String wordJsonStr) {
        if (StringUtils.isEmpty(wordJsonStr)) {
            throw new KDBizException(OcrCommon.ResCode.get_param_error(), new Object[]{});
        }
        try {
            // The parsed object is discarded; the parse only rejects input that does not fit
            // VariableSiteVO and turns that into error 40002.
            JSON.parseObject(wordJsonStr, VariableSiteVO.class);
        } catch (Exception e) {
            logger.error("非json格式入参", e);
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数格式不正确，请检查后重试。", "OcrServiceImpl_003", APPID)), new Object[]{});
        }
    }

    public String getAllTieFields(String planNumber) {
        logger.info("视觉识别微服务API调用-start params: planNumber:{}", planNumber);
        //参数校验
        AlgoResultData algoResultData = validAllTieFieldsParams(planNumber);
        if (null != algoResultData) {
            return SerializationUtils.toJsonString(algoResultData);
        }
        //方案编码列表
        List<String> planStrList = new ArrayList<>(16);
        //多方案以逗号分隔，否则为单方案
        if (planNumber.contains(",")) {
            // Empty segments are dropped, so "A,,B" gives [A, B] and "," gives an empty list,
            // which returns "[]" without querying.
            planStrList.addAll(Arrays.stream(planNumber.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList()));
        } else {
            planStrList.add(planNumber);
        }

        List<MserviceRetVO> retList = new ArrayList<>(16);
        if (!planStrList.isEmpty()) {
            // Plan numbers that match no plan are left out of the result without any error entry.
            QFilter fnumberFilter = new QFilter("number", "in", planStrList);
            //根据编码查询对应的方案实体
            DynamicObject[] planObjColl = BusinessDataServiceHelper.load("cvp_ie_mouldplan",
                    "id,number,name,commonextract,usellmextract,llmentryentity,llmentryentity.llmextractfield,llmentryentity.llmextractnum,llmentryentity.llmtabnum,llmentryentity.llmtabname",
                    new QFilter[]{fnumberFilter});
            if (null != planObjColl && planObjColl.length > 0) {
                Arrays.stream(planObjColl).forEach(planObj -> {
                    MserviceRetVO mserviceRetVO = new MserviceRetVO();
                    String curPlanNumber = planObj.getString("number");
                    String curPlanName = planObj.getString("name");
                    mserviceRetVO.setPlanNumber(curPlanNumber);
                    mserviceRetVO.setPlanName(curPlanName);
                    List<MserviceRetCoreVO> fields = new ArrayList<>(16);
                    //通用字段获取
                    addCommonExtractFields(planObj, fields);
                    //大模型字段获取
                    addLLMExtractFields(planObj, fields);
                    mserviceRetVO.setFields(fields);
                    retList.add(mserviceRetVO);
                });
            }
        }
        return SerializationUtils.toJsonString(retList);
    }

    /**
     * 添加大模型抽取的字段
     */
    private void addLLMExtractFields(DynamicObject planObj, List<MserviceRetCoreVO> fields) {
        if (null != planObj) {
            boolean usellmextract = planObj.getBoolean("usellmextract");
            if (usellmextract) {
                DynamicObjectCollection entryentity = planObj.getDynamicObjectCollection("llmentryentity");
                entryentity.forEach(entry -> {
                    MserviceRetCoreVO mserviceRetCoreVO = new MserviceRetCoreVO();
                    String extractfield = entry.getString("llmextractfield");
                    String extractnum = entry.getString("llmextractnum");
                    String tabnum = entry.getString("llmtabnum");
                    String tabname = entry.getString("llmtabname");
                    //表格
                    if (StringUtils.isNotEmpty(tabnum) && StringUtils.isNotEmpty(tabname)) {
                        mserviceRetCoreVO.setFisTableField("true");
                        mserviceRetCoreVO.setFtableName(tabname);
                        mserviceRetCoreVO.setFtableNumber(tabnum);
                    } else {
                        mserviceRetCoreVO.setFisTableField("false");
                    }
                    mserviceRetCoreVO.setFname(extractfield);
                    mserviceRetCoreVO.setFnumber(extractnum);
                    fields.add(mserviceRetCoreVO);
                });
            }
        }
    }

    /**
     * 添加传统标识关联(通用抽取)的字段信息
     */
    private void addCommonExtractFields(DynamicObject planObj, List<MserviceRetCoreVO> fields) {
        if (null != planObj) {
            boolean commonextract = planObj.getBoolean("commonextract");
            if (commonextract) {
                QFilter enableFilter = new QFilter("enable",  "=", "1");
                QFilter statusFilter = new QFilter("status", "=", "C");
                // These common fields are not tied to the plan: every plan with commonextract set
                // gets the same enabled, status C records, oldest first.
                DynamicObject[] objCol = BusinessDataServiceHelper.load("cvp_ie_extract_common",
                        "id,extractfield,extractnum,tabnum,tabname,createtime",
                        new QFilter[]{enableFilter, statusFilter},
                        "createtime asc");
                if (null != objCol && objCol.length > 0) {
                    for (DynamicObject obj : objCol) {
                        String extractfield = obj.getString("extractfield");
                        String extractnum = obj.getString("extractnum");
                        String tabnum = obj.getString("tabnum");
                        String tabname = obj.getString("tabname");
                        MserviceRetCoreVO mserviceRetCoreVO = new MserviceRetCoreVO();
                        //表格
                        if (StringUtils.isNotEmpty(tabnum) && StringUtils.isNotEmpty(tabname)) {
                            mserviceRetCoreVO.setFisTableField("true");
                            mserviceRetCoreVO.setFtableName(tabname);
                            mserviceRetCoreVO.setFtableNumber(tabnum);
                        } else {
                            mserviceRetCoreVO.setFisTableField("false");
                        }
                        mserviceRetCoreVO.setFname(extractfield);
                        mserviceRetCoreVO.setFnumber(extractnum);
                        fields.add(mserviceRetCoreVO);
                    }
                }
            }
        }
    }

    /**
     * 参数校验
     */
    private AlgoResultData validAllTieFieldsParams(String planNumber) {
        if (StringUtils.isEmpty(planNumber)) {
            String message = ResManager.loadKDString("必要参数为空，请检查后重试。", "OcrServiceImpl_002", "ai-cvp-common");
            // The error carries the trace id of the current request context, since no requestId is
            // created for this call.
            return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
        }
        return null;
    }
}
