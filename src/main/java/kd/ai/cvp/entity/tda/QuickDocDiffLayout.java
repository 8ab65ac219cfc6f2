package kd.ai.cvp.entity.tda;

import java.util.List;

/**
 * Paragraph layouts of the two documents of a quick comparison.
 */
public class QuickDocDiffLayout {
    private List<?> baseLayouts;
    private List<?> compareLayouts;

    public List<?> getBaseLayouts() { return baseLayouts; }
    public void setBaseLayouts(List<?> baseLayouts) { this.baseLayouts = baseLayouts; }
    public List<?> getCompareLayouts() { return compareLayouts; }
    public void setCompareLayouts(List<?> compareLayouts) { this.compareLayouts = compareLayouts; }
}
