package kd.ai.cvp.entity.ie;

/**
 * Size of one page of an extracted document.
 */
public class ComplexPageInfo {
    private int pageNum;
    private int width;
    private int height;

    public int getPageNum() { return pageNum; }
    public void setPageNum(int pageNum) { this.pageNum = pageNum; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}
