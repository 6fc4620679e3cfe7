package com.aldevex.overlay;

import android.content.Context;

import com.aldevex.config.AppConfig;

/**
 * The name the property list uses for AnnotationOverlayFactory.create.
 */
public class OverlayFactory extends AnnotationOverlayFactory
{
    public static AnnotationOverlay createOverlay(Context context, AppConfig config, String key)
    {
        return create(context, config, key);
    }
}
