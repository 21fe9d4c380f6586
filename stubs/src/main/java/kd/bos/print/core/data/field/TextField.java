// Stand-in for the platform's text print field.
package kd.bos.print.core.data.field;

public class TextField extends Field {

    private String value;

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
