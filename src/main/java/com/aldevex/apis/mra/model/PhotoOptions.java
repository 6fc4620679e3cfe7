/*
 * Gathers what the photo editor needs. The photos and the two field rules are fixed at
 * construction. The three action endpoints and the upload dialog's title, message and two buttons
 * are filled in afterwards through setters. Each getter for those returns null until its setter
 * has run.
 */
package com.aldevex.apis.mra.model;

import android.util.Pair;

import java.util.List;

/**
 * What the listing photo editor shows and allows: the photos, the title and description fields,
 * the action endpoints and the upload dialog, whose buttons are (action, url) pairs.
 */
public class PhotoOptions
{
    private List<MraPhoto> photos;
    private PhotoField title;
    private PhotoField description;
    private String addAction;
    private String editAction;
    private String deleteAction;
    private String dialogTitle;
    private String dialogMessage;
    /**
     * Each pair keeps the action as first and the url as second, in the order setDialogButton1 and
     * setDialogButton2 take them.
     */
    private Pair<String, String> dialogButton1;
    private Pair<String, String> dialogButton2;

    public PhotoOptions(List<MraPhoto> photos, PhotoField title, PhotoField description)
    {
        this.photos = photos;
        this.title = title;
        this.description = description;
    }

    public void setAddAction(String addAction)
    {
        this.addAction = addAction;
    }

    public void setEditAction(String editAction)
    {
        this.editAction = editAction;
    }

    public void setDeleteAction(String deleteAction)
    {
        this.deleteAction = deleteAction;
    }

    public void setDialogTitle(String dialogTitle)
    {
        this.dialogTitle = dialogTitle;
    }

    public void setDialogMessage(String dialogMessage)
    {
        this.dialogMessage = dialogMessage;
    }

    /**
     * Each call builds a new pair that replaces any earlier button; a null action or url is stored
     * as is.
     */
    public void setDialogButton1(String action, String url)
    {
        dialogButton1 = Pair.create(action, url);
    }

    public void setDialogButton2(String action, String url)
    {
        dialogButton2 = Pair.create(action, url);
    }

    public List<MraPhoto> getPhotos()
    {
        return photos;
    }

    public PhotoField getTitleField()
    {
        return title;
    }

    public PhotoField getDescriptionField()
    {
        return description;
    }

    public String getAddAction()
    {
        return addAction;
    }

    public String getEditAction()
    {
        return editAction;
    }

    public String getDeleteAction()
    {
        return deleteAction;
    }

    public String getDialogTitle()
    {
        return dialogTitle;
    }

    public String getDialogMessage()
    {
        return dialogMessage;
    }

    /**
     * null when setDialogButton1 was never called, so callers must check before reading first or
     * second.
     */
    public Pair<String, String> getDialogButton1()
    {
        return dialogButton1;
    }

    public Pair<String, String> getDialogButton2()
    {
        return dialogButton2;
    }
}
