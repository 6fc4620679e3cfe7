package com.aldevex.overlay;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ThemeItem;

import java.util.Map;

/**
 * Shows a listing's fields in a view: each OverlayView is the text view whose id has its resource
 * name, and shows the text its FieldFormatList builds for the listing (a view without fields, or
 * whose fields give no text, is hidden). The map uses it for the selected marker's overlay, the
 * list for its rows.
 */
public class AnnotationOverlay
{
    protected final Context context;
    protected final Map<OverlayView, FieldFormatList> fields;
    private final int[] viewIds;

    public AnnotationOverlay(Context context, Map<OverlayView, FieldFormatList> fields)
    {
        this.context = context;
        this.fields = fields;

        OverlayView[] views = OverlayView.values();
        viewIds = new int[views.length];
        for (OverlayView view : views) {
            viewIds[view.ordinal()] = context.getResources().getIdentifier(view.getResourceName(), "id",
                    context.getPackageName());
        }
    }

    /**
     * The overlay over a selected marker; the detail button shows that a tap opens the listing.
     */
    public View createView(HomeAnnotation annotation, boolean showDetailButton)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.view_annotation_overlay, null, false);
        bindAnnotation(view, annotation, false);
        updateOverlay(view, annotation);
        view.findViewById(R.id.overlay_detail_button).setVisibility(showDetailButton ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Puts the listing's field texts in the view; a cluster's texts take plural forms. Small views
     * keep each text on one line.
     */
    public void bindAnnotation(View view, HomeAnnotation annotation, boolean small)
    {
        for (OverlayView overlayView : OverlayView.values()) {
            TextView textView = findTextView(view, overlayView);

            if (textView == null) {
                continue;
            }

            FieldFormatList formats = fields.get(overlayView);
            String text = formats != null ? formats.buildText(annotation, annotation.isCluster()) : "";
            textView.setText(text);
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            textView.setMaxLines(small ? 1 : Integer.MAX_VALUE);
            textView.setEllipsize(small ? TextUtils.TruncateAt.END : null);
        }
    }

    /**
     * Colors the status view like the listing's marker (its theme's colors).
     */
    public void updateOverlay(View view, HomeAnnotation annotation)
    {
        TextView status = findTextView(view, OverlayView.STATUS);

        if (status == null) {
            return;
        }

        int background = annotation.getColor(ThemeItem.ColorType.BACKGROUND, false);

        if (background == 0) {
            status.setBackground(null);
            status.setTextColor(context.getResources().getColor(R.color.default_text_color));
        } else {
            int text = annotation.getColor(ThemeItem.ColorType.TEXT, false);
            status.setBackgroundColor(background);
            status.setTextColor(text != background ? text : Color.WHITE);
        }
    }

    private TextView findTextView(View view, OverlayView overlayView)
    {
        int id = viewIds[overlayView.ordinal()];
        View found = id != 0 ? view.findViewById(id) : null;
        return found instanceof TextView ? (TextView) found : null;
    }
}
