// Stand-in for the platform's container control: keeps the controls added to it.
package kd.bos.form.container;

import kd.bos.form.control.Control;

import java.util.ArrayList;
import java.util.List;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public void addControls(List<Control> controls) {
        items.addAll(controls);
    }

    /** The controls added, in order. */
    public List<Control> getItems() {
        return items;
    }
}
