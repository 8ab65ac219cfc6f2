package kd.ai.cvp.mservice;

import java.util.HashMap;
import java.util.Map;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Builds model request parameters for the second extraction pass and reads model results from the
 * shared cache.
 */
public class OcrServiceImpl implements OcrService {
    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * Static, so every instance shares the "ai-cvp" distributed cache.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

    /**
     * Keys the result by the image id as a string, so a later row with the same id replaces an
     * earlier one. An empty collection gives an empty map, and the log line then holds only its
     * prefix.
     */
    private Map<String, ConversionAlgoInfo> mapImageIdToImageInstance(String taskId, DynamicObjectCollection images) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("【大模型提取回调-二次提取】找到taskId为%s的图片提取结果，图片id: ", taskId));
        Map<String, ConversionAlgoInfo> imageMap = new HashMap<String, ConversionAlgoInfo> ();
        for (int i=0; i<images.size(); i++) {
            DynamicObject image = (DynamicObject)images.get(i);
            String imagePath = image.getString("imagepath");
            Integer imageWidth = image.getInt("imagewidth");
            Integer imageHeight = image.getInt("imageheight");
            Integer pageNum = image.getInt("pagenum");
            Long imageId = image.getLong("imageid");
            String sourcePath = image.getString("sourcepath");

            stringBuilder.append(imageId);
            // Puts a separator between ids only, not after the last one.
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
     * Picks the model by prompt length in Java chars, not tokens, with maxTokens held back for the
     * reply. With maxTokens 2000, a prompt of up to 28000 chars goes to 32K, one under 118000 goes
     * to 128K, and anything longer has its document text cut.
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

        // A length exactly at the limit still counts as fitting 32K. A length of exactly 120000 -
        // maxTokens falls through to truncation.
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
            // With an empty document the prompt gives the fixed overhead of instructions plus
            // commonStr. Only docstr is shortened, never commonStr.
            format = String.format(format, commonStr, "");
            // With an overhead of 1500 and maxTokens 2000, 116500 chars of docstr are kept, so the
            // final prompt is 118000 chars.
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
     * The service is llmNumber as given, with no size switching. The prompt is cut so that it plus
     * maxTokens fits contextLength.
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
                // If the fixed overhead alone fills the usable length, no document text could be
                // kept, so extraction is refused.
                if (promptLen <= format.length()){
                    throw new KDBizException(new ErrorCode("ai.cvp.prompt_exceed_limits", ResManager.loadKDString("上下文长度过小，无法正常提取。","OcrServiceImpl_400","ai-cvp-mservice", new Object[0])), new Object[0]);
                }

                // With contextLength 8000, maxTokens 1000 and an overhead of 1200, 5800 chars of
                // docstr are kept, so the prompt is exactly 7000 chars.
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
     * Reads the result stored under "cvp_llm_" plus taskId. A missing or empty entry gives "" and
     * never null.
     */
    private String getLLMResult(String taskId) {
        String cacheKey = "cvp_llm_" + taskId;
        logger.info("获取缓存key:{}", cacheKey);
        String result = (String) cache.get("cvp_llm_" + taskId);
        logger.info("缓存内容：{}", result);
        return StringUtils.isEmpty(result) ? "" : result;
    }
}
