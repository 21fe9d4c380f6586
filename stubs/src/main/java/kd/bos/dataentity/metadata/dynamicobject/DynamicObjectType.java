// Stand-in for the platform's entity type of a dynamic object: its name and typed properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import standin.Schema.EntityType;

public class DynamicObjectType {

    private final EntityType type;

    public DynamicObjectType(EntityType type) {
        this.type = type;
    }

    public String getName() {
        return type.name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String name : type.fields.keySet()) {
            // The ordinal is each property's position in the schema's field order, and the list is
            // built again on every call.
            final int ordinal = properties.size();
            properties.add(new IDataEntityProperty() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public int getOrdinal() {
                    return ordinal;
                }
            });
        }
        return properties;
    }
}
