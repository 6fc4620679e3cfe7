package com.aldevex.apis;

import android.os.Parcelable;

/**
 * A contact in the agent's MLS contact list.
 */
public interface IMraContact extends Parcelable
{
    String getId();

    String getFirstName();

    String getLastName();

    String getEmailAddress();

    String getPrimaryPhone();

    String getOfficePhone();

    String getCellPhone();
}
