/*
 * Runs the subscription state machine. Status, create, cancel and user-number requests are built
 * into URLs and posted through AppCore with this object as the JSON callback. onJson routes each
 * reply by request id to handlers that update state, persist credentials and show dialogs. The
 * package's dialogs call back into onConfirmCode and onCancelDialogResult, and trySubscribe is the
 * gate checked before opening an item. The activity reference, request type and pending flags link
 * each request to its reply.
 */
package mobi.jalvato.android.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.gpu1366925.R;

import org.json.JSONObject;

public class Subscription implements JsonCallback {
    
    // Subscription states
    private static final int  STATE_NOT_SUBSCRIBED = 0,
                              STATE_WAITING = 1,
                              STATE_SUBSCRIBED = 2,
                              STATE_CANCELED = 3,
                              STATE_UNPAID = 4;

    
    /**
     * Names starting with an underscore are event suffixes appended in logEvent. The rest are JSON
     * keys, URL parameters or per-state event prefixes.
     */
    private static final String STR_SUBSCRIPTION   = "subscr",
                                STR_USER_MSISDN    = "user_msisdn",
                                STR_CONFIRMED      = "valid",
                                STR_ERROR_CHECK    = "_subscrCheckError",
                                STR_ERROR_CREATE   = "_subscrCreateError",
                                STR_ERROR_CANCEL   = "_subscrCancelError",
                                STR_MSG_MAIN       = "msg_app_main",
                                STR_SUBSCR_DATE    = "subscription_date",
                                STR_WAIT           = "wait",
                                STR_UNSUBSCRIBED   = "unsubs",
                                STR_UNPAID         = "unpaid",
                                STR_PRESSED_BACK   = "_pressedBack",
                                STR_PRESSED_SUBSCR = "_pressedSubscr",
                                STR_PRESSED_CANCEL = "_pressedSubscrCancel",
                                STR_STARTED        = "_appStarted";

    /**
     * These are query parameter names and request paths passed to buildRequestUrl.
     */
    private static final String STR_PROD_ID       = "prod_id",
                                STR_USER_PARAMS   = "msisdn",
                                STR_PATH_CHECK    = "check",
                                STR_PATH_CREATE   = "create",
                                STR_PATH_CANCEL   = "cancel",
                                STR_PATH_MSISDN   = "userMsisdn";

    
    /**
     * These ids are passed to postRequestDelayed and come back as reqId in onJson. requestType
     * holds the last one sent and returns to -1 when a reply arrives.
     */
    private static final int REQ_CHECK_STATUS = 0,
                             REQ_CREATE_SUBSCR = 1,
                             REQ_CANCEL_SUBSCR = 2,
                             REQ_GET_MSISDN    = 3;

    
    /**
     * Caps the polling backoff. A create reply starts polling at a quarter of this (4096). Each
     * waiting reply doubles the delay while it is at most 16384, so checks run at 4096, 8192,
     * 16384 and 32768, then stop.
     */
    private static final int MAX_CHECK_DELAY = 16*1024;

    
    /**
     * Means no menu item is waiting to be opened once the subscription is confirmed.
     */
    private static final int  ACT_NONE = -1;

    /**
     * Points to the activity that issued the latest request. It is weak, so a pending request does
     * not keep that activity alive; onJson then gets null from it.
     */
    private WeakReference     activityRef;
    private int               state = STATE_NOT_SUBSCRIBED,
                              requestType = -1;
    /**
     * checkDelay stays 0 until a create reply starts polling. pendingAction holds the item that
     * trySubscribe should open after confirmation.
     */
    private int               checkDelay = 0,
                              pendingAction = ACT_NONE;
    /**
     * Set when trySubscribe has to wait for the first status check. handleCheckResponse clears it
     * and retries.
     */
    private boolean           pending = false;
    /**
     * lastMessage also marks whether a status check has succeeded: it stays empty until a reply
     * carries msg_app_main. msisdn holds the number without the two leading characters that
     * userMsisdn keeps.
     */
    private String            lastMessage = "",
                              msisdn = "",
                              userMsisdn = "",
                              subscriptionDate;

    
    // Default constructor
    Subscription() {
        // Starts as an empty string, not null, so getSubscriptionDate returns "" until a
        // subscribed reply sets it.
        subscriptionDate = lastMessage;
        activityRef = null;
    }
    
