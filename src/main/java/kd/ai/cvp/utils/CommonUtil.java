/*
 * Gathers the helpers that the recognition and extraction services share. Incoming files are found
 * in the temp file cache or the attachment file service, their types are checked from content
 * bytes, and PDFs are rendered to PNG for the OCR algorithm service. Extraction requests are built
 * into a streaming LLM prompt and sent through the ai/aicc AiccService. When the task finishes,
 * that service calls back this app's llmStreamResponseHandler, and results are then pushed to the
 * business caller through the callback stored on the history. Layout and vision-model results are
 * turned into Markdown, and page lists, file lists and classifier histories are converted into the
 * shapes the services return.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTaskResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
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
    /**
     * Resource app id passed to every ResManager.loadKDString call in this class.
     */
    private static final String APPID = "ai-cvp-mservice";
    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    /** Base64 内容存为本节点临时文件，返回临时文件id */
    public static String saveTempfile(String base64) {
        try {
            // The MIME decoder accepts Base64 that contains line breaks, and it ignores characters
            // outside the Base64 alphabet instead of rejecting them.
            return LocalTempFileCache.save(Base64.getMimeDecoder().decode(base64));
        } catch (IOException e) {
            // The IOException is rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** 按文件头校验临时文件类型，types 以逗号分隔 */
    public static void validFileType(String tempFileId, String types) {
        try (InputStream in = LocalTempFileCache.getInputStream(tempFileId)) {
            validFileType(in, types);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 按文件头校验流的类型（流须支持 mark），types 以逗号分隔 */
    public static void validFileType(InputStream in, String types) throws IOException {
        // Each allowed type is tried in turn against the same stream. A type matches when
        // StreamHandleUtils.validFileType returns an empty string for it, which ends the check; if
        // none matches, 40002 is thrown listing the allowed types.
        for (String type : types.split(",")) {
            if (StringUtils.isEmpty(StreamHandleUtils.validFileType(in, type))) {
                return;
            }
        }
        throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件类型不支持，仅支持{0}类型的文件。", "CommonUtil_31", APPID, new Object[]{types})));
    }

    /**
     * 读取附件或临时文件：地址为空抛出参数异常，文件不存在返回空Map，否则返回 bytes 与 fileName
     */
    public static Map<String, Object> validFileUrl(String url) {
        // A blank address fails fast with 40002, but an address found in neither store returns an
        // empty map, so callers must check isEmpty before reading bytes.
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件地址不能为空，请检查后重试。", "CommonUtil_1", APPID, new Object[0])));
        }
        Map<String, Object> map = new HashMap<>(2);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String fileName;
        InputStream in;
        // The temp file cache is checked before the attachment service, so an address present in
        // both is read from the temp cache.
        if (tempFileCache.exists(url)) {
            int nameIndex = url.indexOf("name=");
            // For temp files the name is the URL-decoded name query parameter up to the next &.
            // For example, ...?name=a%20b.pdf&x=1 gives "a b.pdf"; without name= the name is
            // empty.
            fileName = nameIndex < 0 ? "" : URLDecoder.decode(url.substring(nameIndex + 5).split("&")[0], StandardCharsets.UTF_8);
            in = tempFileCache.getInputStream(url);
        } else if (fileService.exists(url)) {
            // Attachment names are the text after the last slash, or the whole address when it has
            // no slash.
            fileName = url.substring(url.lastIndexOf('/') + 1);
            in = fileService.getInputStream(url);
        } else {
            return map;
        }
        // Rebinding the stream to fileIn lets try-with-resources close whichever stream was
        // opened; the whole file is held in memory.
        try (InputStream fileIn = in) {
            map.put("bytes", fileIn.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        map.put("fileName", fileName);
        return map;
    }

    /** 不经PDF解析，按文件中的页对象（/Type /Page）计数，用于PDFBox读不出的文件 */
    public static int validOrGetPdfNum(InputStream inputStream) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so the regex sees the raw bytes without
        // charset errors.
        String content = new String(inputStream.readAllBytes(), StandardCharsets.ISO_8859_1);
        // The negative lookahead skips page-tree nodes, so "/Type /Page /Parent" counts but
        // "/Type/Pages" does not.
        return (int) Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(content).results().count();
    }

    /**
     * 请求算法服务识别：requestType 1 为自定义模板（带模板的算法id），2 为预置模板；
     * 图片与原PDF以Base64发送，PDF首页或全部页渲染为PNG后发送
     */
    public static AlgoResultData requestAlgoForResult(Map<String, String> bizParam, String imageData, String tempFileId,
            String paramKey, String templateNumber, String traceId, int requestType, OcrHandleTypeEnum handleTypeEnum) {
        JSONObject body = new JSONObject();
        // Business parameters go in first so that the fixed keys put afterwards override any
        // entries with the same name.
        if (bizParam != null) {
            body.putAll(bizParam);
        }
        body.put("templateNumber", templateNumber);
        if (requestType == 1) {
            // Custom templates also send the algorithm id stored on the cached cvp_template record
            // with this number.
            body.put("algoId", OcrControlUtils.getObjCacheByNumber("cvp_template", templateNumber).getString("algoid"));
        }
        try {
            body.put(paramKey, getAlgoImageData(imageData, tempFileId, handleTypeEnum));
            String path = requestType == 1 ? "/ocrservice/custom_template" : "/ocrservice/preset_template";
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(path, new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON), traceId);
            // A null parse result falls through to the generic 40000 response, just as an
            // IOException does. Otherwise the result's request id is overwritten with the trace
            // id.
            AlgoResultData result = JSON.parseObject(resultStr, AlgoResultData.class);
            if (result != null) {
                result.setRequestId(traceId);
                return result;
            }
        } catch (IOException e) {
            logger.error("请求识别算法服务异常，模板：" + templateNumber, e);
        }
        return new AlgoResultData(traceId, 40000, ResManager.loadKDString("算法服务请求异常，请联系管理员处理。", "CommonUtil_32", APPID, new Object[0]));
    }

    private static Object getAlgoImageData(String imageData, String tempFileId, OcrHandleTypeEnum handleTypeEnum) throws IOException {
        // Image mode and origin-PDF mode send the caller's Base64 unchanged; every other mode
        // loads the PDF from the temp file and renders it.
        if (handleTypeEnum == OcrHandleTypeEnum.TYPE_IMG || handleTypeEnum == OcrHandleTypeEnum.TYPE_PDF_ORIGIN) {
            return imageData;
        }
        try (InputStream in = LocalTempFileCache.getInputStream(tempFileId); PDDocument document = Loader.loadPDF(in.readAllBytes())) {
            PDFRenderer renderer = new PDFRenderer(document);
            // First-page mode renders only page 0 and returns a single string. The other modes
            // render every page and return a list in page order.
            int pages = handleTypeEnum == OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE ? 1 : document.getNumberOfPages();
            List<String> images = new ArrayList<>(pages);
            for (int i = 0; i < pages; i++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Pages are rendered at 200 DPI, so an A4 page comes out at about 1654x2339
                // pixels.
                ImageIO.write(renderer.renderImageWithDPI(i, 200), "png", out);
                images.add(OcrControlUtils.getFileBase64(out.toByteArray()));
            }
            return handleTypeEnum == OcrHandleTypeEnum.TYPE_PDF_FIRSTPAGE ? images.get(0) : images;
        }
    }

    public static boolean validStrByPattern(String value, String regex) {
        // Pattern.matches requires the whole value to match, and a null value returns false
        // instead of throwing.
        return value != null && Pattern.matches(regex, value);
    }

    /**
     * 解析提取页码，如 "1,3-5"（中英文逗号、空格均可）得到 1,3,4,5；页码为 1-9999 或 L（最后一页），
     * "3-L" 记为 3 与 L。格式错误或起始页大于结束页时抛出 40002。
     */
    public static void validAndGetInputPages(Set<Integer> pages, String pageListStr) {
        // Full-width commas become ASCII commas and spaces are removed before splitting. The -1
        // limit keeps empty parts, so "1,,2" or a trailing comma reaches the regex as an empty
        // string and fails.
        for (String part : pageListStr.replace('，', ',').replace(" ", "").split(",", -1)) {
            String[] ends = part.split("-", -1);
            // Each part must have one or two ends, each being 1-9999 without a leading zero, or
            // L/l. So "3-5-7", "0" and "10000" are all rejected.
            if (ends.length > 2 || !Arrays.stream(ends).allMatch(end -> end.matches("[1-9]\\d{0,3}|[Ll]"))) {
                throw pageError(pageListStr);
            }
            // A single page gives from == to, so "5" adds only 5.
            int from = pageOf(ends[0]);
            int to = pageOf(ends[ends.length - 1]);
            // "5-3" fails here, and so does "L-3", because L is the largest value. Pages already
            // added from earlier parts stay in the caller's set when a later part fails.
            if (from > to) {
                throw pageError(pageListStr);
            }
            // The real last page is unknown here, so a range ending in L adds only its start and
            // the L marker: "3-L" yields {3, L}, not 3..N.
            if (to == LAST_PAGE) {
                pages.add(from);
                pages.add(LAST_PAGE);
            } else {
                // "3-5" adds 3, 4 and 5; pages repeated across parts collapse in the set.
                IntStream.rangeClosed(from, to).forEach(pages::add);
            }
        }
    }

    /** 最后一页（L）在页码集合中的取值 */
    private static final int LAST_PAGE = Integer.MAX_VALUE;

    private static int pageOf(String page) {
        // This is only called on ends the regex has already accepted, so parseInt cannot fail
        // here.
        return "L".equalsIgnoreCase(page) ? LAST_PAGE : Integer.parseInt(page);
    }

    private static KDBizException pageError(String pageListStr) {
        return new KDBizException(new ErrorCode("40002", ResManager.loadKDString("提取页码“{0}”格式不正确，请按“1,3-5”的格式输入页码（L为最后一页），起始页不能大于结束页。",
                "CommonUtil_401", APPID, new Object[]{pageListStr})));
    }

    /**
     * 按提取历史保存的业务回调回调业务方，参数为任务结果（taskId、status、progress、result、usage）及原回调参数 callback 的 JSON。
     */
    public static void doCallBack(DynamicObject ieHistory) {
        String callbackStr = ieHistory.getString("callback_tag");
        if (StringUtils.isNotBlank(callbackStr)) {
            callBack(callbackStr, TieMserviceQuery.resultOf(ieHistory));
        }
    }

    /**
     * 按回调信息（bizCloudId、bizAppId、bizCallBackService、bizCallBackMethod）回调业务方，参数为 payload 加上原回调参数 callback 的 JSON。
     * 回调信息不完整时不回调，回调失败只记日志。
     */
    public static void callBack(String callbackStr, Map<String, Object> payload) {
        JSONObject callback = JSON.parseObject(callbackStr);
        String[] target = {callback.getString("bizCloudId"), callback.getString("bizAppId"),
                callback.getString("bizCallBackService"), callback.getString("bizCallBackMethod")};
        if (Arrays.stream(target).anyMatch(StringUtils::isEmpty)) {
            logger.info("回调信息不完整，不进行回调。任务id：{}", payload.get("taskId"));
            return;
        }
        // The parsed callback object is put into the caller's payload map, so that map is changed
        // and must be mutable.
        payload.put("callback", callback);
        try {
            // Exceptions from the dispatched service are caught and logged, so a failing business
            // callback does not fail the task that triggered it.
            DispatchServiceHelper.invokeBizService(target[0], target[1], target[2], target[3], JSON.toJSONString(payload));
        } catch (Exception e) {
            logger.error("任务结果回调业务方失败，任务id：" + payload.get("taskId"), e);
        }
    }

    /** 大模型任务完成后 AI 能力中心回调本服务的 llmStreamResponseHandler */
    public static Map<String, String> buildCallBackParam() {
        // These are the same four keys that callBack reads, here pointing back to this app's
        // OcrService.
        Map<String, String> callback = new HashMap<>(4);
        callback.put("bizCloudId", "ai");
        callback.put("bizAppId", "cvp");
        callback.put("bizCallBackService", "OcrService");
        callback.put("bizCallBackMethod", "llmStreamResponseHandler");
        return callback;
    }

    /**
     * 创建大模型提取任务：按字段参数与文档（docWord 文本，或 tieType 为 COMMON_SPLIT 时的 images 图片）组装流式请求，
     * 经 AI 能力中心异步执行，返回 taskId、llmParams（请求参数）与 service（实际使用的模型服务）。
     */
    public static Map<String, String> createLLMTaskV2(Map<String, Object> varParams, String tieType) {
        // tieType is compared as a string with the COMMON_SPLIT extract type. Only in that case
        // are images sent and docWord left out of the prompt.
        boolean withImages = String.valueOf(IeExtractTypeEnum.COMMON_SPLIT.getExtractType()).equals(tieType);
        StringBuilder fields = new StringBuilder();
        // Each field becomes one line, with optional parts added only when non-empty. For example,
        // name 金额 with table 明细 and no description gives "- 金额；所属表格：明细".
        for (Object item : (List<?>) varParams.get("fieldParam")) {
            Map<?, ?> field = (Map<?, ?>) item;
            fields.append("- ").append(field.get("name"));
            appendIfPresent(fields, "；所属表格：", field.get("table"));
            appendIfPresent(fields, "；描述与提取要求：", field.get("description"));
            appendIfPresent(fields, "；输出结果要求：", field.get("output"));
            fields.append('\n');
        }
        Object description = varParams.get("docDescription");
        // A missing docDescription becomes empty text. In image mode the document slot holds a
        // fixed note pointing to the attached images.
        String prompt = String.format(LLM_PROMPT, description == null ? "" : description, fields,
                withImages ? "见所附文档图片。" : varParams.get("docWord"));
        Object maxTokensObj = varParams.get("max_tokens");
        // max_tokens defaults to 4096 when it is absent or not positive; a non-numeric value
        // throws NumberFormatException.
        int maxTokens = maxTokensObj == null || Integer.parseInt(maxTokensObj.toString()) <= 0 ? 4096 : Integer.parseInt(maxTokensObj.toString());
        String service = String.valueOf(varParams.get("llmNumber"));
        // DOUBAO_PRO is resolved to a concrete context size by prompt length in characters. With
        // 4096 max tokens, prompts of up to 25904 characters use DOUBAO_PRO_32K and longer ones
        // use DOUBAO_PRO_128K; other services pass through unchanged.
        if ("DOUBAO_PRO".equals(service)) {
            service = prompt.length() <= 30000 - maxTokens ? "DOUBAO_PRO_32K" : "DOUBAO_PRO_128K";
        }
        // Ordered JSONObjects keep their keys in insertion order in the serialized request.
        JSONObject message = new JSONObject(true);
        message.put("role", "user");
        if (withImages) {
            JSONArray content = new JSONArray();
            // The prompt text comes first, followed by one image_url entry per image in list
            // order. The images list must hold ConversionAlgoInfo objects, whose paths transferUrl
            // may already have turned into data URLs.
            content.add(Map.of("type", "text", "text", prompt));
            for (Object image : (List<?>) varParams.get("images")) {
                content.add(Map.of("type", "image_url", "image_url", Map.of("url", ((ConversionAlgoInfo) image).getImagePath())));
            }
            message.put("content", content);
        } else {
            message.put("content", prompt);
        }
        JSONObject params = new JSONObject(true);
        params.put("messages", Collections.singletonList(message));
        params.put("max_tokens", maxTokens);
        // The dispatch call only creates the task and returns its id; the streamed output is
        // delivered to the callback built by buildCallBackParam.
        params.put("stream", true);
        String paramsStr = params.toJSONString();
        @SuppressWarnings("unchecked")
        Map<String, String> resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService",
                buildCallBackParam(), service, paramsStr);
        // A null reply, or any errorCode other than "0", throws 403001, using the service's
        // message when it has one.
        if (resultMap == null || !"0".equals(resultMap.get("errorCode"))) {
            String failMessage = resultMap == null ? null : resultMap.get("message");
            throw new KDBizException(new ErrorCode("403001", StringUtils.isEmpty(failMessage)
                    ? ResManager.loadKDString("大模型任务创建失败,请联系管理员检查。", "CommonUtil_402", APPID, new Object[0]) : failMessage));
        }
        Map<String, String> map = new HashMap<>(4);
        // The task id is read from the reply's id key. paramsStr and the resolved service are
        // returned so callers can record what was actually sent.
        map.put("taskId", resultMap.get("id"));
        map.put("llmParams", paramsStr);
        map.put("service", service);
        return map;
    }

    /**
     * The three %s slots are filled in order: the document description, the field lines (each
     * already ending in a newline), and the document text or image note.
     */
    private static final String LLM_PROMPT = "请根据文档描述，从文档中提取以下字段。\n文档描述：%s\n待提取字段：\n%s"
            + "输出要求：\n1.用标准的json输出，放在```json与```之间；\n"
            + "2.非表格字段放在key为“非表格字段”的对象中，key为字段名称；\n"
            + "3.表格字段按表格名称作为key，值为数组，每行一个对象，key为字段名称；\n"
            + "4.按每个字段的“描述与提取要求”提取，并按“输出结果要求”输出，没有提取到值的字段输出\"not found\"。\n"
            + "文档内容：\n%s";

    private static void appendIfPresent(StringBuilder sb, String label, Object value) {
        // Null and empty values add nothing, so an absent optional attribute leaves no dangling
        // label.
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            sb.append(label).append(value);
        }
    }

    /** 方案的大模型字段：name、table（表格名称）、description、output，按分录顺序 */
    public static JSONArray getFieldParam(DynamicObject plan) {
        JSONArray fields = new JSONArray();
        // The keys match those createLLMTaskV2 reads from fieldParam. Null cells are kept as null
        // and are dropped there by appendIfPresent.
        for (DynamicObject row : plan.getDynamicObjectCollection("llmentryentity")) {
            JSONObject field = new JSONObject(true);
            field.put("name", row.getString("llmextractfield"));
            field.put("table", row.getString("llmtabname"));
            field.put("description", row.getString("llmexdescription"));
            field.put("output", row.getString("llmoutput"));
            fields.add(field);
        }
        return fields;
    }

    /**
     * 把附件或临时文件中的图片转为大模型可读的 data URL；keepOriginal 为 false 且像素总数超过 targetTotalPixels 时
     * 先等比缩小到不超过它（并更新宽高）。文件服务中找不到的路径保持不变。
     */
    public static void transferUrl(List<ConversionAlgoInfo> imageInfos, boolean keepOriginal, long targetTotalPixels) {
        for (ConversionAlgoInfo image : imageInfos) {
            Map<String, Object> file = validFileUrl(image.getImagePath());
            // Addresses found in neither store are left unchanged instead of causing a failure.
            if (file.isEmpty()) {
                continue;
            }
            byte[] bytes = (byte[]) file.get("bytes");
            String fileName = (String) file.get("fileName");
            // The format is the lower-cased text after the last dot of the file name, or the whole
            // name when there is no dot. jpg is mapped to jpeg for the MIME type.
            String format = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            try {
                BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
                // Bytes that ImageIO cannot decode count as 0 pixels. They are therefore never
                // scaled and are sent with the extension-based format.
                long pixels = src == null ? 0 : (long) src.getWidth() * src.getHeight();
                if (!keepOriginal && pixels > targetTotalPixels) {
                    // Scaling both sides by the square root keeps the aspect ratio while bringing
                    // the area to at or below the target. For example, 4000x3000 with a 1,000,000
                    // target gives scale 0.2887 and 1154x866 = 999,364 pixels.
                    double scale = Math.sqrt((double) targetTotalPixels / pixels);
                    int width = Math.max(1, (int) (src.getWidth() * scale));
                    int height = Math.max(1, (int) (src.getHeight() * scale));
                    // The scaled copy is opaque RGB written as PNG, so any alpha is dropped and
                    // the format becomes png whatever the source format was.
                    BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = scaled.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(src, 0, 0, width, height, null);
                    g.dispose();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(scaled, "png", out);
                    bytes = out.toByteArray();
                    format = "png";
                    // Width and height are updated only when scaling happens.
                    image.setImageWidth(width);
                    image.setImageHeight(height);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            image.setImagePath("data:image/" + ("jpg".equals(format) ? "jpeg" : format) + ";base64," + Base64.getEncoder().encodeToString(bytes));
        }
    }

    /**
     * 按内容校验临时文件的类型，types 为逗号分隔的允许类型，如 "docx,pdf"
     */
    public static void validFileTypeByCommonCache(String tempPath, String types) {
        String type;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempPath)) {
            // The whole temp file is read into memory so its type can be detected from content.
            type = fileTypeOf(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The allowed list is lower-cased before comparison, and an undetected type (null) fails
        // with 40002.
        if (!Arrays.asList(types.toLowerCase().split(",")).contains(type)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件类型不支持，仅支持{0}格式的文件，请核实后再试。", "CommonUtil_50", APPID, new Object[]{types})));
        }
    }

    /**
     * docx 的段落文本（按文档顺序，跳过空段落）：段落一项，表格每行一项（单元格以空格分隔），内容控件一项
     */
    public static List<String> getParagrapLayout(InputStream inputStream) throws IOException {
        List<String> layouts = new ArrayList<>();
        // Body elements are walked in document order, so paragraphs and table rows interleave as
        // in the file; headers and footers are not read.
        try (XWPFDocument document = new XWPFDocument(inputStream)) {
            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    layouts.add(((XWPFParagraph) element).getText());
                } else if (element instanceof XWPFTable) {
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        // The cells of one row are joined by a single space, so cells 名称 and 数量
                        // give "名称 数量".
                        layouts.add(row.getTableCells().stream().map(XWPFTableCell::getText).collect(Collectors.joining(" ")));
                    }
                } else if (element instanceof XWPFSDT) {
                    layouts.add(((XWPFSDT) element).getContent().getText());
                }
            }
        }
        // Blank entries are removed only after collection, which also drops table rows whose cells
        // are all empty.
        layouts.removeIf(StringUtils::isBlank);
        return layouts;
    }

    /**
     * Whether the type read from the file content (doc, docx, pdf, xls or xlsx) is one of the
     * comma-separated allowed types.
     */
    public static boolean fileTypeInAllowed(InputStream inputStream, String allowedTypes) throws IOException {
        // The whole stream is read, and the allowed types are split on commas and compared exactly
        // as given, without lower-casing.
        String type = fileTypeOf(inputStream.readAllBytes());
        return type != null && Arrays.asList(allowedTypes.split(",")).contains(type);
    }

    private static String fileTypeOf(byte[] bytes) throws IOException {
        // FileMagic classifies the file from its header bytes. OLE2 and OOXML containers need a
        // look inside to tell Word from Excel.
        FileMagic magic = FileMagic.valueOf(bytes);
        if (magic == FileMagic.PDF) {
            return "pdf";
        }
        if (magic == FileMagic.OLE2) {
            try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(bytes))) {
                DirectoryNode root = fs.getRoot();
                // A WordDocument stream marks a .doc, and a Workbook or the older Book stream
                // marks a .xls; any other OLE2 file gives null.
                return root.hasEntry("WordDocument") ? "doc" : root.hasEntry("Workbook") || root.hasEntry("Book") ? "xls" : null;
            }
        }
        if (magic == FileMagic.OOXML) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                // Zip entries are scanned in stored order until the main document part or the
                // workbook part appears; a zip with neither gives null.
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
        // Spreadsheets label positions as "sheet"; every other document type uses "page".
        String pageName = "xls".equalsIgnoreCase(docType) || "xlsx".equalsIgnoreCase(docType) ? "sheet" : "page";
        for (DocTotalRecLayoutDataVO block : layoutData) {
            if ("table".equals(block.getType())) {
                // Tables are rendered first, so their text is set whether or not the site markers
                // are kept.
                block.setText(renderTable(block.getRows(), tableOutputType));
            }
            if (docWithSiteAndPage) {
                // Each block is preceded by a marker such as <!-- page:2 site:[...] -->, and the
                // site part is omitted when the block has none.
                content.append("<!-- ").append(pageName).append(':').append(block.getPageNum())
                        .append(block.getSite() == null ? "" : " site:" + JSON.toJSONString(block.getSite())).append(" -->\n");
            } else {
                // Without markers, page and site are cleared on the blocks themselves, so they are
                // also absent from the returned VOs.
                block.setPageNum(null);
                block.setSite(null);
            }
            if (StringUtils.isNotEmpty(block.getText())) {
                content.append(block.getText()).append("\n\n");
            }
        }
        // Blocks are separated by a blank line, and the trailing separator is trimmed.
        return content.toString().trim();
    }

    private static String renderTable(List<List<String>> rows, String tableOutputType) {
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        // JSON output is the raw row arrays. Any output type other than JSON or HTML falls through
        // to Markdown.
        if (TableOutputTypeEnum.JSON.getType().equalsIgnoreCase(tableOutputType)) {
            return JSON.toJSONString(rows);
        }
        boolean html = TableOutputTypeEnum.HTML.getType().equalsIgnoreCase(tableOutputType);
        StringBuilder table = new StringBuilder(html ? "<table>" : "");
        for (int i = 0; i < rows.size(); i++) {
            if (html) {
                table.append("<tr>");
                // & is escaped before < and > so the entities this produces are not escaped a
                // second time.
                rows.get(i).forEach(cell -> table.append("<td>").append(cell.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</td>"));
                table.append("</tr>");
                continue;
            }
            table.append('|');
            // Pipes are escaped and newlines become <br> so that a cell cannot break the Markdown
            // row.
            rows.get(i).forEach(cell -> table.append(' ').append(cell.replace("|", "\\|").replace("\n", "<br>")).append(" |"));
            table.append('\n');
            if (i == 0) {
                // The first row is used as the header, with one --- column per cell of that row.
                // For example, [[a,b],[1,2]] gives "| a | b |", "| --- | --- |", "| 1 | 2 |".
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
        logger.info("任务{}的v2结果共{}页", taskId, vllmResults.size());
        // Pages are sorted by page number so that out-of-order results still join in page order.
        // Empty page contents are skipped, and pages are separated by blank lines.
        return vllmResults.stream().sorted(Comparator.comparingInt(VLLMComplexRecResultVO::getPageNum))
                .map(VLLMComplexRecResultVO::getContent).filter(StringUtils::isNotEmpty).collect(Collectors.joining("\n\n"));
    }

    /**
     * 容错校验文件地址：空地址忽略，不存在或无法访问的文件归入 invalidFileIds，其余归入 validFileIds（以地址为文件id）
     */
    public static Map<String, Object> validFileUrlsWithFaultTolerance(List<String> fileUrls) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<String> valid = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        // A null list is treated as empty, and duplicate addresses are kept in whichever list they
        // fall into.
        for (String url : fileUrls == null ? List.<String>of() : fileUrls) {
            if (StringUtils.isBlank(url)) {
                continue;
            }
            boolean exists;
            try {
                // A runtime error from either store while checking marks that address invalid
                // instead of failing the whole batch.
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
        // The rows of entryentity become file results in entry order.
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
        // The task id is the history's primary key, converted to a string.
        vo.setTaskId(String.valueOf(history.getPkValue()));
        vo.setStatus(history.getString("status"));
        vo.setFiles(files);
        return vo;
    }
}
