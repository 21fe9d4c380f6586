// Stand-in for the platform's date print field: its date (the display text is not kept).
package kd.bos.print.core.data.field;

import java.util.Date;

public class DateField extends Field {

    private Date value;

    @Override
    public Date getValue() {
        return value;
    }

    public void setValue(Date value) {
        this.value = value;
    }

    public void setDisplayVal(String displayVal) {
    }
}
