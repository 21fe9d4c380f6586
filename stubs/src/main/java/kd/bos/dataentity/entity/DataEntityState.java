// Stand-in for the platform's change state of an entity object: the business-changed flags are not kept.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    public void setBizChanged(int ordinal, boolean changed) {
    }

}
