package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.widgets.ChatButton;

import java.util.List;

/**
 * ["button", option...]: one button per option, each a label and the script its tap runs (none
 * goes straight on).
 */
public class OnBoardingButtons extends OnBoardingChoice
{
    private List<ChatButton> buttons;

    public OnBoardingButtons(JsonArray script, OnBoardingAction next)
    {
        super(script, next, 1);
    }

    @Override
    public void evaluate(JsonElement value, OnBoardingHost host)
    {
        pendingValue = value;
        buttons = host.showButtons(this, labels, isStacked());
    }

    /**
     * The buttons shown for this step, or null before it is evaluated.
     */
    public List<ChatButton> getButtons()
    {
        return buttons;
    }

    public boolean isStacked()
    {
        return false;
    }

    @Override
    protected void onSelected(String label, JsonElement target, JsonElement value, OnBoardingHost host)
    {
        host.proceed(buildBranch(target), value);
    }
}
