/*
 * Options are fixed at construction by three chained constructors, each filling defaults for the
 * next. The five-argument form sets version v1. The six-argument form leaves chunking, split
 * characters and page selection null. Only quicklyParse has a setter, and nothing here is
 * validated.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * Options of a complex document extraction request.
 */
public class ComplexCustomReqVO {
    private String bizTaskId;
    private boolean extractTable;
    private boolean extractImageInDoc;
    private boolean docWithSiteAndPage;
    private String tableOutType;
    private String version;
    private String useChunk;
    private String chunkSize;
    private List<String> splitChar;
    private List<Integer> extractPages;
    /**
     * No constructor sets it, so it stays false until setQuicklyParse is called.
     */
    private boolean quicklyParse;

    /**
     * For example, new ComplexCustomReqVO(id, true, false, true, type) ends with version v1 and
     * with useChunk, chunkSize, splitChar and extractPages all null.
     */
    public ComplexCustomReqVO(String bizTaskId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage, String tableOutType) {
        this(bizTaskId, extractTable, extractImageInDoc, docWithSiteAndPage, tableOutType, "v1");
    }

    /**
     * Callers who choose another version still get null chunk and page options.
     */
    public ComplexCustomReqVO(String bizTaskId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage, String tableOutType, String version) {
        this(bizTaskId, extractTable, extractImageInDoc, docWithSiteAndPage, tableOutType, version, null, null, null, null);
    }

    /**
     * The only constructor that assigns fields. chunkSize and useChunk are strings and
     * extractPages is a list of page numbers, all stored as given.
     */
    public ComplexCustomReqVO(String bizTaskId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPage, String tableOutType,
                              String version, String useChunk, String chunkSize, List<String> splitChar, List<Integer> extractPages) {
        this.bizTaskId = bizTaskId;
        this.extractTable = extractTable;
        this.extractImageInDoc = extractImageInDoc;
        this.docWithSiteAndPage = docWithSiteAndPage;
        this.tableOutType = tableOutType;
        this.version = version;
        this.useChunk = useChunk;
        this.chunkSize = chunkSize;
        this.splitChar = splitChar;
        this.extractPages = extractPages;
    }

    public String getBizTaskId() { return bizTaskId; }
    public boolean isExtractTable() { return extractTable; }
    public boolean isExtractImageInDoc() { return extractImageInDoc; }
    public boolean isDocWithSiteAndPage() { return docWithSiteAndPage; }
    public String getTableOutType() { return tableOutType; }
    public String getVersion() { return version; }
    public String getUseChunk() { return useChunk; }
    public String getChunkSize() { return chunkSize; }
    public List<String> getSplitChar() { return splitChar; }
    public List<Integer> getExtractPages() { return extractPages; }
    public boolean isQuicklyParse() { return quicklyParse; }
    public void setQuicklyParse(boolean quicklyParse) { this.quicklyParse = quicklyParse; }
}
