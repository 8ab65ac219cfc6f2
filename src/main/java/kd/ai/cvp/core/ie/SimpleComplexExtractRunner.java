package kd.ai.cvp.core.ie;

import java.util.Map;
import kd.ai.cvp.common.Enum.CosmicFileTypeEnum;

/**
 * Background run of simple complex document extraction over files whose tasks are already saved.
 */
public class SimpleComplexExtractRunner implements Runnable {
    private final Map<String, String> sucMaps;
    private final Map<String, Long> ids;
    private final CosmicFileTypeEnum fileType;

    public SimpleComplexExtractRunner(Map<String, String> sucMaps, Map<String, Long> ids, CosmicFileTypeEnum fileType) {
        this.sucMaps = sucMaps;
        this.ids = ids;
        this.fileType = fileType;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("issue 6");
    }
}
