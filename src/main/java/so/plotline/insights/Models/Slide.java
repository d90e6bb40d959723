/*
 * Holds a slide's layout and the items placed on it.
 */
package so.plotline.insights.Models;

import java.util.List;

public class Slide {
    public ContentLayout layout;
    public List<SlideItem> items;
}
