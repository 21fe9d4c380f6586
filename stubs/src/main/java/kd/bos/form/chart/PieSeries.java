// Stand-in for the platform's pie chart series: keeps its name and data.
package kd.bos.form.chart;


public class PieSeries {

    private final String name;
    private ItemValue[] data = new ItemValue[0];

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
    }

    public void setPropValue(String prop, Object value) {
    }

}
