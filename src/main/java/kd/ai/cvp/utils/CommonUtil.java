package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSONArray;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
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
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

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

    /**
     * 按内容校验临时文件的类型，types 为逗号分隔的允许类型，如 "docx,pdf"
     */
    public static void validFileTypeByCommonCache(String tempPath, String types) {
        String type;
        try (InputStream in = FileMagic.prepareToCheckMagic(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempPath))) {
            FileMagic magic = FileMagic.valueOf(in);
            type = magic == FileMagic.OOXML ? ooxmlType(in) : magic.name().toLowerCase();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!Arrays.asList(types.toLowerCase().split(",")).contains(type)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件类型不支持，仅支持{0}格式的文件，请核实后再试。", "CommonUtil_50", APPID, new Object[]{types})));
        }
    }

    private static String ooxmlType(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (entry.getName().startsWith("word/")) {
                return "docx";
            }
            if (entry.getName().startsWith("xl/")) {
                return "xlsx";
            }
        }
        return "zip";
    }

    /**
     * docx 的段落文本（按文档顺序，跳过空段落）：段落一项，表格每行一项（单元格以空格分隔），内容控件一项
     */
    public static List<String> getParagrapLayout(InputStream inputStream) throws IOException {
        List<String> layouts = new ArrayList<>();
        try (XWPFDocument document = new XWPFDocument(inputStream)) {
            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    layouts.add(((XWPFParagraph) element).getText());
                } else if (element instanceof XWPFTable) {
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        layouts.add(row.getTableCells().stream().map(XWPFTableCell::getText).collect(Collectors.joining(" ")));
                    }
                } else if (element instanceof XWPFSDT) {
                    layouts.add(((XWPFSDT) element).getContent().getText());
                }
            }
        }
        layouts.removeIf(StringUtils::isBlank);
        return layouts;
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
