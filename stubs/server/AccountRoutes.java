package server;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Consumer registration (RegistrationFragment), and the licence answers that StubServer routes
 * here. The login that registration signs into is POST /login/verify (StartupRoutes), and the
 * password reset is POST /realtyhub/forgotPasswordPost/realtyhub (StubServer).
 * <ul>
 * <li>POST /login/register with first_name, last_name, email and password: adds a consumer
 * account and answers like a successful consumer login, or {"status":"error","error_message":...}
 * for missing or invalid fields, a password shorter than 6 characters, or an email address that
 * already has an account (consumer or MLS user).</li>
 * <li>GET /mlsapi/Login/{code} without credentials (StubServer): the subscription check of the app
 * account that an agent's login at /login/verify signed in (its ACCOUNTSESSION cookie, apart from
 * the MLS API's own session), which always refuses: {"status":state,"error_message":...} with the
 * account's state no_trial, trial_expired or subscription_expired; 401 without that session.</li>
 * <li>POST /expiredTrial and /expiredSubscription (on the {code}.realtyhub host) with email: records
 * the request to be emailed how to subscribe.</li>
 * </ul>
 */
final class AccountRoutes
{
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final String ACCOUNT_COOKIE = "ACCOUNTSESSION";

    private AccountRoutes()
    {
    }

    static void register(StubServer server)
    {
        StubData data = server.data;
        server.route("/login/register", r -> registerConsumer(data, r));
    }

    /** Signs the MLS user's app account in; returns the Set-Cookie value that names the session. */
    static String openAccountSession(StubData data, StubData.User user)
    {
        String session = UUID.randomUUID().toString().replace("-", "");
        data.accountSessions.put(session, user);
        return ACCOUNT_COOKIE + "=" + session + "; Path=/; HttpOnly";
    }

    static StubServer.Reply subscriptionCheck(StubData data, StubServer.Request r)
    {
        StubData.User user = null;
        String cookie = r.headers.getFirst("Cookie");
        for (String pair : cookie == null ? new String[0] : cookie.split(";"))
        {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(ACCOUNT_COOKIE) && data.accountSessions.containsKey(kv[1]))
            {
                user = data.accountSessions.get(kv[1]);
            }
        }
        if (user == null)
        {
            return StubServer.error(401, "Please log in.");
        }
        String state = data.subscriptionStates.getOrDefault(user.username, StubData.NO_TRIAL);
        String message;
        if (state.equals(StubData.TRIAL_EXPIRED))
        {
            message = "The free trial of this account has ended.";
        }
        else if (state.equals(StubData.SUBSCRIPTION_EXPIRED))
        {
            message = "The subscription of this account has expired.";
        }
        else
        {
            message = "This account has no subscription. Start a free trial to use the app.";
        }
        return StubServer.json(200, Json.obj("status", state, "error_message", message));
    }

    static StubServer.Reply licenceNotice(StubData data, StubServer.Request r)
    {
        if (r.path.size() != 1)
        {
            return StubServer.error(404, "Not found.");
        }
        if (!r.method.equals("POST"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        String email = r.param("email");
        if (!EMAIL.matcher(email).matches())
        {
            return StubServer.error(400, "The email address is not valid.");
        }
        data.licenceNotices.add(new String[] {r.path.get(0), email});
        return StubServer.json(200, Json.obj("status", "success",
                "message", "We sent the details to " + email + "."));
    }

    private static StubServer.Reply registerConsumer(StubData data, StubServer.Request r)
    {
        if (r.path.size() != 2)
        {
            return StubServer.error(404, "Not found.");
        }
        if (!r.method.equals("POST"))
        {
            return StubServer.error(405, "Method not allowed.");
        }
        String firstName = r.param("first_name");
        String lastName = r.param("last_name");
        String email = r.param("email").toLowerCase(Locale.US);
        String password = r.params.containsKey("password") ? r.params.get("password") : "";

        String problem = null;
        if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty() || password.isEmpty())
        {
            problem = "Enter your first name, last name, email address and a password.";
        }
        else if (!EMAIL.matcher(email).matches())
        {
            problem = "The email address is not valid.";
        }
        else if (password.length() < MIN_PASSWORD_LENGTH)
        {
            problem = "The password needs at least " + MIN_PASSWORD_LENGTH + " characters.";
        }
        else if (data.consumers.containsKey(email) || data.findUser(email) != null)
        {
            problem = "An account with this email address already exists. Sign in instead.";
        }
        if (problem != null)
        {
            return StubServer.json(200, Json.obj("status", "error", "error_message", problem));
        }

        // Registering is the consumer's VOW registration; a new account has no agent yet.
        StubData.Consumer consumer = new StubData.Consumer(email, password, firstName, lastName, true, null);
        data.consumers.put(email, consumer);
        return StubServer.json(200, Json.obj(
                "status", "success",
                "name", firstName + " " + lastName,
                "first_name", firstName,
                "last_name", lastName,
                "vow_registered", consumer.vowRegistered,
                "favorites", new ArrayList<String>(),
                "EmailAddress", email,
                "username", email));
    }
}
