// Stand-in for the platform's pie chart control: keeps its series, name and title properties.
package kd.bos.form.chart;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();
    private LocaleString name;
    private final Map<String, Object> titleProps = new LinkedHashMap<>();

    public PieChart() {
    }

    public PieChart(String key) {
        super(key);
    }

    public void clearData() {
        series.clear();
    }

    public PieSeries createPieSeries(String seriesName) {
        PieSeries pieSeries = new PieSeries(seriesName);
        series.add(pieSeries);
        return pieSeries;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }

    public void setTitlePropValue(String prop, Object value) {
        titleProps.put(prop, value);
    }

    public Map<String, Object> getTitleProps() {
        return titleProps;
    }

    /**
     * This stub ignores tooltip settings and makes refresh do nothing, whereas the platform's
     * chart sends its series and settings to the client.
     */
    public void addTooltip(String prop, Object value) {
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public void refresh() {
    }

}
