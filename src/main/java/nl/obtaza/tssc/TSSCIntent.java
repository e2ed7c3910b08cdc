/*
 * Bridges JavaScript calls to an external Android activity: execute parses the arguments, one of
 * the starter methods builds an explicit intent through getDefaultIntent and launches it for a
 * result, and onActivityResult routes the returned code to a matching handle method. Each handler
 * chooses success or error on the stored CallbackContext, with a Dutch message from
 * getResultDescription. Two fields carry state from execute to the later result callback: the
 * callback and the last document id. Because they are overwritten on every execute call, a result
 * is always delivered to the callback of the most recent request.
 */
package nl.obtaza.tssc;

import android.content.ComponentName;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that drives the Show and Sign app through explicit intents
 * and reports its result codes back to JavaScript.
 */
public class TSSCIntent extends CordovaPlugin {

  /*
   * Actions
   */
  private static final String ACTION_LOGIN = "com.transfollow.showandsign.intent.action.LOGIN";
  private static final String ACTION_SHOW = "com.transfollow.showandsign.intent.action.SHOW";
  private static final String ACTION_SIGN = "com.transfollow.showandsign.intent.action.SIGN";
  private static final String ACTION_ADD_COMMENT = "com.transfollow.showandsign.intent.action.ADD_COMMENT";
  private static final String ACTION_POLL = "com.transfollow.showandsign.intent.action.POLL";
  private static final String ACTION_LOGOUT = "com.transfollow.showandsign.intent.action.LOGOUT";

  /*
   * Extras
   */
  private static final String EXTRA_USERNAME = "com.transfollow.showandsign.intent.extras.USERNAME";
  private static final String EXTRA_PASSWORD = "com.transfollow.showandsign.intent.extras.PASSWORD";
  private static final String EXTRA_FREIGHT_DOCUMENT_ID = "com.transfollow.showandsign.intent.extras.FREIGHT_DOCUMENT_ID";
  private static final String EXTRA_FREIGHT_DOCUMENT_IDS = "com.transfollow.showandsign.intent.extras.FREIGHT_DOCUMENT_IDS";
  private static final String EXTRA_COMMENT_TEXT = "com.transfollow.showandsign.intent.extras.COMMENT_TEXT";
  private static final String EXTRA_SIGN_BUTTON_ACTIVE = "com.transfollow.showandsign.intent.extras.SHOW_SIGN_BUTTON";
  private static final String EXTRA_VERSION = "com.transfollow.showandsign.intent.extras.VERSION";

  /*
   * Package names
   */
  public static final String PACKAGE_PARTNER = "com.transfollow.showandsign.acceptance.partners";
  /**
   * The only package any intent is addressed to, since getDefaultIntent always uses this constant.
   */
  public static final String PACKAGE_PRODUCTION = "com.transfollow.showandsign";

  /**
   * Activity class inside PACKAGE_PRODUCTION that receives every action; together they form the
   * explicit component.
   */
  public static final String ACTIVITY_NAME = "com.transfollow.showandsign.ShowAndSignActivity";

  /*
   * Request codes
   */
  private static final int REQUESTCODE_LOGIN = 1;
  /**
   * Android echoes these codes back in onActivityResult, which is the only way a reply is matched
   * to its operation, so each value must stay distinct.
   */
  private static final int REQUESTCODE_SHOW = 2;
  private static final int REQUESTCODE_SIGN = 3;
  private static final int REQUESTCODE_LOGOUT = 4;
  private static final int REQUESTCODE_POLL = 5;
  private static final int REQUESTCODE_ADD_COMMENT = 6;

  /*
   * Result codes for logging in
   */
  private static final int LOGIN_SUCCESS = 1001;
  private static final int LOGIN_INVALID = 1002;
  private static final int LOGIN_NO_USERNAME = 1003;
  private static final int LOGIN_NO_PASSWORD = 1004;

  /*
   * Result codes for showing
   */
  private static final int SHOW_SUCCESS = 2001;
  private static final int SHOW_INVALID = 2002;
  private static final int SHOW_NO_ID = 2003;

  /*
   * Result codes for signing
   */
  private static final int SIGN_CANCELLED = 3001;
  /**
   * Of the sign codes, only SIGN_APPROVED and SIGN_APPROVED_VIA_SIGN_ON_GLASS are treated as
   * success by handleSignResult; a cancel (3001) goes to the error callback.
   */
  private static final int SIGN_FAILED_DRAFT = 3002;
  private static final int SIGN_FAILED_DELIVERED = 3003;
  private static final int SIGN_FAILED_TRANSPORT_INFORMATION_DOCUMENT = 3004;
  private static final int SIGN_APPROVED = 3005;
  private static final int SIGN_NOT_APPROVED = 3006;
  private static final int SIGN_NO_APPROVAL_PERMISSION_FOR_OTHER_PARTY = 3007;
  private static final int SIGN_APPROVED_VIA_SIGN_ON_GLASS = 3008;

