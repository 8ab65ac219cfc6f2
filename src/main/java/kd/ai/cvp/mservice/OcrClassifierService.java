/*
 * Declares the classifier entry points: classifying one file by classifier id, creating and
 * querying classification tasks over file URLs, updating and deleting classifiers from JSON
 * parameters, and receiving the LLM response and complex extraction callbacks.
 */
package kd.ai.cvp.mservice;

import java.util.List;
import java.util.Map;
import kd.ai.cvp.entity.rpc.CvpMServiceResult;

/**
 * Combined classifier: single file classification, classification tasks and classifier upkeep.
 */
public interface OcrClassifierService {

    String singleClassify(String businessObject, long classifierId, String fileName, String fileType, long fileSize, String filePath, String storageType);

    void setApiInfo(String businessObject, String templateNumber, CvpMServiceResult resultData, String invokeType, long callTime);

    String classifyFilesForOpenApi(String classifierNumber, List<String> fileUrls);

    /**
     * Same task creation as the overload below, plus a callFrom argument.
     */
    String createClassifyFilesTask(String classifierNumber, String businessObject, String billId, String callFrom, List<String> fileUrls);

    String createClassifyFilesTask(String classifierNumber, String businessObject, String billId, List<String> fileUrls);

    String updateClassifierInfos(String paramsJson);

    String updateClassifierInfoLlms(String paramsJson);

    String deleteClassifierInfos(String numberList);

    Map<String, Object> queryClassifyResult(String taskId);

    /**
     * Takes the same list of answer maps that ComplexCallBackService.callback handles.
     */
    void llmResponseHandlerForCls(List<Map<String, String>> data);

    void complexTieCallBack(String callbackStr);
}
