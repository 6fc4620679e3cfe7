package com.aldevex.chat.on_boarding.models;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.widgets.ChatButton;

import java.util.List;

/**
 * What on-boarding steps need from the screen that runs them (the on-boarding presenter).
 */
public interface OnBoardingHost
{
    /**
     * Evaluates action with value; a null action ends the script without completing it.
     */
    void proceed(OnBoardingAction action, JsonElement value);

    /**
     * Shows a message from the chat's side after delay milliseconds.
     */
    void postMessage(ChatMessage message, int delay);

    /**
     * Shows the user's own answer.
     */
    void sendMessage(CharSequence message, boolean isProgress);

    /**
     * Shows one button per label, in a row or stacked; a tap calls action.select with the
     * button's position.
     */
    List<ChatButton> showButtons(OnBoardingChoice action, List<String> labels, boolean stacked);

    /**
     * Shows the labels as an action sheet under title; a pick calls action.select with its
     * position.
     */
    void showActionSheet(OnBoardingChoice action, String title, List<String> labels);

    /**
     * Opens the message input with hint and an android.text.InputType; sending calls
     * action.submit with the text.
     */
    void requestUserInput(OnBoardingUserInput action, String hint, int inputType);

    void showProgress();

    void hideProgress();

    /**
     * The link to open once on-boarding has completed.
     */
    void setDeepLink(Uri link);

    /**
     * The script ended; value is what it built.
     */
    void complete(JsonElement value);
}