    // Constructor used for importing credentials
    Subscription(int cred, String mdn, String uMdn) {
        
        // Reverses getStateCode. XOR with the same constant leaves state<<7, shifting right by 7
        // gives the state back, and the mask keeps it within 0..255.
        if(cred >= STATE_NOT_SUBSCRIBED) {
            cred ^= 0x2C7B5A5;
            cred >>= 7;
            cred &= 0xFF;
        }
        
        // Negative input falls back to not subscribed. A saved subscribed state is imported as
        // waiting, so trySubscribe refuses access until a status check confirms it.
        if(cred < STATE_NOT_SUBSCRIBED)
            cred = STATE_NOT_SUBSCRIBED;
        else if(cred == STATE_SUBSCRIBED)
            cred = STATE_WAITING;
        
        state = cred;
        msisdn = mdn;
        userMsisdn = uMdn;
        subscriptionDate = lastMessage;
        activityRef = null;
    }
    
    
    // Sets fragment arguments to int value
    static DialogFragment withArgs(DialogFragment f, int arg) {
        // The message resource id is stored under key "a", which ErrorDialog and MessageDialog
        // read back in onCreateDialog.
        Bundle a = new Bundle();
        a.putInt("a", arg);
        f.setArguments(a);
        return f;
    }
    
    void logEvent(String event, long delay) {
        String subName;

        // The event name is android_ plus the state name plus the suffix. For example, state
        // waiting with _pressedBack gives android_wait_pressedBack, sent under category subscr.
        switch(state) {
        case STATE_NOT_SUBSCRIBED:
            subName = STR_SUBSCRIPTION;
            break;

        case STATE_WAITING:
            subName = STR_WAIT;
            break;

        case STATE_SUBSCRIBED:
            subName = STR_CONFIRMED;
            break;

        case STATE_CANCELED:
            subName = STR_UNSUBSCRIBED;
            break;

        case STATE_UNPAID:
            subName = STR_UNPAID;
            break;

        default:
            subName = "unknown";
        }

        AppCore.peekInstance().sendEvent(STR_SUBSCRIPTION, null, null, "android_" + subName + event);
    }
    
    private void adjustState(int delta) {
        // The result is clamped at not subscribed: adjustState(-9) from any state gives 0, and
        // adjustState(1) from 0 gives waiting. The new state is persisted at once.
        state = Math.max(state + delta, STATE_NOT_SUBSCRIBED);
        AppCore.peekInstance().saveCredentials();
    }
    
    private void sendRequest(int type, String requestName, int delay, UMainActivity a) {
        AppCore core = AppCore.peekInstance();
        StringBuilder sb = core.buildRequestUrl(core.getPrivacyUrl(), -1, requestName);
        
        if(type != REQ_GET_MSISDN) {
            sb.append('&').append(STR_PROD_ID).append('=').append(core.getAuthUrl());
            
            // The number is sent only when it is known and the state is active or a user number is
            // stored, with 55 prefixed. For example, msisdn 11987654321 gives
            // &msisdn=5511987654321.
            if((isActive() || userMsisdn.length() > 0) && msisdn.length() > 0)
                sb.append('&').append(STR_USER_PARAMS).append("=55").append(msisdn);
            
            if(isActive() && userMsisdn.length() > 0)
                sb.append('&').append(STR_USER_MSISDN).append('=').append(userMsisdn);
        }
        
        // Every request overwrites the activity reference and requestType. trySubscribe checks
        // requestType to avoid starting a second status fetch while one is outstanding.
        activityRef = new WeakReference(a);
        requestType = type;
        core.postRequestDelayed(type, sb.toString(), this, delay);
    }
    
