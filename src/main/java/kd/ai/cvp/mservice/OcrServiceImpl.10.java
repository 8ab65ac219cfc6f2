package kd.ai.cvp.mservice;

import java.util.Date;
import kd.ai.cvp.core.tamper.TamperDetectService;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OcrServiceImpl implements OcrService {
    private final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    /**
     * 记录苍穹-API 调用信息
     *
     * @param businessObject 业务对象ID
     * @param templateNumber 识别模板编号
     * @param resultData     苍穹-API 返回数据
     * @param invokeType     调用状态
     * @param callTime       调用时间
     */
    @Override
    public void setApiInfo(String businessObject, String templateNumber, AlgoResultData resultData, String invokeType, long callTime) {
        logger.info(String.format("模版：%s  ,记录苍穹-API 调用信息", templateNumber));
        RequestContext rc = RequestContext.get();
        DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        String businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", resultData.getErrorCode());
        apiInfo.set("traceid", rc.getTraceId());
        // When no template matches the number, the record is still saved, with template id 0 and
        // an empty template name.
        apiInfo.set("templateid", template != null ? template.getPkValue() : 0);
        apiInfo.set("templatename", template != null ? template.getString("name") : "");
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        // The user id is stored as text, so the numeric id goes through String.valueOf.
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", invokeType);
        // Each call writes exactly one new invoke-info row, so repeated calls for the same
        // template and object are all kept.
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }

    /**
     * 图片篡改检测-创建任务
     *
     * @param fileUrl 文件的链接地址
     * @param scene   检测场景，默认：auto
     * @return 任务创建结果
     */
    @Override
    public String createTamperDetectTask(String fileUrl, String scene) {
        logger.info("图片篡改检测-创建任务, fileUrl:{}, scene:{}", fileUrl, scene);
        // Both null and empty scene fall back to "auto", so the detection service always gets a
        // scene value.
        if (StringUtils.isEmpty(scene)) {
            scene = "auto";
        }
        // A new detection service instance is built on every call; no instance is shared between
        // requests.
        TamperDetectService tamperDetectService = new TamperDetectService();
        return tamperDetectService.createTask(fileUrl, scene);
    }

    /**
     * 图片篡改检测-查询结果
     *
     * @param taskId 任务编号
     * @return 检测结果
     */
    @Override
    public String queryTamperDetectResult(String taskId) {
        logger.info("图片篡改检测-查询结果, taskId:{}", taskId);
        TamperDetectService tamperDetectService = new TamperDetectService();
        return tamperDetectService.queryResult(taskId);
    }
}
