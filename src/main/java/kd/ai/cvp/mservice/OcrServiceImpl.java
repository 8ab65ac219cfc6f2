package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.CosmicFileTypeEnum;
import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.MouldPlanExtractWay;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.ResolutionConstants;
import kd.ai.cvp.core.ie.ComplexExtractService;
import kd.ai.cvp.core.ie.SimpleComplexExtractRunner;
import kd.ai.cvp.core.tamper.TamperDetectService;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.ComplexReqVO;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.MserviceRetCoreVO;
import kd.ai.cvp.entity.ie.MserviceRetVO;
import kd.ai.cvp.entity.ie.RedClauseExtractVO;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.ai.cvp.entity.ie.VariableSiteVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.task.KDLLMResultCallBack;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.task.tie.history.TieSubtaskHistoryService;
import kd.ai.cvp.utils.CacheUtils;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.OcrMCUtils;
import kd.ai.cvp.utils.PDFPageNumUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.ISDTContents;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Constants read from system properties are fixed at class load. PDF_PAGENUM_MAX stays a string
 * and is parsed each time calculatePgNumAndType compares against it. PDF_SPLIT_SIZE is parsed
 * immediately, so a non-numeric pdf_split_size makes class initialization fail. Apart from the
 * static cache, no state is kept between calls; each request works on its own ids and records.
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

    /**
     * Shared by every instance through the platform's distributed cache region. Keys used here are
     * "cvp_llm_"+taskId for accumulated streamed text, "cvp_llm_exceed_length_"+taskId for the
     * truncation flag, and the two COMPLEX_DOC_PROGRESS prefixes, which this class only reads.
     * Separate callback requests for one task can continue each other's text only because they all
     * see the same entry.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    /**
     * Used for custom templates, which have no single license group. ocrImage checks licenses
     * across all of these groups, then reports the outcome against the same array with the extra
     * true flag.
     */
    private final static String[] allLicGroupNumbers = {"AI_CVP_EXT", "AI_CVP_LIC", "AI_CVP_COM",
            "AI_CVP_DIF", "PROCVPR", "PROCVPD"};
    /**
     * 默认模型组合的编码与名称
     */
    private static final String DEFAULT_ITEM_NUMBER = "DOUBAO_PRO";
    /**
     * DEFAULT_ITEM_NUMBER is stored as the plan's llm value when neither fllm nor fmulti_model is
     * given and the plan has no value yet. getLLMModelList always lists it first under this
     * display name, so the offered choice matches the stored default.
     */
    private static final String DEFAULT_ITEM_NAME = "豆包pro系列模型组合";

    /**
     * Entry for callers that hold base64 data. Invoke type "B" makes getValidMessage require
     * businessObject to resolve to an existing entity type, and no business parameters reach the
     * algorithm.
     */
    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData) {
        logger.info("视觉识别微服务API调用-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber);
        return ocrImage(businessObject, templateNumber, imageData, "B");
    }


    /**
     * Fetches the file behind fileUrl, converts it to base64 and runs the same OCR path as
     * distinguishOcrImage. Errors raised while fetching are turned into a JSON error here. Errors
     * during recognition have already been turned into JSON inside ocrImage.
     */
    public String distinguishOcrByUrl(String businessObject, String templateNumber, String fileUrl) {
        logger.info("视觉识别微服务API调用-byUrl-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber);
        // 校验文件地址并获取文件内容
        AlgoResultData algoResult = null;
        try {
            Map<String, Object> map = CommonUtil.validFileUrl(fileUrl);
            // An empty map means validFileUrl produced no file and did not throw. Control then
            // falls through with algoResult still null, and the check below reports a 40000 error.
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
            int eCode = 42000;
            String code = errorCode.getCode();
            String message = errorCode.getMessage();
            // The business code string becomes the numeric error code, or 42000 when the code is
            // empty. An empty message is replaced with a localized generic business-error text.
            if (StringUtils.isNotEmpty(code)) {
                eCode = Integer.parseInt(kde.getErrorCode().getCode());
            }
            if (StringUtils.isEmpty(message)) {
                message = ResManager.loadKDString("未知业务异常，请联系管理员处理。", "OcrServiceImpl_1002", APPID);
            }
            algoResult = AlgoResultData.error(eCode, message);
        } catch (Exception e) {
            logger.error("系统异常", e);
            algoResult = AlgoResultData.error(40000, ResManager.loadKDString("系统异常，请稍后再试或联系管理员处理。", "OcrServiceImpl_1001", APPID));
        }
        // algoResult can be null here only when the URL check returned an empty map, because both
        // catch blocks assign it.
        if (algoResult == null) {
            logger.error("文件校验获取文件信息异常。");
            algoResult = AlgoResultData.error(40000, SYSTEM_ERROR_ALERT_MESSAGE);
        }
        return SerializationUtils.toJsonString(algoResult);
    }

    /**
     * The file-type enum argument is not read; this overload behaves exactly like the
     * three-argument one.
     */
    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData, DistingushFileTypeEnum distingushFileTypeEnum) {
        return distinguishOcrImage(businessObject,templateNumber,imageData);
    }

    /**
     * Same flow as distinguishOcrImage, except that bizParam travels through ocrImage into
     * CommonUtil.requestAlgoForResult together with the image data.
     */
    public String distinguishOcrImageWithParam(String businessObject, String templateNumber, String imageData, Map<String, String> bizParam) {
        logger.info("视觉识别微服务API调用-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber);
        return ocrImage(businessObject, templateNumber, imageData, "B", bizParam);
    }

    /**
     * Checks the product license without naming any group or template, unlike checkCVPLicense8.
     */
    @Deprecated
    public boolean checkCVPLicense() {
        return LicenseUtils.checkPureLicense();
    }

    public boolean checkCVPLicense8(String[] groupNumbers, String[] templateNumbers) {
        return LicenseUtils.checkLicense(groupNumbers, templateNumbers);
    }

    /**
     * Reports whether the configured OCR service address contains a fixed cloud host name. The
     * test is a case-insensitive substring match on the address returned by OcrMCUtils.
     */
    public boolean useCloudServiceProvider() {
        String svcUrl = OcrMCUtils.getOcrServiceIp();
        return svcUrl.toLowerCase().contains("api.ocr-cloud.example");
    }

    public String extractVariablesSite(String wordJsonStr) {
        // Only the first 199 characters are logged when the input is longer than 200 characters.
        // An input of exactly 200 characters is logged whole.
        logger.info("变量提取微服务接口，开始。入参：{}",
                StringUtils.isNotEmpty(wordJsonStr) && wordJsonStr.length() > 200 ? wordJsonStr.substring(0, 199)
                        : wordJsonStr);

        AlgoResultData resultData = null;
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.EXTRACT_VARIABLES_SITE;
        // The random request id ties together the license check, the trace header of the algorithm
        // request and the later ensureCallNumToAlgo call. All three must use the same value.
        String requestId = UUID.randomUUID().toString();
        try {
            //入参校验
            validInputParam(wordJsonStr);

            //校验授权
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, "AI_CVP_EXT", LicenseCountServiceNameEnum.EXTRACT_VARIABLES.getName(),requestId);
            // A failed license check is thrown rather than returned, so it reaches the
            // KDBizException handler below, which reports the call as unsuccessful.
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
            // A missing or empty error code becomes 40000. Otherwise the code string is parsed as
            // the numeric error code, and the exception message becomes the description.
            resultData = new AlgoResultData(requestId,
                    errorCode == null
                            || StringUtils.isEmpty(errorCode.getCode())
                            ? 40000
                            : Integer.parseInt(errorCode.getCode()),
                    message,
                    null);
            // Every failure is reported as unsuccessful under the same request id, including a
            // refused license or invalid input.
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_EXT", requestId, sourceTypeEnum);
        } catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            // The message is formatted before loadKDString is called. The resulting text, with the
            // request id and exception message, is therefore used as the resource's default text.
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
        // Sends the caller's JSON unchanged as the request body to the keyword-extraction
        // endpoint, with the request id as trace id. Empty input gives a 40000 result without
        // sending a request. extractVariablesSite has already rejected empty input in
        // validInputParam before calling this.
        if (StringUtils.isNotEmpty(wordJsonStr)) {
            StringEntity entity = new StringEntity(wordJsonStr, ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");
            String resultStr;
            long startReqTime = System.currentTimeMillis();
            resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/keywords_extract", entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求变量位置提取接口用时:%s,结果为：%s", endReqTime - startReqTime, resultStr));
            // analysisResp either returns a success result with parsed data or throws. The caller
            // therefore only ever receives errorCode 0 from this path.
            return analysisResp(resultStr);
        }
        return new AlgoResultData(requestId, 40000, SYSTEM_ERROR_ALERT_MESSAGE);
    }

    /**
     * 解析算法结果
     */
    private AlgoResultData analysisResp(String resultStr) {
        // A response is accepted only when it parses, has errorCode 0 and carries data. Anything
        // else becomes KDBizException 30011, described by the algorithm's description, or by the
        // localized default when the body did not parse to an object.
        AlgoResultData algoResultData = JSON.parseObject(resultStr, AlgoResultData.class);
        String errorMsg = ResManager.loadKDString("算法请求异常，请联系管理员查看。", "OcrServiceImpl_010", APPID);
        if (null != algoResultData) {
            int errorCode = algoResultData.getErrorCode();
            errorMsg = algoResultData.getDescription();
            //判断是否成功
            if (0 == errorCode) {
                Object data = algoResultData.getData();
                if (null != data) {
                    // The data is re-parsed from its string form into a JSONArray. A payload that
                    // is not a JSON array throws a fastjson exception, which
                    // extractVariablesSite's generic handler turns into a 40000 result.
                    algoResultData.setData(JSON.parseArray(data.toString()));
                    return algoResultData;
                }
            }
        }
        throw new KDBizException(new ErrorCode("30011", errorMsg), new Object[]{});
    }

    /**
     * 入参校验
     */
    private void validInputParam(String wordJsonStr) {
        // Only checks that the text is non-empty and parses as VariableSiteVO. The parsed object
        // is discarded, and the original string is what gets sent to the algorithm.
        if (StringUtils.isEmpty(wordJsonStr)) {
            throw new KDBizException(OcrCommon.ResCode.get_param_error(), new Object[]{});
        }
        try {
            JSON.parseObject(wordJsonStr, VariableSiteVO.class);
        } catch (Exception e) {
            logger.error("非json格式入参", e);
            // A parse failure is reported as 40002, the parameter-format error. An empty input
            // uses the common parameter-error code instead.
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数格式不正确，请检查后重试。", "OcrServiceImpl_003", APPID)), new Object[]{});
        }
    }

    /**
     * Lists, for each requested plan, the fields it extracts: common-extraction fields first, then
     * the plan's own large-model fields. The input may be one number or a comma-separated list.
     * The result is a bare JSON array of MserviceRetVO rather than an AlgoResultData, except when
     * the number is empty. Numbers that match no plan are simply absent from the array.
     */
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
            // Empty segments are dropped, so "p1,,p2," gives [p1, p2]. A lone "," gives an empty
            // list, and "[]" is returned.
            planStrList.addAll(Arrays.stream(planNumber.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList()));
        } else {
            planStrList.add(planNumber);
        }

        List<MserviceRetVO> retList = new ArrayList<>(16);
        if (!planStrList.isEmpty()) {
            // Plans are matched with an IN filter. The output therefore follows the order the load
            // returns them in, not the input order, and a number repeated in the input still
            // yields one plan.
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
        // Adds one entry per llmentryentity row, in the collection's order, and only when the plan
        // has usellmextract set.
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
                        // A row counts as a table field only when both its table number and its
                        // table name are non-empty. A row with just one of them is reported as a
                        // plain field with fisTableField "false".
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
        // Adds the common-extraction fields when the plan has commonextract set. These rows are
        // not filtered by plan: every enabled, published row is loaded, ordered by creation time.
        // Each such plan therefore gets the same list, and the query runs once per plan.
        if (null != planObj) {
            boolean commonextract = planObj.getBoolean("commonextract");
            if (commonextract) {
                // enable "1" and status "C" select rows that are enabled and published; this class
                // uses the same status value for published plans.
                QFilter enableFilter = new QFilter("enable",  "=", "1");
                QFilter statusFilter = new QFilter("status", "=", "C");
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
        // Returns null when planNumber is usable. A non-null result is the 40002 error, which the
        // caller serializes and returns at once.
        if (StringUtils.isEmpty(planNumber)) {
            String message = ResManager.loadKDString("必要参数为空，请检查后重试。", "OcrServiceImpl_002", "ai-cvp-common");
            return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
        }
        return null;
    }

    /**
     * Compares contract clauses with a .docx attachment. It validates the inputs, copies the
     * attachment to a temp file, extracts the document text, checks one AI_CVP_DIF license unit,
     * then asks the red-line algorithm for the differences. The finally block reports the license
     * outcome on every path, including validation failures. After it, one API log record is saved
     * with the result's error code.
     */
    @Override
    public String getContractRedClauseAlter(String url, String terms) {
        AlgoResultData resultData = null;
        String requestId = UUID.randomUUID().toString();
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.FILEDIFFERENCE;
        // success stays false unless the algorithm result comes back with errorCode 0; only this
        // value is reported in the finally block.
        boolean success = false;
        long startTime = System.currentTimeMillis();
        try {
            // validParamForRedClause rejects an empty url, a missing attachment and empty terms
            // before any file is copied.
            validParamForRedClause(url, terms);
            // The attachment is copied to a temp file and checked to be docx before the terms are
            // parsed, so a wrong file type fails before the terms do.
            String tempPath = CvpFileServiceUtils.attFile2TempFile(url);
            CommonUtil.validFileTypeByCommonCache(tempPath, "docx");
            // 校验输入的条款内容
            List<RedClauseExtractVO> redClauseExtractVOS = JSON.parseArray(terms, RedClauseExtractVO.class);
            // terms must be a JSON array of RedClauseExtractVO; an empty array is a parameter
            // error.
            if (redClauseExtractVOS.isEmpty()) {
                throw new KDBizException(OcrCommon.ResCode.get_param_error());
            }
            // 去除条款中的多余换行和空格
            clearBlank(redClauseExtractVOS);
            logger.info("输入路径：{}", url);
            // url now holds the real storage path. It is used only to take the suffix, which
            // selects the doc or docx branch in getWordContent; the text itself is read from the
            // temp copy.
            url = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
            String suffixStr = url.substring(url.lastIndexOf(".") + 1);
            String docContent = getWordContent(tempPath, suffixStr);
            logger.info("文档内容：{}", docContent);
            if (StringUtils.isNotEmpty(docContent)) {
                // ASCII spaces are removed from the whole document, matching what clearBlank does
                // to the terms, so the algorithm compares both sides without spaces. Full-width
                // spaces are kept.
                docContent = docContent.replace(" ", "");
            }
            // The license is checked only after the document has been read. A caller without a
            // license therefore still has the file validated and parsed first.
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, "AI_CVP_DIF", sourceTypeEnum.name(), requestId);
            if (!licenseCheckFlag) {
                throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "OcrServiceImpl_76", "ai-cvp-mservice", new Object[0]));
            }

            // 请求算法，获取识别结果
            resultData = getResultByAlgoAPI(docContent, redClauseExtractVOS, requestId);

            success = (resultData != null && resultData.getErrorCode() == 0);
        } catch (KDBizException ke) {
            logger.error("业务异常,请查看日志。", ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            // A missing or empty code maps to 40000; otherwise the business code is parsed as the
            // numeric error code.
            resultData = new AlgoResultData(requestId, (errorCode == null || StringUtils.isEmpty(errorCode.getCode())) ? 40000 : Integer.parseInt(errorCode.getCode()), message, null);
        } catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            String message = ResManager.loadKDString(String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()), "OcrServiceImp_004", "ai-cvp-mservice", new Object[0]);
            resultData = new AlgoResultData(requestId, 40000, message, null);
        } finally {
            //保底机制
            LicenseUtils.ensureCallNumToAlgo(success, "AI_CVP_DIF", requestId, sourceTypeEnum);
        }
        //保存调用日志
        OcrControlUtils.saveApiInfo("E", resultData != null ? resultData.getErrorCode() : 40000, 0, ResManager.loadKDString("红线条款比对", "OcrServiceImpl_200", "ai-cvp-mservice", new Object[0]), System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", "");
        // resultData is null here only when getResultByAlgoAPI parsed the response to null, since
        // every other path assigns it. The generic 40000 result fills that gap.
        if (resultData == null) {
            resultData = new AlgoResultData();
            resultData.setRequestId(requestId);
            resultData.setErrorCode(40000);
            resultData.setData(null);
            resultData.setDescription(SYSTEM_ERROR_ALERT_MESSAGE);
        }
        return SerializationUtils.toJsonString(resultData);
    }


    /**
     * Removes ASCII spaces and line feeds from each term's content, changing the objects in place.
     * Carriage returns and tabs remain, and terms with empty content are left untouched.
     */
    private void clearBlank(List<RedClauseExtractVO> redClauseExtractVOS) {
        if (redClauseExtractVOS == null || redClauseExtractVOS.isEmpty()) {
            return;
        }
        redClauseExtractVOS.forEach(vo -> {
            String content = vo.getContent();
            if (StringUtils.isNotEmpty(content)) {
                content = content.replace(" ", "").replace("\n", "");
                vo.setContent(content);
            }
        });
    }

    //创建识别任务（OpenAPI用的）
    @Override
    public String createTieTask4OpenAPI(String fileUrl, String pageListStr, String planNumber) {
        // The OpenAPI entry fixes the business object to the template entity, the bill id to "1"
        // and the source flag to "I". The service-call variant below passes the caller's own
        // business object and bill id, with "H".
        return IeUtils.ieStartTaskForMservice(fileUrl, pageListStr, planNumber, "cvp_template", "1", "I");
    }

    //创建识别任务
    @Override
    public String createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId) {
        return IeUtils.ieStartTaskForMservice(url, pageListStr, planNumber, businessObj, billId, "H");
    }

    //创建识别任务 支持自定义识别方案
    @Override
    public String createTieTaskV2(String url, String pageListStr, String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        // Creates or updates a custom plan from planInfo when one is given, then starts an
        // extraction task with the callback. The plan is saved before the task starts, so it stays
        // saved even if starting the task fails. Business errors return 42000 with the exception's
        // message text; unexpected errors return 40000.
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        try {
            createMouldPlan(planNumber, planInfo, callback);
            // 支持方案不传入编码
            if (StringUtils.isEmpty(planNumber)) {
                // With no planNumber, the task uses the fnumber from planInfo, the number
                // savePlanInfo has just saved the plan under.
                planNumber = planInfo.get("fnumber").toString();
            }
            return IeUtils.ieStartTaskWitchCallBack(url, pageListStr, planNumber, "cvp_template", "1", "H", callback, false);
        } catch (KDBizException ke) {
            logger.error("业务异常", ke);
            String customErrorMsg = ke.getMessage();
            // The exception's own code is only logged; the returned code is always 42000. When the
            // ErrorCode has a message, it replaces the exception message.
            int bizCode = 42000;
            ErrorCode errorCode = ke.getErrorCode();
            // 自定义报错信息处理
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
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Exception e) {
            logger.error("未知异常", e);
            String message = e.getMessage();
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString("未知异常，请联系管理员处理。", "IeUtils_003", "ai-cvp-common", new Object[0]) : message);
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }
    }

    //创建识别方案
    private void createMouldPlan(String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        // The order matters. The license group check runs first. Validation then normalizes
        // planInfo and callback in place, and only then is the plan saved from the normalized map.
        if (!LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_EXT"})) {
            throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "OcrServiceImpl_76", "ai-cvp-mservice", new Object[0]));
        }
        //校验参数
        this.validBizParam(planNumber, planInfo, callback);

        //创建自定义识别方案
        savePlanInfo(planInfo);
    }

    /**
     * Upserts a cvp_ie_mouldplan by its number and rebuilds its large-model field rows from
     * ffields. Where planInfo omits a key, the stored value is kept if one exists, otherwise a
     * default is written. A few settings are forced by businessconfig. Expects planInfo already
     * checked by validParamForBill, whose removals decide which model keys arrive here.
     */
    private void savePlanInfo(Map<String, Object> planInfo) {

        // Nothing is saved for a null or empty map. createTieTaskV2 then starts the task on the
        // existing plan named by planNumber.
        if (planInfo == null || planInfo.isEmpty()) {
            return;
        }
        String planNumber = planInfo.get("fnumber").toString();
        // Returns the matching plan's primary key after deleting its large-model entry rows, or 0
        // when no plan matches. A result of 0 leads to a brand-new plan below.
        long planPkId = doDeleteOldData(planNumber);
        Object fbusinessconfig = planInfo.get("fbusinessconfig");
        Object fcommonextract = planInfo.get("fcommonextract");
        Object fusellmextract = planInfo.get("fusellmextract");
        Object fextractcontracttitle = planInfo.get("fextractcontracttitle");
        Object fsplitcombinebyllm = planInfo.get("fsplitcombinebyllm");
        Object fneedsite = planInfo.get("fneedsite");

        Object fdescription = planInfo.get("fdescription");
        Object fdocdescrip = planInfo.get("fdocdescrip");
        Object fname = planInfo.get("fname");
        Object fnumber = planInfo.get("fnumber");
        Object ffields = planInfo.get("ffields");
        Object fextract_way = planInfo.get("fextract_way");
        Object fmulti_model = planInfo.get("fmulti_model");
        Object fdoc_extract_model = planInfo.get("fdoc_extract_model");
        Object fllm = planInfo.get("fllm");
        Object fextractpages = planInfo.get("fextractpages");
        Object reserveTokens = planInfo.get("reserve_tokens");

        // Business configuration "B" forces large-model extraction on and common extraction off,
        // whatever the caller sent. This matches the rule validParamForBill enforces for "B".
        if (fbusinessconfig != null && StringUtils.isNotEmpty(fbusinessconfig.toString())) {
            String bizConfig = fbusinessconfig.toString();
            if ("B".equals(bizConfig)) {
                fusellmextract = "true";
                fcommonextract = "false";
            }
        }
        //保存方案
        DynamicObject iePlan = null;
        // 支持自定义方案也可更新原方案信息。
        if (planPkId == 0) {
            // 新增方案
            iePlan = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
            // A new plan gets an explicitly generated id before its fields are set.
            iePlan.set("id", DB.genLongId("cvp_ie_mouldplan"));
        } else {
            // 修改方案
            iePlan = BusinessDataServiceHelper.loadSingle(planPkId, "cvp_ie_mouldplan");
        }
        iePlan.set("number", fnumber);
        iePlan.set("name", fname);
        iePlan.set("description", fdescription);
        iePlan.set("businessconfig", fbusinessconfig);
        iePlan.set("commonextract", fcommonextract);
        iePlan.set("usellmextract", fusellmextract);
        // Contract-title extraction and split/combine by the large model apply only to
        // configuration "A" with large-model extraction on. A passed value is stored; otherwise a
        // missing stored value becomes false. Any configuration other than "A" forces both to
        // false.
        if ("A".equals(fbusinessconfig)) {
            if (fusellmextract != null && Boolean.parseBoolean(fusellmextract.toString())) {
                if (fextractcontracttitle != null) {
                    iePlan.set("extractcontracttitle", fextractcontracttitle);
                } else if (iePlan.get("extractcontracttitle") == null) {
                    iePlan.set("extractcontracttitle", false);
                }
                if (fsplitcombinebyllm != null) {
                    iePlan.set("splitcombinebyllm", fsplitcombinebyllm);
                } else if (iePlan.get("splitcombinebyllm") == null) {
                    iePlan.set("splitcombinebyllm", false);
                }
            }
        } else {
            iePlan.set("extractcontracttitle", false);
            iePlan.set("splitcombinebyllm", false);
        }
        iePlan.set("docdescrip", fdocdescrip);
        iePlan.set("status", "C");
        iePlan.set("enable", "1");
        // Unlike needsite, extractpages is written even when absent, so an update without
        // fextractpages stores null. A present value has already been normalized by
        // validExtractRange.
        iePlan.set("extractpages", fextractpages);
        //needsite 未传入且无原值时默认关闭
        if (fneedsite != null) {
            iePlan.set("needsite", fneedsite);
        } else if (iePlan.get("needsite") == null) {
            iePlan.set("needsite", false);
        }
        //提取方式只接受 llm_extract 或 multi_model_extract，否则保留原值或取默认
        String dbExtractWay = iePlan.getString("extract_way");
        String dbMultiModel = iePlan.getString("multi_model");
        String dbDocExtractModel = iePlan.getString("doc_extract_model");
        String dbLlm = iePlan.getString("llm");
        // Only llm_extract and multi_model_extract are accepted. Any other input is ignored: the
        // stored way is kept, or llm_extract is used when nothing is stored.
        if (fextract_way != null && Arrays.asList("llm_extract", "multi_model_extract").contains(fextract_way.toString())) {
            iePlan.set("extract_way", fextract_way);
        } else if (StringUtils.isEmpty(dbExtractWay)) {
            //已经有值就以它为准，否则赋值
            fextract_way = "llm_extract";
            iePlan.set("extract_way", fextract_way);
        }
        // fextract_way holds the input value, or llm_extract when it was defaulted. If an
        // unaccepted input meets an existing stored way, the input value is still held here.
        // Neither branch then matches, and the model fields stay as stored.
        if ("multi_model_extract".equals(fextract_way)) {
            if (fmulti_model != null) {
                iePlan.set("multi_model", fmulti_model);
            } else if (StringUtils.isEmpty(dbMultiModel)) {
                iePlan.set("multi_model", "kingdee_multi_llm");
            }
        } else if ("llm_extract".equals(fextract_way)) {
            // Only the two known document-parsing model values are accepted. Otherwise the stored
            // value stays, or the v1 value is used when nothing is stored.
            if (fdoc_extract_model != null && Arrays.asList("kingdee_fileextract_v1", "kingdee_fileextract_v2").contains(fdoc_extract_model.toString())) {
                iePlan.set("doc_extract_model", fdoc_extract_model);
            } else if (StringUtils.isEmpty(dbDocExtractModel)) {
                iePlan.set("doc_extract_model", "kingdee_fileextract_v1");
            }
            //传入 fllm 时使用其配置，否则使用 fmulti_model 参数
            //两者都未传入时保留原值或取默认
            if (fllm != null || fmulti_model != null) {
                // fllm wins unless it is null or empty; for example, fllm "" with fmulti_model
                // "M1" stores "M1". validParamForBill has already removed fmulti_model for
                // llm_extract, so normally only fllm reaches this point.
                iePlan.set("llm", (fllm == null || "".equals(fllm)) ? fmulti_model : fllm);
            } else if (StringUtils.isEmpty(dbLlm)) {
                iePlan.set("llm", DEFAULT_ITEM_NUMBER);
            }
        }
        //非系统方案
        iePlan.set("issys", false);
        //预留 token 数，未传入时默认 4096
        iePlan.set("reserve_tokens", (reserveTokens != null) ? Integer.parseInt(reserveTokens.toString()) : 4096);
        // New field rows are appended with addNew. The previous rows were deleted by
        // doDeleteOldData before this plan object was loaded.
        DynamicObjectCollection llmentryentity = iePlan.getDynamicObjectCollection("llmentryentity");
        if (ffields != null) {
            //解析字段列表
            List<Map> maps = JSON.parseArray(ffields.toString(), Map.class);
            Map<String, List<Map<String, Object>>> groupMap = genMapByGroup(maps);
            // genMapByGroup always adds a "common" group for non-empty input, so more than six
            // groups means more than five distinct table names. For example, six table names plus
            // common make seven groups, which is rejected.
            if (groupMap.size() > 6) {
                //提供5个表格和一个通用字段列表
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统暂只支持5个表格和一个通用字段列表，请按要求填写。", "OcrServiceImpl_211", "ai-cvp-mservice", new Object[0])));
            }
            // tabIndex numbers the tables in first-appearance order. totalIndex is the row seq and
            // runs across all groups. Example: table A with 2 fields, then common with 3, gives
            // seq 1 to 5; the table fields become tf1 and tf2 under t1, and the common fields cf1
            // to cf3.
            int tabIndex = 1;
            int totalIndex = 1;
            for (Map.Entry<String, List<Map<String, Object>>> groupEntry : groupMap.entrySet()) {
                //表格组名
                String key = groupEntry.getKey();
                String tabName = "";
                String tabNum = "";
                // Every non-common group gets a generated display name and the numbers t1, t2 and
                // so on. The caller's own table name is not stored.
                if (!StringUtils.equals("common", key)) {
                    tabName = String.format("表格 %d 字段", tabIndex);
                    tabNum = String.format("t%s", tabIndex);
                    tabIndex++;
                }
                List<Map<String, Object>> value = groupEntry.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }
                //从 1开始数字
                String extractNum = "";
                if (StringUtils.isNotEmpty(tabName)) {
                    // This is a format template filled with the row's position within its group
                    // plus one. Numbering therefore restarts in every group, and two tables both
                    // start at tf1.
                    extractNum = "tf%d";
                } else {
                    extractNum = "cf%d";
                }
                for (int i = 0; i < value.size(); i++) {
                    Map<String, Object> map = value.get(i);
                    Object fextractfield = map.get("fextractfield");
                    Object ffieldtype = map.get("ffieldtype");
                    Object fexdescription = map.get("fexdescription");
                    Object foutput = map.get("foutput");
                    Object fseq = totalIndex;
                    totalIndex++;
                    DynamicObject llmObj = llmentryentity.addNew();
                    llmObj.set("llmextractfield", fextractfield);
                    if (ffieldtype == null || StringUtils.isEmpty(ffieldtype.toString())) {
                        // Rows without a field type get this fixed default type id. A given type
                        // must be a numeric id, because it is parsed with Long.parseLong.
                        ffieldtype = "1517513264819398656";
                    }
                    llmObj.set("llmfieldtype", Long.parseLong(ffieldtype.toString()));
                    if (fexdescription != null && StringUtils.isNotEmpty(fexdescription.toString())) {
                        llmObj.set("llmexdescription", fexdescription.toString());
                    }
                    if (foutput != null && StringUtils.isNotEmpty(foutput.toString())) {
                        llmObj.set("llmoutput", foutput.toString());
                    }
                    llmObj.set("seq", fseq);
                    if (StringUtils.isNotEmpty(tabName)) {
                        llmObj.set("llmtabname", tabName);
                        llmObj.set("llmtabnum", tabNum);
                    }
                    llmObj.set("llmextractnum", String.format(extractNum, i + 1));
                }
            }
        }
        // One save inserts a new plan or updates an existing one, together with its new rows.
        SaveServiceHelper.save(new DynamicObject[]{iePlan});
    }

    /**
     * Looks up a plan with this number created after a fixed cutoff date, deletes its large-model
     * entry rows and returns its key. A plan with the same number created before the cutoff is not
     * matched. savePlanInfo then creates a separate new plan instead of updating the old one.
     */
    private long doDeleteOldData(String planNumber) {
        QFilter qFilter = new QFilter("number", "=", planNumber);
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The date literal is constant, so the ParseException branch is reached only if the
            // pattern and the literal disagree.
            date = sdf.parse("2022-09-25");
        } catch (ParseException e) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrServiceImpl_212", "ai-cvp-mservice", new Object[0])));
        }
        QFilter timeFilter = null;
        if (date != null) {
            timeFilter = new QFilter("createtime", ">", date);
        }
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,llmentryentity", new QFilter[]{qFilter, timeFilter});
        if (planObj != null) {
            logger.warn("删除旧版本方案，方案编码：{}", planNumber);
            DynamicObjectCollection entry = planObj.getDynamicObjectCollection("llmentryentity");
            // Deletion goes through the entry's own type using the row keys. The plan header
            // itself is kept and updated later by savePlanInfo.
            DeleteServiceHelper.delete(entry.getDynamicObjectType(), entry.stream().map(DataEntityBase::getPkValue).toArray());
            return Long.parseLong(planObj.getPkValue().toString());
        }
        return 0;
    }


    /**
     * Groups field rows by ftablename in first-appearance order. Rows without a table name go into
     * "common", which is always inserted last. Example: [a@T1, b, c@T2, d@T1] gives T1:[a, d],
     * T2:[c], common:[b]. Null or empty input returns an empty map without a common group.
     */
    private Map<String, List<Map<String, Object>>> genMapByGroup(List<Map> maps) {
        if (maps == null || maps.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, List<Map<String, Object>>> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> commonList = new ArrayList<>();
        for (int i = 0; i < maps.size(); i++) {
            Map map = maps.get(i);
            Object llmtabname = map.get("ftablename");
            if (llmtabname == null || StringUtils.isEmpty(llmtabname.toString())) {
                //追加到common中
                commonList.add(map);
            } else {
                List<Map<String, Object>> tabs = resultMap.get(llmtabname.toString());
                if (tabs == null || tabs.isEmpty()) {
                    //新增
                    tabs = new ArrayList<>();
                    tabs.add(map);
                    resultMap.put(llmtabname.toString(), tabs);
                } else {
                    //追加
                    tabs.add(map);
                }
            }
        }
        //最后将 commonList 放入结果
        resultMap.put("common", commonList);
        return resultMap;
    }


    //校验入参
    private void validBizParam(String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        //校验识别方案的参数
        if (planInfo != null) {
            // planInfo is validated only when present. callback is checked for a serialized length
            // of at most 2000 characters and for all four target keys; an incomplete callback is
            // not an error.
            this.doValidPlanInfo(planNumber, planInfo);
        }
        //校验回调参数
        if (callback != null) {
            String callbackJson = JSON.toJSONString(callback);
            // The limit applies to the fastjson serialization of the whole map, so key names count
            // towards it too.
            if (callbackJson.length() > 2000) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("回调参数超过字段长度2000，请核实后再试。", "OcrServiceImpl_203", "ai-cvp-mservice", new Object[0])));
            }
            String bizCloudId = callback.get("bizCloudId");
            String bizAppId = callback.get("bizAppId");
            String bizCallBackService = callback.get("bizCallBackService");
            String bizCallBackMethod = callback.get("bizCallBackMethod");
            if (StringUtils.isEmpty(bizCloudId) ||
                    StringUtils.isEmpty(bizAppId) ||
                    StringUtils.isEmpty(bizCallBackService) ||
                    StringUtils.isEmpty(bizCallBackMethod)) {
                logger.info("回调信息不完整，不进行回调。");
                // Cleared in place, so the task that createTieTaskV2 starts next carries no callback.
                callback.clear();
            }
        }
    }

    /**
     * Either planNumber or planInfo's fnumber must be given. When fnumber is present, it must
     * equal any given planNumber and must not be the protected system plan, and the rest of
     * planInfo is checked by validParamForBill. Without fnumber, planNumber must name a published
     * plan.
     */
    private void doValidPlanInfo(String planNumber, Map<String, Object> planInfo) {
        // planNumber不为空或者planInfo里面存在fnumber。
        if (StringUtils.isEmpty(planNumber)
                && (planInfo == null || planInfo.isEmpty() || planInfo.get("fnumber") == null)) {
            throw new KDBizException(new ErrorCode("40002",
                    ResManager.loadKDString("信息提取方案不能为空。", "OcrServiceImpl_200", "ai-cvp-mservice", new Object[0])));
        }
        if (planInfo != null && planInfo.get("fnumber") != null) {
            Object fnumberObj = planInfo.get("fnumber");
            if (fnumberObj != null) {
                String fnumber = fnumberObj.toString();
                if (StringUtils.isNotEmpty(planNumber) && !planNumber.equals(fnumber)) {
                    throw new KDBizException(new ErrorCode("40002",
                            ResManager.loadKDString("信息提取方案需要一致，请核实后再试。", "OcrServiceImpl_1201", "ai-cvp-mservice", new Object[0])));
                }
                // 校验单据方案，创建出来的单据方案可以直接修改。系统预置的无法修改。
                if ("ie_mp_A39B74A5".equals(fnumber)) {
                    throw new KDBizException(new ErrorCode("40002",
                            ResManager.loadKDString("无法修改系统预置的信息提取方案，请直接输入待提取的方案编码再进行提取。",
                                    "OcrServiceImpl_202", "ai-cvp-mservice", new Object[0])));
                }
                validParamForBill(planInfo);
            }
        } else {
            // planInfo为空时直接校验方案编码是否存在。
            QFilter numberFilter = new QFilter("number", "=", planNumber);
            QFilter statusFilter = new QFilter("status", "=", "C");
            DynamicObject planObj =
                    BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,number", new QFilter[] {numberFilter, statusFilter});
            if (planObj == null) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("信息提取方案不存在，请检查方案是否存在或是否已发布。", "OcrServiceImpl_204", "ai-cvp-mservice", new Object[0])));
            }
        }
    }

    /**
     * Checks the plan fields and rewrites planInfo in place for savePlanInfo. It drops the model
     * keys the chosen extraction way does not use, fills freserve_tokens with 4096 when absent,
     * removes ffields when large-model extraction is off, and replaces fextractpages with its
     * normalized form. A few errors are thrown at once; the rest are collected and thrown together
     * as one 40002 message.
     */
    private void validParamForBill(Map<String, Object> planInfo) {
        Object fbusinessconfig = planInfo.get("fbusinessconfig");
        Object fcommonextract = planInfo.get("fcommonextract");
        Object fdescription = planInfo.get("fdescription");
        Object fcomplexModelType = planInfo.get("fdoc_extract_model");
        Object fdocdescrip = planInfo.get("fdocdescrip");
        Object fextractWay = planInfo.get("fextract_way");
        Object fname = planInfo.get("fname");
        Object fnumber = planInfo.get("fnumber");
        Object freserveTokens = planInfo.get("freserve_tokens");
        Object fusellmextract = planInfo.get("fusellmextract");
        Object ffields = planInfo.get("ffields");
        Object fextractpages = planInfo.get("fextractpages");

        // 业务配置方案不为空，fname fnumber不为空且需要符合字段类型及长度限制。
        if (fname == null || fnumber == null || fbusinessconfig == null || fcommonextract == null || fusellmextract == null) {
            throw new KDBizException(new ErrorCode("40002",
                    ResManager.loadKDString("必要参数为空，请核实后按照接口文档传递必要提取方案参数。", "OcrServiceImpl_203", "ai-cvp-mservice", new Object[0])));
        }

        String bizConfig = fbusinessconfig.toString();
        // 大模型识别文档，文档描述不为空，提取方式必须为大模型或者多模型提取，文档解析模型需要符合取值范围，预留Token为空时赋值4096.
        if (Boolean.parseBoolean(fusellmextract.toString())) {
            if (fdocdescrip == null) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("提取方案使用大模型提取时，必须填写文档描述[fdocdescrip]。", "OcrServiceImpl_210", "ai-cvp-mservice", new Object[0])));
            }
            // 提取方式为空时赋值为大模型。
            if (fextractWay == null) {
                // This default is local and planInfo is not updated. savePlanInfo applies its own
                // llm_extract default for a missing way.
                fextractWay = "llm_extract";
            }
            if (!Arrays.asList("multi_model_extract", "llm_extract").contains(fextractWay.toString())) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("“提取方式”不正确，请按要求赋值。", "OcrServiceImpl_211", "ai-cvp-mservice", new Object[0])));
            } else {
                if ("llm_extract".equals(fextractWay.toString())) {
                    if (fcomplexModelType != null) {
                        if (!Arrays.asList("kingdee_fileextract_v1", "kingdee_fileextract_v2").contains(fcomplexModelType.toString())) {
                            throw new KDBizException(new ErrorCode("40002",
                                    ResManager.loadKDString("“文档解析模型”赋值不正确，请按要求赋值。", "OcrServiceImpl_212", "ai-cvp-mservice", new Object[0])));
                        }
                    }
                    // For llm_extract, the multi-model key is removed so savePlanInfo takes the
                    // model from fllm only. For multi_model_extract, the document-model and llm
                    // keys are removed instead.
                    planInfo.remove("fmulti_model");
                } else {
                    planInfo.remove("fdoc_extract_model");
                    planInfo.remove("fllm");
                }
            }
            // Written under freserve_tokens, and only when the entry is missing or empty.
            if (freserveTokens == null || StringUtils.isEmpty(freserveTokens.toString())) {
                planInfo.put("freserve_tokens", 4096);
            }
        }

        // 校验各字段长度以及内容。
        StringBuilder sb = new StringBuilder();
        // A row index of -1 selects the message form without a row number.
        String nameResult = validParamLength(fname.toString(), "fname", 50, -1);
        if (StringUtils.isNotEmpty(nameResult)) {
            sb.append(nameResult).append("\n");
        }
        String numberResult = validParamLength(fnumber.toString(), "fnumber", 30, -1);
        if (StringUtils.isNotEmpty(numberResult)) {
            sb.append(numberResult).append("\n");
        }
        String configResult = validParamLength(bizConfig, "fbusinessconfig", 1, -1);
        if (StringUtils.isNotEmpty(configResult)) {
            sb.append(configResult).append("\n");
        }
        // 校验文档类型赋值是否正确。
        if (StringUtils.isNotEmpty(bizConfig) && !"A,B".contains(bizConfig)) {
            sb.append(ResManager.loadKDString("文档类型字段未按要求填写，请核实后再试。", "OcrServiceImpl_208", "ai-cvp-mservice", new Object[0])).append("\n");
        }
        String commonExtract = fcommonextract.toString();
        String commonResult = validParamLength(commonExtract, "fcommonextract", 5, -1);
        if (StringUtils.isNotEmpty(commonResult)) {
            sb.append(commonResult).append("\n");
        }
        // The same substring test for the boolean flag; the five-character limit above bounds the
        // accepted length.
        if (StringUtils.isNotEmpty(commonExtract) && !"true,false".contains(commonExtract)) {
            sb.append(ResManager.loadKDString("通用提取字段需要传递true或者false，请核实后再试。", "OcrServiceImpl_209", "ai-cvp-mservice", new Object[0])).append("\n");
        }
        String usellmExtract = fusellmextract.toString();
        String llmResult = validParamLength(usellmExtract, "fusellmextract", 5, -1);
        if (StringUtils.isNotEmpty(llmResult)) {
            sb.append(llmResult).append("\n");
        }
        if (StringUtils.isNotEmpty(usellmExtract) && !"true,false".contains(usellmExtract)) {
            sb.append(ResManager.loadKDString("大模型自定义字段需要传递true或者false，请核实后再试。", "OcrServiceImpl_210", "ai-cvp-mservice", new Object[0])).append("\n");
        }

        // 业务配置为B:通用表单时，强制必须可以使用大模型，不可使用通用模型提取。
        if ("B".equals(bizConfig)) {
            if (!Boolean.parseBoolean(usellmExtract)) {
                sb.append(ResManager.loadKDString("通用表单文档提取时必须允许大模型自定义提取字段。",
                        "OcrServiceImpl_211", "ai-cvp-mservice", new Object[0]));
            }
            if (Boolean.parseBoolean(commonExtract)) {
                sb.append(ResManager.loadKDString("通用表单文档提取时无法使用通用模型提取字段。",
                        "OcrServiceImpl_212", "ai-cvp-mservice", new Object[0]));
            }
        }

        // 校验可选字段：文档描述、描述
        if (fdocdescrip != null) {
            String docdesResult = validParamLength(fdocdescrip.toString(), "fdocdescrip", 1000, -1);
            if (StringUtils.isNotEmpty(docdesResult)) {
                sb.append(docdesResult).append("\n");
            }
        }
        if (fdescription != null && StringUtils.isNotEmpty(fdescription.toString())) {
            String descriptionResult = validParamLength(fdescription.toString(), "fdescription", 255, -1);
            if (StringUtils.isNotEmpty(descriptionResult)) {
                sb.append(descriptionResult).append("\n");
            }
        }
        // 非大模型提取，忽略大模型字段信息。
        if (!Boolean.parseBoolean(fusellmextract.toString())) {
            // ffields must parse as a JSON array even though it is about to be ignored. When
            // non-empty, it is removed from planInfo and the local copy is blanked, so
            // validEntryParam is skipped.
            if (ffields != null && !JSON.parseArray(ffields.toString()).isEmpty()) {
                logger.info("非大模型提取，忽略大模型字段。");
                planInfo.remove("ffields");
                ffields = "";
            }
        }

        // 方案-提取范围字段的校验。
        if (fextractpages != null && StringUtils.isNotEmpty(fextractpages.toString().trim())) {
            // A valid range is written back in normalized form. A bad range adds its message to
            // the collected errors instead of stopping validation.
            try {
                planInfo.put("fextractpages", validExtractRange(fextractpages));
            } catch (KDBizException bize) {
                logger.error("校验页码数不符合要求，提示。", bize);
                String message = bize.getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    sb.append(message).append("\n");
                }
            }
        }

        // 校验字段信息。
        if (ffields != null && StringUtils.isNotEmpty(ffields.toString())) {
            sb.append(validEntryParam(ffields));
        }
        // All collected messages, separated by line feeds, become one 40002 error.
        if (StringUtils.isNotEmpty(sb.toString())) {
            throw new KDBizException(new ErrorCode("40002", sb.toString()));
        }
    }

    /**
     * 自定义提取范围的参数校验。
     *
     * @param fextractpages 提取范围参数'1,3-5，7';'3-L'
     * @return 校验通过后的参数
     */
    private String validExtractRange(Object fextractpages) {
        // Normalizes a page-range expression such as "1,3-5,7" or "3-L". Full-width commas become
        // ASCII commas. The length must be at most 255, only digits, L or l, hyphens, spaces and
        // commas are allowed, and CommonUtil.validAndGetInputPages must produce a non-empty set.
        // Example: " 1，3 - 5 " returns "1,3-5".
        String pageListStr = "";
        if (fextractpages == null) {
            pageListStr = "";
        } else {
            pageListStr = fextractpages.toString().trim();
        }
        if (pageListStr.contains("，")) {
            pageListStr = pageListStr.replace("，", ",");
        }
        if (StringUtils.isEmpty(pageListStr)) {
            throw new KDBizException(ResManager.loadKDString("自定义提取范围无效，输入不能为空。",
                    "OcrServiceImpl_77", "ai-cvp-mservice", new Object[0]));
        }
        if (pageListStr.length() > 255) {
            throw new KDBizException(ResManager.loadKDString("自定义提取范围输入内容不能超过255个字符,请按要求重新尝试。",
                    "OcrServiceImpl_78", "ai-cvp-mservice", new Object[0]));
        }
        // 只能输入数字、字母L、逗号、横杠以及空格。
        if (!CommonUtil.validStrByPattern(pageListStr, "^[,， \\-\\dLl]+$")) {
            throw new KDBizException(ResManager.loadKDString("自定义提取范围输入错误，请按要求输入提取范围。",
                    "OcrServiceImpl_79", "ai-cvp-mservice", new Object[0]));
        }
        // 校验页码合法性。
        final Set<Integer> resultSet = new HashSet<>(16);
        // Only whether the page set is empty is used here. Its contents are discarded, and the
        // normalized string is returned instead.
        CommonUtil.validAndGetInputPages(resultSet, pageListStr);
        if (resultSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。",
                    "OcrServiceImpl_80", "ai-cvp-mservice", new Object[0]));
        }
        // 去除前后空格，统一使用英文逗号作为分隔符，并去除空格。
        pageListStr = pageListStr.trim();
        pageListStr = pageListStr.replace('，', ',');
        pageListStr = pageListStr.contains(" ") ? pageListStr.replace(" ", "") : pageListStr;
        return pageListStr;
    }

    /**
     * Checks each ffields row and returns the collected messages, or an empty string. An empty
     * field name throws immediately. Length problems carry the 1-based row number. A given field
     * type must exist as an id in cvp_field_types, which costs one query per row that has a type.
     */
    private String validEntryParam(Object ffields) {
        StringBuilder sb = new StringBuilder();
        List<Map> lists = JSON.parseArray(ffields.toString(), Map.class);
        for (int i = 0; i < lists.size(); i++) {
            Map<String, Object> map = lists.get(i);
            Object fextractfield = map.get("fextractfield");
            Object ffieldtype = map.get("ffieldtype");
            Object fexdescription = map.get("fexdescription");
            Object foutput = map.get("foutput");
            Object ftablename = map.get("ftablename");
            if (fextractfield == null || StringUtils.isEmpty(fextractfield.toString())) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("字段名不能为空，请核实后再试。", "OcrServiceImpl_205", "ai-cvp-mservice", new Object[0])));
            }
            String extractFResult = validParamLength(fextractfield.toString(), "fextractfield", 1000, i);
            if (StringUtils.isNotEmpty(extractFResult)) {
                sb.append(extractFResult).append("\n");
            }
            if (ffieldtype != null && StringUtils.isNotEmpty(ffieldtype.toString())) {
                String ffieldResult = validParamLength(ffieldtype.toString(), "ffieldtype", 20, i);
                if (StringUtils.isNotEmpty(ffieldResult)) {
                    sb.append(ffieldResult).append("\n");
                }
                // 校验字段类型是否存在。
                QFilter qFilter = new QFilter("id", "=", ffieldtype);
                DynamicObject ftypeObj = BusinessDataServiceHelper
                        .loadSingle("cvp_field_types", "id", new QFilter[] {qFilter});
                if (ftypeObj == null) {
                    sb.append(ResManager.loadKDString(
                            String.format("第%d行字段类型%s不存在\n", i + 1, ffieldtype)
                            , "OcrServiceImpl_212", "ai-cvp-msevice", new Object[0]));
                }
            }
            // 校验可选字段，提示描述/输出格式
            if (fexdescription != null && StringUtils.isNotEmpty(fexdescription.toString())) {
                String fexdescResult = validParamLength(fexdescription.toString(), "fexdescription", 1000, i);
                if (StringUtils.isNotEmpty(fexdescResult)) {
                    sb.append(fexdescResult).append("\n");
                }
            }
            if (foutput != null && StringUtils.isNotEmpty(foutput.toString())) {
                String foutputResult = validParamLength(foutput.toString(), "foutput", 1000, i);
                if (StringUtils.isNotEmpty(foutputResult)) {
                    sb.append(foutputResult).append("\n");
                }
            }
            // 校验表格名称
            if (ftablename != null && StringUtils.isNotEmpty(ftablename.toString())) {
                String ftableNameResult = validParamLength(ftablename.toString(), "ftablename", 50, i);
                if (StringUtils.isNotEmpty(ftableNameResult)) {
                    sb.append(ftableNameResult).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns a localized message when param is longer than len, otherwise null, empty input
     * included. Example: a 51-character fname with len 50 and i = -1 gives the top-level message;
     * i = 2 gives the message for row 3.
     */
    private String validParamLength(String param, String key, int len, int i) {
        if (StringUtils.isNotEmpty(param) && param.length() > len) {
            String alertMsg;
            if (i >= 0) {
                alertMsg = String.format("第%d行参数%s超过系统可支持长度%d，请核实后再试。", i + 1, key, len);
            } else {
                alertMsg = String.format("参数%s超过系统可支持长度%d，请核实后再试。", key, len);
            }
            return ResManager.loadKDString(alertMsg, "OcrServiceImpl_206", "ai-cvp-mservice", new Object[0]);
        } else {
            return null;
        }
    }

    @Override
    public String queryTieTaskResult(String taskId) {
        // Delegates to the shared task query with the extraction-task query strategy.
        // queryTdaTaskResult below does the same with the Tda strategy.
        return IeCommonUtil.queryTask(new TieMserviceQuery(), taskId);
    }

    @Override
    public String createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber, String billId) {
        return TdaUtils.tdaCreateTaskForMservice(baseUrl, compareUrl, tdaPlanNumber, billId);
    }

    @Override
    public String queryTdaTaskResult(String taskId) {
        return IeCommonUtil.queryTask(new TdaMserviceQuery(), taskId);
    }

    @Override
    public String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage
                                            , String tableOutType, String version) {
        // OpenAPI variant: no business task id, no callback, and source flag "O". The next
        // overload also sets quicklyParse.
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(null, extractTable, extractImageInDoc,
                docWithSiteAndPage, tableOutType, version);
        return new ComplexExtractService().createComplexExtractTask(fileUrl, reqVO, null, "O");
    }

    @Override
    public String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage
            , String tableOutType, boolean quicklyParse, String version) {
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(null, extractTable, extractImageInDoc,
                docWithSiteAndPage, tableOutType, version);
        reqVO.setQuicklyParse(quicklyParse);
        return new ComplexExtractService().createComplexExtractTask(fileUrl, reqVO, null, "O");
    }

    /**
     * 复杂版面非结构化文档抽取。创建任务并返回任务编号。
     *
     * @param bizTaskId 业务端任务编码。
     * @param fileUrl 非结构化文档地址。
     * @param extractTable 是否提取表格数据。
     * @param extractImageInDoc 是否提取图片数据。
     * @param bizCallBackInfo 回调信息。
     * @return 任务编码。
     */
    @Deprecated
    @Override
    public String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, Map<String, String> bizCallBackInfo) {
        // Older variant: site-and-page output off, JSON table output and source flag "N".
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(bizTaskId, extractTable, extractImageInDoc,
                false, TableOutputTypeEnum.JSON.getType());
        return new ComplexExtractService().createComplexExtractTask(fileUrl, reqVO, bizCallBackInfo, "N");
    }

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
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(bizTaskId,extractTable, extractImageInDoc, false, tableOutType);
        return new ComplexExtractService().createComplexExtractTask(fileUrl, reqVO, bizCallBackInfo,"N");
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
        // Reads the request from a loosely typed map and starts a complex-document task with
        // source flag "N". Only an empty map is rejected here; other checks are left to
        // ComplexExtractService.
        logger.info("入参:{},callback:{}",
            bizParam != null ? JSON.toJSONString(bizParam) : "",
            bizCallBackInfo != null ? JSON.toJSONString(bizCallBackInfo) : "");
        // Uses the context's request id, unlike the trace ids used by the other methods of this
        // class.
        String requestId = RequestContext.get().getRequestId();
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
        // quicklyParse is true only when the value's string form is "true", in any case.
        boolean quicklyParse =  bizParam.get("quicklyParse") != null
                && Boolean.parseBoolean(bizParam.get("quicklyParse").toString());
        // These values are cast directly. useChunk and chunkSize must arrive as strings, and
        // splitChar and extractPages as lists; otherwise the cast fails with a ClassCastException
        // that is not caught here.
        String useChunk = (String)bizParam.get("useChunk");
        String chunkSize = (String)bizParam.get("chunkSize");
        List<String> splitChar  = (List<String>)bizParam.get("splitChar");
        List<Integer> extractPages  =  (List<Integer>)bizParam.getOrDefault("extractPages", null);
        // Only "v2", in any case, selects v2; any other or missing value means v1.
        String version = "v1";
        if (versionObj != null && "v2".equalsIgnoreCase(versionObj.toString())){
            version = "v2";
        }
        boolean extractTable = false;
        boolean extractImageInDoc = false;
        boolean docWithSiteAndPage = false;
        String bizTaskId = null;
        // A blank bizTaskId counts as absent and is passed on as null.
        if (bizTaskIdObj != null && StringUtils.isNotEmpty(bizTaskIdObj.toString().trim())){
            bizTaskId = String.valueOf(bizTaskIdObj);
        }
        // String.valueOf turns a missing fileUrl or tableOutType into the text "null", and
        // ComplexExtractService receives that text.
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
        return new ComplexExtractService().createComplexExtractTask(fileUrl, reqVO, bizCallBackInfo,"N");
    }

    /**
     * @param urls 文件路径 example : ["/testFolder/10-测试文件.doc"]；可以是文件服务附件路径，也可以是文件服务临时路径
     * @return 请求结果的 json，data 为按路径顺序排列的任务ID
     */
    @Override
    public String createSimpleComplexDocExtract(List<String> urls) {
        // Starts one simple complex-document extraction task per path, keyed by the path's input
        // index. Paths are split into attachment paths, temp-cache paths and unknown ones, and
        // each group is then split by file type. Unknown or unsupported paths get stored error
        // tasks; the rest get running tasks handed to a background runner. Example: [a.pdf
        // attachment, missing path, b.jpg temp] gives a running task for index 0 and error tasks
        // for 1 and 2.
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        logger.info("入参:{}", urls == null ? urls : JSON.toJSONString(urls));
        // Keys are index strings ordered numerically, so "10" sorts after "9" and values() follows
        // the input order.
        Map<String, Long> taskMaps = new TreeMap<>(Comparator.comparingInt(Integer::parseInt));
        try {
            if (urls == null || urls.isEmpty()) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("必要参数不存在，请核实后再试。", "OcrServiceImpl_4001",
                                "ai-cvp-mservice", new Object[0])));
            }
            // Each position gets its own key, so a path listed twice yields two tasks.
            Map<String, String> map = new HashMap<>(urls.size());
            for (int i = 0; i < urls.size(); i++) {
                map.put(String.valueOf(i), urls.get(i));
            }
            FileService attService = FileServiceFactory.getAttachmentFileService();
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // Attachment existence is tested first, so a path known to both stores is handled as
            // an attachment.
            List<Map.Entry<String, String>> sucList = map.entrySet().stream().filter(entry -> attService.exists(entry.getValue())).collect(Collectors.toList());
            // After this removal, map holds only the paths that are not attachments; these are
            // then tried against the temp cache.
            sucList.forEach(entry -> map.remove(entry.getKey()));
            // Temp 路径
            List<Map.Entry<String, String>> tempList = new ArrayList<>(16);
            if (!map.isEmpty()) {
                tempList = map.entrySet().stream().filter(entry -> {
                    String url = entry.getValue();
                    try {
                        // A lookup that throws counts as not found rather than failing the whole
                        // request.
                        return tempFileCache.exists(url);
                    } catch (Exception e1) {
                        logger.error("路径{}不存在", url);
                        return false;
                    }
                }).collect(Collectors.toList());
                tempList.forEach(entry -> map.remove(entry.getKey()));
                // Temp 缓存和 attachment 路径均不能存在该路径记录一次错误任务
                if (!map.isEmpty()) {
                    taskMaps.putAll(insertErrorTaskWithErrorMsg(map, ResManager.loadKDString("不支持的路径，请核实后再试。", "OcrServiceImpl_401",
                            "ai-cvp-mservice", new Object[0])));
                }
            }
            // Each existing file is opened and its content checked against doc, docx, pdf, xls and
            // xlsx.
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
                // Suitable temp paths become running tasks, processed in the background with the
                // temp storage type.
                taskMaps.putAll(insertAndDoExtract(suitableTempMap, CosmicFileTypeEnum.TYPE_TEMP));
            } else {
                // No temp path passed the type check, so every temp path found becomes an error
                // task. That may be none at all: an empty map inserts nothing.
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
            // One id per input path, in input order, whether its task is running or has already
            // failed.
            algoResultData.setData(taskMaps.values());
        } catch (KDBizException kbe) {
            logger.error("业务异常", kbe);
            ErrorCode errorCode = kbe.getErrorCode();
            String message = errorCode.getMessage();
            String code = errorCode.getCode();
            // Business errors raised here carry numeric codes such as 40002. The description is
            // cut to 255 characters.
            algoResultData.setErrorCode(Integer.parseInt(code));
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
        // Keeps attachment entries whose content is an allowed type; any read failure excludes the
        // entry. Each stream is closed after its check.
        return sucList.stream().filter(sucEntry -> {
            String value = sucEntry.getValue();
            try (InputStream inputStream = attService.getInputStream(value)) {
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
        // Same filtering for temp-cache paths, reading through the temp file cache.
        return list.stream().filter(sucEntry -> {
            String value = sucEntry.getValue();
            try (InputStream inputStream = tempFileCache.getInputStream(value)) {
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
        // Records are saved before the runner is queued, so the runner and any status query find
        // them. The ids are returned at once while extraction continues asynchronously.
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
        // Creates one cvp_simple_ctie_history record per path, in state "running" with a
        // rule-generated bill number, and saves them in one batch. The returned map links each
        // index key to its new id.
        Map<String, Long> sucIdMaps = new HashMap<>(16);
        String sucUrl;
        String site;
        if (sucMaps != null && !sucMaps.isEmpty()) {
            Map<String, DynamicObject> saveObjMap = new HashMap<>(sucMaps.size());
            for (Map.Entry<String, String> sucEntry : sucMaps.entrySet()) {
                sucUrl = sucEntry.getValue();
                site = sucEntry.getKey();
                DynamicObject simpleExtractHistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_simple_ctie_history");
                long id = DB.genLongId("cvp_simple_ctie_history");
                sucIdMaps.put(site, id);
                simpleExtractHistoryObj.set("id", id);
                // The code rule is resolved for the record's entity type and yields a separate
                // number for each record.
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
        // Like insertSucTask, but the records start in state "error" with errorMsg as their
        // progress. An empty message is replaced by a default, and a longer one is cut to 200
        // characters: a 250-character message keeps its first 200.
        Map<String, Long> errIdMaps = new HashMap<>(16);
        String errUrl;
        String site;
        if (errMaps != null && !errMaps.isEmpty()) {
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

    @Override
    public String querySimpleComplexDocExtractBatch(List<Long> taskIds) {
        // 检查入参
        if (taskIds == null || taskIds.isEmpty()) {
            return SerializationUtils.toJsonString(AlgoResultData.error(40002, ResManager.loadKDString("必要参数为空。", "OcrServiceImpl_302", "ai-cvp-mservice", new Object[0])));
        }
        // Zero ids are dropped; when nothing remains, the call is rejected as with an empty list.
        List<Long> rightTaskIds = taskIds.stream().filter(x -> 0 != x).collect(Collectors.toList());
        if (rightTaskIds.isEmpty()) {
            return SerializationUtils.toJsonString(AlgoResultData.error(40002, ResManager.loadKDString("必要参数为空，请检查传递数据是否正常。", "OcrServiceImpl_304", "ai-cvp-mservice", new Object[0])));
        }
        List<ComplexReqVO> list = new ArrayList<>(rightTaskIds.size());
        QFilter idFilter = new QFilter("id", "in", rightTaskIds);
        // Unknown ids are silently absent, and the result follows the load order rather than the
        // order of the request.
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
        // Status values come straight from extractstatus, such as running or error, and docContent
        // from doccontent_tag.
        return SerializationUtils.toJsonString(AlgoResultData.success(list));
    }

    @Override
    public String queryComplexDocExtractInfo(String taskId) {
        // 做任务调度
        CtiePullResultServiceNew.executeQuery(RequestContext.getOrCreate());
        // The pull-result service runs before the taskId check, so every query triggers result
        // collection, even an invalid one.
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
            // Default texts stand in for the progress while the cache holds nothing for this task.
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
        // Declared outside the try so the catch can mark the records of the failing entry as error.
        DynamicObject historyObj = null;
        DynamicObject llmHistoryObj = null;
        String ieTaskId = null;
        try {

            // Entries are handled in order. An exception stops the loop, so later entries in the
            // same call are not processed, and only the records of the failing entry are marked as
            // error.
            if (data != null && !data.isEmpty()) {

                for (Map<String, String> map : data) {

                    // Each entry carries id (the large-model task id), status, result (one
                    // streamed line), errorCode and message.
                    String taskId = map.get("id");
                    String status = map.get("status");
                    String result = map.get("result");
                    String errorCode = map.get("errorCode");
                    String message = map.get("message");
                    QFilter qFilter = new QFilter("llmtaskid", "=", taskId);
                    historyObj = null;
                    llmHistoryObj = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,llmresult_tag,layoutdata_tag,pageinfo_tag,reqparam_tag,requesttask,ismultiple,ieplan,firstextract,extractstatus,iehistory,llmtaskid,modifytime,llmresultreal_tag", new QFilter[]{qFilter});
                    // Both records are null here, so the catch leaves every record alone.
                    if (llmHistoryObj == null) {
                        throw new KDBizException(ResManager.loadKDString("回调的大模型提取任务不存在，请检查。任务id:", "OcrServiceImpl_83", "ai-cvp-mservice", new Object[0]) + taskId);
                    }
                    String iehistory = llmHistoryObj.getString("iehistory");
                    // iehistory holds the primary key of the cvp_ie_history record, as a string.
                    historyObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(iehistory)), "cvp_ie_history");
                    ieTaskId = historyObj.getString("taskid");
                    String llmNumber = historyObj.getString("llmnumber");
                    // Any errorCode other than "0" takes the error branch, including a missing
                    // one.
                    if (!StringUtils.isNotEmpty(errorCode) || !"0".equals(errorCode)) {
                        if (logger.isInfoEnabled()) {
                            logger.info("请求aicc返回异常，errorcode:{},message:{}", errorCode, message);
                        }
                        // 回调时连接可能中断，此时重新请求大模型
                        if ("aicc.100007".equals(errorCode) && message != null && (message.contains("Connection reset") || message.contains("Read timed out"))) {
                            reRequestForLLM(llmHistoryObj);
                        } else {
                            throw new KDBizException(new ErrorCode(errorCode, message), new Object[0]);
                        }
                    } else {
                        // An entry without a status is ignored.
                        if (StringUtils.isNotEmpty(status)) {
                            // sb starts with the text that earlier callbacks accumulated for this
                            // task.
                            StringBuilder sb = new StringBuilder(getLLMResult(taskId));
                            // The stream ends on the literal "data: [DONE]" line or on any status
                            // other than running. At that point, any status other than "success"
                            // is treated as a failure.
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
                                    continue;
                                }

                                // 保存结果的token
                                saveResultToken(taskId);
                                // 后处理
                                KDLLMResultCallBack.doAfterHandler(sb.toString(), llmHistoryObj, historyObj);
                                //结果结束,删除缓存当中的数据
                                removeLLMResult(taskId);
                            } else if (StringUtils.isNotEmpty(result)) {
                                // The chunk's content is appended and the whole text so far is
                                // written back, so after each chunk the cache holds the complete
                                // text.
                                sb.append(getResult(result, taskId));
                                setLLMResult(taskId, sb.toString());
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // On failure, license use is reported as unsuccessful, but only for non-test tasks
            // that have a task id. The extraction record is marked error with at most 200
            // characters of message, and the business callback is triggered. The model-history
            // record is marked error as well.
            logger.error("回调结果失败,data信息：{}", JSON.toJSONString(data), e);
            if (historyObj != null) {
                if (!historyObj.getBoolean("istest") && StringUtils.isNotEmpty(ieTaskId)) {
                    LicenseUtils.ensureCallNumToAlgoAsync(false, "AI_CVP_EXT", ieTaskId, SourceTypeEnum.INFOEXTRACT);
                }
                historyObj.set("extractstatus", "error");
                String message = e.getMessage();
                // A 300-character message keeps its first 200 characters; an empty message is
                // replaced by a localized default.
                if (StringUtils.isNotEmpty(message) && message.length() > 200) {
                    message = message.substring(0, 200);
                }
                historyObj.set("progressinfo", StringUtils.isEmpty(message) ? ResManager.loadKDString("回调结果处理异常，请联系管理员检查问题。", "OcrserviceImpl_301", "ai-cvp-mservice", new Object[0]) : message);
                CommonUtil.doCallBack(historyObj);
                SaveServiceHelper.update(new DynamicObject[]{historyObj});
            }
            if (llmHistoryObj != null) {
                llmHistoryObj.set("extractstatus", "error");
                SaveServiceHelper.update(new DynamicObject[]{llmHistoryObj});
            }
        }

    }

    /**
     * Creates or updates a plan from planInfo, using its fnumber both as planNumber and in the
     * result. planInfo must contain fnumber; without it, the generic handler returns 40000.
     * Business errors return 42000.
     */
    @Override
    public String createIeMouldPlan(Map<String, Object> planInfo) {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        // 修改方案或是新增方案
        try {
            // Because fnumber is passed as planNumber, the equality check in doValidPlanInfo
            // always passes. No callback is involved.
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

    /**
     * Unlike the other plan methods, a missing license or an unknown plan is thrown rather than
     * returned as JSON; only an empty number returns 40000. Deletion is by number with no status
     * filter, so every plan with that number is removed.
     */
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
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不存在，请检查方案是否存在或是否已发布。", "OcrServiceImpl_204", "ai-cvp-mservice", new Object[0])), new Object[0]);
        }
        DeleteServiceHelper.delete("cvp_ie_mouldplan", new QFilter[]{numberFilter});
        algoResultData.setRequestId(traceId);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "IeUtils_005", "ai-cvp-common", new Object[0]));
        algoResultData.setErrorCode(0);
        return SerializationUtils.toJsonString(algoResultData);
    }

    /**
     * Lists every extraction way from MouldPlanExtractWay, in declaration order, as desc/value
     * pairs.
     */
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

    /**
     * All three arrays are always returned, but only those for the requested way are filled:
     * llm_extract fills LLMModel and docExtractModel, multi_model_extract fills mutilModel. An
     * unknown way returns 40000.
     */
    @Override
    public String queryIePlanModelList(String extractWay) {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        algoResultData.setRequestId(traceId);
        // This check also keeps the switch below from receiving null.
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
     * Builds the model choices for llm_extract. The default model comes first, then the two fixed
     * document-parsing models, then every active model returned by the dispatched getLlmList
     * service. That service must return a list of maps with number, name and active.
     */
    private void getLLMModelList(JSONArray LLMModelList, JSONArray docExtractModel) {
        JSONObject defaultModel = new JSONObject();
        defaultModel.put("name", new LocaleString(DEFAULT_ITEM_NAME).getLocaleValue());
        defaultModel.put("value", DEFAULT_ITEM_NUMBER);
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
                    // active counts only when its string form is "true", in any case.
                    if (active != null && Boolean.parseBoolean(active.toString())) {
                        JSONObject llmModel = new JSONObject();
                        llmModel.put("name", new LocaleString(String.valueOf(name)).getLocaleValue());
                        llmModel.put("value", String.valueOf(serviceNumber));
                        LLMModelList.add(llmModel);
                    }
                }
            }
        }
    }

    /**
     * Builds the multi-model choices. The default multi-model comes first, then the active models
     * from getLlmList whose servicetag contains "D".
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
	 * Reads the flag that getResult stores when a chunk finishes with "length"; a missing flag
	 * means false.
	 */
	private boolean exceedMaxToken(String taskId) {
		String cacheKey = "cvp_llm_exceed_length_" + taskId;
		String exceedBool = (String) cache.get(cacheKey);
		return Boolean.parseBoolean(exceedBool);
	}
	
	/**
	 * Continues a truncated answer under a new model task. The text so far moves to the new id's
	 * cache key, and the old key and flag are removed. The history record takes the new request
	 * parameters and task id, and the sub-task mapping on the extraction record is switched to the
	 * new id.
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
        // The text is written under the new id before the old key is removed, so it stays in the
        // cache between the two steps.
        setLLMResult(newLlmTaskId, sb.toString());
        removeLLMResult(oldLlmtaskId);
        llmHistory.set("reqparam_tag", llmReqParam);
        llmHistory.set("llmtaskid", newLlmTaskId);
		TieSubtaskHistoryService.updateSubTaskLlmTaskId(ieHistory, oldLlmtaskId, newLlmTaskId);
        SaveServiceHelper.update(new DynamicObject[] { llmHistory });
        SaveServiceHelper.update(new DynamicObject[] { ieHistory });
		// Only the old id's flag is removed. The new task starts without a flag until its own
		// stream ends with length.
		removeLLMExceedFlag(oldLlmtaskId);
	}
	
	private void removeLLMExceedFlag(String taskId) {
		String cacheKey = "cvp_llm_exceed_length_" + taskId;
		cache.remove(cacheKey);
	}
	
	/**
	 * Creates the continuation task through the asyncService business service, passing callback
	 * parameters, the model number and the rebuilt request. A null reply becomes 403001. A reply
	 * whose errorCode is not "0" is thrown with the reply's own code and message. Returns the new
	 * task id and the request text.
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
		map.put("taskId", resultMap.get("id"));
		map.put("llmParams", paramsStr);
		return map;
	}
	
	/**
	 * Adds the partial answer to the chat request so the model can continue it. Example: messages
	 * [system, user] becomes [system, user, {assistant, partial}]. On a later continuation the
	 * last message is already the assistant's, and its content is replaced with the longer text.
	 * The request must hold at least one message.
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
			// sb already starts with the partial output sent before, so it replaces the content.
			lastJSONObj.put("content", sb.toString());
			messages.set(size - 1, lastJSONObj);
		} else {
			Map<String, String> map = new HashMap<>(2);
			map.put("role", "assistant");
			map.put("content", sb.toString());
			messages.add(map);
		}
		return jsonObject.toJSONString();
	}
	
	/**
	 * Retries a model request whose callback connection broke. It checks the retry limit, rebuilds
	 * the variables from the plan and from the sub-task's document text or image ids, and creates
	 * a new task. It then stores a new history record for that task and switches the sub-task
	 * mapping to the new id.
	 */
	private void reRequestForLLM(DynamicObject llmHistoryObj) {
		String iehistory = llmHistoryObj.getString("iehistory");
		DynamicObject historyObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(iehistory)), "cvp_ie_history");
		QFilter qFilter = new QFilter("iehistory", "=", iehistory);
		QFilter repealFilter = new QFilter("requesttask", "=", Boolean.valueOf(false));
		DynamicObject[] llmHisObjList = BusinessDataServiceHelper.load("cvp_ie_llm_history", "id,extractstatus,requesttask", new QFilter[] { qFilter, repealFilter});
		// Every retry sets the failed record's requesttask to false, so this count grows by one
		// per retry. Once there are two such records, the next retry is refused.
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
		// Tasks of the COMMON_SPLIT extraction type send images. All other types, a blank type
		// included, send the stored document text.
		boolean isMultiModalModel = Objects.equals(tieType, String.valueOf(IeExtractTypeEnum.COMMON_SPLIT.getExtractType()));
		if (isMultiModalModel) {
			String taskId = historyObj.getString("taskid");
			DynamicObjectCollection images = getImageInfosByTaskId(taskId);
			Map<String, ConversionAlgoInfo> imageMap = mapImageIdToImageInstance(taskId, images);
			logger.info("【大模型提取回调-异常失败重试】信息提取历史子任务(llmTaskId = {})中，记录有图片id: {}", oldLlmTaskId, docStr);
			// For image tasks the stored string must be "$ImageIds:" followed by comma-separated
			// ids; "$ImageIds:11,12", for example, gives ids 11 and 12. Ids not found among the
			// task's stored images are skipped, and if none remain the retry fails.
			if (!docStr.startsWith("$ImageIds:")) {
				logger.error("【大模型提取回调-异常失败重试】信息提取历史子任务(id = {})中，图片IdKey前缀不为{}", oldLlmTaskId, "$ImageIds:");
				throw new KDBizException(OcrCommon.ResCode.invalid_image_idKey_error());
			}
			String imageIdsKey = docStr.substring("$ImageIds:".length());
			String[] imageIds = imageIdsKey.split(",");
			List<ConversionAlgoInfo> imageInfos = new ArrayList<>(imageIds.length);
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
			// Default target pixel total for the image transfer. It is replaced by the plan's
			// resolution setting only for multi-model extraction with the default multi-model
			// value.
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
		// The plan's current extraction way picks the model: multi_model for multi-model
		// extraction, llm otherwise. The history's model number is used only when the plan has no
		// way set.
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
		// The history's tieType is passed on, so the new task is created with the same extraction
		// type as the original request.
		Map<String, String> llmResultMap = CommonUtil.createLLMTaskV2(varParams, historyObj.getString("tieType"));
		String taskId = "";
		String llmReqParam = "";
		if (!llmResultMap.isEmpty()) {
			taskId = llmResultMap.get("taskId");
			llmReqParam = llmResultMap.get("llmParams");
		}
		// The new history copies the layout and page data from the failed one and starts running
		// with firstextract and requesttask set. The failed record is then flagged with
		// requesttask false.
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
		llmHistoryObj.set("requesttask", Boolean.valueOf(false));
		SaveServiceHelper.update(new DynamicObject[]{ llmHistoryObj });
		TieSubtaskHistoryService.updateSubTaskLlmTaskId(historyObj, oldLlmTaskId, taskId);
		SaveServiceHelper.update(new DynamicObject[]{ historyObj });
	}

	
	/**
	 * Parses one streamed line such as data:
	 * {"choices":[{"delta":{"content":"ab"},"finish_reason":null}]}, which returns "ab". A line
	 * not starting with "data:" is rejected. Token usage on the line is cached first, and empty
	 * choices give "". A finish reason other than empty, stop or length is an error.
	 */
	private String getResult(String result, String taskId) {
		if (!result.startsWith("data:")) {
			throw new KDBizException(new ErrorCode("405001", "大模型返回结果异常，请检查ai能力中心调用结果。"));
        }
		if (result.startsWith("data:")) {
			if (result.indexOf("{") != -1) {
				// Everything before the first brace is dropped, so the "data:" prefix and any
				// spaces never reach the JSON parser.
				result = result.substring(result.indexOf("{"));
			}
		}
		JSONObject jsonObject = JSON.parseObject(result);
		JSONArray choices = jsonObject.getJSONArray("choices");
        getResultToken(result, taskId);
		if (choices == null || choices.isEmpty()) {
			this.logger.warn("choice为空");
			return "";
		}
		Object finish_reason = ((JSONObject)choices.get(0)).get("finish_reason");
		if (finish_reason == null || StringUtils.isEmpty(finish_reason.toString()) || finish_reason.equals("stop") || finish_reason.equals("length")) {
			// a "length" finish marks the task so the output can be continued later
			if (finish_reason != null && finish_reason.toString().equalsIgnoreCase("length")) {
				String cacheKey = "cvp_llm_exceed_length_" + taskId;
				cache.put(cacheKey, "true");
			}
			// The text is taken from choices[0].delta.content; a missing content gives "".
			Object content = ((JSONObject)((JSONObject)choices.get(0)).get("delta")).get("content");
			if (content != null)
				return content.toString();
			return "";
        }
		throw new KDBizException(new ErrorCode("405001", "大模型返回结果异常，请检查ai能力中心调用结果。"));
    }

	
	/**
	 * Only lines that carry usage update the counts. Each such line overwrites the three values in
	 * a node-local memory cache keyed by task id, so the last usage seen wins. saveResultToken
	 * reads them from the same node's cache.
	 */
	private void getResultToken(String result, String taskId) {
	  if (JSONPath.contains(JSON.parse(result), "$.usage")) {
		String cacheKey = "CVP_TASK_TOKEN_KEY";
		LocalMemoryCache localCache = CacheUtils.getLocalCache(cacheKey);
		 
		// Each count is read with JSONPath as a Long and stored as read.
		Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
		localCache.put("CVP_TASK_PROMPT_TOKENS" + taskId, input_tokens);
		
		Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
		localCache.put("CVP_TASK_COMPLETION_TOKENS" + taskId, output_tokens);		
		
		Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
		localCache.put("CVP_TASK_TOTAL_TOKENS" + taskId, total_tokens);
      } 
	}	
	
	/**
	 * Copies the cached token counts to the task record whose id is the model task id; counts that
	 * were never cached leave their fields unchanged. taskId must parse as a long.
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
	
	/**
	 * Returns plain query rows, not loaded entities, for the images extracted for the task, with
	 * the six columns that mapImageIdToImageInstance reads.
	 */
	private DynamicObjectCollection getImageInfosByTaskId(String taskId) {
		logger.info("【大模型提取回调-二次提取】开始查找taskId为{}的图片提取结果", taskId);
		QFilter qFilter = new QFilter("taskid", "=", taskId);
		String selectFields = String.format("%s, %s, %s, %s, %s, %s", "imagepath", "imagewidth",
				"imageheight", "pagenum", "imageid", "sourcepath");
		DynamicObjectCollection images =  QueryServiceHelper.query("cvp_tda_task_image", selectFields, new QFilter[]{qFilter});
		logger.info("【大模型提取回调-二次提取】找到taskId为{}的图片提取结果，一共有{}张图片", taskId, images.size());
		return images;
	}

    /**
     * Builds a ConversionAlgoInfo for each row, keyed by image id as a string, with sourcepath as
     * the preview path. A repeated image id keeps the last row. The ids are also joined into one
     * log line.
     */
    private Map<String, ConversionAlgoInfo> mapImageIdToImageInstance(String taskId, DynamicObjectCollection images) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("【大模型提取回调-二次提取】找到taskId为%s的图片提取结果，图片id: ", taskId));
        Map<String, ConversionAlgoInfo> imageMap = new HashMap<String, ConversionAlgoInfo> ();
        for (int i=0; i<images.size(); i++) {
            DynamicObject image = images.get(i);
            String imagePath = image.getString("imagepath");
            Integer imageWidth = image.getInt("imagewidth");
            Integer imageHeight = image.getInt("imageheight");
            Integer pageNum = image.getInt("pagenum");
            Long imageId = image.getLong("imageid");
            String sourcePath = image.getString("sourcepath");

            stringBuilder.append(imageId);
            if (i != images.size() - 1) {
                stringBuilder.append(", ");
            }

            ConversionAlgoInfo conversionAlgoInfo = new ConversionAlgoInfo(imageId, imagePath, imageWidth, imageHeight, pageNum);

            conversionAlgoInfo.setPreviewPath(sourcePath);
            imageMap.put(String.valueOf(imageId), conversionAlgoInfo);
        }
        logger.info(stringBuilder.toString());
        return imageMap;
    }


    /**
     * Picks a service by prompt length in characters, not tokens, leaving maxTokens for the
     * answer. Up to 30000 - maxTokens uses the 32K service, and below 120000 - maxTokens the 128K
     * one. Longer prompts have docstr cut so they fit 120000 - maxTokens on the 128K service. With
     * maxTokens 4096, 25000 characters choose 32K and 100000 choose 128K.
     */
    private Map<String,String> buildDouBaoProParam(String commonStr, String docstr, int maxTokens) {
        Map<String, String> map = new HashMap<>(2);
        String prompt = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n" +
                "%s\n" +
                "输出要求：\n" +
                "1.用标准的json输出\n" +
                "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                "输出结果示例:\n" +
                "\n" +
                "```json{\n" +
                "\"非表格字段\": {\n" +
                "\"商品名称\": \"xxxxx\",\n" +
                "\"甲方\": \"xx\"\n" +
                "},\n" +
                "}```\n" +
                "拆分好的文档片段：\n" +
                "%s";
        prompt = String.format(prompt, commonStr, docstr);
        int length = prompt.length();

        if(length <= 30000 - maxTokens) {
            map.put("service","DOUBAO_PRO_32K");
        } else if (length < 120000 - maxTokens) {
            map.put("service","DOUBAO_PRO_128K");
        } else {
            logger.info("长度超过120k,截取待提取内容");
            // 不含文档片段的提示词，用于计算文档片段可保留的长度
            String format = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n" +
                    "%s\n" +
                    "输出要求：\n" +
                    "1.用标准的json输出\n" +
                    "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                    "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                    "输出结果示例:\n" +
                    "\n" +
                    "```json{\n" +
                    "\"非表格字段\": {\n" +
                    "\"商品名称\": \"xxxxx\",\n" +
                    "\"甲方\": \"xx\"\n" +
                    "},\n" +
                    "}```\n" +
                    "拆分好的文档片段：\n" +
                    "%s";
            // The template formatted with an empty document gives the fixed overhead, so docstr
            // keeps 120000 - overhead - maxTokens characters.
            format = String.format(format, commonStr, "");
            docstr = docstr.substring(0, 120000 - format.length() - maxTokens);
            prompt = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n" +
                    "%s\n" +
                    "输出要求：\n" +
                    "1.用标准的json输出\n" +
                    "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                    "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                    "输出结果示例:\n" +
                    "\n" +
                    "```json{\n" +
                    "\"非表格字段\": {\n" +
                    "\"商品名称\": \"xxxxx\",\n" +
                    "\"甲方\": \"xx\"\n" +
                    "},\n" +
                    "}```\n" +
                    "拆分好的文档片段：\n" +
                    "%s";
            prompt = String.format(prompt, commonStr, docstr);
            map.put("service","DOUBAO_PRO_128K");
        }
        map.put("prompt",prompt);
        return map;
    }


    /**
     * Same prompt, but with a per-model budget: promptLen = contextLength - maxTokens. A budget of
     * zero or less returns an empty map. An over-budget prompt has docstr cut to promptLen minus
     * the template overhead. Example: contextLength 32000 and maxTokens 4096 give 27904; with a
     * 600-character overhead, docstr keeps 27304 characters.
     */
    private Map<String,String> buildNormalLLMParam(String commonStr, String docstr, String llmNumber, int contextLength, int maxTokens) {
        Map<String, String> map = new HashMap<>(2);
        String prompt = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n" +
                "%s\n" +
                "输出要求：\n" +
                "1.用标准的json输出\n" +
                "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                "输出结果示例:\n" +
                "\n" +
                "```json{\n" +
                "\"非表格字段\": {\n" +
                "\"商品名称\": \"xxxxx\",\n" +
                "\"甲方\": \"xx\"\n" +
                "},\n" +
                "}```\n" +
                "拆分好的文档片段：\n" +
                "%s";
        prompt = String.format(prompt, commonStr, docstr);
        int length = prompt.length();
        int promptLen = contextLength - maxTokens;
        // 可用长度不大于0时返回空参数
        if(promptLen > 0) {
            if (length > promptLen) {
                logger.info("长度超过模型可用上下文长度,截取待提取内容");
                // 不含文档片段的提示词，用于计算文档片段可保留的长度
                String format = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n" +
                        "%s\n" +
                        "输出要求：\n" +
                        "1.用标准的json输出\n" +
                        "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                        "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                        "输出结果示例:\n" +
                        "\n" +
                        "```json{\n" +
                        "\"非表格字段\": {\n" +
                        "\"商品名称\": \"xxxxx\",\n" +
                        "\"甲方\": \"xx\"\n" +
                        "},\n" +
                        "}```\n" +
                        "拆分好的文档片段：\n" +
                        "%s";
                format = String.format(format, commonStr, "");
                // If the template overhead alone uses the whole budget, no document text fits, so
                // the prompt-limit error is raised.
                if (promptLen <= format.length()){
                    throw new KDBizException(new ErrorCode("ai.cvp.prompt_exceed_limits", ResManager.loadKDString("上下文长度过小，无法正常提取。","OcrServiceImpl_400","ai-cvp-mservice", new Object[0])), new Object[0]);
                }

                docstr = docstr.substring(0, promptLen - format.length());
                prompt = "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：\n" +
                        "%s\n" +
                        "输出要求：\n" +
                        "1.用标准的json输出\n" +
                        "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                        "3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                        "输出结果示例:\n" +
                        "\n" +
                        "```json{\n" +
                        "\"非表格字段\": {\n" +
                        "\"商品名称\": \"xxxxx\",\n" +
                        "\"甲方\": \"xx\"\n" +
                        "},\n" +
                        "}```\n" +
                        "拆分好的文档片段：\n" +
                        "%s";
                prompt = String.format(prompt, commonStr, docstr);
            }
            map.put("prompt", prompt);
            map.put("service", llmNumber);
        }
        return map;
    }


    /**
     * Returns the text accumulated for a model task, or "" when nothing is cached.
     */
    private String getLLMResult(String taskId) {
        String cacheKey = "cvp_llm_" + taskId;
        logger.info("获取缓存key:{}", cacheKey);
        String result = (String) cache.get("cvp_llm_" + taskId);
        logger.info("缓存内容：{}", result);
        return StringUtils.isEmpty(result) ? "" : result;
    }

    /**
     * 缓存大模型结果
     *
     * @param taskId
     * @param result
     */
    private void setLLMResult(String taskId, String result) {
        // Each write replaces the whole accumulated text and passes the expiry argument again.
        String cacheKey = "cvp_llm_" + taskId;
        logger.info("存入缓存key:{}", cacheKey);
        cache.put(cacheKey, result, 86400);
    }


    /**
     * Called once the final text has been post-processed, or after it has been moved to a
     * continuation task.
     */
    private void removeLLMResult(String taskId) {
        String cacheKey = "cvp_llm_" + taskId;
        logger.info("清理缓存key:{}", cacheKey);
        cache.remove(cacheKey);
    }


    /**
     * 查询ctie任务结果
     *
     * @param taskId
     * @return
     */
    private CtieResultVO doQueyCtieResult(String taskId) {
        // Loads the complex-document record by task id and builds the view from it: status and
        // progress, document content and layout in v1 or v2 form, the chunk list and the images.
        // An unknown task id is a 40002 error.
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history",
                "id,docname,docpath,extractstatus,taskid,progressinfo,layoutdata_tag,pageinfo_tag,docwithsiteandpage,tableoutputtype,version,chunklist_tag", new QFilter[]{qFilter});
        if (taskObj == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在，请核实后再试。",
                    "OcrServiceImpl_210",
                    "ai-cvp-mservice", new Object[0])), new Object[0]);
        }
        String extractstatus = taskObj.getString("extractstatus");
        String progressinfo = taskObj.getString("progressinfo");
        String layoutdata = taskObj.getString("layoutdata_tag");
        String pageinfo = taskObj.getString("pageinfo_tag");
        String chunkListStr = taskObj.getString("chunklist_tag");
        String tableOutputType = taskObj.getString("tableoutputtype");
        String docName = taskObj.getString("docname");
        boolean docWithSiteAndPage = taskObj.getBoolean("docwithsiteandpage");
        String version = taskObj.getString("version");
        String docType = "";
        logger.info("docName:{}", docName);
        if (StringUtils.isNotEmpty(docName)) {
            // The document type is the text after the last dot of the file name; a name without a
            // dot yields the whole name.
            docType = docName.substring(docName.lastIndexOf(".") + 1);
            logger.info("docType:{}", docType);
        }
        if (StringUtils.isEmpty(version)) {
            version = "v1";
        }
        CtieResultVO ctieResultVO = new CtieResultVO();
        ctieResultVO.setTaskId(taskId);
        ctieResultVO.setStatus(extractstatus);
        ctieResultVO.setProgress(progressinfo);
        //设置进度信息，从缓存获取。
        String progress = (String) cache.get("COMPLEX_DOC_PROGRESS" + taskId);
        String progressPecentage = (String) cache.get("COMPLEX_DOC_PROGRESS_PECENTAGE" + taskId);
        ctieResultVO.setTaskProgress(StringUtils.isEmpty(progress) ? "文件传输中..." : progress);
        ctieResultVO.setTaskProgressPercentage(StringUtils.isEmpty(progressPecentage) ? "0%" : progressPecentage);
        // v1, or any office document type, goes through the layout path; only v2 on other types
        // uses the vision-model layout. The type test is a substring test, and an empty type is
        // contained in any string. A task without a document name therefore also takes the v1
        // path.
        if (StringUtils.isEmpty(version) || version.equalsIgnoreCase("v1") || "xls,xlsx,doc,docx".contains(docType.toLowerCase())) {
            // The literal text "null" is treated like a missing value.
            if (StringUtils.isNotEmpty(layoutdata) && !"null".equals(layoutdata)) {
                setTableInfoWithMarkdownStr(layoutdata, tableOutputType, docType, docWithSiteAndPage, ctieResultVO);
            }
            if (StringUtils.isNotEmpty(pageinfo) && !"null".equals(pageinfo)) {
                ctieResultVO.setPageInfo(JSON.parseArray(pageinfo, ComplexPageInfo.class));
            }
        } else if (version.equalsIgnoreCase("v2") && StringUtils.isNotEmpty(layoutdata) && !"null".equals(layoutdata)) {
            setDocContentForVLLM(taskId, layoutdata, docType, ctieResultVO);
        }
        if (StringUtils.isNotEmpty(chunkListStr)) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // A chunk list that does not parse is only logged, and chunkList stays unset.
                List<String> list = objectMapper.readValue(chunkListStr, objectMapper.getTypeFactory().constructCollectionType(List.class, String.class));
                ctieResultVO.setChunkList(list);
            } catch (JsonProcessingException e) {
                logger.error(ResManager.loadKDString("解析chunklist异常", "OcrServiceImpl_3201", "ai-cvp-mservice", new Object[0]) + e.getMessage());
            }
        }
        // Images are attached whenever the task has stored image rows. Their order is not fixed,
        // since they come out of a HashMap.
        DynamicObjectCollection imageObjs = getImageInfosByTaskId(taskId);
        if (CollectionUtils.isNotEmpty(imageObjs)) {
            ctieResultVO.setImages(new ArrayList(this.mapImageIdToImageInstance(taskId, imageObjs).values()));
        }
        return ctieResultVO;
    }

    /**
     * Parses the vision-model layout, builds the markdown through CommonUtil.getVllmContent and
     * stores both. An empty result gives an empty docContent rather than null.
     */
    private void setDocContentForVLLM(String taskId, String layoutdata, String docType, CtieResultVO ctieResultVO) {
        if (StringUtils.isEmpty(layoutdata)) {
            logger.info("layoutdata为空。。。");
            return;
        }
        List<VLLMComplexRecResultVO> vllmComplexRecResultVOS = JSON.parseArray(layoutdata, VLLMComplexRecResultVO.class);

        String markdownContent = CommonUtil.getVllmContent(taskId, vllmComplexRecResultVOS);
        if (StringUtils.isNotEmpty(markdownContent)) {
            ctieResultVO.setDocContent(markdownContent);
        } else {
            ctieResultVO.setDocContent("");
        }
        ctieResultVO.setVllmLayoutData(vllmComplexRecResultVOS);
    }

    /**
     * Builds docContent from the layout data in the task's table output type and keeps the parsed
     * layout list on the result. Only the first of several comma-separated output types is used:
     * "html,md" gives "html".
     */
    private void setTableInfoWithMarkdownStr(String layoutdata, String tableOutputType, String docType, boolean docWithSiteAndPage, CtieResultVO ctieResultVO) {
        if (ctieResultVO == null) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，系统异常", "OcrServiceImpl_201",
                    "ai-cvp-mservice", new Object[0]));
        }
        if (StringUtils.isEmpty(layoutdata)) {
            logger.info("layoutdata为空。。。");
            return;
        }
        //只取第一个表格输出类型
        String[] split = tableOutputType.split(",");
        if (split.length > 0) {
            tableOutputType = split[0];
        }
        List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS = JSON.parseArray(layoutdata, DocTotalRecLayoutDataVO.class);
        String markdownContent = CommonUtil.getMarkDownContentAndUpdateVO(docTotalRecLayoutDataVOS, docType, docWithSiteAndPage, tableOutputType);
        if (StringUtils.isNotEmpty(markdownContent)) {
            ctieResultVO.setDocContent(markdownContent);
        } else {
            ctieResultVO.setDocContent("");
        }
        ctieResultVO.setLayoutData(docTotalRecLayoutDataVOS);
    }

    /**
     * 请求算法接口处理差异。
     *
     * @param docContent
     * @param terms
     * @param requestId
     * @return
     * @throws Exception
     */
    private AlgoResultData getResultByAlgoAPI(String docContent, List<RedClauseExtractVO> terms, String requestId) throws Exception {
        // Sends the space-free document text and the cleaned terms to the red-line difference
        // endpoint and returns the parsed response unchanged; the caller judges its errorCode.
        // Missing text or terms give 40000 without a request.
        if (StringUtils.isNotEmpty(docContent) && terms != null && !terms.isEmpty()) {
            Map<String, Object> map = new HashMap<String, Object>(10);
            map.put("doc_text", docContent);
            map.put("terms", terms);
            StringEntity entity = new StringEntity(JSON.toJSONString(map), ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");
            long startReqTime = System.currentTimeMillis();
            String resultStr =
                    OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/red_line_differ", entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求红线条款变更接口用时:%s,结果为：%s", endReqTime - startReqTime, resultStr));
            return JSON.parseObject(resultStr, AlgoResultData.class);
        } else {
            return new AlgoResultData(requestId, 40000, SYSTEM_ERROR_ALERT_MESSAGE);
        }
    }

    /**
     * 获取word文档的全量内容
     *
     * @param tempPath
     * @param suffixStr
     * @return
     * @throws IOException
     */
    private String getWordContent(String tempPath, String suffixStr) throws IOException {
        // Reads the text of a .docx in document order: paragraphs, table cells and content
        // controls. The paragraph and table counters rely on getParagraphs and getTables listing
        // body-level elements in the same order as getBodyElements. Cells in a row are joined by
        // one space, with nothing between rows or paragraphs; the caller later strips these spaces
        // too. Example: a row with cells "A" and "B" contributes "A B".
        StringBuilder docContent = new StringBuilder();
        try (InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath);) {
            // .doc files are refused with 40000; any suffix other than doc or docx is refused as
            // unsupported.
            if ("doc".equalsIgnoreCase(suffixStr)) {
                logger.info("doc格式文件暂不支持。");
                throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("暂不支持doc格式文件请求红线条款，请核实后再试。",
                        "OcrServiceImpl_100",
                        "ai-cvp-mservice", new Object[0])), new Object[0]);
            } else if ("docx".equalsIgnoreCase(suffixStr)) {
                int docIndex = 0, pIndex = 0, tableIndex = 0;
                String text;
                //获取文件内容
                try (OPCPackage opcPackage = OPCPackage.open(fileIn);
                     XWPFDocument xwpfDocument = new XWPFDocument(opcPackage);
                ) {
                    //获取表格
                    List<XWPFTable> tables = xwpfDocument.getTables();
                    //获取段落
                    List<XWPFParagraph> paragraphs = xwpfDocument.getParagraphs();
                    //获取段落与表格混合体
                    List<IBodyElement> bodyElements = xwpfDocument.getBodyElements();
                    while (docIndex < bodyElements.size()) {
                        IBodyElement iBodyElement = bodyElements.get(docIndex);
                        if (iBodyElement.getElementType() == BodyElementType.PARAGRAPH) {
                            XWPFParagraph paragraph = paragraphs.get(pIndex);
                            text = getTextByParagraph(paragraph);
                            if (StringUtils.isNotEmpty(text)) {
                                docContent.append(text);
                            }
                            pIndex++;
                        } else if (iBodyElement.getElementType() == BodyElementType.TABLE) {
                            XWPFTable xwpfTable = tables.get(tableIndex);
                            List<XWPFTableRow> rows = xwpfTable.getRows();
                            tableIndex++;
                            for (int i = 0; i < rows.size(); i++) {
                                List<XWPFTableCell> tableCells = rows.get(i).getTableCells();
                                for (int j = 0; j < tableCells.size(); j++) {
                                    XWPFTableCell cell = tableCells.get(j);
                                    List<XWPFParagraph> tableParagraphs = cell.getParagraphs();
                                    if (tableParagraphs != null && !tableParagraphs.isEmpty()) {
                                        for (int t = 0; t < tableParagraphs.size(); t++) {
                                            String textByParagraph = getTextByParagraph(tableParagraphs.get(t));
                                            if (StringUtils.isNotEmpty(textByParagraph)) {
                                                docContent.append(textByParagraph);
                                            }
                                        }
                                    }
                                    if (j != tableCells.size() - 1)
                                        docContent.append(' ');
                                }
                            }
                        } else if (iBodyElement.getElementType() == BodyElementType.CONTENTCONTROL) {
                            if (iBodyElement instanceof XWPFSDT) {
                                XWPFSDT ctElement = (XWPFSDT) iBodyElement;
                                String lockText = getLockedText(ctElement);
                                if (StringUtils.isNotEmpty(lockText)) {
                                    docContent.append(lockText);
                                }
                            }
                        }
                        docIndex++;
                    }
                } catch (InvalidFormatException e) {
                    logger.error("打开docx文档异常，请联系管理员处理", e);
                    // A malformed package is rethrown as IOException, which the caller's generic
                    // handler reports as 40000.
                    throw new IOException(e.toString(), e);
                }

            } else {
                throw new KDBizException(ResManager.loadKDString("不支持的文件格式，请核实后再试。", "OcrServiceImpl_030",
                        "ai-cvp-mservice", new Object[0]));
            }
        }
        return docContent.toString();
    }

    /**
     * 加锁的文档，读取其中的文字
     *
     * @param xwpfsdt 文档元素
     * @return
     */
    private String getLockedText(XWPFSDT xwpfsdt) {
        // Reads a content control's body through the private bodyElements field by reflection and
        // returns the trimmed text of its first paragraph. Returns null when the content is of
        // another type, holds no paragraph, or access fails.
        ISDTContent content = xwpfsdt.getContent();
        if (content instanceof XWPFSDTContent) {
            XWPFSDTContent xwpfsdtContent = (XWPFSDTContent) content;
            try {
                Field f = FieldUtils.getField(xwpfsdtContent.getClass(), "bodyElements", true);
                Object bodyElements = f.get(xwpfsdtContent);
                if (bodyElements instanceof List) {
                    List<ISDTContents> contents = (List<ISDTContents>) bodyElements;
                    for (ISDTContents isdtContents : contents) {
                        if (isdtContents instanceof XWPFParagraph) {
                            return getTextByParagraph((XWPFParagraph) isdtContents);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                logger.error("反射获取word结构失败。", e);
                return null;
            }
        }
        return null;
    }

    /**
     * 从段落这个大项目获取所有文字
     *
     * @param paragraph
     * @return
     */
    private String getTextByParagraph(XWPFParagraph paragraph) {
        // Concatenates the text of plain runs and of inline content controls, skipping empty
        // values and the literal "null", and trims the result.
        List<IRunElement> runs = paragraph.getIRuns();
        StringBuilder sb = new StringBuilder();
        for (IRunElement run : runs) {
            String text = "";
            if (run instanceof XWPFRun) {
                text = ((XWPFRun) run).text();
            } else if (run instanceof XWPFSDT) {
                XWPFSDT xwpfsdt = ((XWPFSDT) run);
                ISDTContent content = xwpfsdt.getContent();
                text = content.getText();
            }
            if (StringUtils.isNotEmpty(text) && !"null".equals(text)) {
                sb.append(text);
            }
        }
        return sb.toString().trim();
    }

    /**
     * 校验参数
     *
     * @param url
     * @param terms
     */
    private void validParamForRedClause(String url, String terms) {
        // The attachment must exist in the attachment file service, and terms must be non-empty.
        // An empty url and an absent file share the same missing-file message.
        if (StringUtils.isEmpty(url)) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。",
                    "OcrServiceImpl_001",
                    "ai-cvp-mservice", new Object[0]));

        }
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!exists) {
            throw new KDBizException(ResManager.loadKDString("文件不存在，请核实后再试。",
                    "OcrServiceImpl_001",
                    "ai-cvp-mservice", new Object[0]));
        }
        if (StringUtils.isEmpty(terms)) {
            throw new KDBizException(OcrCommon.ResCode.get_param_error(), new Object[0]);
        }
    }

    /**
     * Overload without business parameters.
     */
    public String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType) {
        return ocrImage(businessObject, templateNumber, imageData, invokeType, null);
    }

    /*
     * ocr识别服务类
     */
    @Override
    public String ocrImage(String businessObject, String templateNumber, String imageData,
                           String invokeType, Map<String, String> bizParam) {
        // Validates the call, strips the data-URL prefix, saves the data to a local temp file and
        // checks its type. It then selects the algorithm parameter key and page handling for the
        // template, counts pages for licensing, checks licenses and calls the algorithm. The
        // finally block removes the temp file and reports the license outcome. The API log is
        // written afterwards, except after validation failures and for the two table templates.
        String traceId = UUID.randomUUID().toString();
        long beginServiceMillon = System.currentTimeMillis();
        // Invoke type "C" fixes the business object to the template entity and skips the entity
        // check in getValidMessage.
        if ("C".equals(invokeType)) {
            businessObject = "cvp_template";
        }
        // A non-null result here is a validation error. It is returned directly, without license
        // checks or logging.
        AlgoResultData resultData = validParams(invokeType, businessObject, templateNumber, imageData);
        if (resultData == null) {
            logger.info(String.format("base64图像内容前部分:%s", imageData.substring(0, Math.min(35, imageData.length()))));
            String tempFileId = kd.bos.util.StringUtils.getEmpty();
            SourceTypeEnum sourceTypeEnum = SourceTypeEnum.PRESETTEMPLATE;
            // A preset template maps to one license group; custom templates use the whole group
            // list instead.
            boolean isCustomTemplate = LicenseUtils.isCustomTemplate(templateNumber);
            String licGroupNumber = "";
            if (!isCustomTemplate) {
                licGroupNumber = LicenseUtils.getGroupByTemplate(templateNumber);
            }
            boolean success = false;
            int pageNum = 0;
            long start = System.currentTimeMillis();
            try {
                // Known data-URL prefixes for png, jpeg and pdf are removed. Any other prefix
                // ending in ";base64," is refused with 40002, and data without a prefix passes
                // unchanged. Returning from inside the try still runs the finally block, which
                // reports the call as unsuccessful.
                if (imageData.startsWith("data:image/png;base64,")) {
                    imageData = imageData.replaceAll("data:image/png;base64,", "");
                } else if (imageData.startsWith("data:image/jpeg;base64,")) {
                    imageData = imageData.replaceAll("data:image/jpeg;base64,", "");
                } else if (imageData.startsWith("data:application/pdf;base64,")) {
                    imageData = imageData.replaceAll("data:application/pdf;base64,", "");
                } else if (imageData.contains(";base64,")) {
                    String notSuitStr = ResManager.loadKDString("传递的文件类型不支持,请检查传递的" +
                            "文件类型是否正确。", "OcrServiceImpl_003", "ai-cvp-mservice");
                    return SerializationUtils.toJsonString(
                            new AlgoResultData(traceId, 40002, notSuitStr, null));
                }
                //校验文件类型
                tempFileId = CommonUtil.saveTempfile(imageData);
                try {
                    CommonUtil.validFileType(tempFileId, SUPPORTFILETYPES);
                } catch (KDBizException e) {
                    logger.error("校验异常处理：", e);
                    String message = e.getMessage();
                    message = StringUtils.isEmpty(message) ? "文件校验异常，请联系管理员处理。" : message;
                    // A refused type returns 40002 with the check's message, again passing through
                    // the finally block.
                    resultData = new AlgoResultData(traceId, 40002, message, null);
                    return SerializationUtils.toJsonString(resultData);
                }
                logger.info(String.format("调用API-distinguishOcrImage: traceId: %s ", traceId));

                // Defaults for preset templates: first PDF page only, parameter key "imageData"
                // and request type 2. The cases below change the key or the page handling. Any
                // template not listed is taken as a custom template.
                OcrHandleTypeEnum handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
                String paramKey = "imageData";
                int requestType = 2;
                switch (templateNumber) {
                    case "OPM-IdCardBack": {
                        paramKey = "FRONT";
                        break;
                    }
                    case "OPM-IDCardFront": {
                        paramKey = "BACK";
                        break;
                    }
                    case "OPM-BankCard": {
                        paramKey = "bank";
                        break;
                    }
                    case "OPM-DrivingLicenseFront":
                    case "OPM-Passport":
                    case "OPM-Diploma":
                    case "OPM-CertificateOfDegree":
                    case "OPM-CertificateOfResignation":
                    case "OPM-PaymentRecord": {
                        break;
                    }
                    case "OPM-GeneralTablePreset": {
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ALLPAGES;
                        break;
                    }
                    case "OPM-GeneralTable":
                    case "OPM-StatesmentRec": {
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ORIGIN;
                        break;
                    }
                    case "OPM-GeneralSpotting": {
                        paramKey = "ocrGeneral";
                        break;
                    }
                    case "OPM-BankReceipt": {
                        paramKey = "bankTicket";
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_ORIGIN;
                        break;
                    }
                    case "OPM-Invoice": {
                        paramKey = "file";
                        break;
                    }
                    default: {
                        //自定义模板
                        sourceTypeEnum = SourceTypeEnum.SELFDESIGNTEMPLATE;
                        // A missing or unpublished custom template sets a 40003 result. That
                        // result skips the page count, the license check and the algorithm call
                        // below.
                        resultData = valiadCustomTemplate(templateNumber, traceId);
                        requestType = 1;
                        paramKey = "imageBase64";
                        break;
                    }
                }
                if (resultData == null) {
                    //针对PDF文件求页码。
                    Map<String, Object> map = calculatePgNumAndType(tempFileId, handleTypeEnum);
                    if (!map.isEmpty()) {
                        pageNum = (int) map.get("pageNum");
                        handleTypeEnum = (OcrHandleTypeEnum) map.get("handleType");
                        if (pageNum < 1) {
                            throw new KDBizException(new ErrorCode(String.valueOf(40000),
                                    ResManager.loadKDString("系统异常，请联系管理员处理。",
                                            "OcrServiceImpl_82", "ai-cvp-mservice")));
                        }
                    }
                    //未检测出页码
                    if (pageNum < 1) {
                        throw new KDBizException(new ErrorCode(String.valueOf(40000),
                                ResManager.loadKDString("许可消耗数量异常,请联系管理员处理。",
                                        "OcrServiceImpl_02", "ai-cvp-mservice")));
                    }
                    boolean licenseCheckFlag;
                    if (isCustomTemplate) {
                        // Custom templates are checked across every group in allLicGroupNumbers
                        // with the extra true flag; preset templates only against their own group.
                        licenseCheckFlag = LicenseUtils.checkLicenses(pageNum, allLicGroupNumbers, templateNumber, traceId, true);
                    } else {
                        licenseCheckFlag = LicenseUtils.checkLicense(pageNum, licGroupNumber, templateNumber, traceId);
                    }
                    if (!licenseCheckFlag) {
                        throw new KDBizException(new ErrorCode(String.valueOf(40004),
                                ResManager.loadKDString("未获得视觉识别服务许可，请先购买。",
                                        "OcrServiceImpl_03", "ai-cvp-mservice")));
                    }
                    //调用对应算法服务返回结果
                    resultData = CommonUtil.requestAlgoForResult(bizParam, imageData, tempFileId, paramKey, templateNumber, traceId, requestType, handleTypeEnum);
                    success = resultData != null && resultData.getErrorCode() == 0;
                }
            } catch (KDBizException be) {
                String message = be.getMessage();
                ErrorCode errorCode = be.getErrorCode();
                // Business errors keep their numeric code, or get 40000 when none is set, and keep
                // their message.
                resultData = new AlgoResultData(traceId, errorCode != null && !StringUtils.isEmpty(errorCode.getCode()) ?
                        Integer.parseInt(errorCode.getCode()) : 40000, message, null);
                logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败," + "模板编码: " + templateNumber + " 操作异常: " + message, be);
            } catch (Exception e) {
                String message = ResManager.loadKDString(String.format("模版：%s 识别异常，%s ，", templateNumber,
                        e.getMessage()), "OcrServiceImp_04", "ai-cvp-mservice");
                resultData = new AlgoResultData(traceId, 40000, message, null);
                logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败," + "模板编码: " + templateNumber + " 操作异常: " + message, e);
            } finally {
                // Runs on every path after validation, including the early returns above. The temp
                // file is always removed, and the license outcome is reported with the same group
                // choice as the check.
                LocalTempFileCache.remove(tempFileId);
                if (isCustomTemplate) {
                    LicenseUtils.ensureCallNumToAlgo(success, allLicGroupNumbers, traceId, sourceTypeEnum, true);
                } else {
                    LicenseUtils.ensureCallNumToAlgo(success, licGroupNumber, traceId, sourceTypeEnum);
                }
            }
            long end = System.currentTimeMillis();
            //通用表格和对账单识别直接返回结果，不记录调用信息
            if ("OPM-GeneralTable".equals(templateNumber) || "OPM-StatesmentRec".equals(templateNumber)) {
                return SerializationUtils.toJsonString(resultData);
            }
            if (resultData != null) {
                // setApiInfo records the outcome, business errors included, under the context's
                // trace id.
                setApiInfo(businessObject, templateNumber, resultData, invokeType, end - start);
            } else {
                logger.error("调用返回的对象为空。。。key:resultData");
            }
        }
        logger.info(traceId + " traceId-调用云平台算法识别结束 ");
        logger.info("结束请求。耗时：" + (System.currentTimeMillis() - beginServiceMillon));
        return SerializationUtils.toJsonString(resultData);
    }

    /**
     * 求页码和类型
     */
    private Map<String, Object> calculatePgNumAndType(String tempfileId, OcrHandleTypeEnum handleTypeEnum)
            throws IOException {
        // Decides the page count and the handling type. Non-PDF content is treated as an image
        // with one page. A PDF counts all its pages only under all-pages handling, bounded by
        // PDF_PAGENUM_MAX, and counts as one page otherwise. The returned map always holds both
        // keys.
        Map<String, Object> map = new HashMap<>(10);
        int pageNum;
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempfileId)) {
            String result = StreamHandleUtils.validFileType(inputStream, "pdf");
            // An empty result from validFileType is handled as PDF content; any other result sends
            // the file down the image branch.
            if (StringUtils.isEmpty(result)) {
                if (handleTypeEnum == OcrHandleTypeEnum.TYPE_PDF_ALLPAGES) {
                    //pdf文件的总页码。
                    pageNum = getPdfPage(tempfileId, inputStream);
                    if (pageNum < 1) {
                        logger.error("获取pdf页码数异常。");
                        throw new KDBizException(new ErrorCode(String.valueOf(40000), ERROR_TIPS));
                    } else if (pageNum > Integer.parseInt(PDF_PAGENUM_MAX)) {
                        throw new KDBizException(new ErrorCode(String.valueOf(40002),
                                ResManager.loadKDString("文件页数超过系统默认的最大值", "OcrServiceImpl_2", "ai-cvp-mservice")
                                        + PDF_PAGENUM_MAX + ResManager.loadKDString("，请确认后重新尝试。", "OcrServiceImpl_3", "ai-cvp-mservice")));
                    } else if (pageNum == 1) {
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
                    }
                } else {
                    pageNum = 1;
                }
            } else {
                pageNum = 1;
                handleTypeEnum = OcrHandleTypeEnum.TYPE_IMG;
            }
        }
        map.put("pageNum", pageNum);
        map.put("handleType", handleTypeEnum);
        return map;
    }

    /**
     * 获取pdf页码数。
     */
    private int getPdfPage(String tempfileId, InputStream inputStream) throws IOException {
        //pdf文件的总页码。
        int total = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(inputStream);
        // If the first reader finds no pages, the temp file is reopened and counted by
        // CommonUtil.validOrGetPdfNum. A result still below 1 is refused by the caller.
        if (total < 1) {
            //未取到页码时，用第二种方式重新读取修正。
            try (InputStream localTempinputStream = LocalTempFileCache.getInputStream(tempfileId)) {
                total = CommonUtil.validOrGetPdfNum(localTempinputStream);
            }
            logger.info("记录修正之后的pdf文件页码数：" + total);
        }
        return total;
    }

    /**
     * 校验入参
     */
    private AlgoResultData validParams(String invokeType, String businessObject,
                                       String templateNumber, String imageData) {
        // Wraps the first validation message as a 40002 result under the context's trace id; null
        // means all parameters are present.
        String message = getValidMessage(invokeType, businessObject, templateNumber, imageData);
        if (StringUtils.isNotEmpty(message)) {
            return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
        }
        return null;
    }

    /**
     * 获取校验报错的信息
     */
    private String getValidMessage(String invokeType, String businessObject,
                                   String templateNumber, String imageData) {
        // Checks in order and returns the first failure: the business object (skipped for invoke
        // type "C"), then the template number, then the image data.
        if (!"C".equals(invokeType)) {
            if (StringUtils.isEmpty(businessObject)) {
                return ResManager.loadKDString("参数:businessObject 业务对象标识 为空 ", "OcrServiceImp_07",
                        "ai-cvp-mservice");
            }
            MainEntityType entityType;
            try {
                // A lookup that throws is reported the same way as an unknown business object.
                entityType = MetadataServiceHelper.getDataEntityType(businessObject);
            } catch (Exception e) {
                return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ",
                        "OcrServiceImp_08", "ai-cvp-mservice");
            }
            if (entityType == null) {
                return ResManager.loadKDString("参数:businessObject 业务对象标识 在系统中不存在,请传有效标识 ",
                        "OcrServiceImp_08", "ai-cvp-mservice");
            }
        }
        if (StringUtils.isEmpty(templateNumber)) {
            return ResManager.loadKDString("参数:templateNumber 模板编码 为空 ", "OcrServiceImp_09", "ai" +
                    "-cvp-mservice");
        }
        if (StringUtils.isEmpty(imageData)) {
            return ResManager.loadKDString("参数:imageData 图片Base64 为空 ", "OcrServiceImp_10", "ai-cvp-mservice");
        }
        return null;
    }

    /**
     * 校验自定义模板
     */
    public AlgoResultData valiadCustomTemplate(String templateNumber, String traceId) {
        // Looks up the template by number through the object cache. A missing template and one
        // without an algorithm id both give 40003; null means the template may be used.
        DynamicObject template = OcrControlUtils.getObjCacheByNumber("cvp_template", templateNumber);
        if (template != null) {
            String ocrId = template.getString("algoid");
            if (StringUtils.isEmpty(ocrId)) {
                String message = ResManager.loadKDString(templateNumber + " 自定义模板未发布,请先发布。", "OcrServiceImp_11", "ai-cvp-mservice");
                return new AlgoResultData(traceId, 40003, message, null);
            }
        } else {
            String message = ResManager.loadKDString(templateNumber + " 自定义模板不存在。", "OcrServiceImp_12", "ai-cvp-mservice");
            return new AlgoResultData(traceId, 40003, message, null);
        }
        return null;
    }

    /**
     * 记录苍穹-API 调用信息
     *
     * @param businessObject 业务对象ID
     * @param templateNumber 识别模板编号
     * @param resultData     苍穹-API 返回数据
     * @param invokeType     调用状态
     * @param callTime       调用时间
     */
    @Override
    public void setApiInfo(String businessObject, String templateNumber, AlgoResultData resultData, String invokeType, long callTime) {
        // Writes one cvp_api_invoke_info record. businessObject must resolve to an entity type,
        // because its display name is read. A template that is not found gives id 0 and an empty
        // name. The trace id comes from the request context, not from the per-call id generated in
        // ocrImage.
        logger.info(String.format("模版：%s  ,记录苍穹-API 调用信息", templateNumber));
        RequestContext rc = RequestContext.get();
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        String businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", resultData.getErrorCode());
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", template != null ? template.getPkValue() : 0);
        apiInfo.set("templatename", template != null ? template.getString("name") : "");
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", invokeType);
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    /**
     * 图片篡改检测-创建任务
     *
     * @param fileUrl 文件的链接地址
     * @param scene   检测场景，默认：auto
     * @return 任务创建结果
     */
    @Override
    public String createTamperDetectTask(String fileUrl, String scene) {
        logger.info("图片篡改检测-创建任务, fileUrl:{}, scene:{}", fileUrl, scene);
        // An empty scene defaults to auto before the task is created.
        if (StringUtils.isEmpty(scene)) {
            scene = "auto";
        }
        TamperDetectService tamperDetectService = new TamperDetectService();
        return tamperDetectService.createTask(fileUrl, scene);
    }

    /**
     * 图片篡改检测-查询结果
     *
     * @param taskId 任务编号
     * @return 检测结果
     */
    @Override
    public String queryTamperDetectResult(String taskId) {
        logger.info("图片篡改检测-查询结果, taskId:{}", taskId);
        // A new TamperDetectService is created for each call, and the query is passed to it
        // unchanged.
        TamperDetectService tamperDetectService = new TamperDetectService();
        return tamperDetectService.queryResult(taskId);
    }
}