    private void setUserMsisdn(String newValue) {
        userMsisdn = newValue;
        // Expects at least two characters; the only caller passes values that passed
        // isValidMsisdn, which are 12 or 13 long.
        msisdn = newValue.substring(2);
        AppCore.peekInstance().saveCredentials();
    }
    
    private void finishWithEvent(String errorMsg, UMainActivity a) {
        // A failure while subscribed drops the state to waiting, so trySubscribe stops returning
        // true until a later check confirms the subscription.
        if(state == STATE_SUBSCRIBED)
            state = STATE_WAITING;
        
        logEvent(errorMsg, 0);
        
        if(a != null) {
            a.dismissDialog();
            ErrorDialog.showNoConnection(a);
        }
    }
    
    private void checkStatus(UMainActivity a, int delay) {
        sendRequest(REQ_CHECK_STATUS, STR_PATH_CHECK, delay, a);
    }
    
    private void handleCheckResponse(JSONObject reply, String newMessage, UMainActivity a) {
        // An empty lastMessage means this is the first successful check. Since the new message is
        // never empty, _appStarted is logged once.
        boolean newDialog = lastMessage.length() < 1;
        int oldState = state;
        
        lastMessage = newMessage;
        // A missing status defaults to 256, which mapStatus maps to not subscribed. Codes 0 and 2
        // mean subscribed, -1 and -2 waiting, 4 unpaid and -3 canceled.
        state = mapStatus(reply.optInt("status", 256));
        
        if(state != oldState && a != null)
            a.refreshFragments();
        
        switch(state) {
        case STATE_NOT_SUBSCRIBED:
            // A trySubscribe call was waiting for this check. If the wait message is dismissed, it
            // retries with the saved action, and because lastMessage is now set, it shows
            // PhoneInputDialog.
            if(pending) {
                pending = false;                    
                
                if(a != null && a.dismissDialog())
                    trySubscribe(false, pendingAction, a);
            }
            break;
            
        case STATE_WAITING:
            if(a != null) {
                // Only polling started by handleCreateResponse continues, doubling the delay each
                // time until the cap is passed.
                if(checkDelay > 0 && checkDelay <= MAX_CHECK_DELAY)
                    checkStatus(a, checkDelay *= 2);
            }
            break;
            
        case STATE_SUBSCRIBED:
            subscriptionDate = reply.optString(STR_SUBSCR_DATE);
            
            if(a != null && a.dismissDialog()) {
                // The confirmation message appears only when polling was running, so a plain
                // startup check stays silent. Then it opens the item chosen before subscribing.
                if(checkDelay > 0)
                    MessageDialog.show(a, R.string.hlp_subscr_confirmed);
                
                if(pendingAction >= 0) {
                    int tmp = pendingAction;
                    pendingAction = ACT_NONE;
                    a.selectItem(tmp);
                }
            }
            break;        
        }
        
        if(newDialog)
            logEvent(STR_STARTED, 0);
    }
    
    private void handleCreateResponse(JSONObject reply, UMainActivity a) {
        // The activity's dialog is dismissed first. An immediate subscribed status grants access
        // and opens the saved item. Any other status leaves the waiting state set by onConfirmCode
        // in place.
        int newState = mapStatus(reply.optInt("status", 256));
        a.dismissDialog();
        
        if(newState == STATE_SUBSCRIBED) {
            if(state != STATE_SUBSCRIBED) {
                state = newState;
                a.refreshFragments();
                subscriptionDate = reply.optString(STR_SUBSCR_DATE);
                
                if(pendingAction >= 0) {
                    int tmp = pendingAction;
                    pendingAction = ACT_NONE;
                    a.selectItem(tmp);
                }
            }
        }
        else {
            showWaitMessage(a);
            
            // Polling starts only when the full user number is known. Otherwise the SMS variant of
            // the wait message is shown and no check is scheduled.
            if(userMsisdn.length() > 0) {
                checkDelay = MAX_CHECK_DELAY / 4;
                checkStatus(a, checkDelay);
            }
        }
    }
    
