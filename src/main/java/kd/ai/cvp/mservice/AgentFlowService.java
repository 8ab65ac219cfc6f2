package kd.ai.cvp.mservice;

import java.util.Map;

/**
 * Open API of the agent flow: business objects bound to a template and the template's fields
 * with their business field mapping.
 */
public interface AgentFlowService {

    String getBizObjList(String templateId, String templateType, Map<String, String> filterParams);

    String getTemplateAndMappingFields(String templateId, String templateType, String bizFormId, String mapId);
}
