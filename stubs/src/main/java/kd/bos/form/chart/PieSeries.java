// Stand-in for the platform's pie chart series: keeps its name, data, radius and properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieSeries {

    private final String name;
    private ItemValue[] data = new ItemValue[0];
    private String innerRadius;
    private String outerRadius;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setRadius(String innerRadius, String outerRadius) {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

}
