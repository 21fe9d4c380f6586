// Stand-in for the platform's event after a property of the model changed: the property and the changes.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {

    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData... changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    /** The change of one header property (row 0) from oldValue to newValue. */
    public PropertyChangedArgs(final String propertyName, Object oldValue, Object newValue) {
        this(new IDataEntityProperty() {
            @Override
            public String getName() {
                return propertyName;
            }

            @Override
            public int getOrdinal() {
                return 0;
            }
        }, new ChangeData(0, oldValue, newValue));
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
