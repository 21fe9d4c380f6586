// Stand-in for the platform's date print field: a date and an optional display text.
package kd.bos.print.core.data.field;

import java.util.Date;

public class DateField extends Field {

    private Date value;
    private String displayVal;

    @Override
    public Date getValue() {
        return value;
    }

    public void setValue(Date value) {
        this.value = value;
    }

    public void setDisplayVal(String displayVal) {
        this.displayVal = displayVal;
    }
}