    private int mapStatus(int status) {
        switch (status) {
        case 0:
        case 2:
            return STATE_SUBSCRIBED;

        case -1:
        case -2:
            return STATE_WAITING;

        case 4:
            return STATE_UNPAID;

        case -3:
            return STATE_CANCELED;
        }
        
        return STATE_NOT_SUBSCRIBED;
    }
    
    private void showWaitMessage(UMainActivity a) {
        MessageDialog.show(a, userMsisdn.length() > 0 ? R.string.hlp_subscr_wait : R.string.hlp_subscr_wait_sms);
    }
    
    private static boolean isValidMsisdn(String input) {
        // Accepts 12 or 13 characters where both the two digits after the prefix and the rest
        // parse as positive numbers. For example, 5511987654321 gives 11 and 987654321.
        return input.length() >= 12 && input.length() <= 13 &&
                AppCore.parseIntOrDefault(input.substring(2,4), false, -1) > 0 &&
                AppCore.parseIntOrDefault(input.substring(4), false, -1) > 0;
    }
    
    private void requestCreate(UMainActivity a) {
        sendRequest(REQ_CREATE_SUBSCR, STR_PATH_CREATE, 0, a);
    }
    
    private void requestCancel(UMainActivity a) {
        sendRequest(REQ_CANCEL_SUBSCR, STR_PATH_CANCEL, 0, a);
    }    
    
    private boolean isActive() {
        // Waiting, subscribed, canceled and unpaid all count as active for the request parameters.
        return state > STATE_NOT_SUBSCRIBED;
    }
    
    // Exports credentials
    int getStateCode() {
        // The constructor taking a code reverses this value on import.
        return 0x2C7B5A5 ^ (state << 7);
    }
    
    // Subscription phone input dialog callback
    void onConfirmCode(int which, CharSequence newMsisdn, UMainActivity a) {
        if(which == DialogInterface.BUTTON_NEGATIVE)
            logEvent(STR_PRESSED_BACK, 0);
        else if(which == DialogInterface.BUTTON_POSITIVE && a != null) {
            // Strips the mask by keeping characters 1–2 and everything from index 4, so
            // (11)987654321 becomes 11987654321.
            msisdn = new StringBuilder(newMsisdn.subSequence(1, 3)).append(newMsisdn.subSequence(4, newMsisdn.length())).toString();
            
            // A stored user number that doesn't match the typed one is dropped. The create request
            // then sends only the typed number, and handleCreateResponse won't poll.
            if(!userMsisdn.endsWith(msisdn))
                userMsisdn = "";
            
            logEvent(STR_PRESSED_SUBSCR, 0);
            // Moves not subscribed to waiting before the URL is built, so isActive is already true
            // and the number is included.
            adjustState(1);
            requestCreate(a);
            SubscrWaitDialog.show(a);
        }        
    }
    
    // Subscription cancel dialog callback
    void onCancelDialogResult(int which, UMainActivity a) {
        if(which == DialogInterface.BUTTON_NEGATIVE)
            logEvent(STR_PRESSED_BACK, 0);
        else if(which == DialogInterface.BUTTON_POSITIVE && a != null) {
            logEvent(STR_PRESSED_CANCEL, 0);
            // Changes the state before the request is sent. From subscribed, this moves to
            // canceled.
            adjustState(1);
            requestCancel(a);
            SubscrWaitDialog.show(a);
        }
    }

