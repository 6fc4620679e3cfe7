package com.aldevex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.StubServerRule;
import com.aldevex.activities.MapActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Opens the chat the way a user does: the map screen's footer chat button, then the activity it
 * starts. The chat state the app keeps in statics is dropped before each test.
 */
final class ChatScreen
{
    static final String EMAIL = "casey.morgan@example.com";
    static final String PASSWORD = "harbor5";

    private ChatScreen()
    {
    }

    /** What the app stores after a consumer login. */
    static void signIn()
    {
        BaseApplication.getAppPrefs().edit()
                .putString("username", EMAIL)
                .putString("email", EMAIL)
                .putString("password", PASSWORD)
                .putBoolean("loggedIn", true)
                .commit();
    }

    static void resetChatState() throws Exception
    {
        Field instance = ChatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the support library keeps each job service's queue, with the scheduler of the first
        // application that used it
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    static ActivityController<MapActivity> openMap() throws InterruptedException
    {
        ActivityController<MapActivity> map = StubServerRule.buildLauncher().setup();
        settle();
        return map;
    }

    /** Taps the map's chat button and returns the intent of the screen it opens. */
    static Intent tapChat(MapActivity map) throws InterruptedException
    {
        map.findViewById(R.id.footer_chat_button).performClick();
        settle();
        shadowOf(map).getNextStartedActivity();
        return shadowOf(map).getNextStartedActivityForResult().intent;
    }

    /**
     * Another chat user (an agent account of the stand-in) sends the texts to the email address,
     * as that user's own app would.
     */
    static void sendAs(String username, String password, String toEmail, String... texts) throws Exception
    {
        JSONObject login = post("/chat/login", null, new JSONObject().put("email", username).put("password", password));
        String session = login.getJSONObject("value").getString("php-session-id");
        for (String text : texts)
        {
            post("/chat/message", session, new JSONObject()
                    .put("content", new JSONArray().put(new JSONObject().put("type", "text/plain").put("text", text)))
                    .put("recipients", new JSONArray().put(new JSONObject().put("email", toEmail))));
        }
    }

    private static JSONObject post(String path, String session, JSONObject body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-App-Short-Code", "demo");
        if (session != null)
        {
            connection.setRequestProperty("X-Session", session);
        }
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        if (connection.getResponseCode() != 200)
        {
            throw new AssertionError(path + " answered " + connection.getResponseCode());
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8"))
        {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Lays the activity out on a phone-sized screen, so lists bind their rows. */
    static void layout(Activity activity)
    {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Runs what the main looper has due, and what comes due in the next 50 ms. */
    static void settle() throws InterruptedException
    {
        waitFor(() -> false, 0);
    }

    /**
     * Runs the main looper, its clock moving on with real time so delayed posts (the on-boarding
     * messages come after a typing pause) run too, until the condition holds; at most ten seconds.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        return waitFor(condition, 10);
    }

    /** As waitFor, for at most this many seconds; 0 runs the looper once. */
    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        for (int i = 0; i < Math.max(1, seconds * 20); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
