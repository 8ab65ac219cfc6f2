package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSONArray;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsTaskResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Shared helpers of the services: file and parameter checks, temp files, algorithm and LLM requests, callbacks and result building.
 */
public class CommonUtil {
    public static String saveTempfile(String base64) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void validFileType(String tempFileId, String types) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Map<String, Object> validFileUrl(String url) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static int validOrGetPdfNum(InputStream inputStream) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    public static AlgoResultData requestAlgoForResult(Map<String, String> bizParam, String imageData, String tempFileId,
            String paramKey, String templateNumber, String traceId, int requestType, OcrHandleTypeEnum handleTypeEnum) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean validStrByPattern(String value, String regex) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void validAndGetInputPages(Set<Integer> pages, String pageListStr) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void doCallBack(DynamicObject ieHistory) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Map<String, String> buildCallBackParam() {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Map<String, String> createLLMTaskV2(Map<String, Object> varParams, String tieType) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static JSONArray getFieldParam(DynamicObject plan) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void transferUrl(List<ConversionAlgoInfo> imageInfos, boolean keepOriginal, long targetTotalPixels) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void validFileTypeByCommonCache(String tempPath, String types) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static List<String> getParagrapLayout(InputStream inputStream) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }

    public static boolean fileTypeInAllowed(InputStream inputStream, String allowedTypes) throws IOException {
        throw new UnsupportedOperationException("issue 6");
    }

    public static String getMarkDownContentAndUpdateVO(List<DocTotalRecLayoutDataVO> layoutData, String docType,
            boolean docWithSiteAndPage, String tableOutputType) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static String getVllmContent(String taskId, List<VLLMComplexRecResultVO> vllmResults) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static Map<String, Object> validFileUrlsWithFaultTolerance(List<String> fileUrls) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static ClsTaskResultVO buildTaskResult(DynamicObject history) {
        throw new UnsupportedOperationException("issue 7");
    }
}
