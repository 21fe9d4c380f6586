// Stand-in for the platform's rich text editor control: keeps the text set.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    private String text;

    public RichTextEditor() {
    }

    public RichTextEditor(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
