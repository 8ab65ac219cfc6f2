/*
 * Declares the recognition entry points, nearly all returning String: template recognition of
 * image data or a file URL, license checks, information extraction plans and tasks, document
 * comparison tasks, complex document extraction and tamper detection. Task-based features pair a
 * create call with a query call that takes a taskId, such as createTdaTask with queryTdaTaskResult
 * and createTamperDetectTask with queryTamperDetectResult.
 */
package kd.ai.cvp.mservice;

import java.util.List;
import java.util.Map;
import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;

/**
 * Recognition services: template recognition, information extraction, document comparison,
 * complex document extraction and tamper detection.
 */
public interface OcrService {

    String distinguishOcrImage(String businessObject, String templateNumber, String imageData);

    String distinguishOcrByUrl(String businessObject, String templateNumber, String fileUrl);

    /**
     * Same as the three-argument form, plus a DistingushFileTypeEnum argument.
     */
    String distinguishOcrImage(String businessObject, String templateNumber, String imageData, DistingushFileTypeEnum distingushFileTypeEnum);

    String distinguishOcrImageWithParam(String businessObject, String templateNumber, String imageData, Map<String, String> bizParam);

    @Deprecated
    boolean checkCVPLicense();

    boolean checkCVPLicense8(String[] groupNumbers, String[] templateNumbers);

    boolean useCloudServiceProvider();

    String extractVariablesSite(String wordJsonStr);

    String getAllTieFields(String planNumber);

    String getContractRedClauseAlter(String url, String terms);

    /**
     * The OpenAPI form takes only the file, page list and plan; createTieTask adds the business
     * object and bill id, and createTieTaskV2 takes plan info and callback maps instead of those
     * two.
     */
    String createTieTask4OpenAPI(String fileUrl, String pageListStr, String planNumber);

    String createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId);

    String createTieTaskV2(String url, String pageListStr, String planNumber, Map<String, Object> planInfo, Map<String, String> callback);

    String queryTieTaskResult(String taskId);

    String createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber, String billId);

    String queryTdaTaskResult(String taskId);

    String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage,
                                       String tableOutType, String version);

    /**
     * Differs from the overload above only by the quicklyParse flag.
     */
    String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage,
                                       String tableOutType, boolean quicklyParse, String version);

    /**
     * Both deprecated forms pass extraction options as separate arguments; the non-deprecated form
     * takes them in the bizParam map, together with the same bizCallBackInfo map.
     */
    @Deprecated
    String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, Map<String, String> bizCallBackInfo);

    @Deprecated
    String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc, String tableOutType,
                             Map<String, String> bizCallBackInfo);

    String complexDocExtract(Map<String, Object> bizParam, Map<String, String> bizCallBackInfo);

    String createSimpleComplexDocExtract(List<String> urls);

    String querySimpleComplexDocExtractBatch(List<Long> taskIds);

    String queryComplexDocExtractInfo(String taskId);

    /**
     * Takes the same list of answer maps as OcrClassifierService.llmResponseHandlerForCls.
     */
    void llmStreamResponseHandler(List<Map<String, String>> data);

    String createIeMouldPlan(Map<String, Object> planInfo);

    String deleteIeMouldPlan(String planNumber);

    String queryIePlanExtractWay();

    String queryIePlanModelList(String extractWay);

    String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType);

    String ocrImage(String businessObject, String templateNumber, String imageData, String invokeType, Map<String, String> bizParam);

    AlgoResultData valiadCustomTemplate(String templateNumber, String traceId);

    /**
     * Same parameters as OcrClassifierService.setApiInfo, except that the result is an
     * AlgoResultData instead of a CvpMServiceResult.
     */
    void setApiInfo(String businessObject, String templateNumber, AlgoResultData resultData, String invokeType, long callTime);

    String createTamperDetectTask(String fileUrl, String scene);

    String queryTamperDetectResult(String taskId);
}