  /*
   * Result codes for logout
   */
  private static final int LOGOUT_SUCCESS = 4001;

  /*
   * Result codes for poll
   */
  private static final int POLL_EMPTY = 5001;
  /**
   * Both poll codes count as success, so JavaScript tells an empty queue from a pending one only
   * by the message text.
   */
  private static final int POLL_NOT_EMPTY = 5002;

  /*
   * Result codes for preload
   */
  private static final int PRELOAD_SUCCESS = 6001;
  private static final int PRELOAD_NO_ID = 6002;
  private static final int PRELOAD_CANCELLED = 6003;

  /*
   * Result codes for add comment
   */
  private static final int COMMENT_SUCCESS = 7001;
  /**
   * Comment results use the 7000 range even though the comment request code is 6.
   */
  private static final int COMMENT_NO_TEXT = 7002;
  private static final int COMMENT_UNAUTHORIZED = 7003;
  private static final int COMMENT_DRAFT = 7004;
  private static final int COMMENT_DELIVERED = 7005;

  /*
   * Result codes for miscellaneous
   */
  private static final int MISC_NOT_PROVIDED = 9001;
  /**
   * These codes can answer any request, and no handler lists them as success, so they always reach
   * the error callback.
   */
  private static final int MISC_UNKNOWN_COMMAND = 9002;
  private static final int MISC_MULTIPLE_PARAMETERS_NOT_PROVIDED = 9003;
  private static final int MISC_UNAUTHORIZED_APPLICATION_ID = 9004;
  private static final int MISC_START_ACTIVITY_FOR_RESULT_NOT_INVOKED = 9005;
  private static final int MISC_VERSION_MISMATCH = 9006;

  /**
   * Set on every execute call and read when the result arrives; a second call before the first
   * result replaces it.
   */
  private CallbackContext callbackContext;
  /**
   * Document id of the last show, sign or comment call; login, logout and poll leave it unchanged,
   * so it may still hold an earlier id.
   */
  private String intentData;

  /**
   * Dispatches on the action name; every handled branch returns true right after launching the
   * activity, and the outcome reaches JavaScript later through onActivityResult.
   */
  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
    this.callbackContext = callbackContext;

    if (action.equals("login")) {
      // org.json getString throws JSONException when the index is absent or null, so a call with
      // too few arguments leaves execute by exception before any intent is sent.
      String username = data.getString(0);
      String password = data.getString(1);
      this.login(username, password);
      return true;
    } else if (action.equals("show")) {
      String documentid = data.getString(0);
      // Stored before the launch so the result handler can put the id into its message.
      this.intentData = documentid;
      this.showFreightDocument(documentid, true);
      return true;
    } else if (action.equals("sign")) {
      String documentid = data.getString(0);
      this.intentData = documentid;
      this.signFreightDocument(documentid);
      return true;
    } else if (action.equals("logout")) {
      this.logout();
      return true;
    } else if (action.equals("poll")) {
      this.Poll();
      return true;
    } else if (action.equals("comment")) {
      String documentid = data.getString(0);
      String comment = data.getString(1);
      this.intentData = documentid;
      this.addComment(documentid, comment);
      return true;
    }

