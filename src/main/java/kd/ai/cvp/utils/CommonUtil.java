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
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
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
        return value != null && Pattern.matches(regex, value);
    }

    /**
     * 解析提取页码，如 "1,3-5"（中英文逗号、空格均可）得到 1,3,4,5；页码为 1-9999 或 L（最后一页），
     * "3-L" 记为 3 与 L。格式错误或起始页大于结束页时抛出 40002。
     */
    public static void validAndGetInputPages(Set<Integer> pages, String pageListStr) {
        for (String part : pageListStr.replace('，', ',').replace(" ", "").split(",", -1)) {
            String[] ends = part.split("-", -1);
            if (ends.length > 2 || !Arrays.stream(ends).allMatch(end -> end.matches("[1-9]\\d{0,3}|[Ll]"))) {
                throw pageError(pageListStr);
            }
            int from = pageOf(ends[0]);
            int to = pageOf(ends[ends.length - 1]);
            if (from > to) {
                throw pageError(pageListStr);
            }
            if (to == LAST_PAGE) {
                pages.add(from);
                pages.add(LAST_PAGE);
            } else {
                IntStream.rangeClosed(from, to).forEach(pages::add);
            }
        }
    }

    /** 最后一页（L）在页码集合中的取值 */
    private static final int LAST_PAGE = Integer.MAX_VALUE;

    private static int pageOf(String page) {
        return "L".equalsIgnoreCase(page) ? LAST_PAGE : Integer.parseInt(page);
    }

    private static KDBizException pageError(String pageListStr) {
        return new KDBizException(new ErrorCode("40002", ResManager.loadKDString("提取页码“{0}”格式不正确，请按“1,3-5”的格式输入页码（L为最后一页），起始页不能大于结束页。",
                "CommonUtil_401", APPID, new Object[]{pageListStr})));
    }

    /**
     * 按提取历史保存的业务回调（bizCloudId、bizAppId、bizCallBackService、bizCallBackMethod）回调业务方，
     * 参数为任务结果（taskId、status、progress、result、usage）及原回调参数 callback 的 JSON。回调失败只记日志。
     */
    public static void doCallBack(DynamicObject ieHistory) {
        String callbackStr = ieHistory.getString("callback_tag");
        if (StringUtils.isBlank(callbackStr)) {
            return;
        }
        JSONObject callback = JSON.parseObject(callbackStr);
        String[] target = {callback.getString("bizCloudId"), callback.getString("bizAppId"),
                callback.getString("bizCallBackService"), callback.getString("bizCallBackMethod")};
        Log log = LogFactory.getLog(CommonUtil.class);
        if (Arrays.stream(target).anyMatch(StringUtils::isEmpty)) {
            log.info("回调信息不完整，不进行回调。任务id：{}", ieHistory.getString("taskid"));
            return;
        }
        Map<String, Object> payload = TieMserviceQuery.resultOf(ieHistory);
        payload.put("callback", callback);
        try {
            DispatchServiceHelper.invokeBizService(target[0], target[1], target[2], target[3], JSON.toJSONString(payload));
        } catch (Exception e) {
            log.error("信息提取结果回调业务方失败，任务id：" + ieHistory.getString("taskid"), e);
        }
    }

    /** 大模型任务完成后 AI 能力中心回调本服务的 llmStreamResponseHandler */
    public static Map<String, String> buildCallBackParam() {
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
        boolean withImages = String.valueOf(IeExtractTypeEnum.COMMON_SPLIT.getExtractType()).equals(tieType);
        StringBuilder fields = new StringBuilder();
        for (Object item : (List<?>) varParams.get("fieldParam")) {
            Map<?, ?> field = (Map<?, ?>) item;
            fields.append("- ").append(field.get("name"));
            appendIfPresent(fields, "；所属表格：", field.get("table"));
            appendIfPresent(fields, "；描述与提取要求：", field.get("description"));
            appendIfPresent(fields, "；输出结果要求：", field.get("output"));
            fields.append('\n');
        }
        Object description = varParams.get("docDescription");
        String prompt = String.format(LLM_PROMPT, description == null ? "" : description, fields,
                withImages ? "见所附文档图片。" : varParams.get("docWord"));
        Object maxTokensObj = varParams.get("max_tokens");
        int maxTokens = maxTokensObj == null || Integer.parseInt(maxTokensObj.toString()) <= 0 ? 4096 : Integer.parseInt(maxTokensObj.toString());
        String service = String.valueOf(varParams.get("llmNumber"));
        if ("DOUBAO_PRO".equals(service)) {
            service = prompt.length() <= 30000 - maxTokens ? "DOUBAO_PRO_32K" : "DOUBAO_PRO_128K";
        }
        JSONObject message = new JSONObject(true);
        message.put("role", "user");
        if (withImages) {
            JSONArray content = new JSONArray();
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
        params.put("stream", true);
        String paramsStr = params.toJSONString();
        @SuppressWarnings("unchecked")
        Map<String, String> resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService",
                buildCallBackParam(), service, paramsStr);
        if (resultMap == null || !"0".equals(resultMap.get("errorCode"))) {
            String message403 = resultMap == null ? null : resultMap.get("message");
            throw new KDBizException(new ErrorCode("403001", StringUtils.isEmpty(message403)
                    ? ResManager.loadKDString("大模型任务创建失败,请联系管理员检查。", "CommonUtil_402", APPID, new Object[0]) : message403));
        }
        Map<String, String> map = new HashMap<>(4);
        map.put("taskId", resultMap.get("id"));
        map.put("llmParams", paramsStr);
        map.put("service", service);
        return map;
    }

    private static final String LLM_PROMPT = "请根据文档描述，从文档中提取以下字段。\n文档描述：%s\n待提取字段：\n%s"
            + "输出要求：\n1.用标准的json输出，放在```json与```之间；\n"
            + "2.非表格字段放在key为“非表格字段”的对象中，key为字段名称；\n"
            + "3.表格字段按表格名称作为key，值为数组，每行一个对象，key为字段名称；\n"
            + "4.按每个字段的“描述与提取要求”提取，并按“输出结果要求”输出，没有提取到值的字段输出\"not found\"。\n"
            + "文档内容：\n%s";

    private static void appendIfPresent(StringBuilder sb, String label, Object value) {
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            sb.append(label).append(value);
        }
    }

    /** 方案的大模型字段：name、table（表格名称）、description、output，按分录顺序 */
    public static JSONArray getFieldParam(DynamicObject plan) {
        JSONArray fields = new JSONArray();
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
            if (file.isEmpty()) {
                continue;
            }
            byte[] bytes = (byte[]) file.get("bytes");
            String fileName = (String) file.get("fileName");
            String format = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            try {
                BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
                long pixels = src == null ? 0 : (long) src.getWidth() * src.getHeight();
                if (!keepOriginal && pixels > targetTotalPixels) {
                    double scale = Math.sqrt((double) targetTotalPixels / pixels);
                    int width = Math.max(1, (int) (src.getWidth() * scale));
                    int height = Math.max(1, (int) (src.getHeight() * scale));
                    BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = scaled.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(src, 0, 0, width, height, null);
                    g.dispose();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(scaled, "png", out);
                    bytes = out.toByteArray();
                    format = "png";
                    image.setImageWidth(width);
                    image.setImageHeight(height);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            image.setImagePath("data:image/" + ("jpg".equals(format) ? "jpeg" : format) + ";base64," + Base64.getEncoder().encodeToString(bytes));
        }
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
