package kd.ai.cvp.mservice;

/**
 * Field information of a recognition template (recognition area fields and table fields) as JSON.
 */
public class OcrTemplateFiledsServiceImpl {
    public String getFiledInfoByNumber(String entity, String number) {
        throw new UnsupportedOperationException("issue 8");
    }
}
