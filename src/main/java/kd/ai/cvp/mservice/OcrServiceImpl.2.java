package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.RedClauseExtractVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OcrServiceImpl implements OcrService {

    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);
    /**
     * The message is loaded once when the class is initialised.
     */
    private static final String SYSTEM_ERROR_ALERT_MESSAGE = ResManager.loadKDString("请求失败，请联系管理员处理。", "OcrServiceImpl_004", "ai-cvp-mservice", new Object[0]);

    @Override
    public String getContractRedClauseAlter(String url, String terms) {
        AlgoResultData resultData = null;
        String requestId = UUID.randomUUID().toString();
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.FILEDIFFERENCE;
        boolean success = false;
        long startTime = System.currentTimeMillis();
        try {
            validParamForRedClause(url, terms);
            String tempPath = CvpFileServiceUtils.attFile2TempFile(url);
            CommonUtil.validFileTypeByCommonCache(tempPath, "docx");
            // 校验输入的条款内容
            List<RedClauseExtractVO> redClauseExtractVOS = JSON.parseArray(terms, RedClauseExtractVO.class);
            if (redClauseExtractVOS.isEmpty()) {
                throw new KDBizException(OcrCommon.ResCode.get_param_error());
            }
            // 去除条款中的多余换行和空格
            clearBlank(redClauseExtractVOS);
            logger.info("输入路径：{}", url);
            url = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
            // The suffix comes from the resolved real path, not from the temp file. With no dot,
            // lastIndexOf gives -1 and the whole path becomes the suffix.
            String suffixStr = url.substring(url.lastIndexOf(".") + 1);
            String docContent = getWordContent(tempPath, suffixStr);
            if (StringUtils.isNotEmpty(docContent)) {
                // Spaces are stripped here just as clearBlank strips them from the clauses, so
                // both sides are compared without spaces. Newlines are removed only from the
                // clauses.
                docContent = docContent.replace(" ", "");
            }
            boolean licenseCheckFlag = LicenseUtils.checkLicense(1, "AI_CVP_DIF", sourceTypeEnum.name(), requestId);
            if (!licenseCheckFlag) {
                throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "OcrServiceImpl_76", "ai-cvp-mservice", new Object[0]));
            }

            // 请求算法，获取识别结果
            resultData = getResultByAlgoAPI(docContent, redClauseExtractVOS, requestId);

            // The success flag decides how the finally block settles the call count. Any exception
            // leaves it false.
            success = (resultData != null && resultData.getErrorCode() == 0);
        } catch (KDBizException ke) {
            logger.error("业务异常,请查看日志。", ke);
            String message = ke.getMessage();
            ErrorCode errorCode = ke.getErrorCode();
            // A missing or blank error code maps to 40000. Otherwise the code string must be
            // numeric.
            resultData = new AlgoResultData(requestId, (errorCode == null || StringUtils.isEmpty(errorCode.getCode())) ? 40000 : Integer.parseInt(errorCode.getCode()), message, null);
        } catch (Exception e) {
            logger.error("未知异常，请检查日志。", e);
            String message = ResManager.loadKDString(String.format("requestId：%s 识别异常，%s ，", requestId, e.getMessage()), "OcrServiceImp_004", "ai-cvp-mservice", new Object[0]);
            resultData = new AlgoResultData(requestId, 40000, message, null);
        } finally {
            //保底机制
            LicenseUtils.ensureCallNumToAlgo(success, "AI_CVP_DIF", requestId, sourceTypeEnum);
        }
        //保存调用日志
        OcrControlUtils.saveApiInfo("E", resultData != null ? resultData.getErrorCode() : 40000, 0, ResManager.loadKDString("红线条款比对", "OcrServiceImpl_200", "ai-cvp-mservice", new Object[0]), System.currentTimeMillis() - startTime, RequestContext.get(), "cvp_template", "");
        // resultData is still null only when the algorithm call returned null without throwing.
        if (resultData == null) {
            resultData = new AlgoResultData();
            resultData.setRequestId(requestId);
            resultData.setErrorCode(40000);
            resultData.setData(null);
            resultData.setDescription(SYSTEM_ERROR_ALERT_MESSAGE);
        }
        return SerializationUtils.toJsonString(resultData);
    }


    /**
     * Changes the content of each clause in place. Null or empty contents are left untouched.
     */
    private void clearBlank(List<RedClauseExtractVO> redClauseExtractVOS) {
        if (redClauseExtractVOS == null || redClauseExtractVOS.isEmpty()) {
            return;
        }
        redClauseExtractVOS.forEach(vo -> {
            String content = vo.getContent();
            if (StringUtils.isNotEmpty(content)) {
                content = content.replace(" ", "").replace("\n", "");
                vo.setContent(content);
            }
        });
    }

    //创建识别任务（OpenAPI用的）
    @Override
    public String createTieTask4OpenAPI(String fileUrl, String pageListStr, String planNumber) {
        // OpenAPI tasks are always bound to cvp_template with bill id 1.
        return IeUtils.ieStartTaskForMservice(fileUrl, pageListStr, planNumber, "cvp_template", "1", "I");
    }

    //创建识别任务
    @Override
    public String createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId) {
        return IeUtils.ieStartTaskForMservice(url, pageListStr, planNumber, businessObj, billId, "H");
    }

    //创建识别任务 支持自定义识别方案
    @Override
    public String createTieTaskV2(String url, String pageListStr, String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        AlgoResultData algoResultData = new AlgoResultData();
        String traceId = RequestContext.get().getTraceId();
        try {
            // The license check, the parameter checks and the plan save all finish before the task
            // starts. A failure in any of them means no task is created.
            createMouldPlan(planNumber, planInfo, callback);
            // 支持方案不传入编码
            if (StringUtils.isEmpty(planNumber)) {
                // With no planNumber, planInfo must carry fnumber. If it is null, the
                // NullPointerException falls to the generic handler and becomes a 40000 reply.
                planNumber = planInfo.get("fnumber").toString();
            }
            return IeUtils.ieStartTaskWitchCallBack(url, pageListStr, planNumber, "cvp_template", "1", "H", callback, false);
        } catch (KDBizException ke) {
            logger.error("业务异常", ke);
            String customErrorMsg = ke.getMessage();
            // Every business error is reported as 42000. The original code is only logged.
            int bizCode = 42000;
            ErrorCode errorCode = ke.getErrorCode();
            // 自定义报错信息处理
            if (errorCode != null) {
                String code = errorCode.getCode();
                logger.error("biz error code :{}", code);
                String message = errorCode.getMessage();
                // The ErrorCode message takes precedence over the exception message when it is
                // non-empty.
                if (StringUtils.isNotEmpty(message)) {
                    customErrorMsg = message;
                }
            }
            algoResultData.setErrorCode(bizCode);
            algoResultData.setDescription(customErrorMsg);
            // On errors the trace id is returned as the request id.
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Exception e) {
            logger.error("未知异常", e);
            String message = e.getMessage();
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isEmpty(message) ? ResManager.loadKDString("未知异常，请联系管理员处理。", "IeUtils_003", "ai-cvp-common", new Object[0]) : message);
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }
    }

    //创建识别方案
    private void createMouldPlan(String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        if (!LicenseUtils.checkHasGroupLicenseD(new String[]{"AI_CVP_EXT"})) {
            throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "OcrServiceImpl_76", "ai-cvp-mservice", new Object[0]));
        }
        //校验参数
        this.validBizParam(planNumber, planInfo, callback);

        //创建自定义识别方案
        savePlanInfo(planInfo);
    }

    /**
     * Creates the plan, or overwrites it when one with the same number exists, together with its
     * LLM field entries grouped into tables. The whole plan is saved in a single call at the end.
     */
    private void savePlanInfo(Map<String, Object> planInfo) {

        // With no planInfo, nothing is saved and the task runs with the existing plan of that
        // number.
        if (planInfo == null || planInfo.isEmpty()) {
            return;
        }
        String planNumber = planInfo.get("fnumber").toString();
        // A non-zero id means an existing plan whose field entries have just been deleted. Loading
        // it again gives an empty entry list, and the fields added below replace the old ones.
        long planPkId = doDeleteOldData(planNumber);
        Object fbusinessconfig = planInfo.get("fbusinessconfig");
        Object fcommonextract = planInfo.get("fcommonextract");
        Object fusellmextract = planInfo.get("fusellmextract");
        Object fextractcontracttitle = planInfo.get("fextractcontracttitle");
        Object fsplitcombinebyllm = planInfo.get("fsplitcombinebyllm");
        Object fneedsite = planInfo.get("fneedsite");

        Object fdescription = planInfo.get("fdescription");
        Object fdocdescrip = planInfo.get("fdocdescrip");
        Object fname = planInfo.get("fname");
        Object fnumber = planInfo.get("fnumber");
        Object ffields = planInfo.get("ffields");
        Object fextract_way = planInfo.get("fextract_way");
        Object fmulti_model = planInfo.get("fmulti_model");
        Object fdoc_extract_model = planInfo.get("fdoc_extract_model");
        Object fllm = planInfo.get("fllm");
        Object fextractpages = planInfo.get("fextractpages");
        Object reserveTokens = planInfo.get("reserve_tokens");

        if (fbusinessconfig != null && StringUtils.isNotEmpty(fbusinessconfig.toString())) {
            String bizConfig = fbusinessconfig.toString();
            // Config B always forces LLM extraction on and common extraction off, whatever the
            // caller sent.
            if ("B".equals(bizConfig)) {
                fusellmextract = "true";
                fcommonextract = "false";
            }
        }
        //保存方案
        DynamicObject iePlan = null;
        // 支持自定义方案也可更新原方案信息。
        if (planPkId == 0) {
            // 新增方案
            iePlan = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
            iePlan.set("id", DB.genLongId("cvp_ie_mouldplan"));
        } else {
            // 修改方案
            iePlan = BusinessDataServiceHelper.loadSingle(planPkId, "cvp_ie_mouldplan");
        }
        iePlan.set("number", fnumber);
        iePlan.set("name", fname);
        iePlan.set("description", fdescription);
        iePlan.set("businessconfig", fbusinessconfig);
        iePlan.set("commonextract", fcommonextract);
        iePlan.set("usellmextract", fusellmextract);
        // Only config A keeps the title and split flags, and only when LLM extraction is on. A
        // missing value keeps the stored one or defaults to false.
        if ("A".equals(fbusinessconfig)) {
            if (fusellmextract != null && Boolean.parseBoolean(fusellmextract.toString())) {
                if (fextractcontracttitle != null) {
                    iePlan.set("extractcontracttitle", fextractcontracttitle);
                } else if (iePlan.get("extractcontracttitle") == null) {
                    iePlan.set("extractcontracttitle", false);
                }
                if (fsplitcombinebyllm != null) {
                    iePlan.set("splitcombinebyllm", fsplitcombinebyllm);
                } else if (iePlan.get("splitcombinebyllm") == null) {
                    iePlan.set("splitcombinebyllm", false);
                }
            }
        } else {
            iePlan.set("extractcontracttitle", false);
            iePlan.set("splitcombinebyllm", false);
        }
        iePlan.set("docdescrip", fdocdescrip);
        // Every save marks the plan with status C and enabled, including plans that are being
        // updated.
        iePlan.set("status", "C");
        iePlan.set("enable", "1");
        iePlan.set("extractpages", fextractpages);
        //needsite 未传入且无原值时默认关闭
        if (fneedsite != null) {
            iePlan.set("needsite", fneedsite);
        } else if (iePlan.get("needsite") == null) {
            iePlan.set("needsite", false);
        }
        //提取方式只接受 llm_extract 或 multi_model_extract，否则保留原值或取默认
        String dbExtractWay = iePlan.getString("extract_way");
        String dbMultiModel = iePlan.getString("multi_model");
        String dbDocExtractModel = iePlan.getString("doc_extract_model");
        String dbLlm = iePlan.getString("llm");
        if (fextract_way != null && "llm_extract,multi_model_extract".contains(fextract_way.toString())) {
            iePlan.set("extract_way", fextract_way);
        } else if (StringUtils.isEmpty(dbExtractWay)) {
            //已经有值就以它为准，否则赋值
            fextract_way = "llm_extract";
            iePlan.set("extract_way", fextract_way);
        }
        // This branch tests the incoming value, not the stored one. If the incoming way was
        // rejected and a stored way already exists, neither branch runs and the stored models are
        // kept.
        if ("multi_model_extract".equals(fextract_way)) {
            if (fmulti_model != null) {
                iePlan.set("multi_model", fmulti_model);
            } else if (StringUtils.isEmpty(dbMultiModel)) {
                iePlan.set("multi_model", "kingdee_multi_llm");
            }
        } else if ("llm_extract".equals(fextract_way)) {
            if (fdoc_extract_model != null && "kingdee_fileextract_v1,kingdee_fileextract_v2".contains(fdoc_extract_model.toString())) {
                iePlan.set("doc_extract_model", fdoc_extract_model);
            } else if (StringUtils.isEmpty(dbDocExtractModel)) {
                iePlan.set("doc_extract_model", "kingdee_fileextract_v1");
            }
            //传入 fllm 时使用其配置，否则使用 fmulti_model 参数
            //两者都未传入时保留原值或取默认
            if (fllm != null || fmulti_model != null) {
                // An empty fllm string counts as absent, so fmulti_model is used instead, and it
                // may itself be null.
                iePlan.set("llm", (fllm == null || "".equals(fllm)) ? fmulti_model : fllm);
            } else if (StringUtils.isEmpty(dbLlm)) {
                iePlan.set("llm", "DOUBAO_PRO");
            }
        }
        //非系统方案
        iePlan.set("issys", false);
        //预留 token 数，未传入时默认 4096
        iePlan.set("reserve_tokens", (reserveTokens != null) ? Integer.parseInt(reserveTokens.toString()) : 4096);
        DynamicObjectCollection llmentryentity = iePlan.getDynamicObjectCollection("llmentryentity");
        if (ffields != null) {
            //解析字段列表
            List<Map> maps = JSON.parseArray(ffields.toString(), Map.class);
            Map<String, List<Map<String, Object>>> groupMap = genMapByGroup(maps);
            // genMapByGroup always adds the common group, even when it is empty, so more than 6
            // groups means more than 5 named tables.
            if (groupMap.size() > 6) {
                //提供5个表格和一个通用字段列表
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统暂只支持5个表格和一个通用字段列表，请按要求填写。", "OcrServiceImpl_211", "ai-cvp-mservice", new Object[0])));
            }
            // tabIndex counts only named table groups and names them t1, t2 and so on. totalIndex
            // numbers every field across all groups and becomes seq. The extract numbers restart
            // in each group. Example: two tables of 2 fields each, then 3 common fields, give seq
            // 1 to 7 with tf1, tf2 in t1, tf1, tf2 in t2, and cf1 to cf3 in common.
            int tabIndex = 1;
            int totalIndex = 1;
            for (Map.Entry<String, List<Map<String, Object>>> groupEntry : groupMap.entrySet()) {
                //表格组名
                String key = groupEntry.getKey();
                String tabName = "";
                String tabNum = "";
                if (!StringUtils.equals("common", key)) {
                    tabName = String.format("表格 %d 字段", tabIndex);
                    tabNum = String.format("t%s", tabIndex);
                    tabIndex++;
                }
                List<Map<String, Object>> value = groupEntry.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }
                //从 1开始数字
                String extractNum = "";
                if (StringUtils.isNotEmpty(tabName)) {
                    extractNum = "tf%d";
                } else {
                    extractNum = "cf%d";
                }
                for (int i = 0; i < value.size(); i++) {
                    Map<String, Object> map = value.get(i);
                    Object fextractfield = map.get("fextractfield");
                    Object ffieldtype = map.get("ffieldtype");
                    Object fexdescription = map.get("fexdescription");
                    Object foutput = map.get("foutput");
                    Object fseq = totalIndex;
                    totalIndex++;
                    DynamicObject llmObj = llmentryentity.addNew();
                    llmObj.set("llmextractfield", fextractfield);
                    // A blank field type falls back to a fixed type id, because Long.parseLong
                    // would throw on a blank value.
                    if (ffieldtype == null || StringUtils.isEmpty(ffieldtype.toString())) {
                        ffieldtype = "1517513264819398656";
                    }
                    llmObj.set("llmfieldtype", Long.parseLong(ffieldtype.toString()));
                    if (fexdescription != null && StringUtils.isNotEmpty(fexdescription.toString())) {
                        llmObj.set("llmexdescription", fexdescription.toString());
                    }
                    if (foutput != null && StringUtils.isNotEmpty(foutput.toString())) {
                        llmObj.set("llmoutput", foutput.toString());
                    }
                    llmObj.set("seq", fseq);
                    if (StringUtils.isNotEmpty(tabName)) {
                        llmObj.set("llmtabname", tabName);
                        llmObj.set("llmtabnum", tabNum);
                    }
                    llmObj.set("llmextractnum", String.format(extractNum, i + 1));
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{iePlan});
    }

    /**
     * Finds a plan with this number created after the cutoff and deletes its field entries.
     * Returns the plan id, or 0 when there is no such plan.
     */
    private long doDeleteOldData(String planNumber) {
        QFilter qFilter = new QFilter("number", "=", planNumber);
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            date = sdf.parse("2022-09-25");
        } catch (ParseException e) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrServiceImpl_212", "ai-cvp-mservice", new Object[0])));
        }
        QFilter timeFilter = null;
        if (date != null) {
            timeFilter = new QFilter("createtime", ">", date);
        }
        // Only plans created after the fixed cutoff date are found. An older plan with the same
        // number is left alone, and a new plan is created next to it.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,llmentryentity", new QFilter[]{qFilter, timeFilter});
        if (planObj != null) {
            logger.warn("删除旧版本方案，方案编码：{}", planNumber);
            DynamicObjectCollection entry = planObj.getDynamicObjectCollection("llmentryentity");
            DeleteServiceHelper.delete(entry.getDynamicObjectType(), entry.stream().map(DataEntityBase::getPkValue).toArray());
            return Long.parseLong(planObj.getPkValue().toString());
        }
        return 0;
    }


    /**
     * Groups fields by ftablename and keeps the first-seen order of the tables. Fields without a
     * table name are collected under common, which is placed last.
     */
    private Map<String, List<Map<String, Object>>> genMapByGroup(List<Map> maps) {
        if (maps == null || maps.isEmpty()) {
            // Empty input returns a map without the common key, so the caller adds no entries.
            return new HashMap<>();
        }
        Map<String, List<Map<String, Object>>> resultMap = new LinkedHashMap<>();
        List<Map<String, Object>> commonList = new ArrayList<>();
        for (int i = 0; i < maps.size(); i++) {
            Map map = maps.get(i);
            Object llmtabname = map.get("ftablename");
            if (llmtabname == null || StringUtils.isEmpty(llmtabname.toString())) {
                //追加到common中
                commonList.add(map);
            } else {
                List<Map<String, Object>> tabs = resultMap.get(llmtabname.toString());
                if (tabs == null || tabs.isEmpty()) {
                    //新增
                    tabs = new ArrayList<>();
                    tabs.add(map);
                    resultMap.put(llmtabname.toString(), tabs);
                } else {
                    //追加
                    tabs.add(map);
                }
            }
        }
        //最后将 commonList 放入结果
        resultMap.put("common", commonList);
        return resultMap;
    }


    //校验入参
    private void validBizParam(String planNumber, Map<String, Object> planInfo, Map<String, String> callback) {
        //校验识别方案的参数
        if (planInfo != null) {
            this.doValidPlanInfo(planNumber, planInfo);
        }
        //校验回调参数
        if (callback != null) {
            String str = JSON.toJSONString(callback);
            // The limit applies to the serialized JSON length, not to the number of entries.
            if (str.length() > 2000) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("回调参数超过字段长度2000，请核实后再试。", "OcrServiceImpl_203", "ai-cvp-mservice", new Object[0])));
            }
            String bizCloudId = callback.get("bizCloudId");
            String bizAppId = callback.get("bizAppId");
            String bizCallBackService = callback.get("bizCallBackService");
            String bizCallBackMethod = callback.get("bizCallBackMethod");
            // An incomplete callback is only logged and never rejected.
            if (StringUtils.isEmpty(bizCloudId) ||
                    StringUtils.isEmpty(bizAppId) ||
                    StringUtils.isEmpty(bizCallBackService) ||
                    StringUtils.isEmpty(bizCallBackMethod)) {
                logger.info("回调信息不完整，不进行回调。");
                callback = null;
            }
        }
    }

}
