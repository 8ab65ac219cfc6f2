package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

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

    /**
     * Whether the type read from the file content (doc, docx, pdf, xls or xlsx) is one of the
     * comma-separated allowed types.
     */
    public static boolean fileTypeInAllowed(InputStream inputStream, String allowedTypes) throws IOException {
        String type = fileTypeOf(inputStream.readAllBytes());
        return type != null && Arrays.asList(allowedTypes.split(",")).contains(type);
    }

    private static String fileTypeOf(byte[] bytes) throws IOException {
        FileMagic magic = FileMagic.valueOf(bytes);
        if (magic == FileMagic.PDF) {
            return "pdf";
        }
        if (magic == FileMagic.OLE2) {
            try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(bytes))) {
                DirectoryNode root = fs.getRoot();
                return root.hasEntry("WordDocument") ? "doc" : root.hasEntry("Workbook") || root.hasEntry("Book") ? "xls" : null;
            }
        }
        if (magic == FileMagic.OOXML) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if ("word/document.xml".equals(entry.getName())) {
                        return "docx";
                    }
                    if ("xl/workbook.xml".equals(entry.getName())) {
                        return "xlsx";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Markdown of the layout: paragraphs as their text, tables rendered as the table output type
     * says (md, html or json; the rendering is also set as the table block's text). With
     * docWithSiteAndPage each block is preceded by a comment holding its page (sheet for
     * spreadsheets) and site; otherwise page and site are cleared from the blocks.
     */
    public static String getMarkDownContentAndUpdateVO(List<DocTotalRecLayoutDataVO> layoutData, String docType,
            boolean docWithSiteAndPage, String tableOutputType) {
        StringBuilder content = new StringBuilder();
        String pageName = "xls".equalsIgnoreCase(docType) || "xlsx".equalsIgnoreCase(docType) ? "sheet" : "page";
        for (DocTotalRecLayoutDataVO block : layoutData) {
            if ("table".equals(block.getType())) {
                block.setText(renderTable(block.getRows(), tableOutputType));
            }
            if (docWithSiteAndPage) {
                content.append("<!-- ").append(pageName).append(':').append(block.getPageNum())
                        .append(block.getSite() == null ? "" : " site:" + JSON.toJSONString(block.getSite())).append(" -->\n");
            } else {
                block.setPageNum(null);
                block.setSite(null);
            }
            if (StringUtils.isNotEmpty(block.getText())) {
                content.append(block.getText()).append("\n\n");
            }
        }
        return content.toString().trim();
    }

    private static String renderTable(List<List<String>> rows, String tableOutputType) {
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        if (TableOutputTypeEnum.JSON.getType().equalsIgnoreCase(tableOutputType)) {
            return JSON.toJSONString(rows);
        }
        boolean html = TableOutputTypeEnum.HTML.getType().equalsIgnoreCase(tableOutputType);
        StringBuilder table = new StringBuilder(html ? "<table>" : "");
        for (int i = 0; i < rows.size(); i++) {
            if (html) {
                table.append("<tr>");
                rows.get(i).forEach(cell -> table.append("<td>").append(cell.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</td>"));
                table.append("</tr>");
                continue;
            }
            table.append('|');
            rows.get(i).forEach(cell -> table.append(' ').append(cell.replace("|", "\\|").replace("\n", "<br>")).append(" |"));
            table.append('\n');
            if (i == 0) {
                table.append('|').append(" --- |".repeat(rows.get(0).size())).append('\n');
            }
        }
        return html ? table.append("</table>").toString() : table.toString().trim();
    }

    /**
     * Markdown of a v2 (vision model) result: the page contents in page order.
     */
    public static String getVllmContent(String taskId, List<VLLMComplexRecResultVO> vllmResults) {
        if (vllmResults == null) {
            return "";
        }
        LOGGER.info("任务{}的v2结果共{}页", taskId, vllmResults.size());
        return vllmResults.stream().sorted(Comparator.comparingInt(VLLMComplexRecResultVO::getPageNum))
                .map(VLLMComplexRecResultVO::getContent).filter(StringUtils::isNotEmpty).collect(Collectors.joining("\n\n"));
    }

    private static final Log LOGGER = LogFactory.getLog(CommonUtil.class);

    public static Map<String, Object> validFileUrlsWithFaultTolerance(List<String> fileUrls) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static ClsTaskResultVO buildTaskResult(DynamicObject history) {
        throw new UnsupportedOperationException("issue 7");
    }
}
