/*
 * Bar chart panel. setData stores per-item values and labels and finds the largest value and the
 * total. paint scales the bars to that largest value rounded up to a whole unit and draws labels,
 * a ten-band grid, the bars and a total line. setUnit sets the divisor for displayed values and
 * picks the byte/KB/MB/GB suffix. paint also records the origin, plot size and row width that
 * getToolTipText uses to find the bar under the cursor, so tooltips reflect the last paint.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.common.BGDecimalFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.JPanel;

public class GraphPanel
    extends JPanel
{
    int rowWidth = 10;
    long[] grafDataValue = null;
    int[] grafDataNormValue = null;
    String[] labels = null;
    int widthIndent = 25;
    int heightIndent = 20;
    int graphicsWidth = 0;
    int graphicsHeight = 0;
    int oX = widthIndent;
    int oY = heightIndent;
    Color color = Color.blue;
    Font font11 = new Font("", Font.PLAIN, 11);
    Font font13 = new Font("", Font.BOLD, 13);
    DecimalFormat format1 = new BGDecimalFormat("###,###,###,##0.0");
    DecimalFormat format2 = new BGDecimalFormat("###,###,###,###.##");
    long max = 0;
    long curMax = 0;
    long all = 0;
    /**
     * 1024*1024*1024 still fits in an int; suffixes exist only for 1, 1024, 1024*1024 and
     * 1024*1024*1024.
     */
    int unit = 1024 * 1024;
    /**
     * -1 means no data yet, and paint draws nothing until setData succeeds.
     */
    int items = -1;

    public GraphPanel()
    {
    }

    public void setData(int items, long[] data, String[] labels) {
        // A call with items -1 or a null array is ignored and the previous data stays; data and
        // labels must hold at least items entries.
        if (items != -1 && data != null && labels != null) {
            this.items = items;
            this.grafDataValue = data;
            this.labels = labels;

            // max starts at 1, so an all-zero series still gives paint a nonzero divisor.
            max = 1;
            all = 0;
            grafDataNormValue = new int[items];

            for (int i = 0; i < items; i++) {
                all += data[i];
                if (data[i] > max)
                    max = data[i];
            }
            repaint();
        }
    }

    public void setUnit(int unit)
    {
        this.unit = unit;
        repaint();
    }

    public void paint(Graphics g)
    {
        if (items == -1) {
            return;
        }

        FontMetrics fontMetrics = g.getFontMetrics(font11);

        // background
        g.setColor(Color.white);
        g.fillRect(0, 0, getSize().width, getSize().height);

        curMax = max;
        // Rounds the scale up to a whole unit: max 1,500,000 with unit 1,048,576 gives curMax
        // 2,097,152, so a value of 1,048,576 reaches half the plot height.
        if (max % unit != 0) {
            curMax = (max / unit + 1) * unit;
        }

        oX = widthIndent;
        // Leaves one indent below for labels and two above for the total: a 200-pixel panel gives
        // a plot 140 high, a baseline at y 180 and grid lines every 14 pixels.
        graphicsHeight = getSize().height - 3 * heightIndent;
        oY = getSize().height - heightIndent;

        int gridHeight = graphicsHeight / 10;

        for (int i = 0; i < items; i++) {
            grafDataNormValue[i] = (int) ((float) (grafDataValue[i]) / curMax * graphicsHeight);
        }

        g.setColor(Color.darkGray);
        g.setFont(font11);
        graphicsWidth = getSize().width - 2 * widthIndent;
        // Integer division: the last (width % items) pixels stay unused. If items is 0, the
        // whole width is taken as one row and no bars are drawn.
        rowWidth = graphicsWidth / Math.max(items, 1);

        for (int i = 0; i < items; i++) {
            int halfWidth = fontMetrics.stringWidth(labels[i]) / 2;
            g.drawString(labels[i], oX + (i * rowWidth) - halfWidth + rowWidth / 2, oY + fontMetrics.getHeight());
        }

        g.setFont(font13);
        g.drawString("Всего: " + format((double) all / unit), oX, oY - graphicsHeight - 10);

        g.setColor(Color.black);
        g.drawRect(oX, oY - graphicsHeight, graphicsWidth, graphicsHeight);

        // grid
        for (int i = 1; i < 10; i++) {
            g.drawLine(oX, oY - (i * gridHeight), oX + graphicsWidth, oY - (i * gridHeight));
        }

        g.setColor(color);
        for (int i = 0; i < items; i++) {
            // Each bar is inset 2 pixels on both sides of its row and grows upward from the
            // baseline.
            g.fillRect(oX + i * rowWidth + 2, oY - grafDataNormValue[i], rowWidth - 4, grafDataNormValue[i]);
        }
    }

    public String getToolTipText(MouseEvent e)
    {
        String txt = super.getToolTipText(e);
        int x = e.getX() - oX;
        int y = oY - e.getY();
        if (x >= 0 && x <= graphicsWidth && y >= 0 && y <= graphicsHeight) {
            // x and y are measured from the plot origin with y pointing up. A value shows only
            // when the cursor is strictly below a bar's top; otherwise the default tooltip text is
            // returned. The row < items check covers x equal to the full width.
            int row = (int) (x / rowWidth);
            if (row < items && y < grafDataNormValue[row]) {
                txt = format((double) grafDataValue[row] / unit);
            }
        }
        return txt;
    }
    
    private String format(double d){
    	// format2 prints at most two decimals with grouping; a unit outside the four listed leaves
    	// the number without a suffix.
    	String txt = format2.format(d);
        if (unit == 1)
            txt += " байт";
        else if (unit == 1024)
            txt += " Кбайт";
        else if (unit == 1024 * 1024)
            txt += " Мбайт";
        else if (unit == 1024 * 1024 * 1024)
            txt += " Гбайт";
        return txt;
    }
}
