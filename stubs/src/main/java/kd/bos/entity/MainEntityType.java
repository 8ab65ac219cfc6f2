// Stand-in for the platform's MainEntityType: the type of an entity (a form's main data), with its app.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private final LocaleString displayName;
    private final String appId;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public MainEntityType(String name, String displayName, String appId) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.appId = appId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public String getAppId() {
        return appId;
    }
}
