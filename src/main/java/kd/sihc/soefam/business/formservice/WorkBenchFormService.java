/*
 * Fills the controls of a workbench dashboard view. Callers group bills or certificates into maps
 * keyed by type codes ("A", "B", "C" or "0", "1"). getFaBillItemValue and getInCerTypeItemValue
 * turn those maps into pie slices, and setPieChart draws them. The two detail methods write
 * percentage and count labels from the same maps. getNumByFilingStatusCount appends one value per
 * call to a caller-owned list, and colorDetail later reads that list by position, so those calls
 * must run for indices 0, 1, 2… in order before colorDetail.
 */
package kd.sihc.soefam.business.formservice;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Label;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * 工作台画布
 */
public class WorkBenchFormService {

    /**
     * 设置饼图，标题显示各项数值之和
     *
     * @param pieChart
     * @param pieSeriesName
     * @param itemValues
     */
    public static void setPieChart(PieChart pieChart, String pieSeriesName, ItemValue[] itemValues) {
        // Clearing first makes a repeated call replace the chart's data instead of adding a second
        // series.
        pieChart.clearData();
        PieSeries pieSeries = pieChart.createPieSeries(pieSeriesName);
        pieSeries.setData(itemValues);
        int sum = 0;
        for (ItemValue itemValue : itemValues) {
            // The title is the sum of the slice values, each truncated to int; slices 3, 5 and 2
            // give the title "10".
            sum += itemValue.getValue().intValue();
        }
        pieChart.setName(new LocaleString(String.valueOf(sum)));
        pieSeries.setRadius("40%", "60%"); // 图表大小
        // The title moves left 3 units per digit of the sum, so longer numbers stay centred: a sum
        // of 10 gives x = 86, and 125 gives x = 83.
        pieChart.setTitlePropValue("x", 92 - String.valueOf(sum).length() * 3); // 按数字位数调整标题位置
        pieChart.setTitlePropValue("y", 86);
        int[] points = {100, 100};    // 图标位置
        pieSeries.setPropValue("center", points);
        // One map is reused for both "label" and "labelLine", which hides slice labels and their
        // guide lines; values show only in the item tooltip.
        Map<String, Object> map = new HashMap<>(16);
        Map<String, Object> normalMap = new HashMap<>(16);
        normalMap.put("show", Boolean.FALSE);
        map.put("normal", normalMap);
        pieSeries.setPropValue("label", map);
        pieSeries.setPropValue("labelLine", map);
        pieChart.addTooltip("trigger", "item");
        pieChart.setShowTooltip(true);
        pieChart.refresh();
    }

    /**
     * 获取申请指标
     * @param faBillMap
     * @return
     */
    public static ItemValue[] getFaBillItemValue(Map<String, List<DynamicObject>> faBillMap) {
        // Slice order and colours are fixed as private (B), public (C), not going abroad (A).
        // Every one of the three keys must be in the map, or calling size on the missing entry
        // fails.
        ItemValue[] itemValues = new ItemValue[3];
        ItemValue prItemValue = new ItemValue(ResManager.loadKDString("因私出国（境）申请",
                "FAMaterialTplListPlugin_2", "sihc-soefam-formplugin"), faBillMap.get("B").size(), "#40A9FF");
        ItemValue onBusItemValue = new ItemValue(ResManager.loadKDString("因公出国（境）申请",
                "FAMaterialTplListPlugin_3", "sihc-soefam-formplugin"), faBillMap.get("C").size(), "#45DAD1");
        ItemValue notItemValue = new ItemValue(ResManager.loadKDString("不出国（境）申请",
                "FAMaterialTplListPlugin_1", "sihc-soefam-formplugin"), faBillMap.get("A").size(), "#73D13D");
        itemValues[0] = prItemValue;
        itemValues[1] = onBusItemValue;
        itemValues[2] = notItemValue;
        return itemValues;
    }

