package kd.ai.cvp.entity.ie;

/**
 * A contract term to look for in the red clause comparison.
 */
public class RedClauseExtractVO {
    private String content;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
