/*
 * Classifies one file with a combined classifier by calling the algorithm service's classify
 * endpoint. operate loads the classifier and sends the file's name, type and base64 content
 * together with the classifier's template numbers. It maps the answer onto a
 * ClsMServiceSingleData. An enum with a single constant serves as the shared instance, and it
 * keeps no per-call state.
 */
package kd.ai.cvp.core.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.stream.Collectors;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Classifies one file with a combined classifier and returns the matched template.
 */
public enum ClassifierOperateMService {
    instance;

    private static final Log logger = LogFactory.getLog(ClassifierOperateMService.class);

    /** 将文件与组合识别器的模板编码发给算法服务，返回匹配的模板编码或算法的错误码与描述 */
    public ClsMServiceSingleData operate(ClsTargetFile targetFile, long classifierId) {
        DynamicObject classifier = BusinessDataServiceHelper.loadSingle(classifierId, "cvp_cls_info");
        if (classifier == null) {
            // A deleted or unknown classifier id fails with 40002 before the file is read.
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("组合识别器不存在，请检查是否被删除。", "ClassifierOperateMService_1", "ai-cvp-mservice", new Object[0])));
        }
        JSONObject req = new JSONObject();
        req.put("fileName", targetFile.getFileName());
        req.put("fileType", targetFile.getFileType());
        // Template numbers come from the classifier's template entry rows, in their stored order.
        req.put("templateNumbers", classifier.getDynamicObjectCollection("templateentry").stream()
                .map(row -> row.getString("template.number")).collect(Collectors.toList()));
        try (InputStream in = CvpFileServiceUtils.getFileIn(targetFile.getStorageType(), targetFile.getFilePath())) {
            // Reads the whole file from the storage named by the target file and sends it inline
            // as base64.
            req.put("imageBase64", Base64.getEncoder().encodeToString(in.readAllBytes()));
            // The target file id goes in as the post's trace id argument; from
            // ClassifierTaskService this is the entry row id.
            String resp = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/ieservice/cls_service/classify",
                    new StringEntity(req.toJSONString(), ContentType.APPLICATION_JSON), targetFile.getId());
            logger.info("组合识别器分类结果：{}", resp);
            AlgoResultData result = JSON.parseObject(resp, AlgoResultData.class);
            ClsMServiceSingleData data = new ClsMServiceSingleData();
            data.setFileId(targetFile.getId());
            data.setFileName(targetFile.getFileName());
            // On error code 0 the error code field stays null, which ClassifierTaskService reads
            // as success.
            if (result.getErrorCode() == 0) {
                data.setStatus("success");
                // Round-trips data through JSON so that templateNumber can be read whatever object
                // type data was parsed into.
                data.setTemplateNumber(JSON.parseObject(JSON.toJSONString(result.getData())).getString("templateNumber"));
            } else {
                data.setStatus("error");
                data.setErrorCode(String.valueOf(result.getErrorCode()));
                data.setProgress(result.getDescription());
            }
            return data;
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers see them as runtime exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
