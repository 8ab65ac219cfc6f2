package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * One layout block of an extracted document: a paragraph (text) or a table (rows of cell texts),
 * with its page number.
 */
public class DocTotalRecLayoutDataVO {
    private String type;
    private String text;
    private int pageNum;
    private List<List<String>> rows;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getPageNum() { return pageNum; }
    public void setPageNum(int pageNum) { this.pageNum = pageNum; }
    public List<List<String>> getRows() { return rows; }
    public void setRows(List<List<String>> rows) { this.rows = rows; }
}
