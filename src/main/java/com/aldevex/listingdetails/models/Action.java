/*
 * Models a tappable action on the listing-details screen: the constructors turn an action string
 * into a type code through parseType, and perform(Context) dispatches on that code. Copy, email,
 * SMS and phone actions run directly through the clipboard and the share and phone helpers. PDF,
 * photo and web-view actions are instead posted to the event bus as a WidgetActionEvent that
 * carries this Action. The whole object, including the resolved type, round-trips through a
 * Parcel.
 */
package com.aldevex.listingdetails.models;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.events.EventBusManager;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ShareUtils;

public class Action implements Parcelable
{
    /**
     * INVALID marks an action string that matched no rule in parseType; perform ignores it, and
     * ActionItem and DetailsRowData drop such actions.
     */
    public static final int EMAIL = 1;
    public static final int WEBVIEW = 3;
    public static final int COPY = 0;
    public static final int PDF = 4;
    public static final int PHOTOS = 2;
    public static final int SMS = 5;
    public static final int PHONE = 6;
    public static final int INVALID = -1;

    String url;
    String title;
    int type;
    String userAgent;
    boolean protectedFlag;

    public Action(String action, String url, String title)
    {
        this(action, url, title, false);
    }

    /**
     * The url doubles as the title.
     */
    public Action(String action, String url)
    {
        this(action, url, url);
    }

    /**
     * The action string is only used to derive type and is not kept; every other constructor ends
     * up here.
     */
    public Action(String action, String url, String title, String userAgent, boolean isProtected)
    {
        this.url = url;
        this.title = title;
        this.type = parseType(action);
        this.userAgent = userAgent;
        this.protectedFlag = isProtected;
    }
    public Action(String action, String url, String title, boolean isProtected)
    {
        this(action, url, title, null, isProtected);
    }

    /**
     * One string serves as action, url and title, e.g. "tel:5551234" gives a PHONE action whose
     * url is that same string.
     */
    public Action(String type)
    {
        this(type, type, type);
    }

    /**
     * Reads the parceled type code directly instead of parsing it again, in the order
     * writeToParcel writes.
     */
    protected Action(Parcel in) {
        type = in.readInt();
        url = in.readString();
        title = in.readString();
        userAgent = in.readString();
        protectedFlag = in.readByte() == 1;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getType()
    {
        return type;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isProtected()
    {
        return protectedFlag;
    }

    public void perform(Context context)
    {
        if (getType() == INVALID)
        {
            // invalid actions do nothing
        }
        else
        {
            switch (getType())
            {
                case COPY:
                    // The url is used both as the clip label and as the copied text.
                    ClipboardManager clipboard = (ClipboardManager) BaseApplication.getAppSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getUrl(), getUrl());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                    break;
                case EMAIL:
                    // sendEmail adds the mailto: scheme itself.
                    ShareUtils.sendEmail(context, getUrl().replaceFirst("^mailto:", ""));
                    break;
                case PDF:
                case PHOTOS:
                case WEBVIEW:
                    // These types are not handled here; a subscriber on the event bus receives
                    // this Action inside a WidgetActionEvent.
                    EventBusManager.post(new WidgetActionEvent(this));
                    break;
                case SMS:
                    PhoneUtils.sendSms(context, getUrl());
                    break;
                case PHONE:
                    PhoneUtils.promptCallOrText(context, getUrl(), null);
                    break;
            }
        }
    }

    private int parseType(String type)
    {
        if (type != null)
        {
            if (type.contains("copy"))
            {
                return COPY;
            }
            else if (type.equals("edit-photos"))
            {
                return PHOTOS;
            }
            else if (type.contains("mailto:"))
            {
                return EMAIL;
            }
            else if (type.equals("edit-listing") || type.equals("web-view") || type.contains("http://") || type.contains("https://"))
            {
                return type.toLowerCase().endsWith(".pdf") ? PDF : WEBVIEW;
            }
            else if ("pdf-view".equals(type))
            {
                return PDF;
            }
            else if (type.contains("sms:"))
            {
                return SMS;
            }
            else if (type.contains("tel:"))
            {
                return PHONE;
            }
        }

        return INVALID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(userAgent);
        dest.writeByte((byte) (protectedFlag ? 1 : 0));
    }


    public static final Creator CREATOR = new Creator() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