    @Override
    public void onJson(int reqId, JSONObject reply) {
        final UMainActivity a;
        // Cleared first so the handlers below can start a follow-up request. The activity is null
        // if it has already been collected.
        requestType = -1;
        a = (UMainActivity)activityRef.get();
        
        switch(reqId) {
        case REQ_CHECK_STATUS:
            String msgString;

            // A check reply without msg_app_main text is treated as a failure, just like a null
            // reply.
            if(reply != null && (msgString = reply.optString(STR_MSG_MAIN)).length() > 0)
                handleCheckResponse(reply, msgString, a);
            
            else finishWithEvent(STR_ERROR_CHECK, a);
            break;

        case REQ_CREATE_SUBSCR:
            if(reply == null) {
                // Clamps to not subscribed, undoing the step taken in onConfirmCode whatever state
                // it started from.
                adjustState(-9);
                finishWithEvent(STR_ERROR_CREATE, a);
            }
            else if(a != null)
                handleCreateResponse(reply, a);
            break;

        case REQ_CANCEL_SUBSCR:
            if(reply == null)
                finishWithEvent(STR_ERROR_CANCEL, a);
            else if(a != null) {
                a.dismissDialog();
                MessageDialog.show(a, R.string.hlp_subscr_cancel_wait);
            }
            // A status check follows the cancel reply whether or not the reply failed, as long as
            // the activity still exists.
            if(a != null)
                checkStatus(a, 0);
            break;
            
        case REQ_GET_MSISDN:
            if(reply != null) {
                String mdn = reply.optString(STR_USER_MSISDN).trim();
            
                if(isValidMsisdn(mdn))
                    setUserMsisdn(mdn);
            }
            // The status check runs even when no valid user number came back.
            checkStatus(a, 0);
            break;
        }        
    }
    
    // Returns subscription option title string
    String getTitle() {
        return AppCore.peekInstance().getResources().getString(R.string.ttl_subscr);
    }    
    
    public void startSubscription(UMainActivity a) {
        // With no stored user number, it fetches that number first, and its reply then triggers
        // the status check.
        if(userMsisdn.length() > 0)
            checkStatus(a, 0);
        else sendRequest(REQ_GET_MSISDN, STR_PATH_MSISDN, 0, a);    
    }
    
    public boolean trySubscribe(boolean fromMainMenu, int action, UMainActivity a) {
        // Returns true only when subscribed. Otherwise it shows a dialog and may save the action
        // to open after confirmation.
        pendingAction = -1;
        
        // From the main menu, subscribed or unpaid shows the info dialog. Canceled after a
        // successful check reopens phone input. Any other state drops the action so nothing opens
        // automatically.
        if(fromMainMenu) {
            if(state == STATE_SUBSCRIBED || state == STATE_UNPAID) {
                a.showPanel(new SubscrInfoDialog());
                return false;
            }
            else if(state == STATE_CANCELED && lastMessage.length() > 0) {
                a.showPanel(new PhoneInputDialog());
                return false;
            }
            else
                action = ACT_NONE;
        }

        switch(state) {
        case STATE_SUBSCRIBED:
            return true;

        case STATE_NOT_SUBSCRIBED:
            pendingAction = action;
            
            // Phone input needs a completed check first. Otherwise it shows a wait message and
            // starts the check unless a request is outstanding, and handleCheckResponse resumes
            // later through pending.
            if(lastMessage.length() > 0)
                a.showPanel(new PhoneInputDialog());
            else {
                pending = true;
                MessageDialog.show(a, R.string.hlp_wait);
                
                if(requestType == -1)
                    startSubscription(a);
            }
            break;

        case STATE_WAITING:
            pendingAction = action;
            showWaitMessage(a);
            break;

        case STATE_CANCELED:
            MessageDialog.show(a, R.string.hlp_subscr_cancel_wait);
            break;

        case STATE_UNPAID:
            MessageDialog.show(a, R.string.hlp_subscr_unpaid);
            break;
        }
        
        return false;
    }
    
    String getMsisdn() {
        return msisdn;
    }
    
    String getUserMsisdn() {
        return userMsisdn;
    }
    
    String getLastMessage() {
        return lastMessage;
    }
    
    String getSubscriptionDate() {
        return subscriptionDate;
    }
}
