/*
 * Gathers every output of a complex extraction task: the plain docContent, page sizes, text
 * chunks, embedded images as ConversionAlgoInfo, and layout in two forms, either block by block or
 * as per-page markdown. Progress travels as three separate strings, and none of them is computed
 * here. Each list stays null until it is set.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

/**
 * Result of a complex document extraction task.
 */
public class CtieResultVO {
    /**
     * A string here, while ComplexReqVO keeps its task id as a long.
     */
    private String taskId;
    private String status;
    private String progress;
    private String taskProgress;
    /**
     * Kept as a string, so the percentage stays in whatever format it was received.
     */
    private String taskProgressPercentage;
    private String docContent;
    private List<ComplexPageInfo> pageInfo;
    private List<String> chunkList;
    private List<ConversionAlgoInfo> images;
    private List<DocTotalRecLayoutDataVO> layoutData;
    /**
     * Per-page markdown from VLLMComplexRecResultVO, held apart from the block layouts in
     * layoutData.
     */
    private List<VLLMComplexRecResultVO> vllmLayoutData;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getProgress() { return progress; }
    public void setProgress(String progress) { this.progress = progress; }
    public String getTaskProgress() { return taskProgress; }
    public void setTaskProgress(String taskProgress) { this.taskProgress = taskProgress; }
    public String getTaskProgressPercentage() { return taskProgressPercentage; }
    public void setTaskProgressPercentage(String taskProgressPercentage) { this.taskProgressPercentage = taskProgressPercentage; }
    public String getDocContent() { return docContent; }
    public void setDocContent(String docContent) { this.docContent = docContent; }
    public List<ComplexPageInfo> getPageInfo() { return pageInfo; }
    public void setPageInfo(List<ComplexPageInfo> pageInfo) { this.pageInfo = pageInfo; }
    public List<String> getChunkList() { return chunkList; }
    public void setChunkList(List<String> chunkList) { this.chunkList = chunkList; }
    public List<ConversionAlgoInfo> getImages() { return images; }
    public void setImages(List<ConversionAlgoInfo> images) { this.images = images; }
    public List<DocTotalRecLayoutDataVO> getLayoutData() { return layoutData; }
    public void setLayoutData(List<DocTotalRecLayoutDataVO> layoutData) { this.layoutData = layoutData; }
    public List<VLLMComplexRecResultVO> getVllmLayoutData() { return vllmLayoutData; }
    public void setVllmLayoutData(List<VLLMComplexRecResultVO> vllmLayoutData) { this.vllmLayoutData = vllmLayoutData; }
}
