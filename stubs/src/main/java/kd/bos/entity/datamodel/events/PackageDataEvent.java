// Stand-in for the platform's event in which a list cell's value is packed for display: keeps the format
// value set.
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {

    private Object formatValue;

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
