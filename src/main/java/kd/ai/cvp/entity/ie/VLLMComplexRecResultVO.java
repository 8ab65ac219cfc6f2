package kd.ai.cvp.entity.ie;

/**
 * Result of the v2 (vision model) extraction for one page: its size and its content as markdown.
 */
public class VLLMComplexRecResultVO {
    private int pageNum;
    private float width;
    private float height;
    private String content;

    public int getPageNum() { return pageNum; }
    public void setPageNum(int pageNum) { this.pageNum = pageNum; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
