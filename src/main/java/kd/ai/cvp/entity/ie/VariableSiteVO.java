package kd.ai.cvp.entity.ie;

/**
 * Input of variable site extraction: a JSON object describing a Word document. Only its form is
 * checked, so no property is read.
 */
public class VariableSiteVO {
}
