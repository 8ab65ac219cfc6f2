/*
 * Bean for one page's number and float width and height; a page never filled reads as page 0 with
 * size 0 by 0.
 */
package kd.ai.cvp.entity.ie;

/**
 * Size of one page of an extracted document.
 */
public class ComplexPageInfo {
    private int pageNum;
    private float width;
    private float height;

    public int getPageNum() { return pageNum; }
    public void setPageNum(int pageNum) { this.pageNum = pageNum; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
}
