package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.RedClauseExtractVO;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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

public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);
    private static final String SYSTEM_ERROR_ALERT_MESSAGE = ResManager.loadKDString("请求失败，请联系管理员处理。",
            "OcrServiceImpl_004",
            "ai-cvp-mservice", new Object[0]);
    /**
     * 缓存
     */
    private static DistributeSessionlessCache cache;

    static {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");
    }


    /**
     * 缓存大模型结果
     *
     * @param taskId
     * @param result
     */
    private void setLLMResult(String taskId, String result) {
        // The "cvp_llm_" prefix must match removeLLMResult, or cached entries will never be
        // cleared. Entries are stored with a timeout of 86400.
        String cacheKey = "cvp_llm_" + taskId;
        logger.info("存入缓存key:{}", cacheKey);
        cache.put(cacheKey, result, 86400);
    }


    private void removeLLMResult(String taskId) {
        // Uses the same key format as setLLMResult.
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
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ctie_history",
                "id,docname,docpath,extractstatus,taskid,progressinfo,layoutdata_tag,pageinfo_tag,docwithsiteandpage,tableoutputtype,version,chunklist_tag", new QFilter[]{qFilter});
        // An unknown taskId fails with error code 40002 instead of returning an empty result.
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
            // The suffix is the text after the last dot. Without a dot, lastIndexOf gives -1, so
            // the whole name is used, e.g. "report" stays "report".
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
        // v1 tasks and spreadsheet or Word suffixes take the markdown layout path. This is a
        // substring test on the list, so an empty docType also matches, since every string
        // contains the empty string.
        if (StringUtils.isEmpty(version) || version.equalsIgnoreCase("v1") || "xls,xlsx,doc,docx".contains(docType.toLowerCase())) {
            // Stored layout or page text may be the literal string "null", which is treated the
            // same as no data.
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
                // The chunk list must be a JSON array of strings. If parsing fails, the error is
                // logged, the chunk list stays unset and the rest of the result is still returned.
                List<String> list = objectMapper.readValue(chunkListStr, objectMapper.getTypeFactory().constructCollectionType(List.class, String.class));
                ctieResultVO.setChunkList(list);
            } catch (JsonProcessingException e) {
                logger.error(ResManager.loadKDString("解析chunklist异常", "OcrServiceImpl_3201", "ai-cvp-mservice", new Object[0]) + e.getMessage());
            }
        }
        DynamicObjectCollection imageObjs = getImageInfosByTaskId(taskId);
        if (CollectionUtils.isNotEmpty(imageObjs)) {
            ctieResultVO.setImages(new ArrayList(this.mapImageIdToImageInstance(taskId, imageObjs).values()));
        }
        return ctieResultVO;
    }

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
            // Empty markdown is stored as "" rather than left null.
            ctieResultVO.setDocContent("");
        }
        ctieResultVO.setVllmLayoutData(vllmComplexRecResultVOS);
    }

    private void setTableInfoWithMarkdownStr(String layoutdata, String tableOutputType, String docType, boolean docWithSiteAndPage, CtieResultVO ctieResultVO) {
        // Unlike empty layout data, which only logs and returns, a null target fails with an
        // exception.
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
        // The parsed layout objects are handed to the markdown builder first and stored on the VO
        // afterwards, so the VO holds them as left by getMarkDownContentAndUpdateVO.
        List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS = JSON.parseArray(layoutdata, DocTotalRecLayoutDataVO.class);
        String markdownContent = CommonUtil.getMarkDownContentAndUpdateVO(docTotalRecLayoutDataVOS, docType, docWithSiteAndPage, tableOutputType);
        if (StringUtils.isNotEmpty(markdownContent)) {
            ctieResultVO.setDocContent(markdownContent);
        } else {
            // Empty markdown is stored as "" rather than left null.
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
        // The service is only called when there is text and at least one term. Otherwise a code
        // 40000 result is returned with no request sent.
        if (StringUtils.isNotEmpty(docContent) && terms != null && !terms.isEmpty()) {
            Map<String, Object> map = new HashMap<String, Object>(10);
            map.put("doc_text", docContent);
            map.put("terms", terms);
            // The request body is {"doc_text": ..., "terms": [...]}, with the terms serialized by
            // fastjson.
            StringEntity entity = new StringEntity(JSON.toJSONString(map), ContentType.APPLICATION_JSON);
            entity.setContentEncoding("UTF-8");
            long startReqTime = System.currentTimeMillis();
            String resultStr =
                    OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/nlp_service/red_line_differ", entity, requestId);
            long endReqTime = System.currentTimeMillis();
            logger.info(String.format("请求红线条款变更接口用时:%s,结果为：%s", endReqTime - startReqTime, resultStr));
            AlgoResultData algoResultData = JSON.parseObject(resultStr, AlgoResultData.class);
            return algoResultData;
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
        StringBuilder docContent = new StringBuilder();
        try (InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempPath);) {
            // The stream is opened before the suffix is checked, so a .doc request is rejected
            // after opening and the stream is closed by try-with-resources.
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
                            // Paragraphs and tables are read from their own lists by separate
                            // counters. This relies on getParagraphs() and getTables() holding the
                            // same elements in the same order as getBodyElements(), so each
                            // counter advances only on its own element type. Content controls
                            // advance neither counter.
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
                                    // Cells in a row are separated by one space, with none after
                                    // the last cell. Rows, paragraphs and body elements are joined
                                    // with no separator at all.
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
                    // InvalidFormatException is wrapped so that callers only have to handle the
                    // declared IOException.
                    throw new IOException(e.toString(), e);
                }

            } else {
                // Any suffix other than doc or docx, including null, ends up here.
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
        ISDTContent content = xwpfsdt.getContent();
        if (content instanceof XWPFSDTContent) {
            XWPFSDTContent xwpfsdtContent = (XWPFSDTContent) content;
            try {
                Class<? extends XWPFSDTContent> aClass = xwpfsdtContent.getClass();
                // The private field "bodyElements" is read by reflection. Only the text of the
                // first paragraph found is returned. The result is null when there is no paragraph
                // or the field cannot be read.
                Field f = FieldUtils.getField(aClass, "bodyElements", true);
                Object o = f.get(xwpfsdtContent);
                if (o instanceof List) {
                    List<ISDTContents> o1 = (List<ISDTContents>) o;
                    for (ISDTContents isdtContents : o1) {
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
        List<IRunElement> runs = paragraph.getIRuns();
        StringBuilder sb = new StringBuilder();
        for (IRunElement run : runs) {
            String text = "";
            if (run instanceof XWPFRun) {
                // getText(0) reads only the first text element of a run.
                text = ((XWPFRun) run).getText(0);
            } else if (run instanceof XWPFSDT) {
                XWPFSDT xwpfsdt = ((XWPFSDT) run);
                ISDTContent content = xwpfsdt.getContent();
                text = content.getText();
            }
            // Runs whose text is the literal "null" are dropped, like empty ones.
            if (StringUtils.isNotEmpty(text) && !"null".equals(text)) {
                sb.append(text);
            }
        }
        // Each paragraph is trimmed, so leading and trailing spaces are lost before paragraphs are
        // joined.
        return sb.toString().trim();
    }

    /**
     * 校验参数
     *
     * @param url
     * @param terms
     */
    private void validParamForRedClause(String url, String terms) {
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

    public String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType) {
        // Delegates with null as the fifth argument.
        return ocrImage(businessObject, templateNumber, imageData, invokeType, null);
    }


    private static final String[] allLicGroupNumbers = new String[]{
            "AI_CVP_EXT", "AI_CVP_LIC", "AI_CVP_COM", "AI_CVP_DIF", "PROCVPR", "PROCVPD"
    };
}
