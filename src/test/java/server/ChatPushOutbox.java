package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * For the chat tests (com.aldevex.chat): what the chat stand-in sent to a device, which a test hands
 * to the app the way the push host would, and whether the device confirmed its verification push.
 */
public final class ChatPushOutbox
{
    private ChatPushOutbox()
    {
    }

    /** The data of each push sent to the device with this token, oldest first. */
    public static List<Map<String, String>> pushesTo(StubServer server, String token)
    {
        List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
        synchronized (server.data)
        {
            for (StubData.ChatPush push : server.data.chatPushes)
            {
                if (push.token.equals(token))
                {
                    pushes.add(new LinkedHashMap<String, String>(push.data));
                }
            }
        }
        return pushes;
    }

    /** Whether a profile has this device token registered. */
    public static boolean isRegistered(StubServer server, String token)
    {
        synchronized (server.data)
        {
            for (StubData.ChatProfile profile : server.data.chatProfiles)
            {
                for (StubData.ChatDevice device : profile.devices)
                {
                    if (device.token.equals(token))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether a profile has this device token registered and verified. */
    public static boolean isVerified(StubServer server, String token)
    {
        synchronized (server.data)
        {
            for (StubData.ChatProfile profile : server.data.chatProfiles)
            {
                for (StubData.ChatDevice device : profile.devices)
                {
                    if (device.token.equals(token))
                    {
                        return device.verified;
                    }
                }
            }
        }
        return false;
    }
}
