/*
 * Holds the validation messages of the comparison plan service as public string fields, each
 * resolved through ResManager.loadKDString under keys TdaMultiLang_0 to TdaMultiLang_15 in the
 * ai-cvp-mservice resources. The fields are instance fields, so the lookups run when an object is
 * constructed, and the text follows the language current at that moment. A caller creates an
 * instance and reads the field for the check that failed.
 */
package kd.ai.cvp.entity.tda;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the document comparison plan service.
 */
public class TdaMultiLang {
    public String TdaValidateJsonFormatError = ResManager.loadKDString("参数不是正确的JSON格式，请检查后重试。", "TdaMultiLang_0", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateNoCVPAuthority = ResManager.loadKDString("您没有视觉识别服务权限，无法使用本功能。", "TdaMultiLang_1", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateNameIsEmpty = ResManager.loadKDString("方案名称不能为空。", "TdaMultiLang_2", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateNumberIsEmpty = ResManager.loadKDString("方案编码不能为空。", "TdaMultiLang_3", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateNumberExist = ResManager.loadKDString("方案编码已存在，请更换编码。", "TdaMultiLang_4", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateNotFoundDataByNumber = ResManager.loadKDString("未找到该编码对应的比对方案。", "TdaMultiLang_5", "ai-cvp-mservice", new Object[0]);
    /**
     * Differs from TdaValidateBusinessObjectNumberExistData below: this one is for the default
     * business object, which already has a plan, so the request must name another business object.
     */
    public String TdaValidateDefaultBusinessObjectNumberExistData = ResManager.loadKDString("默认业务对象已存在比对方案，请指定其他业务对象。", "TdaMultiLang_6", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateBusinessObjectNumberIsEmpty = ResManager.loadKDString("业务对象编码不能为空。", "TdaMultiLang_7", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateBusinessObjectNumberNotExist = ResManager.loadKDString("业务对象编码不存在。", "TdaMultiLang_8", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateBusinessObjectNumberExistData = ResManager.loadKDString("该业务对象已存在比对方案。", "TdaMultiLang_9", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateFieldIsAorB = ResManager.loadKDString("field 只能为 A 或 B。", "TdaMultiLang_10", "ai-cvp-mservice", new Object[0]);
    /**
     * isSys, supportEntity and showLevel2 are two-valued flags written as the strings 1 or 0,
     * which is why TdaQueryPlanResultVO holds them as String.
     */
    public String TdaValidateIsSysIs1or0 = ResManager.loadKDString("isSys 只能为 1 或 0。", "TdaMultiLang_11", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateSupportEntityIs1or0 = ResManager.loadKDString("supportEntity 只能为 1 或 0。", "TdaMultiLang_12", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateShowLevel2Is1or0 = ResManager.loadKDString("showLevel2 只能为 1 或 0。", "TdaMultiLang_13", "ai-cvp-mservice", new Object[0]);
    public String TdaValidateEntryEntityIsNotStandardJson = ResManager.loadKDString("entryEntity 不是标准的JSON格式。", "TdaMultiLang_14", "ai-cvp-mservice", new Object[0]);
    /**
     * mulIgnore accepts one or several of 1, 2 and 3 joined by commas, for example 1,3.
     */
    public String TdaValidateMulignoreIs1or2or3 = ResManager.loadKDString("mulIgnore 只能为 1、2、3，多个值以逗号分隔。", "TdaMultiLang_15", "ai-cvp-mservice", new Object[0]);
}
