/*
 * Drives each action of the TSSCIntent plug-in the way the JS page would, then plays the signing
 * app: it checks the explicit Intent the plug-in starts for a result and feeds back a result code.
 * The started helper takes the next activity started for a result and checks the request code,
 * target component and type every action shares; answer delivers a result code with no data and
 * reads the plug-in's last answer as status and text. Each test pairs a success code with a
 * failure code, and the last two cover unmapped codes and bad calls.
 */
package nl.obtaza.tssc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import nl.obtaza.mobile.AppHarness;
import nl.obtaza.mobile.AppHarness.Call;

/** Each signing-app action from MainActivity's "TSSCIntent" plug-in; the test plays the signing app. */
@RunWith(RobolectricTestRunner.class)
public class TSSCIntentTest {
    /**
     * Every action name and extra key the plug-in sets begins with this prefix.
     */
    private static final String PREFIX = "com.transfollow.showandsign.intent.";
    private AppHarness app;

    /**
     * A new harness per test gives a fresh activity, so no started Intent from one test is left
     * queued for the next.
     */
    @Before
    public void launch() throws Exception {
        app = new AppHarness();
    }

    /** Calls the action, checks the signing app's activity was started for it, and returns it. */
    private Intent started(Call[] call, String action, int requestCode, Object... args) throws Exception {
        call[0] = app.exec("TSSCIntent", action, args);
        // Takes the next activity started for a result; request codes run from 1 for login to 6
        // for comment, one per action.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals("com.transfollow.showandsign", started.intent.getComponent().getPackageName());
        assertEquals("com.transfollow.showandsign.ShowAndSignActivity", started.intent.getComponent().getClassName());
        assertEquals("*/*", started.intent.getType());
        return started.intent;
    }