    /**
     * 申请占比及个数赋值
     */
    public static void detailValueAssignment(Map<String, List<DynamicObject>> faBillMap, IFormView view) {
        //初始化
        int sum = 0;
        // The divisor counts every list in the map, not just the three keys read below.
        Collection<List<DynamicObject>> faBillValues = faBillMap.values();
        for (List<DynamicObject> faBillValue : faBillValues) {
            sum = sum + faBillValue.size();
        }
        // A zero total would make the divisions below fail, so in that case every percentage label
        // shows "-".
        if (sum != 0) {
            BigDecimal bigDecimalSum = new BigDecimal(sum);
            //因私 B
            BigDecimal prBigDecimal = new BigDecimal(faBillMap.get("B").size() * 100);
            // Multiplying by 100 before the divide gives a percentage directly, rounded half-up to
            // 2 places; 1 bill out of 3 gives 33.33.
            BigDecimal prPercentageBigDecimal = prBigDecimal.divide(bigDecimalSum, 2, BigDecimal.ROUND_HALF_UP);
            Label prPercentage = (Label) view.getControl("prpercentage");
            // With scale 2, a zero share always prints as "0.00", so zero shares show "-" rather
            // than "0.00%".
            prPercentage.setText("0.00".equals(String.valueOf(prPercentageBigDecimal)) ? "-" : prPercentageBigDecimal + "%");
            //因公 C
            BigDecimal onBusBigDecimal = new BigDecimal(faBillMap.get("C").size() * 100);
            BigDecimal onBusPercentageBigDecimal = onBusBigDecimal.divide(bigDecimalSum, 2, BigDecimal.ROUND_HALF_UP);
            Label onBusPercentage = (Label) view.getControl("onbuspercentage");
            onBusPercentage.setText("0.00".equals(String.valueOf(onBusPercentageBigDecimal)) ? "-" : onBusPercentageBigDecimal + "%");
            //不出 A
            BigDecimal notBigDecimal = new BigDecimal(faBillMap.get("A").size() * 100);
            BigDecimal notPercentageBigDecimal = notBigDecimal.divide(bigDecimalSum, 2, BigDecimal.ROUND_HALF_UP);
            Label notPercentage = (Label) view.getControl("notpercentage");
            notPercentage.setText("0.00".equals(String.valueOf(notPercentageBigDecimal)) ? "-" : notPercentageBigDecimal + "%");
            // 占比总和不为100 处理
            BigDecimal sumPercentageBigDecimal = prPercentageBigDecimal.add(onBusPercentageBigDecimal).add(notPercentageBigDecimal);
            // The rounding gap is added only to the private label, and only when that share is
            // non-zero. With 1, 1, 1 the shares sum to 99.99, so the private label shows 33.34%.
            if (sumPercentageBigDecimal.compareTo(new BigDecimal(100)) != 0
                    && prPercentageBigDecimal.compareTo(new BigDecimal(0)) != 0) {
                BigDecimal residueBigDecimal = new BigDecimal(100).subtract(sumPercentageBigDecimal);
                prPercentage.setText((prPercentageBigDecimal.add(residueBigDecimal)) + "%");
            }
        } else {
            Label prPercentage = (Label) view.getControl("prpercentage");
            prPercentage.setText("-");
            Label onBusPercentage = (Label) view.getControl("onbuspercentage");
            onBusPercentage.setText("-");
            Label notPercentage = (Label) view.getControl("notpercentage");
            notPercentage.setText("-");
        }
        //个数
        Label prNumber = (Label) view.getControl("prnumber");
        prNumber.setText(faBillMap.get("B").size()+"");
        Label onBusNumber = (Label) view.getControl("onbusnumber");
        onBusNumber.setText(faBillMap.get("C").size()+"");
        Label notNumber = (Label) view.getControl("notnumber");
        notNumber.setText(faBillMap.get("A").size()+"");
    }

    /**
     * 查询入参证件类型指标
     *
     * @param inCerTypeMap
     * @return
     */
    public static ItemValue[] getInCerTypeItemValue(Map<String, List<DynamicObject>> inCerTypeMap) {
        // Slices are ordered public ("0") then private ("1"). Both keys must be present.
        ItemValue[] itemValues = new ItemValue[2];
        ItemValue onBusItemValue = new ItemValue(ResManager.loadKDString("因公证照",
                "FAMaterialTplListPlugin_5", "sihc-soefam-business"), inCerTypeMap.get("0").size(), "#45DAD1");
        ItemValue prItemValue = new ItemValue(ResManager.loadKDString("因私证照",
                "FAMaterialTplListPlugin_6", "sihc-soefam-business"), inCerTypeMap.get("1").size(), "#40A9FF");
        itemValues[0] = onBusItemValue;
        itemValues[1] = prItemValue;
        return itemValues;
    }

