/*
 * Holds the content layout that a question is drawn with.
 */
package so.plotline.insights.Models;

public class Question {
    public ContentLayout layout;
}
