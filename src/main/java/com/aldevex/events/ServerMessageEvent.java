/*
 * Carries a message from the server: its title and text, the labels of an OK and a cancel button,
 * and a URL tied to the OK action. All five values are set once in the constructor and read
 * through getters.
 */
package com.aldevex.events;

public class ServerMessageEvent
{
    private String title;
    private String message;
    private String okUrl;
    private String okButton;
    private String cancelButton;

    public ServerMessageEvent(String title, String message, String okUrl, String okButton, String cancelButton)
    {
        this.title = title;
        this.message = message;
        this.okUrl = okUrl;
        this.okButton = okButton;
        this.cancelButton = cancelButton;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public String getOkUrl()
    {
        return okUrl;
    }

    public String getOkButton()
    {
        return okButton;
    }

    public String getCancelButton()
    {
        return cancelButton;
    }
}