    /**
     * 证件类型占比图
     */
    public static void inCerTypeValueDetail(Map<String, List<DynamicObject>> inCerMap, IFormView view) {
        //初始化
        int sum = 0;
        // Same scheme as detailValueAssignment, but for two categories and without the residue
        // correction to 100.
        Collection<List<DynamicObject>> inCerValues = inCerMap.values();
        for (List<DynamicObject> inCerValue : inCerValues) {
            sum = sum + inCerValue.size();
        }
        if (sum != 0) {
            BigDecimal bigDecimalSum = new BigDecimal(sum);
            //因私 1
            BigDecimal prBigDecimal = new BigDecimal(inCerMap.get("1").size() * 100);
            BigDecimal prPercentageBigDecimal = prBigDecimal.divide(bigDecimalSum, 2, BigDecimal.ROUND_HALF_UP);
            Label prPercentage = (Label) view.getControl("prpercentage");
            prPercentage.setText("0.00".equals(String.valueOf(prPercentageBigDecimal)) ? "-" : prPercentageBigDecimal + "%");
            //因公 0
            BigDecimal onBusBigDecimal = new BigDecimal(inCerMap.get("0").size() * 100);
            BigDecimal onBusPercentageBigDecimal = onBusBigDecimal.divide(bigDecimalSum, 2, BigDecimal.ROUND_HALF_UP);
            Label onBusPercentage = (Label) view.getControl("onbuspercentage");
            onBusPercentage.setText("0.00".equals(String.valueOf(onBusPercentageBigDecimal)) ? "-" : onBusPercentageBigDecimal + "%");
        } else {
            Label prPercentage = (Label) view.getControl("prpercentage");
            prPercentage.setText("-");
            Label onBusPercentage = (Label) view.getControl("onbuspercentage");
            onBusPercentage.setText("-");
        }
        //个数
        Label prNumber = (Label) view.getControl("prnumber");
        prNumber.setText(inCerMap.get("1").size()+"");
        Label onBusNumber = (Label) view.getControl("onbusnumber");
        onBusNumber.setText(inCerMap.get("0").size()+"");
    }

    /**
     * 指标数字颜色，数值为0时置灰
     * @param list
     * @param view
     */
    public static void colorDetail(List<Integer> list, IFormView view) {
        // Position i in the list drives control "label_num" + i: zero values get a grey font,
        // others a blue-grey one.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = new HashMap<>(16);
            if (list.get(i).intValue() == 0) {
                map.put("fc", "#bbbbbb");
            } else {
                map.put("fc", "#7F93BC");
            }
            view.updateControlMetadata("label_num" + i, map);
        }
    }

    /**
     * 查看当前登录用户是否有对应单据的权限，若无权限，指标卡片展示的数据为0
     *
     * @param i
     * @param count
     * @param list
     * @param pageNum
     * @param view
     */
    public static void getNumByFilingStatusCount(int i, int count, List<Integer> list, String pageNum, IFormView view) {
        // Index i picks both the label and the page-cache key. The list receives one entry per
        // call, so call order sets positions for colorDetail.
        Label label = (Label) view.getControl("label_num" + i);
        // Permission is checked against the given page number with a fixed permission item.
        boolean hasPerm = PermissionUtils.checkPermission(pageNum, "47150e89000000ac");
        if (hasPerm) {
            // Displayed text is capped at "999+" (999 and 1200 both show it), while the page cache
            // and list keep the exact count.
            label.setText(count >= 999 ? "999+" : String.valueOf(count));
            view.getPageCache().put("label_num" + i, String.valueOf(count));
            list.add(count);
        } else {
            // Without permission, 0 is shown, cached and listed, so colorDetail also greys it.
            label.setText(String.valueOf(0));
            view.getPageCache().put("label_num" + i, String.valueOf(0));
            list.add(0);
        }
    }

    /**
     * Only the key "refreshap" triggers the view's refresh operation; any other key does nothing.
     */
    public static void isRefresh(String key, IFormView view) {
        if ("refreshap".equals(key)) {
            view.invokeOperation("refresh");
        }
    }
}
