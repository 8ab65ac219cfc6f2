/*
 * Describes one page image produced from a document, with its id, storage path, pixel width and
 * height, page number and a preview path, as a plain bean.
 */
package kd.ai.cvp.entity.tda.algoCompare;

/**
 * A page image converted from a document, with its size, page number and preview path.
 */
public class ConversionAlgoInfo {
    private Long imageId;
    private String imagePath;
    /**
     * These are boxed Integers and a Long, so any of them may be null when a value is unknown, and
     * callers that unbox them must check first.
     */
    private Integer imageWidth;
    private Integer imageHeight;
    private Integer pageNum;
    private String previewPath;

    public ConversionAlgoInfo() {
    }

    /**
     * Sets every field except previewPath, which stays null until setPreviewPath is called.
     */
    public ConversionAlgoInfo(Long imageId, String imagePath, Integer imageWidth, Integer imageHeight, Integer pageNum) {
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.pageNum = pageNum;
    }

    public Long getImageId() { return imageId; }
    public void setImageId(Long imageId) { this.imageId = imageId; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public Integer getImageWidth() { return imageWidth; }
    public void setImageWidth(Integer imageWidth) { this.imageWidth = imageWidth; }
    public Integer getImageHeight() { return imageHeight; }
    public void setImageHeight(Integer imageHeight) { this.imageHeight = imageHeight; }
    public Integer getPageNum() { return pageNum; }
    public void setPageNum(Integer pageNum) { this.pageNum = pageNum; }
    public String getPreviewPath() { return previewPath; }
    public void setPreviewPath(String previewPath) { this.previewPath = previewPath; }
}
