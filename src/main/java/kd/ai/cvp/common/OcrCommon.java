package kd.ai.cvp.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Common definitions of the recognition services.
 */
public class OcrCommon {

    /**
     * Error codes thrown as KDBizException. The code texts are numeric, because the callers parse
     * them into the integer result code.
     */
    public static class ResCode {

        public static ErrorCode get_param_error() {
            return new ErrorCode("40002", ResManager.loadKDString("参数错误，请检查后重试。", "OcrCommon_0", "ai-cvp-mservice", new Object[0]));
        }

        public static ErrorCode no_cvp_auth() {
            return new ErrorCode("40004", ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrCommon_1", "ai-cvp-mservice", new Object[0]));
        }

        public static ErrorCode repeal_times_out() {
            return new ErrorCode("42000", ResManager.loadKDString("大模型提取重试次数已达上限，请稍后再试。", "OcrCommon_2", "ai-cvp-mservice", new Object[0]));
        }

        public static ErrorCode invalid_image_idKey_error() {
            return new ErrorCode("42000", ResManager.loadKDString("提取任务记录的图片标识无效，无法重新提取。", "OcrCommon_3", "ai-cvp-mservice", new Object[0]));
        }
    }
}
