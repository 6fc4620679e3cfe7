package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A step that offers options and waits for the user to pick one. From firstOption on, each script
 * argument is an option: a label, or an array of a label and what picking it leads to.
 */
public abstract class OnBoardingChoice extends OnBoardingAction
{
    protected final List<String> labels = new ArrayList<String>();
    protected final List<JsonElement> targets = new ArrayList<JsonElement>();
    protected JsonElement pendingValue;

    protected OnBoardingChoice(JsonArray script, OnBoardingAction next, int firstOption)
    {
        super(script, next);
        for (int i = firstOption; i < script.size(); i++)
        {
            JsonElement option = script.get(i);
            if (option.isJsonArray() && option.getAsJsonArray().size() > 0)
            {
                JsonArray parts = option.getAsJsonArray();
                labels.add(parts.get(0).getAsString());
                targets.add(parts.size() > 1 ? parts.get(1) : null);
            }
            else if (option.isJsonPrimitive())
            {
                labels.add(option.getAsString());
                targets.add(null);
            }
        }
    }

    public List<String> getLabels()
    {
        return labels;
    }

    /**
     * The user picked the option at index: it is shown as the user's answer and the script goes
     * on from it. An index outside the options is ignored.
     */
    public void select(int index, OnBoardingHost host)
    {
        if (index < 0 || index >= labels.size())
        {
            return;
        }
        host.sendMessage(labels.get(index), false);
        onSelected(labels.get(index), targets.get(index), pendingValue, host);
    }

    /**
     * target is the option's second element, or null.
     */
    protected abstract void onSelected(String label, JsonElement target, JsonElement value, OnBoardingHost host);
}
