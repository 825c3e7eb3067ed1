// Stand-in for MPAndroidChart 2.1's com.github.mikephil.charting.components.YAxis: the stand-in
// BarChart draws no value axis, so only the switches are kept.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
