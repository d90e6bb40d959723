/*
 * Builds a horizontal strip of story covers for a widget. The constructor applies the story step's
 * background color when it parses, then fills an inner row with one cover per story using
 * buildCover. The outer layout matches its parent's width and wraps its height. The row sits
 * inside a HorizontalScrollView, so covers wider than the screen scroll instead of being squeezed.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.MediaHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.WidgetData;

/**
 * A widget's story group as a horizontally scrolling row of story covers, each an image over its
 * title.
 */
public class StoriesView extends LinearLayout {
    public final WidgetData widget;

    public StoriesView(Context context, WidgetData widget) {
        super(context);
        this.widget = widget;
        setOrientation(HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // storyGroup may be null. In that case storyStep stays null, the background is left unset
        // and the row gets no covers.
        WidgetData.StoryStep storyStep = widget.storyGroup != null ? widget.storyGroup.storyStep : null;
        if (storyStep != null && storyStep.styleSet != null && storyStep.styleSet.styles != null
                && storyStep.styleSet.styles.backgroundColor != null && !storyStep.styleSet.styles.backgroundColor.isEmpty()) {
            // Color.parseColor throws on a string it cannot parse. The exception is logged and the
            // view keeps its default background.
            try {
                setBackgroundColor(Color.parseColor(storyStep.styleSet.styles.backgroundColor));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        if (widget.storyGroup != null) {
            // Covers are added in the order of the stories list, so the first story is leftmost.
            for (WidgetData.Story story : widget.storyGroup.stories) {
                row.addView(buildCover(context, story));
            }
        }
        scrollView.addView(row);
        addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** One cover: a 64 dp image over a title of up to two lines, 80 dp wide with 8 dp gaps. */
    public LinearLayout buildCover(Context context, WidgetData.Story story) {
        // The int casts truncate each converted size to whole pixels.
        int coverWidth = (int) DimensionUtils.dpToPx(80);
        int imageSize = (int) DimensionUtils.dpToPx(64);
        int gap = (int) DimensionUtils.dpToPx(8);

        LinearLayout cover = new LinearLayout(context);
        cover.setOrientation(VERTICAL);
        cover.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(coverWidth, LayoutParams.WRAP_CONTENT);
        // Half the gap on each side puts a full gap between neighbouring covers, while the top and
        // bottom each get the whole gap. With 8 dp, that is 4 dp at each outer edge and 8 dp
        // between covers.
        coverParams.setMargins(gap / 2, gap, gap / 2, gap);
        cover.setLayoutParams(coverParams);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The story title doubles as the image's accessibility description.
        image.setContentDescription(story.title);
        MediaHelper.setImage(image, story.imageUrl);
        cover.addView(image, new LinearLayout.LayoutParams(imageSize, imageSize));

        TextView title = new TextView(context);
        title.setText(story.title);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        // Long titles stop at two lines and end in an ellipsis, so a cover never grows taller than
        // the image plus two lines of text.
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = gap / 2;
        cover.addView(title, titleParams);
        return cover;
    }
}
