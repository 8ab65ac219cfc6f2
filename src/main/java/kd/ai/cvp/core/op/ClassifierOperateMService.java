package kd.ai.cvp.core.op;

import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;

/**
 * Classifies one file with a combined classifier and returns the matched template.
 */
public enum ClassifierOperateMService {
    instance;

    public ClsMServiceSingleData operate(ClsTargetFile targetFile, long classifierId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
