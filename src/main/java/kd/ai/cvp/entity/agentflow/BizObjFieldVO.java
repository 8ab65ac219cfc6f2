package kd.ai.cvp.entity.agentflow;

import java.util.Map;

/**
 * Fields of a business object mapped from a template, with how the data is written back.
 */
public class BizObjFieldVO {
    private String bizAppId;
    private String bizFormId;
    private String dataUpdateType;
    private Map<String, FieldVO> data;

    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getBizFormId() { return bizFormId; }
    public void setBizFormId(String bizFormId) { this.bizFormId = bizFormId; }
    public String getDataUpdateType() { return dataUpdateType; }
    public void setDataUpdateType(String dataUpdateType) { this.dataUpdateType = dataUpdateType; }
    public Map<String, FieldVO> getData() { return data; }
    public void setData(Map<String, FieldVO> data) { this.data = data; }
}
