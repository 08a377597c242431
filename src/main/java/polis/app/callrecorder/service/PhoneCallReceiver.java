package polis.app.callrecorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.store.AppSettings;

public class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * These fields are static because each broadcast may reach a new receiver instance, and call
     * state must persist between broadcasts.
     */
    private static CallStateListener phoneStateListener;
    private static Intent recordingIntent;
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean incoming;
    AppSettings settings;

    private static boolean incomingCallDuringRecording = false;

    private static String savedNumber;
    private Intent intent;
    private Context context;

    public void handleCallState(Context context, int currentState, String incomingNumber) {
        // A repeated broadcast with the same state is ignored; only transitions act.
        if (lastState != currentState) {
            switch (currentState) {
                case TelephonyManager.CALL_STATE_OFFHOOK: //Call is started

                    AppLog.debug("PhoneCallReceiver", "CALL_STATE_OFFHOOK");
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        // Incoming call picked up
                        incoming = true;

                        AppLog.debug("PhoneCallReceiver", "incomingCallDuringRecording = " + String.valueOf(incomingCallDuringRecording));
                        // A waiting call answered while already recording does not start a second
                        // service.
                        if (!incomingCallDuringRecording) {
                            // The 2 ms value is used only if reading the setting throws. Otherwise
                            // the setting in seconds is converted to ms, e.g. 1.5 gives 1500.
                            long delay = 2;
                            try {
                                delay = (long) (settings.getInCallDelay() * 1000);
                            } catch (Exception e) {

                            }
                            if (delay > 0) {
                                try {
                                    AppLog.debug("!!!DelayOut =", String.valueOf(delay));
                                    // Sleeps on the thread delivering the broadcast, so long
                                    // delays hold up onReceive.
                                    Thread.sleep(delay);
                                } catch (InterruptedException e) {
                                    AppLog.debug("PhoneCallReceiver", e.toString());
                                }

                            }
                            AppLog.debug("PhoneCallReceiver", "Start recording service on incoming call");
                            recordingIntent = new Intent(context, CallRecorderService.class);
                            recordingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            recordingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            recordingIntent.putExtra("PhoneNumber", savedNumber);
                            recordingIntent.putExtra("CallState", "In");
                            context.startService(recordingIntent);
                        }

                        break;
                    } else {
                        incoming = false;
                        // Outgoing call started
                        AppLog.debug("PhoneCallReceiver",
                                "onCallStateChanged: OUT phoneNumber = " + savedNumber);
                        long delay = 2;
                        try {
                            delay = (long) (settings.getOutCallDelay() * 1000);
                        } catch (Exception e) {

                        }
                        if (delay > 0) {
                            try {
                                AppLog.debug("!!!DelayOut =", String.valueOf(delay));
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                AppLog.debug("PhoneCallReceiver", e.toString());
                            }

                        }
                        AppLog.debug("PhoneCallReceiver", "Start recording service on outgoing call");
                        recordingIntent = new Intent(context, CallRecorderService.class);
                        recordingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        recordingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        recordingIntent.putExtra("PhoneNumber", savedNumber);
                        recordingIntent.putExtra("CallState", "Out");
                        context.startService(recordingIntent);

                        break;
                    }
                case TelephonyManager.CALL_STATE_IDLE: //Call is finished
                    incomingCallDuringRecording = false;
                    AppLog.debug("PhoneCallReceiver", "CALL_STATE_IDLE");

                    // RINGING followed by IDLE means the call was never answered; nothing was
                    // started, so nothing is stopped.
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        AppLog.debug("PhoneCallReceiver", "lastState = " + lastState);
                    } else {
                        if (incoming) {
                            AppLog.debug("PhoneCallReceiver", "Stop recording service for incoming");
                            // Both directions stop the same static intent, the one used for the
                            // last start.
                            this.context.getApplicationContext().stopService(recordingIntent);
                        } else {
                            AppLog.debug("PhoneCallReceiver", "Stop recording service for outgoing");
                            this.context.getApplicationContext().stopService(recordingIntent);
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING: //Phone is ringing
                    AppLog.debug("PhoneCallReceiver", "CALL_STATE_RINGING");
                    AppLog.debug("PhoneCallReceiver", "lastState = " + String.valueOf(lastState));
                    incoming = true;
                    savedNumber = incomingNumber;
                    AppLog.debug("PhoneCallReceiver", "savedNumer = " + savedNumber);
                    // Ringing while off the hook marks a waiting call, so answering it does not
                    // start a new recording.
                    if (lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        incomingCallDuringRecording = true;
                        AppLog.debug("PhoneCallReceiver", "incomingCallDuringRecording = " + String.valueOf(incomingCallDuringRecording));
                    }
                    break;
                default:
                    break;
            }
            lastState = currentState;
        }
    }

    // Reads the outgoing number or maps the phone state broadcast to a call state
    private void handleIntent(Context context, Intent intent) {
        // The outgoing-call broadcast only stores the number. The following OFFHOOK phone-state
        // broadcast starts the recording.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {

            AppLog.debug("PhoneCallReceiver", "Start recording service on outgoing call");
            savedNumber = this.intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
            AppLog.debug("PhoneCallReceiver", "OUT phone number = " + savedNumber);
            if (savedNumber == null) {
                savedNumber = this.intent
                        .getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                AppLog.debug("PhoneCallReceiver",
                        "OUT phone number (second try) = "
                                + savedNumber);
            }
        } else {
            // The idle state and any unrecognized state string both count as idle.
            int currentState = TelephonyManager.CALL_STATE_IDLE;

            String stateStr = intent.getExtras().getString(
                    TelephonyManager.EXTRA_STATE);
            String incomingNumber = intent.getExtras().getString(
                    TelephonyManager.EXTRA_INCOMING_NUMBER);

            if (!stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    currentState = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    currentState = TelephonyManager.CALL_STATE_RINGING;
                }
            }
            handleCallState(context, currentState, incomingNumber);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        settings = AppSettings.getInstance();
        settings.init(context);
        this.context = context;
        this.intent = intent;
        // From API 23 on, broadcasts are handled directly. Below it a single static
        // CallStateListener is registered once and reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            handleIntent(context, intent);
        } else {

            if (phoneStateListener == null) {
                // Below API 23 (Android 6) call states come from a PhoneStateListener
                phoneStateListener = new CallStateListener(context);

                TelephonyManager telephony = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // A missing number is passed to the listener as an empty string.
                number = number == null ? "" : number;

                // The listener only reports call state changes,
                // so the outgoing number is passed to it here
                phoneStateListener.setOutgoingNumber(number);
            }
        }
    }
}
