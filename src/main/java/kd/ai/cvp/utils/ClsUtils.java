package kd.ai.cvp.utils;

import kd.bos.license.LicenseServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Licence handling of combined classifiers: takes a count before a classification and settles it afterwards.
 */
public class ClsUtils {
    private static final Log logger = LogFactory.getLog(ClsUtils.class);

    /** 组合识别所属的许可分组 */
    private static final String CLS_LIC_GROUP = "AI_CVP_COM";

    /** 在组合识别许可分组上占用调用次数，调用后以 ensureLic 确认或退回 */
    public static boolean validLicense(int count, long classifierId, String serviceName, String requestId) {
        logger.info("组合识别器许可校验，识别器：{}，requestId：{}", classifierId, requestId);
        return LicenseUtils.checkLicense(count, CLS_LIC_GROUP, serviceName, requestId);
    }

    /** status 为 true 时确认占用的次数，否则退回；异步任务在回调结束时核销 */
    public static void ensureLic(boolean status, boolean async, long classifierId, String requestId) {
        LicenseServiceHelper.settleCount(CLS_LIC_GROUP, requestId, status);
        logger.info("组合识别器许可核销，识别器：{}，requestId：{}，异步：{}，成功：{}", classifierId, requestId, async, status);
    }
}
