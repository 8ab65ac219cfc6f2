package kd.ai.cvp.core.ie;

import java.util.Map;
import kd.ai.cvp.entity.ie.ComplexCustomReqVO;

/**
 * Creates complex document extraction tasks for a file and returns the task id.
 */
public class ComplexExtractService {
    public String createComplexExtractTask(String fileUrl, ComplexCustomReqVO reqVO, Map<String, String> bizCallBackInfo,
            String flag) {
        throw new UnsupportedOperationException("issue 6");
    }
}
