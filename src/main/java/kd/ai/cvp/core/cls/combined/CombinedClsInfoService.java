package kd.ai.cvp.core.cls.combined;

import java.util.List;
import kd.ai.cvp.entity.classifier.CombinedClsInfo;
import kd.ai.cvp.entity.classifier.CombinedClsInfoVO;

/**
 * Maintains combined classifiers: create or update, set their LLMs, delete by number.
 */
public class CombinedClsInfoService {
    public static List<CombinedClsInfoVO> createOrUpdateClsInfos(List<CombinedClsInfo> infos) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static List<CombinedClsInfoVO> updateClsInfoLlmNumbers(List<CombinedClsInfo> infos) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int deleteClsInfos(List<String> numbers) {
        throw new UnsupportedOperationException("issue 7");
    }
}
