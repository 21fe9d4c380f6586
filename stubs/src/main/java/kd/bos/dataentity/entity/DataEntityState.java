// Stand-in for the platform's change state of an entity object: remembers the business-changed flags set.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, Boolean> bizChanged = new HashMap<>();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.put(ordinal, changed);
    }

}
