// Stand-in for MPAndroidChart 2.1's com.github.mikephil.charting.components.Legend: the stand-in
// BarChart draws no legend, so only the enabled flag is kept.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
