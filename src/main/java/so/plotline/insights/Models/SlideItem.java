/*
 * Holds the content layout of one item on a slide.
 */
package so.plotline.insights.Models;

public class SlideItem {
    public ContentLayout layout;
}
