package kd.ai.cvp.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.PDFPageNumUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * ocr识别服务类
 */
public class OcrServiceImpl implements OcrService {
    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * Read once at class load as a string and parsed on each page check. A non-numeric property
     * value makes that parse throw, which ocrImage reports as 40000.
     */
    private static final String PDF_PAGENUM_MAX = System.getProperty("pdf_max_pagenum", "100");

    private final static String[] allLicGroupNumbers = {"AI_CVP_EXT", "AI_CVP_LIC", "AI_CVP_COM",
            "AI_CVP_DIF", "PROCVPR", "PROCVPD"};

    @Override
    public String ocrImage(String businessObject, String templateNumber, String imageData,
                           String invokeType, Map<String, String> bizParam) {
        String traceId = UUID.randomUUID().toString();
        long beginServiceMillon = System.currentTimeMillis();
        // Calls of type "C" always run against the cvp_template business object, and
        // getValidMessage skips the business object check for them.
        if ("C".equals(invokeType)) {
            businessObject = "cvp_template";
        }
        // A non-null result here is a parameter error; it is returned unchanged with no file,
        // license or algorithm work.
        AlgoResultData resultData = validParams(invokeType, businessObject, templateNumber, imageData);
        if (resultData == null) {
            // Math.min keeps substring in range for inputs shorter than 35 characters; imageData
            // is known to be non-empty here.
            logger.info(String.format("base64图像内容前部分:%s", imageData.substring(0, Math.min(35, imageData.length()))));
            String tempFileId = kd.bos.util.StringUtils.getEmpty();
            SourceTypeEnum sourceTypeEnum = SourceTypeEnum.PRESETTEMPLATE;
            boolean isCustomTemplate = LicenseUtils.isCustomTemplate(templateNumber);
            String licGroupNumber = "";
            // Custom templates have no single license group; they are checked and reported against
            // allLicGroupNumbers instead, so licGroupNumber stays empty for them.
            if (!isCustomTemplate) {
                licGroupNumber = LicenseUtils.getGroupByTemplate(templateNumber);
            }
            boolean success = false;
            int pageNum = 0;
            // The duration passed to setApiInfo starts after validation and ends after the finally
            // block.
            long start = System.currentTimeMillis();
            try {
                // Only the PNG, JPEG and PDF data URI prefixes are stripped. Any other ";base64,"
                // prefix is rejected with 40002 before a temp file is saved, while data without a
                // prefix is kept as raw base64.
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
                    CommonUtil.validFileType(tempFileId, "jpg,jpeg,png,pdf");
                } catch (KDBizException e) {
                    logger.error("校验异常处理：", e);
                    String message = e.getMessage();
                    message = StringUtils.isEmpty(message) ? "文件校验异常，请联系管理员处理。" : message;
                    resultData = new AlgoResultData(traceId, 40002, message, null);
                    return SerializationUtils.toJsonString(resultData);
                }
                logger.info(String.format("调用API-distinguishOcrImage: traceId: %s ", traceId));

                // Defaults for preset templates are first PDF page only, the "imageData" parameter
                // key and request type 2; custom templates switch to request type 1.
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
                    // Any template number not listed above is treated as a custom template. When
                    // it is missing or unpublished the lookup result becomes resultData, which
                    // skips the page count, license check and algorithm call below.
                    default: {
                        //自定义模板
                        sourceTypeEnum = SourceTypeEnum.SELFDESIGNTEMPLATE;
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
                        // The page count is the license quantity, so nothing is consumed or called
                        // when it is below one.
                        throw new KDBizException(new ErrorCode(String.valueOf(40000),
                                ResManager.loadKDString("许可消耗数量异常,请联系管理员处理。",
                                        "OcrServiceImpl_02", "ai-cvp-mservice")));
                    }
                    boolean licenseCheckFlag;
                    if (isCustomTemplate) {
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
                    // Only error code 0 counts as success for the license report in finally.
                    success = resultData != null && resultData.getErrorCode() == 0;
                }
            } catch (KDBizException be) {
                String message = be.getMessage();
                ErrorCode errorCode = be.getErrorCode();
                // The exception's error code must be a numeric string, since it becomes the
                // integer result code. The codes thrown in this class are 40000, 40002 and 40004,
                // and a missing or empty code falls back to 40000.
                resultData = new AlgoResultData(traceId, errorCode != null && !StringUtils.isEmpty(errorCode.getCode()) ?
                        Integer.parseInt(errorCode.getCode()) : 40000, message, null);
                logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败," + "模板编码: " + templateNumber + " 操作异常: " + message, be);
            } catch (Exception e) {
                String message = ResManager.loadKDString(String.format("模版：%s 识别异常，%s ，", templateNumber,
                        e.getMessage()), "OcrServiceImp_04", "ai-cvp-mservice");
                resultData = new AlgoResultData(traceId, 40000, message, null);
                logger.error(traceId + " traceId OCR - API 模板识别,业务调用distinguishOcrImage方法失败," + "模板编码: " + templateNumber + " 操作异常: " + message, e);
            } finally {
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
                // These two templates return before setApiInfo and before the end-of-request
                // logging.
                return SerializationUtils.toJsonString(resultData);
            }
            if (resultData != null) {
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
        Map<String, Object> map = new HashMap<>(10);
        int pageNum;
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempfileId)) {
            String result = StreamHandleUtils.validFileType(inputStream, "pdf");
            if (StringUtils.isEmpty(result)) {
                // Only the all-pages mode counts pages; first-page and origin modes are billed as
                // one page. With the default limit of 100, a 37-page PDF yields pageNum 37 and
                // keeps all-pages mode, a 120-page one is rejected with 40002, and a one-page one
                // is switched to first-page mode.
                if (handleTypeEnum == OcrHandleTypeEnum.TYPE_PDF_ALLPAGES) {
                    //pdf文件的总页码。
                    pageNum = getPdfPage(tempfileId, inputStream);
                    if (pageNum < 1) {
                        logger.error("获取pdf页码数异常。");
                        throw new KDBizException(new ErrorCode(String.valueOf(40000), "系统异常，请联系管理员处理。"));
                    } else if (pageNum > Integer.parseInt(PDF_PAGENUM_MAX)) {
                        throw new KDBizException(new ErrorCode(String.valueOf(40002),
                                ResManager.loadKDString("文件页数超过系统默认的最大值", "OcrServiceImpl_2", "ai-cvp-mservice")
                                        + PDF_PAGENUM_MAX + ResManager.loadKDString("，请确认后重新尝试。", "OcrServiceImpl_3", "ai-cvp-mservice")));
                    } else if (pageNum == 1) {
                        // Only the local copy changes here; the caller gets the new mode through
                        // the returned map.
                        handleTypeEnum = OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE;
                    }
                } else {
                    pageNum = 1;
                }
            } else {
                // A file that is not a PDF is handled as an image and always counts as one page.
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
        // When the first reader finds no pages, a fresh stream is opened from the temp file for
        // the second reader. The result may still be below one, which the caller rejects.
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
        String message = getValidMessage(invokeType, businessObject, templateNumber, imageData);
        if (StringUtils.isNotEmpty(message)) {
            // The trace id comes from the request context, not from the UUID made in ocrImage, so
            // validation errors carry a different trace id.
            return new AlgoResultData(RequestContext.get().getTraceId(), 40002, message);
        }
        return null;
    }

    /**
     * 获取校验报错的信息
     */
    private String getValidMessage(String invokeType, String businessObject,
                                   String templateNumber, String imageData) {
        // The first failing check wins: business object (skipped for type "C"), then template
        // number, then image data. A lookup exception and a null entity type give the same
        // message.
        if (!"C".equals(invokeType)) {
            if (StringUtils.isEmpty(businessObject)) {
                return ResManager.loadKDString("参数:businessObject 业务对象标识 为空 ", "OcrServiceImp_07",
                        "ai-cvp-mservice");
            }
            MainEntityType entityType;
            try {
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
        // Returns null when the cached cvp_template record exists and has an algoid. A missing
        // record or an empty algoid, which the message reports as unpublished, gives 40003.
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
}
