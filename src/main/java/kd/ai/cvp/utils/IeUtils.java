package kd.ai.cvp.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Information extraction helpers: starts extraction tasks and lists the business fields a plan can map to.
 */
public class IeUtils {
    public static String ieStartTaskForMservice(String url, String pageListStr, String planNumber, String businessObj,
            String billId, String flag) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String ieStartTaskWitchCallBack(String url, String pageListStr, String planNumber, String businessObj,
            String billId, String flag, Map<String, String> callback, boolean isTest) {
        throw new UnsupportedOperationException("issue 4");
    }

    /**
     * The mappable fields of a business entity, one map (path to display name) for its header and one for each
     * entry: plain fields as "field" / "entry.field", base data as "ref.number" and "ref.name", display names
     * dotted in step with the paths.
     */
    public static List<Map<String, String>> getBusinessFieldsList(MainEntityType bizEntityType, String entity) {
        List<Map<String, String>> list = new ArrayList<>();
        addBusinessFields(bizEntityType, "", "", list);
        return list;
    }

    private static void addBusinessFields(IDataEntityType type, String path, String name, List<Map<String, String>> list) {
        Map<String, String> fields = new LinkedHashMap<>();
        list.add(fields);
        for (IDataEntityProperty p : type.getProperties()) {
            String key = path + p.getName();
            String display = name + p.getDisplayName().getLocaleValue();
            if (p instanceof EntryProp) {
                addBusinessFields(((EntryProp) p).getItemType(), key + ".", display + ".", list);
            } else if (p instanceof BasedataProp) {
                fields.put(key + ".number", display + "." + ResManager.loadKDString("编码", "IeUtils_0", "ai-cvp-mservice", new Object[0]));
                fields.put(key + ".name", display + "." + ResManager.loadKDString("名称", "IeUtils_1", "ai-cvp-mservice", new Object[0]));
            } else {
                fields.put(key, display);
            }
        }
    }
}
