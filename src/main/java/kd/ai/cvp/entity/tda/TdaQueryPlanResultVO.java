/*
 * Carries one comparison plan in the plan query's result: id, name, number, description, the
 * business object it serves, its option values and its entry rows, set and read through plain
 * getters and setters. The options are Strings whose allowed values the TdaMultiLang messages
 * spell out: field is A or B; isSys, supportEntity and showLevel2 are 1 or 0; mulignore is a comma
 * list drawn from 1, 2 and 3.
 */
package kd.ai.cvp.entity.tda;

import com.alibaba.fastjson.JSONArray;

/**
 * A document comparison plan as returned by the plan query.
 */
public class TdaQueryPlanResultVO {
    private long id;
    private String name;
    private String number;
    private String description;
    private String businessObjectNumber;
    private String field;
    private String isSys;
    private String mulignore;
    private String supportEntity;
    private String showLevel2;
    /**
     * Entry rows stay a fastjson JSONArray, so they are carried as nested JSON rather than as
     * typed objects.
     */
    private JSONArray entryentity;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getBusinessObjectNumber() { return businessObjectNumber; }
    public void setBusinessObjectNumber(String businessObjectNumber) { this.businessObjectNumber = businessObjectNumber; }
    public String getField() { return field; }
    public void setField(String field) { this.field = field; }
    public String getIsSys() { return isSys; }
    public void setIsSys(String isSys) { this.isSys = isSys; }
    public String getMulignore() { return mulignore; }
    public void setMulignore(String mulignore) { this.mulignore = mulignore; }
    public String getSupportEntity() { return supportEntity; }
    public void setSupportEntity(String supportEntity) { this.supportEntity = supportEntity; }
    public String getShowLevel2() { return showLevel2; }
    public void setShowLevel2(String showLevel2) { this.showLevel2 = showLevel2; }
    public JSONArray getEntryentity() { return entryentity; }
    public void setEntryentity(JSONArray entryentity) { this.entryentity = entryentity; }
}
