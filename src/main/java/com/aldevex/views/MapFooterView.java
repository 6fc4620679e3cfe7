/*
 * Keeps two bars in one layout and switches between them using the drawing flag and the
 * drawActionsOnly attribute, while Map and List act as a pair with exactly one of them selected.
 * Taps go out through post to the event bus and change only the selection state of the tapped
 * buttons; the drawing flag and the bars change only when setDrawing is called. The constructor
 * must read drawActionsOnly before initViews, because initViews ends with setDrawing(false), which
 * reads it.
 */
package com.aldevex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;

/**
 * The button bar under the map: Map and List switch the results view, Draw starts the draw tool,
 * and HomeSpotter and Chat open those screens. While drawing, the bar offers the draw actions
 * instead. A footer set to drawActionsOnly (the tablet's) always shows the draw actions. Each tap
 * is posted as a FooterEvent.
 */
public class MapFooterView extends LinearLayout {

    public enum ButtonType { Chat, Map, List, Draw, HomeSpotter }

    public enum DrawAction { Cancel, Apply, Clear, List }

    /**
     * A tap on a footer button (getButtonType) or on a draw action (getDrawAction), with the view
     * tapped. The Draw button and the Clear action are selected while drawing goes on.
     */
    public static class FooterEvent {
        /**
         * Each constructor sets exactly one of buttonType and drawAction and leaves the other
         * null, so a subscriber tells a button tap from a draw action by which getter returns
         * non-null.
         */
        private final View sourceView;
        private final ButtonType buttonType;
        private final DrawAction drawAction;

        public FooterEvent(View sourceView, ButtonType buttonType) {
            this.sourceView = sourceView;
            this.buttonType = buttonType;
            this.drawAction = null;
        }

        public FooterEvent(View sourceView, DrawAction drawAction) {
            this.sourceView = sourceView;
            this.buttonType = null;
            this.drawAction = drawAction;
        }

        public View getSourceView() {
            return sourceView;
        }

        public ButtonType getButtonType() {
            return buttonType;
        }

        public DrawAction getDrawAction() {
            return drawAction;
        }
    }

    private final boolean drawActionsOnly;
    private View buttonBar;
    private View drawBar;
    private View mapButton;
    private View listButton;
    private View drawButton;
    private View clearButton;
    private TextView drawListButton;
    private View chatIndicator;
    private boolean drawing;

    public MapFooterView(Context context) {
        this(context, null);
    }

    public MapFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // drawActionsOnly defaults to false when the attribute is absent from the layout XML; the
        // TypedArray is recycled at once because only this one value is needed.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MapFooterView);
        drawActionsOnly = a.getBoolean(R.styleable.MapFooterView_drawActionsOnly, false);
        a.recycle();

        setOrientation(VERTICAL);
        inflate(context, R.layout.view_map_footer, this);
        initViews();
    }

    private void initViews() {
        buttonBar = findViewById(R.id.footer_button_bar);
        drawBar = findViewById(R.id.footer_draw_bar);
        mapButton = findViewById(R.id.btn_footer_map);
        listButton = findViewById(R.id.btn_footer_list);
        drawButton = findViewById(R.id.btn_footer_draw);
        clearButton = findViewById(R.id.btn_draw_clear);
        drawListButton = (TextView) findViewById(R.id.btn_draw_list);
        chatIndicator = findViewById(R.id.footer_chat_indicator);

        // Clearing the drawing keeps the draw tool on, so the Clear action counts as selected.
        clearButton.setSelected(true);
        // The chat button is GONE when mraEnableChat is false; its listener below is still set,
        // but a GONE view takes no taps.
        findViewById(R.id.footer_chat_button).setVisibility(AppConfig.getInstance().getBoolean("mraEnableChat") ? VISIBLE : GONE);

        mapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMapSelected(true);
                post(new FooterEvent(v, ButtonType.Map));
            }
        });
        listButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMapSelected(false);
                post(new FooterEvent(v, ButtonType.List));
            }
        });
        drawButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only flips the Draw button's selected state before posting; the drawing
                // flag and the bars stay as they were until setDrawing is called.
                v.setSelected(!v.isSelected());
                post(new FooterEvent(v, ButtonType.Draw));
            }
        });
        findViewById(R.id.btn_footer_homespotter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                post(new FooterEvent(v, ButtonType.HomeSpotter));
            }
        });
        findViewById(R.id.footer_chat_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                post(new FooterEvent(v, ButtonType.Chat));
            }
        });

        findViewById(R.id.btn_draw_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the Draw button's highlight at once but, like Draw, leaves the
                // drawing flag and the bars to setDrawing.
                drawButton.setSelected(false);
                post(new FooterEvent(v, DrawAction.Cancel));
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                post(new FooterEvent(v, DrawAction.Clear));
            }
        });
        findViewById(R.id.btn_draw_apply).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                post(new FooterEvent(v, DrawAction.Apply));
            }
        });
        drawListButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                post(new FooterEvent(v, DrawAction.List));
            }
        });

        // Starts in the map view with drawing off, which also shows whichever bar fits
        // drawActionsOnly.
        setMapSelected(true);
        setDrawing(false);
    }

    private void post(FooterEvent event) {
        EventBusManager.post(event);
    }

    public void setMapSelected(boolean mapSelected) {
        mapButton.setSelected(mapSelected);
        listButton.setSelected(!mapSelected);
    }

    public void setChatIndicator(boolean showIndicator) {
        chatIndicator.setVisibility(showIndicator ? VISIBLE : GONE);
    }

    public boolean isDrawEnabled() {
        // True for a draw-actions-only footer whatever its buttons show; otherwise it follows the
        // Draw button's visibility, which nothing in this class changes.
        return drawActionsOnly || drawButton.getVisibility() == VISIBLE;
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
        drawButton.setSelected(drawing);

        if (drawing) {
            // The List action names the view to switch to: it reads list while Map is selected,
            // otherwise map. The label is set only when drawing starts, so a later setMapSelected
            // leaves it as it was until the next setDrawing(true).
            drawListButton.setText(mapButton.isSelected() ? R.string.list : R.string.map);
        }
        // With drawActionsOnly true and drawing false, the button bar is hidden and the draw bar
        // is shown; the button bar is shown only when both are false.
        buttonBar.setVisibility(drawing || drawActionsOnly ? GONE : VISIBLE);
        drawBar.setVisibility(drawing || drawActionsOnly ? VISIBLE : GONE);
    }

    public boolean isDrawing() {
        return drawing;
    }
}
