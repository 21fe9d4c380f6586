// Stand-in for the platform's label control: keeps the text set.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
