package com.aldevex.util;

import android.view.View;

/**
 * View lookups that tolerate a missing root view.
 */
public final class ViewUtils2
{
    private ViewUtils2()
    {
    }

    /**
     * The view with this id in root's hierarchy; null when root is null or holds no such view.
     */
    public static View findView(View root, int id)
    {
        return root != null ? root.findViewById(id) : null;
    }
}
