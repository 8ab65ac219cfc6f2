/*
 * Answers licence questions through LicenseServiceHelper: whether groups are held, taking a count
 * before an algorithm call and settling it afterwards, and whether the current user may use the
 * open API. A count is taken with checkLicense or checkLicenses under a request or task id and
 * settled later with ensureCallNumToAlgo under that same id. Template numbers all map to a single
 * template group.
 */
package kd.ai.cvp.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Licence checks against the licence server: groups held, counts taken before an algorithm call and settled after it, API permission.
 */
public class LicenseUtils {
    private static final Log logger = LogFactory.getLog(LicenseUtils.class);

    /** 预置模板编码前缀，其余模板为自定义模板 */
    private static final String PRESET_TEMPLATE_PREFIX = "OPM-";

    /** 预置模板识别所属的许可分组 */
    private static final String TEMPLATE_LIC_GROUP = "AI_CVP_LIC";

    /**
     * The default set of groups checked by checkPureLicense(); holding any one of them is enough.
     */
    private static final String[] CVP_LIC_GROUPS = {"AI_CVP_EXT", "AI_CVP_LIC", "AI_CVP_COM", "AI_CVP_DIF", "PROCVPR", "PROCVPD"};

    public static boolean checkPureLicense() {
        return checkPureLicense(CVP_LIC_GROUPS);
    }

    /** 是否持有任一许可分组 */
    public static boolean checkPureLicense(String[] groupNumbers) {
        // An empty array yields false, since anyMatch finds nothing.
        return Arrays.stream(groupNumbers).anyMatch(LicenseServiceHelper::hasGroupLicense);
    }

    /** 是否持有任一许可分组，或任一模板所属的许可分组 */
    public static boolean checkLicense(String[] groupNumbers, String[] templateNumbers) {
        // Null groupNumbers count as empty. The LinkedHashSet drops duplicates, such as a template
        // group that is also listed directly.
        Set<String> groups = new LinkedHashSet<>(Arrays.asList(groupNumbers == null ? new String[0] : groupNumbers));
        if (templateNumbers != null) {
            // Each template adds the same group AI_CVP_LIC, so any non-empty template array adds
            // exactly that one group.
            groups.addAll(getLicGroupsByTemplates(templateNumbers));
        }
        return checkPureLicense(groups.toArray(new String[0]));
    }

    /** 在许可分组上占用调用次数，调用算法后以 ensureCallNumToAlgo 确认 */
    public static boolean checkLicense(int count, String groupNumber, String serviceName, String requestId) {
        // takeCount runs only when the group is held. A false result from either step means no
        // count was taken.
        boolean taken = LicenseServiceHelper.hasGroupLicense(groupNumber) && LicenseServiceHelper.takeCount(groupNumber, count, requestId);
        if (!taken) {
            logger.info("许可校验未通过，分组：{}，服务：{}，requestId：{}", groupNumber, serviceName, requestId);
        }
        return taken;
    }

    /** 在第一个可占用次数的许可分组上占用调用次数 */
    public static boolean checkLicenses(int count, String[] groupNumbers, String templateNumber, String traceId, boolean anyGroup) {
        // With anyGroup false, only the first group is tried. An empty array returns false.
        for (String groupNumber : groupNumbers) {
            if (checkLicense(count, groupNumber, templateNumber, traceId)) {
                return true;
            }
            if (!anyGroup) {
                return false;
            }
        }
        return false;
    }

    public static void ensureCallNumToAlgo(boolean success, String groupNumber, String requestId, SourceTypeEnum sourceType) {
        LicenseServiceHelper.settleCount(groupNumber, requestId, success);
        logger.info("许可次数确认，分组：{}，来源：{}，成功：{}", groupNumber, sourceType.name(), success);
    }

    public static void ensureCallNumToAlgo(boolean success, String[] groupNumbers, String traceId, SourceTypeEnum sourceType,
            boolean anyGroup) {
        // Settles the same trace id on every group in the array, whether or not a count was taken
        // there.
        for (String groupNumber : groupNumbers) {
            ensureCallNumToAlgo(success, groupNumber, traceId, sourceType);
        }
    }

    /** 异步任务以任务id确认占用的次数 */
    public static void ensureCallNumToAlgoAsync(boolean success, String groupNumber, String taskId, SourceTypeEnum sourceType) {
        // Delegates directly, with the task id used as the request id.
        ensureCallNumToAlgo(success, groupNumber, taskId, sourceType);
    }

    public static String getGroupByTemplate(String templateNumber) {
        // Returns the same group for every template number, including null.
        return TEMPLATE_LIC_GROUP;
    }

    public static boolean isCustomTemplate(String templateNumber) {
        // The prefix check is case-sensitive: "OPM-1" is preset, "opm-1" is custom.
        return !templateNumber.startsWith(PRESET_TEMPLATE_PREFIX);
    }

    public static boolean checkHasGroupLicenseD(String[] groupNumbers) {
        // Defaults to requiring every group.
        return checkHasGroupLicenseD(groupNumbers, false);
    }

    /** anyGroup 为 true 时持有任一分组即可，否则须持有全部分组 */
    public static boolean checkHasGroupLicenseD(String[] groupNumbers, boolean anyGroup) {
        // With anyGroup false, an empty array yields true, because allMatch holds vacuously.
        return anyGroup ? checkPureLicense(groupNumbers)
                : Arrays.stream(groupNumbers).allMatch(LicenseServiceHelper::hasGroupLicense);
    }

    public static Set<String> getLicGroupsByTemplates(String[] templateNumbers) {
        // Mapping through getGroupByTemplate collapses any non-empty input to a single element.
        return Arrays.stream(templateNumbers).map(LicenseUtils::getGroupByTemplate).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static boolean validApiPermission() {
        // Checks the current user's open API permission.
        return PermissionServiceHelper.hasOpenApiPermission(RequestContext.get().getCurrUserId());
    }
}
