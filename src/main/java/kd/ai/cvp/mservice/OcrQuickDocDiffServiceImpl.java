/*
 * Compares two Word files fetched from URLs by extracting their paragraph layouts and posting them
 * to a remote document-diff service. quickDocDiff drives the flow: validParam downloads and checks
 * both files and the optional ignore list, a license check follows, removeALLFileTags strips
 * marker-bounded ranges, getWordContentByPOI builds the layout, and getResultByAlgoAPI calls the
 * service. A single requestId links the license check, the service call and the final call-count
 * report. Failures inside the main try block become an AlgoResultData with a numeric error code
 * instead of propagating. The result is then logged through saveApiInfo and returned as a map.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.tda.QuickDocDiffLayout;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.PoiWordUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class OcrQuickDocDiffServiceImpl implements OcrQuickDocDiffService {
    private final Log logger = LogFactory.getLog(OcrQuickDocDiffServiceImpl.class);
    /**
     * Prefix for resource keys built by concatenation, e.g. CLAZZ_PREFIX + 3 gives
     * "OcrQuickDocDiffServiceImpl_3".
     */
    private final static String CLAZZ_PREFIX = "OcrQuickDocDiffServiceImpl_";
    private final static String PACKAGENAME = "ai-cvp-mservice";

    @Override
    public Map<String,Object> quickDocDiff(Map<String,String> paramMap) {
        String traceId = RequestContext.get().getTraceId();
        logger.info("快捷比对接口开始：map:{},traceId:{}", JSON.toJSONString(paramMap),traceId);
        // A UUID with its four hyphens removed leaves 32 hex characters. The same id is passed to
        // the license check, the HTTP call and ensureCallNumToAlgo so they refer to one request.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.FILEDIFFERENCE;
        long startTime = System.currentTimeMillis();
        AlgoResultData resultData = null;
        try {
            // 参数校验
            Map<String, Object> map = validParam(paramMap);
            if (map.isEmpty()) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("参数校验失败,请检查文件是否存在。","OcrQuickDocDiffServiceImpl_OcrQuickDocDiffServiceImpl_0", PACKAGENAME)));
            }
            byte[] baseBytes = (byte[])map.get("baseBytes");
            byte[] compareBytes = (byte[])map.get("compareBytes");
            Object ignoreListObj = map.get("ignoreListObj");
            // A zero-length download on either side is rejected with code 40002 before any license
            // is consumed.
            if (baseBytes.length < 1 || compareBytes.length < 1) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("必要参数为空，请检查文件是否正常。","OcrQuickDocDiffServiceImpl_OcrQuickDocDiffServiceImpl_1", PACKAGENAME)));
            }
            // Defaults to an empty list so that removeALLFileTags returns an empty map and the
            // original bytes are kept.
            List<PoiWordUtils.MarkerPair> ignoreList = new ArrayList<>(16);
            if(ignoreListObj != null){
               ignoreList = (List<PoiWordUtils.MarkerPair>)ignoreListObj;
            }

            // 校验是否获得授权，且调用次数是否大于等于1
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1,
                    "AI_CVP_DIF",
                    LicenseCountServiceNameEnum.QUICK_DOC_DIFF.getName(),requestId);
            if (!licenseCheckFlag) {
                throw new KDBizException(new ErrorCode(String.valueOf(40004),
                        ResManager.loadKDString("未获得视觉识别服务许可，请先购买。","OcrQuickDocDiffServiceImpl_OcrQuickDocDiffServiceImpl_2", PACKAGENAME)));
            }
            //去除忽略范围内容
            Map<String,byte[]> newMap = removeALLFileTags(ignoreList,baseBytes,compareBytes);
            // An empty map means there were no ignore ranges, so the downloaded bytes are used as
            // they are.
            if(!newMap.isEmpty()){
                baseBytes = newMap.get("baseByte");
                compareBytes = newMap.get("compareByte");
            }
            // 从文档中提取文本
            QuickDocDiffLayout quickDocDiffLayout = getWordContentByPOI(baseBytes,compareBytes);
            resultData = getResultByAlgoAPI(quickDocDiffLayout,requestId);

            // The call is reported as successful only when the service returned a result with
            // errorCode 0. A null result or any nonzero code is reported as false.
            LicenseUtils.ensureCallNumToAlgo(resultData != null && resultData.getErrorCode() == 0,
                    "AI_CVP_DIF",
                    requestId, SourceTypeEnum.FILEDIFFERENCE);
        } catch (KDBizException ke) {
            logger.error("业务异常,请查看日志。", ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            // The ErrorCode string is parsed into the numeric result code, e.g. "40002" becomes
            // 40002 and "403001" becomes 403001. A missing ErrorCode or an empty code falls back
            // to 40000. The message comes from the ErrorCode when one is present.
            resultData = new AlgoResultData(requestId,
                    errorCode != null && !StringUtils.isEmpty(errorCode.getCode())
                            ? Integer.parseInt(errorCode.getCode())
                            : 40000,
                    errorCode != null ?errorCode.getMessage() : message,null);
            // On a business failure the call is reported as unsuccessful, using the same requestId
            // that was used for the license check.
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_DIF",
                    requestId, sourceTypeEnum);
        }catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            // The message includes the requestId and the exception text so the failure can be
            // matched to the log entry above.
            String message = ResManager.loadKDString(String.format("requestId：%s 识别异常，%s ，",requestId,e.getMessage()),CLAZZ_PREFIX + 3, PACKAGENAME);
            resultData = new AlgoResultData(requestId,
                    40000,message,null);
            LicenseUtils.ensureCallNumToAlgo(false, "AI_CVP_DIF",
                    requestId, sourceTypeEnum);
        }

        // Runs after the success path and both failure paths. It records the elapsed milliseconds
        // since startTime, and a null result is recorded as 40000.
        OcrControlUtils.saveApiInfo("E",
                resultData != null ? resultData.getErrorCode() : 40000,
                0L,
                ResManager.loadKDString("快捷差异比对",CLAZZ_PREFIX + 4, PACKAGENAME),
                System.currentTimeMillis() - startTime,
                RequestContext.get(), "cvp_template", "");
        // Guards against a null result, such as a service response that parses to null, so the
        // caller still gets a request id, code 40000 and a description.
        if (resultData == null) {
            resultData = new AlgoResultData();
            resultData.setRequestId(requestId);
            resultData.setErrorCode(40000);
            resultData.setData(null);
            resultData.setDescription(ResManager.loadKDString("请求失败，请联系管理员处理。","OcrQuickDocDiffServiceImpl_OcrQuickDocDiffServiceImpl_5", PACKAGENAME));
        }
        // Serializes with the platform serializer and then reparses with fastjson, so the result
        // comes back as a generic map matching the interface's return type.
        return JSON.parseObject(SerializationUtils.toJsonString(resultData));
    }

     /**
     * 去除忽略文本
     * @param ignoreList   忽略集合
     * @param baseBytes    模板内容字节
     * @param compareBytes 比对内容字节
     * @return 处理后字节
     */
    private Map<String, byte[]> removeALLFileTags(List<PoiWordUtils.MarkerPair> ignoreList,byte[] baseBytes,byte[] compareBytes) {
        // Returns an empty map rather than null, so the caller's isEmpty check can tell that
        // nothing was removed.
        if(ignoreList == null || ignoreList.isEmpty()){
            return new HashMap<>(1);
        }
        logger.info("remove tags:{}", JSON.toJSONString(ignoreList));
        Map<String, byte[]> map = new HashMap<>(16);
        // 去除忽略范围内容
        map.put("baseByte",PoiWordUtils.removeContentWithMarkerPairs(baseBytes, ignoreList));
        map.put("compareByte",PoiWordUtils.removeContentWithMarkerPairs(compareBytes, ignoreList));
        return map;
    }

    /**
     * 调用算法服务 生成文件差异对比报告
     * @param quickDocDiffLayout 文档段落
     * @return 算法服务返回结果
     */
    private AlgoResultData getResultByAlgoAPI(QuickDocDiffLayout quickDocDiffLayout,String requestId) {
        // If either document produced no paragraphs, the request is aborted with 403001 before the
        // remote service is called.
        if (quickDocDiffLayout == null
                || quickDocDiffLayout.getBaseLayouts().isEmpty()
                || quickDocDiffLayout.getCompareLayouts().isEmpty()) {
            throw new KDBizException(new ErrorCode("403001",
                    ResManager.loadKDString("提取文档结果异常，请联系管理员处理。","OcrQuickDocDiffServiceImpl_OcrQuickDocDiffServiceImpl_6", PACKAGENAME)));
        }
        List<NameValuePair> list = new ArrayList<>(4);
        // The whole layout is sent as one JSON string in the form field docContent and is
        // URL-encoded as UTF-8.
        list.add(new BasicNameValuePair("docContent", JSON.toJSONString(quickDocDiffLayout)));
        HttpEntity httpEntity;
        String resultStr = null;
        try {
            httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/generalDocDiff",
                    httpEntity, requestId);
        } catch (Exception e) {
            // Transport or encoding failures are returned as a 403001 result instead of being
            // thrown. quickDocDiff then reports the call as unsuccessful because the code is
            // nonzero.
            logger.error("quick doc diff error - traceId:{},requestId:{}", RequestContext.get().getTraceId(), requestId, e);
            AlgoResultData algoResultData = new AlgoResultData();
            algoResultData.setErrorCode(403001);
            algoResultData.setRequestId(requestId);
            algoResultData.setDescription(ResManager.loadKDString("未知异常。",CLAZZ_PREFIX + 14, PACKAGENAME));
            algoResultData.setData(null);
            return algoResultData;
        }
        // The response body is mapped directly to AlgoResultData. Its errorCode decides whether
        // the license call is reported as successful.
        return JSON.parseObject(resultStr, AlgoResultData.class);
    }


    /***
     * 功能描述: 获取word文本信息
     *
     * @param baseBytes    模板文档字节
     * @param compareBytes 比对文档字节
     * @return 段落布局信息
     */
    private QuickDocDiffLayout getWordContentByPOI(byte[] baseBytes,byte[] compareBytes) {
        QuickDocDiffLayout quickDocDiffLayout = new QuickDocDiffLayout();
        // Try-with-resources closes both streams. An IOException while reading either document
        // becomes a 403001 business error.
        try (InputStream baseInput = new ByteArrayInputStream(baseBytes);
             InputStream compareInput = new ByteArrayInputStream(compareBytes)){
            // 获取模板段落
            quickDocDiffLayout.setBaseLayouts(CommonUtil.getParagrapLayout(baseInput));
            // 获取比对段落
            quickDocDiffLayout.setCompareLayouts(CommonUtil.getParagrapLayout(compareInput));
        } catch (IOException e) {
            throw new KDBizException(new ErrorCode("403001",
                    ResManager.loadKDString("提取文档信息异常，请联系管理员处理。","OcrQuickDocDiffServiceImpl_OcrQuickDocDiffServiceImpl_8", PACKAGENAME)));
        }
        return quickDocDiffLayout;
    }

    /**
	 * 功能描述: 校验参数合法性
	 *
	 * @param paramMap 参数
	 * @return 校验成功的参数，包含模板文件字节和比对文件字节
	 */
	private Map<String, Object> validParam(Map<String, String> paramMap) {
		// A null or empty parameter map is rejected with 40002 before any URL is fetched.
		if(paramMap == null || paramMap.isEmpty()){
			throw new KDBizException(new ErrorCode("40002",
                    ResManager.loadKDString("必要参数为空，请检查后重试。","OcrQuickDocDiffServiceImpl_OcrQuickDocDiffServiceImpl_9", PACKAGENAME)));
		}
		String baseUrl = paramMap.get("baseUrl");
		String compareUrl = paramMap.get("compareUrl");
		String ignoreList = paramMap.get("ignoreList");

        Map<String, Object> map = new HashMap<>(2);
        // 模板文档
		Map<String, Object> baseMap = CommonUtil.validFileUrl(baseUrl);
        // 校验文档类型
        validFileType4Stream(baseMap, "base");
        map.put("baseBytes",baseMap.get("bytes"));
        // 比对文档
        Map<String, Object> compareMap = CommonUtil.validFileUrl(compareUrl);
        // 校验文档类型
        validFileType4Stream(compareMap, "compare");
        map.put("compareBytes",compareMap.get("bytes"));
        // 忽略范围
        if (StringUtils.isNotEmpty(ignoreList)) {
            // The ignore list arrives as a JSON array of MarkerPair. Every entry must have a
            // non-blank startMarker, so an entry such as {"startMarker":"  "} is rejected after
            // trimming. The end marker is not checked here.
            List<PoiWordUtils.MarkerPair> quickTdaIgnoreVOS = JSON.parseArray(ignoreList, PoiWordUtils.MarkerPair.class);
            if (quickTdaIgnoreVOS != null) {
               List<PoiWordUtils.MarkerPair> collect = quickTdaIgnoreVOS.stream().filter(vo -> vo.getStartMarker() == null || StringUtils.isEmpty(vo.getStartMarker().trim())).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    throw new KDBizException(new ErrorCode("40002",
                            ResManager.loadKDString("忽略范围不能没有起点字段，请检查后再试。",CLAZZ_PREFIX + 10, PACKAGENAME)));
                }
            }
            // If parsing yields null, a null value is stored and quickDocDiff falls back to an
            // empty ignore list.
            map.put("ignoreListObj",quickTdaIgnoreVOS);
        }
        return map;
	}

    /**
	 * 功能描述:  校验文件类型 只支持docx
	 * @param typeName base:模板  compare:比对
	 * @param param    文件信息
	 */
    private void validFileType4Stream(Map<String,Object> param,String typeName) {
        String fileName = (String)param.get("fileName");
        // Only the exact value "base" selects the template label; any other typeName uses the
        // comparison label.
        String alertName = typeName.equals("base") ? ResManager.loadKDString("模板文档",CLAZZ_PREFIX + 15, PACKAGENAME) : ResManager.loadKDString("比对文档",CLAZZ_PREFIX + 16, PACKAGENAME);
        // Only the file name is checked, case-insensitively: "Report.DOCX" passes, while
        // "report.doc" or a missing name is rejected with 40002.
        if(StringUtils.isEmpty(fileName) || !fileName.toLowerCase().endsWith(".docx")){
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString(alertName + "不支持非docx文档进行快捷比对，请核实后再试。",CLAZZ_PREFIX + 13, PACKAGENAME)));
        }
	}
}
