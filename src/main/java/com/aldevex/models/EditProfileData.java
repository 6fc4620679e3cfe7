/*
 * Holds the outcome of a profile edit: whether it succeeded and a photo URL, both fixed at
 * construction.
 */
package com.aldevex.models;

public class EditProfileData extends ApiModel
{
    private boolean successful;
    private String photoUrl;

    public EditProfileData(boolean successful, String photoUrl)
    {
        this.successful = successful;
        this.photoUrl = photoUrl;
    }

    public boolean wasSuccessful()
    {
        return successful;
    }

    public String getPhotoUrl()
    {
        return photoUrl;
    }
}
