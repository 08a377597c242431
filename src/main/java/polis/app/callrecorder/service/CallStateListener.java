package polis.app.callrecorder.service;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Turns telephony call states into starting and stopping CallRecorderService, passing the number
 * and direction as intent extras.
 */
public class CallStateListener extends PhoneStateListener {

    String phoneNumber = "";
    int callState = TelephonyManager.CALL_STATE_IDLE;
    Intent intent;
    Context context;

    public CallStateListener(Context context) {
        this.context = context;
        intent = new Intent(context, CallRecorderService.class);
        // The same intent object is reused, so the extras set by the last ringing or outgoing
        // event are the ones the service receives.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void setOutgoingNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        intent.putExtra("PhoneNumber", this.phoneNumber);
        intent.putExtra("CallState", "Out");
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {


        switch (state) {

            case TelephonyManager.CALL_STATE_IDLE:
                context.stopService(intent);
                callState = TelephonyManager.CALL_STATE_IDLE;
                try {
                    this.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:

                // OFFHOOK can be reported more than once per call; the service is started only on
                // the first report.
                if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                    context.startService(intent);
                }
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
                break;


            case TelephonyManager.CALL_STATE_RINGING:
                // Ringing during an active call keeps OFFHOOK, so a second incoming call does not
                // restart the service.
                if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                    callState = TelephonyManager.CALL_STATE_RINGING;
                }

                if (incomingNumber != null) {
                    this.phoneNumber = incomingNumber;
                } else {
                    // A null incoming number is stored as an empty string so the extra is never
                    // null.
                    this.phoneNumber = "";
                }
                intent.putExtra("PhoneNumber", this.phoneNumber);
                intent.putExtra("CallState", "In");
                break;

        }

    }
}
