package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSONArray;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTaskResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Shared helpers of the services: file and parameter checks, temp files, algorithm and LLM requests, callbacks and result building.
 */
public class CommonUtil {
    private static final String APPID = "ai-cvp-mservice";

    public static String saveTempfile(String base64) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void validFileType(String tempFileId, String types) {
        throw new UnsupportedOperationException("issue 3");
    }

    /**
     * 读取附件或临时文件：地址为空抛出参数异常，文件不存在返回空Map，否则返回 bytes 与 fileName
     */
    public static Map<String, Object> validFileUrl(String url) {
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件地址不能为空，请检查后重试。", "CommonUtil_1", APPID, new Object[0])));
        }
        Map<String, Object> map = new HashMap<>(2);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String fileName;
        InputStream in;
        if (tempFileCache.exists(url)) {
            int nameIndex = url.indexOf("name=");
            fileName = nameIndex < 0 ? "" : URLDecoder.decode(url.substring(nameIndex + 5).split("&")[0], StandardCharsets.UTF_8);
            in = tempFileCache.getInputStream(url);
        } else if (fileService.exists(url)) {
            fileName = url.substring(url.lastIndexOf('/') + 1);
            in = fileService.getInputStream(url);
        } else {
            return map;
        }
        try (InputStream fileIn = in) {
            map.put("bytes", fileIn.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        map.put("fileName", fileName);
        return map;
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

    /**
     * 容错校验文件地址：空地址忽略，不存在或无法访问的文件归入 invalidFileIds，其余归入 validFileIds（以地址为文件id）
     */
    public static Map<String, Object> validFileUrlsWithFaultTolerance(List<String> fileUrls) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<String> valid = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        for (String url : fileUrls == null ? List.<String>of() : fileUrls) {
            if (StringUtils.isBlank(url)) {
                continue;
            }
            boolean exists;
            try {
                exists = tempFileCache.exists(url) || fileService.exists(url);
            } catch (RuntimeException e) {
                exists = false;
            }
            (exists ? valid : invalid).add(url);
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("validFileIds", valid);
        map.put("invalidFileIds", invalid);
        return map;
    }

    /**
     * 组合识别器任务结果：任务id、状态及每个文件的分类结果
     */
    public static ClsTaskResultVO buildTaskResult(DynamicObject history) {
        List<ClsMServiceSingleData> files = new ArrayList<>();
        for (DynamicObject row : history.getDynamicObjectCollection("entryentity")) {
            ClsMServiceSingleData file = new ClsMServiceSingleData();
            file.setFileId(row.getString("fileid"));
            file.setFileName(row.getString("filename"));
            file.setStatus(row.getString("status"));
            file.setErrorCode(row.getString("errorcode"));
            file.setProgress(row.getString("progress"));
            file.setTemplateNumber(row.getString("templatenumber"));
            files.add(file);
        }
        ClsTaskResultVO vo = new ClsTaskResultVO();
        vo.setTaskId(String.valueOf(history.getPkValue()));
        vo.setStatus(history.getString("status"));
        vo.setFiles(files);
        return vo;
    }
}
