/*
 * Holds a grid's row and column counts and the gaps between its cells.
 */
package so.plotline.insights.Models;

public class GridSettings {
    public int rows;
    public int columns;
    public int horizontalGap;
    public int verticalGap;
}
