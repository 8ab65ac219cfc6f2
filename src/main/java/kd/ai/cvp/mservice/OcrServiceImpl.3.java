package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.core.ie.ComplexExtractService;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * Accepts either a plan number or a plan map carrying fnumber. When both are given they must
     * match. A map is validated as a bill, while a bare number is checked against a published
     * plan.
     */
    private void doValidPlanInfo(String planNumber, Map<String, Object> planInfo) {
        // planNumber不为空或者planInfo里面存在fnumber。
        if (StringUtils.isEmpty(planNumber)
                && (planInfo == null || planInfo.isEmpty() || planInfo.get("fnumber") == null)) {
            throw new KDBizException(new ErrorCode("40002",
                    ResManager.loadKDString("信息提取方案不能为空。", "OcrServiceImpl_200", "ai-cvp-mservice", new Object[0])));
        }
        if (planInfo != null) {
            Object fnumberObj = planInfo.get("fnumber");
            if (fnumberObj != null) {
                String fnumber = fnumberObj.toString();
                if (StringUtils.isNotEmpty(planNumber) && !planNumber.equals(fnumber)) {
                    throw new KDBizException(new ErrorCode("40002",
                            ResManager.loadKDString("信息提取方案需要一致，请核实后再试。", "OcrServiceImpl_1201", "ai-cvp-mservice", new Object[0])));
                }
                // 校验单据方案，创建出来的单据方案可以直接修改。系统预置的无法修改。
                if ("ie_mp_A39B74A5".equals(fnumber)) {
                    throw new KDBizException(new ErrorCode("40002",
                            ResManager.loadKDString("无法修改系统预置的信息提取方案，请直接输入待提取的方案编码再进行提取。",
                                    "OcrServiceImpl_202", "ai-cvp-mservice", new Object[0])));
                }
                validParamForBill(planInfo);
            }
        } else {
            // planInfo为空时直接校验方案编码是否存在。
            QFilter numberFilter = new QFilter("number", "=", planNumber);
            // Only plans with status C are accepted, so an unpublished plan is reported the same
            // way as a missing one.
            QFilter statusFilter = new QFilter("status", "=", "C");
            DynamicObject planObj =
                    BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,number", new QFilter[] {numberFilter, statusFilter});
            if (planObj == null) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("信息提取方案不存在，请检查方案是否存在或是否已发布。", "OcrServiceImpl_204", "ai-cvp-mservice", new Object[0])));
            }
        }
    }

    /**
     * Mutates planInfo as it validates: it drops model keys that do not apply to the chosen
     * extraction way, defaults freserve_tokens, drops ffields when LLM extraction is off, and
     * replaces fextractpages with its normalized form. Missing keys and LLM-setting errors throw
     * at once. Length and format problems are collected and thrown together at the end.
     */
    private void validParamForBill(Map<String, Object> planInfo) {
        Object fbusinessconfig = planInfo.get("fbusinessconfig");
        Object fcommonextract = planInfo.get("fcommonextract");
        Object fdescription = planInfo.get("fdescription");
        Object fcomplexModelType = planInfo.get("fdoc_extract_model");
        Object fdocdescrip = planInfo.get("fdocdescrip");
        Object fextractWay = planInfo.get("fextract_way");
        Object fname = planInfo.get("fname");
        Object fnumber = planInfo.get("fnumber");
        Object freserveTokens = planInfo.get("freserve_tokens");
        Object fusellmextract = planInfo.get("fusellmextract");
        Object ffields = planInfo.get("ffields");
        Object fextractpages = planInfo.get("fextractpages");

        // 业务配置方案不为空，fname fnumber不为空且需要符合字段类型及长度限制。
        if (fname == null || fnumber == null || fbusinessconfig == null || fcommonextract == null || fusellmextract == null) {
            throw new KDBizException(new ErrorCode("40002",
                    ResManager.loadKDString("必要参数为空，请核实后按照接口文档传递必要提取方案参数。", "OcrServiceImpl_203", "ai-cvp-mservice", new Object[0])));
        }

        String bizConfig = fbusinessconfig.toString();
        // 大模型识别文档，文档描述不为空，提取方式必须为大模型或者多模型提取，文档解析模型需要符合取值范围，预留Token为空时赋值4096.
        if (Boolean.parseBoolean(fusellmextract.toString())) {
            if (fdocdescrip == null) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("提取方案使用大模型提取时，必须填写文档描述[fdocdescrip]。", "OcrServiceImpl_210", "ai-cvp-mservice", new Object[0])));
            }
            // 提取方式为空时赋值为大模型。
            if (fextractWay == null) {
                // The default only affects this local check and is not written back into planInfo.
                fextractWay = "llm_extract";
            }
            if (!"multi_model_extract,llm_extract".contains(fextractWay.toString())) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("“提取方式”不正确，请按要求赋值。", "OcrServiceImpl_211", "ai-cvp-mservice", new Object[0])));
            } else {
                if ("llm_extract".equals(fextractWay.toString())) {
                    if (fcomplexModelType != null) {
                        if (!"kingdee_fileextract_v1,kingdee_fileextract_v2".contains(fcomplexModelType.toString())) {
                            throw new KDBizException(new ErrorCode("40002",
                                    ResManager.loadKDString("“文档解析模型”赋值不正确，请按要求赋值。", "OcrServiceImpl_212", "ai-cvp-mservice", new Object[0])));
                        }
                    }
                    // LLM extraction keeps the document parsing model and drops the multi-model
                    // setting.
                    planInfo.remove("fmulti_model");
                } else {
                    // Multi-model extraction drops the document parsing model and the LLM
                    // settings.
                    planInfo.remove("fdoc_extract_model");
                    planInfo.remove("fllm");
                }
            }
            // The 4096 default is written into planInfo only when LLM extraction is on.
            if (freserveTokens == null || StringUtils.isEmpty(freserveTokens.toString())) {
                planInfo.put("freserve_tokens", 4096);
            }
        }

        // 校验各字段长度以及内容。
        StringBuilder sb = new StringBuilder();
        String nameResult = validParamLength(fname.toString(), "fname", 50, -1);
        if (StringUtils.isNotEmpty(nameResult)) {
            sb.append(nameResult).append("\n");
        }
        String numberResult = validParamLength(fnumber.toString(), "fnumber", 30, -1);
        if (StringUtils.isNotEmpty(numberResult)) {
            sb.append(numberResult).append("\n");
        }
        // A limit of 1 means the business config is a single-letter code, which the next check
        // restricts to A or B.
        String configResult = validParamLength(bizConfig, "fbusinessconfig", 1, -1);
        if (StringUtils.isNotEmpty(configResult)) {
            sb.append(configResult).append("\n");
        }
        // 校验文档类型赋值是否正确。
        if (StringUtils.isNotEmpty(bizConfig) && !"A,B".contains(bizConfig)) {
            sb.append(ResManager.loadKDString("文档类型字段未按要求填写，请核实后再试。", "OcrServiceImpl_208", "ai-cvp-mservice", new Object[0])).append("\n");
        }
        String commonExtract = fcommonextract.toString();
        String commonResult = validParamLength(commonExtract, "fcommonextract", 5, -1);
        if (StringUtils.isNotEmpty(commonResult)) {
            sb.append(commonResult).append("\n");
        }
        if (StringUtils.isNotEmpty(commonExtract) && !"true,false".contains(commonExtract)) {
            sb.append(ResManager.loadKDString("通用提取字段需要传递true或者false，请核实后再试。", "OcrServiceImpl_209", "ai-cvp-mservice", new Object[0])).append("\n");
        }
        String usellmExtract = fusellmextract.toString();
        String llmResult = validParamLength(usellmExtract, "fusellmextract", 5, -1);
        if (StringUtils.isNotEmpty(llmResult)) {
            sb.append(llmResult).append("\n");
        }
        if (StringUtils.isNotEmpty(usellmExtract) && !"true,false".contains(usellmExtract)) {
            sb.append(ResManager.loadKDString("大模型自定义字段需要传递true或者false，请核实后再试。", "OcrServiceImpl_210", "ai-cvp-mservice", new Object[0])).append("\n");
        }

        // 业务配置为B:通用表单时，强制必须可以使用大模型，不可使用通用模型提取。
        if ("B".equals(bizConfig)) {
            if (!Boolean.parseBoolean(usellmExtract)) {
                sb.append(ResManager.loadKDString("通用表单文档提取时必须允许大模型自定义提取字段。",
                        "OcrServiceImpl_211", "ai-cvp-mservice", new Object[0]));
            }
            if (Boolean.parseBoolean(commonExtract)) {
                sb.append(ResManager.loadKDString("通用表单文档提取时无法使用通用模型提取字段。",
                        "OcrServiceImpl_212", "ai-cvp-mservice", new Object[0]));
            }
        }

        // 校验可选字段：文档描述、描述
        if (fdocdescrip != null) {
            String docdesResult = validParamLength(fdocdescrip.toString(), "fdocdescrip", 1000, -1);
            if (StringUtils.isNotEmpty(docdesResult)) {
                sb.append(docdesResult).append("\n");
            }
        }
        if (fdescription != null && StringUtils.isNotEmpty(fdescription.toString())) {
            String descri = validParamLength(fdescription.toString(), "fdescription", 255, -1);
            if (StringUtils.isNotEmpty(descri)) {
                sb.append(descri).append("\n");
            }
        }
        // 非大模型提取，忽略大模型字段信息。
        if (!Boolean.parseBoolean(fusellmextract.toString())) {
            if (ffields != null && !JSON.parseArray(ffields.toString()).isEmpty()) {
                logger.info("非大模型提取，忽略大模型字段。");
                planInfo.remove("ffields");
                // Clearing the local copy keeps the entry validation below from checking fields
                // that were just removed.
                ffields = "";
            }
        }

        // 方案-提取范围字段的校验。
        if (fextractpages != null && StringUtils.isNotEmpty(fextractpages.toString().trim())) {
            // A range error is added to the collected messages instead of aborting, so it is
            // reported together with the other problems.
            try {
                planInfo.put("fextractpages", validExtractRange(fextractpages));
            } catch (KDBizException bize) {
                logger.error("校验页码数不符合要求，提示。", bize);
                String message = bize.getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    sb.append(message).append("\n");
                }
            }
        }

        // 校验字段信息。
        if (ffields != null && StringUtils.isNotEmpty(ffields.toString())) {
            sb.append(validEntryParam(ffields));
        }
        if (StringUtils.isNotEmpty(sb.toString())) {
            throw new KDBizException(new ErrorCode("40002", sb.toString()));
        }
    }

    /**
     * 自定义提取范围的参数校验。
     *
     * @param fextractpages 提取范围参数'1,3-5，7';'3-L'
     * @return 校验通过后的参数
     */
    private String validExtractRange(Object fextractpages) {
        // Normalizes the page range after validating it. For example, " 1，3-5, 7 " is trimmed, the
        // full-width comma becomes ",", and spaces are removed, giving "1,3-5,7". The
        // 255-character limit is measured before spaces are removed.
        String pageListStr = "";
        if (fextractpages == null) {
            pageListStr = "";
        } else {
            pageListStr = fextractpages.toString().trim();
        }
        if (pageListStr.contains("，")) {
            pageListStr = pageListStr.replace("，", ",");
        }
        if (StringUtils.isEmpty(pageListStr)) {
            throw new KDBizException(ResManager.loadKDString("自定义提取范围无效，输入不能为空。",
                    "OcrServiceImpl_77", "ai-cvp-mservice", new Object[0]));
        }
        if (pageListStr.length() > 255) {
            throw new KDBizException(ResManager.loadKDString("自定义提取范围输入内容不能超过255个字符,请按要求重新尝试。",
                    "OcrServiceImpl_78", "ai-cvp-mservice", new Object[0]));
        }
        // 只能输入数字、字母L、逗号、横杠以及空格。
        final boolean flag = CommonUtil.validStrByPattern(pageListStr, "^[,， \\-\\dLl]+$");
        if (!flag) {
            throw new KDBizException(ResManager.loadKDString("自定义提取范围输入错误，请按要求输入提取范围。",
                    "OcrServiceImpl_79", "ai-cvp-mservice", new Object[0]));
        }
        // 校验页码合法性。
        final Set<Integer> resultSet = new HashSet<>(16);
        // The helper fills resultSet. The set serves only as a non-empty check, and an empty
        // result is reported as a system error, not an input error.
        CommonUtil.validAndGetInputPages(resultSet, pageListStr);
        if (resultSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。",
                    "OcrServiceImpl_80", "ai-cvp-mservice", new Object[0]));
        }
        // 去除前后空格，统一使用英文逗号作为分隔符，并去除空格。
        pageListStr = pageListStr.trim();
        pageListStr = pageListStr.replace('，', ',');
        pageListStr = pageListStr.contains(" ") ? pageListStr.replace(" ", "") : pageListStr;
        return pageListStr;
    }

    /**
     * Validates each field row of the ffields JSON array and returns the collected messages, or an
     * empty string. A row with an empty field name throws at once and discards messages gathered
     * for earlier rows.
     */
    private String validEntryParam(Object ffields) {
        StringBuilder sb = new StringBuilder();
        List<Map> lists = JSON.parseArray(ffields.toString(), Map.class);
        for (int i = 0; i < lists.size(); i++) {
            Map<String, Object> map = lists.get(i);
            Object fextractfield = map.get("fextractfield");
            Object ffieldtype = map.get("ffieldtype");
            Object fexdescription = map.get("fexdescription");
            Object foutput = map.get("foutput");
            Object ftablename = map.get("ftablename");
            if (fextractfield == null || StringUtils.isEmpty(fextractfield.toString())) {
                throw new KDBizException(new ErrorCode("40002",
                        ResManager.loadKDString("字段名不能为空，请核实后再试。", "OcrServiceImpl_205", "ai-cvp-mservice", new Object[0])));
            }
            String extractFResult = validParamLength(fextractfield.toString(), "fextractfield", 1000, i);
            if (StringUtils.isNotEmpty(extractFResult)) {
                sb.append(extractFResult).append("\n");
            }
            if (ffieldtype != null && StringUtils.isNotEmpty(ffieldtype.toString())) {
                String ffieldResult = validParamLength(ffieldtype.toString(), "ffieldtype", 20, i);
                if (StringUtils.isNotEmpty(ffieldResult)) {
                    sb.append(ffieldResult).append("\n");
                }
                // 校验字段类型是否存在。
                QFilter qFilter = new QFilter("id", "=", ffieldtype);
                DynamicObject ftypeObj = BusinessDataServiceHelper
                        .loadSingle("cvp_field_types", "id", new QFilter[] {qFilter});
                if (ftypeObj == null) {
                    // Row numbers in this message are one-based.
                    sb.append(ResManager.loadKDString(
                            String.format("第%d行字段类型%d不存在\n", i + 1, Long.parseLong(ffieldtype.toString()))
                            , "OcrServiceImpl_212", "ai-cvp-msevice", new Object[0]));
                }
            }
            // 校验可选字段，提示描述/输出格式
            if (fexdescription != null && StringUtils.isNotEmpty(fexdescription.toString())) {
                String fexdescResult = validParamLength(fexdescription.toString(), "fexdescription", 1000, i);
                if (StringUtils.isNotEmpty(fexdescResult)) {
                    sb.append(fexdescResult).append("\n");
                }
            }
            if (foutput != null && StringUtils.isNotEmpty(foutput.toString())) {
                String foutputResult = validParamLength(foutput.toString(), "foutput", 1000, i);
                if (StringUtils.isNotEmpty(foutputResult)) {
                    sb.append(foutputResult).append("\n");
                }
            }
            // 校验表格名称
            if (ftablename != null && StringUtils.isNotEmpty(ftablename.toString())) {
                String ftableNameResult = validParamLength(ftablename.toString(), "ftablename", 50, i);
                if (StringUtils.isNotEmpty(ftableNameResult)) {
                    sb.append(ftableNameResult).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when param is empty or within len, otherwise a message. A negative i leaves out
     * the row prefix. Length counts UTF-16 chars, so "abcd" with len 3 produces a message.
     */
    private String validParamLength(String param, String key, int len, int i) {
        if (StringUtils.isNotEmpty(param) && param.length() > len) {
            String alertMsg;
            if (i >= 0) {
                alertMsg = String.format("第%d行参数%s超过系统可支持长度%d，请核实后再试。", i, key, len);
            } else {
                alertMsg = String.format("参数%s超过系统可支持长度%d，请核实后再试。", key, len);
            }
            return ResManager.loadKDString(alertMsg, "OcrServiceImpl_206", "ai-cvp-mservice", new Object[0]);
        } else {
            return null;
        }
    }

    @Override
    public String queryTieTaskResult(String taskId) {
        return IeCommonUtil.queryTask(new TieMserviceQuery(), taskId);
    }

    @Override
    public String createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber, String billId) {
        return TdaUtils.tdaCreateTaskForMservice(baseUrl, compareUrl, tdaPlanNumber, billId);
    }

    @Override
    public String queryTdaTaskResult(String taskId) {
        return IeCommonUtil.queryTask(new TdaMserviceQuery(), taskId);
    }

    /**
     * Open API entry without a callback; the task is created with source flag "O".
     */
    @Override
    public String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage
                                            , String tableOutType, String version) {
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(null, extractTable, extractImageInDoc,
                docWithSiteAndPage, tableOutType, version);
        return new ComplexExtractService().createComplexExtractTask(fileUrl, reqVO, null, "O");
    }

    @Override
    public String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage
            , String tableOutType, boolean quicklyParse, String version) {
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(null, extractTable, extractImageInDoc,
                docWithSiteAndPage, tableOutType, version);
        // quicklyParse is set after construction because the constructor takes no such argument.
        reqVO.setQuicklyParse(quicklyParse);
        return new ComplexExtractService().createComplexExtractTask(fileUrl, reqVO, null, "O");
    }

    /**
     * 复杂版面非结构化文档抽取。创建任务并返回任务编号。
     *
     * @param bizTaskId 业务端任务编码。
     * @param fileUrl 非结构化文档地址。
     * @param extractTable 是否提取表格数据。
     * @param extractImageInDoc 是否提取图片数据。
     * @param bizCallBackInfo 回调信息。
     * @return 任务编码。
     */
    @Deprecated
    @Override
    public String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, Map<String, String> bizCallBackInfo) {
        // The table output is fixed to JSON, site and page output is off, and the task is created
        // with source flag "N".
        ComplexCustomReqVO reqVO = new ComplexCustomReqVO(null, extractTable, extractImageInDoc,
                false, TableOutputTypeEnum.JSON.getType());
        return new ComplexExtractService().createComplexExtractTask(fileUrl, reqVO, null, "N");
    }
}
