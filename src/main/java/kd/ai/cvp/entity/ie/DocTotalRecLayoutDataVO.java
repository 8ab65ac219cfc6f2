package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * One layout block of an extracted document: a paragraph (text) or a table (rows of cell texts;
 * text holds the table as rendered for output), with its page number and, for pdf, its site
 * (x0, y0, x1, y1 on the page).
 */
public class DocTotalRecLayoutDataVO {
    private String type;
    private String text;
    private Integer pageNum;
    private List<Float> site;
    private List<List<String>> rows;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Integer getPageNum() { return pageNum; }
    public void setPageNum(Integer pageNum) { this.pageNum = pageNum; }
    public List<Float> getSite() { return site; }
    public void setSite(List<Float> site) { this.site = site; }
    public List<List<String>> getRows() { return rows; }
    public void setRows(List<List<String>> rows) { this.rows = rows; }
}
