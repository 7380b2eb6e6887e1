// Stand-in for the billing host's Charts: a time series chart (jfreechart) with a time axis and a value axis.
package ru.seltevo.common.reports;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

public class Charts
{
	public static JFreeChart createTimeSeriesChart( XYItemRenderer renderer, XYDataset dataset )
	{
		NumberAxis valueAxis = new NumberAxis();
		valueAxis.setAutoRangeIncludesZero( true );
		XYPlot plot = new XYPlot( dataset, new DateAxis(), valueAxis, renderer );
		return new JFreeChart( null, JFreeChart.DEFAULT_TITLE_FONT, plot, true );
	}
}
