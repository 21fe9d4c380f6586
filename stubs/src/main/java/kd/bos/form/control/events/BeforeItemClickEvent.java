// Stand-in for the platform's event before a toolbar item is clicked: the item key and whether the click was
// cancelled.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
