/*
 * Bundles a NavigationMenuView.MenuButton with visible and highlighted flags, all fixed at
 * construction because the class has only getters.
 */
package com.aldevex.events;

import com.aldevex.views.NavigationMenuView;

public class MenuButtonEvent
{
    private NavigationMenuView.MenuButton button;
    private boolean visible;
    private boolean highlighted;

    /**
     * Arguments are stored as given; a null button is not rejected.
     */
    public MenuButtonEvent(NavigationMenuView.MenuButton button, boolean visible, boolean highlighted)
    {
        this.visible = visible;
        this.highlighted = highlighted;
        this.button = button;
    }

    public NavigationMenuView.MenuButton getButton()
    {
        return button;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isHighlighted()
    {

        return highlighted;
    }
}
