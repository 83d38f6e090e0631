// Stand-in for AChartEngine (a chart renderer, not served here): keeps the chart's data and settings; draws nothing.
package org.achartengine.chart;

public enum PointStyle {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
