// Stand-in for the platform's metadata of a flex panel: a key and a grow factor, from which a container
// control is created.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class FlexPanelAp {

    private String key;
    private int grow;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public Control createControl() {
        return new Container(key);
    }
}