    // Returning false tells Cordova the action name is not handled here.
    return false;
  }

  public void login(String username, String password) {
    Intent intent = getDefaultIntent(ACTION_LOGIN);
    intent.putExtra(EXTRA_USERNAME, username);
    intent.putExtra(EXTRA_PASSWORD, password);
    // Passing this plugin as the receiver makes Cordova deliver the result to onActivityResult
    // below; the username and password travel as plain string extras.
    this.cordova.startActivityForResult(this, intent, REQUESTCODE_LOGIN);
  }

  private void handleLoginResult(final int resultCode) {
    if (resultCode == LOGIN_SUCCESS) {
      this.callbackContext.success(getResultDescription(resultCode));
    } else {
      this.callbackContext.error(getResultDescription(resultCode));
    }
  }

  /**
   * execute always passes true for showSignButton.
   */
  public void showFreightDocument(String documentid, Boolean showSignButton) {
    Intent intent = getDefaultIntent(ACTION_SHOW);
    intent.putExtra(EXTRA_FREIGHT_DOCUMENT_ID, documentid);
    intent.putExtra(EXTRA_SIGN_BUTTON_ACTIVE, showSignButton);
    this.cordova.startActivityForResult(this, intent, REQUESTCODE_SHOW);
  }

  private void handleShowResult(final int resultCode) {
    if (resultCode == SHOW_SUCCESS) {
      this.callbackContext.success(getResultDescription(resultCode));
    } else {
      // Only failures carry the id; for example, SHOW_INVALID with id "A1" gives the invalid-id
      // message followed by " [A1]".
      this.callbackContext.error(getResultDescription(resultCode) + " [" + this.intentData + "]");
    }
  }

  public void signFreightDocument(String documentid) {
    Intent intent = getDefaultIntent(ACTION_SIGN);
    intent.putExtra(EXTRA_FREIGHT_DOCUMENT_ID, documentid);
    this.cordova.startActivityForResult(this, intent, REQUESTCODE_SIGN);
  }

  private void handleSignResult(final int resultCode) {
    // Unlike show, the id is appended on success, not on failure.
    if (resultCode == SIGN_APPROVED || resultCode == SIGN_APPROVED_VIA_SIGN_ON_GLASS) {
      this.callbackContext.success(getResultDescription(resultCode) + " [" + this.intentData + "]");
    } else {
      this.callbackContext.error(getResultDescription(resultCode));
    }
  }

  public void logout() {
    Intent intent = getDefaultIntent(ACTION_LOGOUT);
    this.cordova.startActivityForResult(this, intent, REQUESTCODE_LOGOUT);
  }

  private void handleLogoutResult(final int resultCode) {
    if (resultCode == LOGOUT_SUCCESS) {
      this.callbackContext.success(getResultDescription(resultCode));
    } else {
      this.callbackContext.error(getResultDescription(resultCode));
    }
  }

  /**
   * Takes no arguments and sends no extras; the reply only reports whether documents are still
   * queued.
   */
  public void Poll() {
    Intent intent = getDefaultIntent(ACTION_POLL);
    this.cordova.startActivityForResult(this, intent, REQUESTCODE_POLL);
  }

  private void handlePollResult(final int resultCode) {
    // An error here means some other code came back, such as a misc code or Android's cancel
    // value.
    if (resultCode == POLL_EMPTY || resultCode == POLL_NOT_EMPTY) {
      this.callbackContext.success(getResultDescription(resultCode));
    } else {
      this.callbackContext.error(getResultDescription(resultCode));
    }
  }

  public void addComment(String documentid, String comment) {
    Intent intent = getDefaultIntent(ACTION_ADD_COMMENT);
    intent.putExtra(EXTRA_FREIGHT_DOCUMENT_ID, documentid);
    intent.putExtra(EXTRA_COMMENT_TEXT, comment);
    this.cordova.startActivityForResult(this, intent, REQUESTCODE_ADD_COMMENT);
  }

  private void handleCommentResult(final int resultCode) {
    if (resultCode == COMMENT_SUCCESS) {
      this.callbackContext.success(getResultDescription(resultCode));
    } else {
      this.callbackContext.error(getResultDescription(resultCode));
    }
  }

  /**
   * If the user backs out, Android returns RESULT_CANCELED (0), which matches no case in
   * getResultDescription, so the handler sends the default "stopped without result" message as an
   * error.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case REQUESTCODE_LOGIN:
        handleLoginResult(resultCode);
        break;
      case REQUESTCODE_SHOW:
        handleShowResult(resultCode);
        break;
      case REQUESTCODE_SIGN:
        handleSignResult(resultCode);
        break;
      case REQUESTCODE_LOGOUT:
        handleLogoutResult(resultCode);
        break;
      case REQUESTCODE_POLL:
        handlePollResult(resultCode);
        break;
      case REQUESTCODE_ADD_COMMENT:
        handleCommentResult(resultCode);
        break;
      // Request codes this plugin did not issue are ignored, leaving the callback untouched.
      default:
        break;
    }

    // Called after the handler, so the callback is already answered before Cordova's base handling
    // runs.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Builds the base intent shared by every operation; callers add only their action-specific
   * extras.
   */
  private Intent getDefaultIntent(String action) {
    Intent intent = new Intent();
    intent.setAction(action);
    // An explicit component targets this one activity directly instead of letting the system pick
    // an app from intent filters.
    intent.setComponent(new ComponentName(PACKAGE_PRODUCTION, ACTIVITY_NAME));
    // The wildcard type is part of every intent sent, alongside the action.
    intent.setType("*/*");

    return intent;
  }

  /**
   * One table serves all handlers, so a code from any range is described the same way whichever
   * request it answers.
   */
  private String getResultDescription(int resultCode) {
    switch (resultCode) {
      /*
       * Login
       */
      case LOGIN_SUCCESS:
        return "Succesvol ingelogd.";
      case LOGIN_INVALID:
        return "Er kan niet ingelogd worden omdat er ongeldige inloggegevens zijn ingevoerd.";
      case LOGIN_NO_USERNAME:
        return "Er kan niet ingelogd worden omdat er geen gebruikersnaam is meegegeven.";
      case LOGIN_NO_PASSWORD:
        return "Er kan niet ingelogd worden omdat er geen wachtwoord is meegegeven.";
      /*
       * Show
       */
      case SHOW_SUCCESS:
        return "Succesvol vrachtbrief geopend.";
      case SHOW_INVALID:
        return "Vrachtbrief kan niet getoond worden vanwege een ongeldig vrachtbrief id.";
      case SHOW_NO_ID:
        return "Vrachtbrief kan niet getoond worden omdat er geen vrachtbrief id is meegegeven.";
      /*
       * Sign
       */
      case SIGN_CANCELLED:
        return "Het ondertekenen is onderbroken.";
      case SIGN_FAILED_DRAFT:
        return "Er kan niet ondertekend worden omdat de vrachtbrief in een DRAFT status is.";
      case SIGN_FAILED_DELIVERED:
        return "Er kan niet ondertekend worden omdat de vrachtbrief al is afgerond.";
      case SIGN_FAILED_TRANSPORT_INFORMATION_DOCUMENT:
        return "Er kan niet ondertekend worden vanwege een onbekende reden.";
      case SIGN_APPROVED:
        return "Het ondertekenen is geslaagd.";
      case SIGN_NOT_APPROVED:
        return "Het ondertekenen is niet geslaagd.";
      case SIGN_NO_APPROVAL_PERMISSION_FOR_OTHER_PARTY:
        return "Het ondertekenen is niet geslaagd omdat de andere partij geen toestemming heeft.";
      case SIGN_APPROVED_VIA_SIGN_ON_GLASS:
        return "Het ondertekenen door middel van Sign on Glass is geslaagd.";
      /*
       * Logout
       */
      case LOGOUT_SUCCESS:
        return "Het uitloggen is geslaagd";
      /*
       * Poll
       */
      case POLL_EMPTY:
        return "Er staan geen documenten in de wachtrij om bijgewerkt te worden.";
      case POLL_NOT_EMPTY:
        return "Er staan nog documenten in de wachtrij om bijgewerkt te worden. Zorg voor een internet verbinding om deze bij te werken.";
      /*
       * Preload
       */
      case PRELOAD_SUCCESS:
        return "Document is voorgeladen.";
      case PRELOAD_NO_ID:
        return "Het document kan niet voorgeladen worden omdat er geen id meegegeven is.";
      case PRELOAD_CANCELLED:
        return "Het voorladen van het document is geannuleerd.";
      /*
       * Add Comment
       */
      case COMMENT_SUCCESS:
        return "De reactie is geplaatst.";
      case COMMENT_NO_TEXT:
        return "Er is geen tekst ingevoerd.";
      case COMMENT_UNAUTHORIZED:
        return "U heeft niet de authoriteit om een reactie te plaatsen.";
      case COMMENT_DRAFT:
        return "Er kan geen reactie geplaatst worden want het document is nog in draft status.";
      case COMMENT_DELIVERED:
        return "Er kan geen reactie geplaatst worden want het document is al afgerond.";
      /*
       * Miscellaneous
       */
      case MISC_NOT_PROVIDED:
        return "Geen ondersteuning...";
      case MISC_UNKNOWN_COMMAND:
        return "Onbekend commando...";
      case MISC_MULTIPLE_PARAMETERS_NOT_PROVIDED:
        return "Meerdere parameters zijn niet meegegeven...";
      case MISC_UNAUTHORIZED_APPLICATION_ID:
        return "Deze app heeft geen toegang tot het component. Vraag toegang aan bij de support van TransFollow.";
      case MISC_START_ACTIVITY_FOR_RESULT_NOT_INVOKED:
        return "startActivityForResult is niet aangeroepen. Maakt u gebruik van startActivity?";
      case MISC_VERSION_MISMATCH:
        return "Versies komen niet overeen.";
      // Covers any code not listed, including Android's own result codes such as RESULT_CANCELED.
      default:
        return "De plugin is gestopt zonder resultaat.";
    }
  }
}