    /** The signing app returns the result code; the plug-in's answer as [OK or ERROR, message]. */
    private String answer(Call call, Intent request, int resultCode) {
        // Hands the result to the activity under the request's code, which CordovaActivity passes
        // on to the plug-in that started it; idle then runs anything the plug-in posted.
        shadowOf(app.activity).receiveResult(request, resultCode, null);
        AppHarness.idle();
        PluginResult result = call.last();
        return (result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ") + result.getStrMessage();
    }

    @Test
    public void login() throws Exception {
        Call[] call = new Call[1];
        Intent request = started(call, "login", 1, "jan", "geheim");
        assertEquals(PREFIX + "action.LOGIN", request.getAction());
        assertEquals("jan", request.getStringExtra(PREFIX + "extras.USERNAME"));
        assertEquals("geheim", request.getStringExtra(PREFIX + "extras.PASSWORD"));
        // The result code alone chooses both status and text, since the helper sends no result
        // data.
        assertEquals("OK Succesvol ingelogd.", answer(call[0], request, 1001));

        // call[0] now holds the second login's callback, so the answer checked belongs to this
        // request.
        request = started(call, "login", 1, "jan", "fout");
        assertEquals("ERROR Er kan niet ingelogd worden omdat er ongeldige inloggegevens zijn ingevoerd.",
                answer(call[0], request, 1002));
    }

    @Test
    public void show() throws Exception {
        Call[] call = new Call[1];
        Intent request = started(call, "show", 2, "DOC-1");
        assertEquals(PREFIX + "action.SHOW", request.getAction());
        assertEquals("DOC-1", request.getStringExtra(PREFIX + "extras.FREIGHT_DOCUMENT_ID"));
        // With false as the default, this passes only if the plug-in sets the extra itself.
        assertEquals(true, request.getBooleanExtra(PREFIX + "extras.SHOW_SIGN_BUTTON", false));
        assertEquals("OK Succesvol vrachtbrief geopend.", answer(call[0], request, 2001));

        request = started(call, "show", 2, "DOC-2");
        // The failure text ends with the requested id in brackets, so the id given to show is
        // carried into the answer.
        assertEquals("ERROR Vrachtbrief kan niet getoond worden vanwege een ongeldig vrachtbrief id. [DOC-2]",
                answer(call[0], request, 2002));
    }

    @Test
    public void sign() throws Exception {
        Call[] call = new Call[1];
        Intent request = started(call, "sign", 3, "DOC-3");
        assertEquals(PREFIX + "action.SIGN", request.getAction());
        assertEquals("DOC-3", request.getStringExtra(PREFIX + "extras.FREIGHT_DOCUMENT_ID"));
        assertEquals("OK Het ondertekenen is geslaagd. [DOC-3]", answer(call[0], request, 3005));

        request = started(call, "sign", 3, "DOC-4");
        assertEquals("OK Het ondertekenen door middel van Sign on Glass is geslaagd. [DOC-4]", answer(call[0], request, 3008));

        request = started(call, "sign", 3, "DOC-5");
        // Unlike the two successes, this failure text carries no document id.
        assertEquals("ERROR Het ondertekenen is onderbroken.", answer(call[0], request, 3001));
    }

    @Test
    public void logout() throws Exception {
        Call[] call = new Call[1];
        Intent request = started(call, "logout", 4);
        assertEquals(PREFIX + "action.LOGOUT", request.getAction());
        assertEquals("OK Het uitloggen is geslaagd", answer(call[0], request, 4001));

        request = started(call, "logout", 4);
        // 9002 is none of logout's own codes, yet it gets a specific error rather than the default
        // message tested below.
        assertEquals("ERROR Onbekend commando...", answer(call[0], request, 9002));
    }

    @Test
    public void poll() throws Exception {
        Call[] call = new Call[1];
        Intent request = started(call, "poll", 5);
        assertEquals(PREFIX + "action.POLL", request.getAction());
        assertEquals("OK Er staan geen documenten in de wachtrij om bijgewerkt te worden.", answer(call[0], request, 5001));

        request = started(call, "poll", 5);
        assertEquals("OK Er staan nog documenten in de wachtrij om bijgewerkt te worden. Zorg voor een internet verbinding om deze bij te werken.",
                answer(call[0], request, 5002));

        request = started(call, "poll", 5);
        // 9006 on poll is another code outside the action's own range that still has its own
        // message.
        assertEquals("ERROR Versies komen niet overeen.", answer(call[0], request, 9006));
    }

    @Test
    public void comment() throws Exception {
        Call[] call = new Call[1];
        Intent request = started(call, "comment", 6, "DOC-6", "Schade aan lading");
        assertEquals(PREFIX + "action.ADD_COMMENT", request.getAction());
        assertEquals("DOC-6", request.getStringExtra(PREFIX + "extras.FREIGHT_DOCUMENT_ID"));
        assertEquals("Schade aan lading", request.getStringExtra(PREFIX + "extras.COMMENT_TEXT"));
        assertEquals("OK De reactie is geplaatst.", answer(call[0], request, 7001));

        request = started(call, "comment", 6, "DOC-6", "");
        // An empty comment still starts the signing app; the error comes only from the result code
        // it returns.
        assertEquals("ERROR Er is geen tekst ingevoerd.", answer(call[0], request, 7002));
    }

    @Test
    public void aResultCodeOutsideTheListsGetsTheDefaultMessage() throws Exception {
        Call[] call = new Call[1];
        Intent request = started(call, "login", 1, "jan", "geheim");
        // Code 0 maps to no entry, so the plug-in falls back to its default error.
        assertEquals("ERROR De plugin is gestopt zonder resultaat.", answer(call[0], request, 0));
    }

    @Test
    public void unknownActionsAndMissingArgumentsStartNothing() throws Exception {
        // false is Cordova's answer for an action the plug-in does not handle.
        assertFalse(app.plugins.getPlugin("TSSCIntent").execute("preload", new org.json.JSONArray(), new Call()));
        // login and comment each need two arguments; the missing one makes reading the argument
        // array throw before any Intent is started.
        assertThrows(JSONException.class, () -> app.exec("TSSCIntent", "login", "jan"));
        assertThrows(JSONException.class, () -> app.exec("TSSCIntent", "comment", "DOC-7"));
        // null confirms none of the three calls queued an activity.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }
}
