package com.aldevex.listingdetails.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;

/**
 * The top of the details screen: the listing's first photo (or the no-photo image) with the
 * header's status and summary lines over its bottom edge.
 */
public class HeaderView extends FrameLayout
{
    final WebImage photoView;
    final TextView statusView;
    final TextView subtitleView;
    boolean hasPhoto;

    public HeaderView(Context context)
    {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        photoView = new WebImage(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setImageAspectRatio(1.5);
        photoView.setErrorDrawable(ContextCompat.getDrawable(context, R.drawable.no_photo_listview));
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, padding, padding, padding);
        texts.setBackgroundColor(ContextCompat.getColor(context, R.color.listing_details_toolbar_text_shadow_color));
        statusView = createLine(context, R.dimen.small_text_size);
        statusView.setAllCaps(true);
        subtitleView = createLine(context, R.dimen.details_widget_text_size);
        texts.addView(statusView);
        texts.addView(subtitleView);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    static TextView createLine(Context context, int sizeRes)
    {
        TextView line = new TextView(context);
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(sizeRes));
        line.setTextColor(ContextCompat.getColor(context, R.color.listing_details_toolbar_text_color_expanded));
        line.setVisibility(GONE);
        return line;
    }

    /**
     * "1 photo" / "12 photos" on the count label; hidden when the listing has none.
     */
    public void bindImageCount(TextView countView, HomeAnnotation annotation)
    {
        if (countView != null)
        {
            int count = annotation.getImageCount();
            countView.setText(getResources().getQuantityString(R.plurals.details_photo_count, count, count));
            countView.setVisibility(count > 0 ? VISIBLE : GONE);
        }
    }

    /**
     * Shows the listing's first photo in the header size, or the no-photo image.
     */
    public void bind(HomeAnnotation annotation)
    {
        String url = annotation.getImageUrl(getResources().getString(R.string.listing_details_header_image_size), 0);
        hasPhoto = url != null;
        photoView.downloadImage(url);
    }

    /**
     * The expanded toolbar title is drawn over the header: over a photo it is light with a shadow,
     * over the no-photo image it takes the collapsed (dark) color.
     */
    public void setTitleView(TextView titleView)
    {
        if (titleView != null && !hasPhoto)
        {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.listing_details_toolbar_text_color_collapsed));
            titleView.setShadowLayer(0f, 0f, 0f, 0);
        }
    }

    public void bindHeader(HeaderWidget header, HomeAnnotation annotation)
    {
        String status = !TextUtils.isEmpty(header.getStatus()) ? header.getStatus() : annotation.getPropertyStatus();
        statusView.setText(status);
        statusView.setVisibility(TextUtils.isEmpty(status) ? GONE : VISIBLE);
        subtitleView.setText(header.getSubtitle());
        subtitleView.setVisibility(TextUtils.isEmpty(header.getSubtitle()) ? GONE : VISIBLE);
    }
}
