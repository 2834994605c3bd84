package com.vallerex.cloudgame.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Base of the cloud game message handlers: keeps the listeners and the AES key, and runs the
 * timeouts of the commands that wait for an answer.
 */
public abstract class BaseCloudGameMessageHandler {

    private static final String LOG_TAG = "CloudGameMessage";

    /**
     * How long pay_finish is awaited. The player pays on the cloud client, so this is minutes.
     */
    public static final long YYX_PAY_DELAY_MILLIS = 5 * 60 * 1000L;

    protected Context mContext;

    protected CloudGameMessageListener mCloudGameMessageListener;

    protected CloudGamePayMessageListener mCloudGamePayMessageListener;

    /**
     * AES key for message data, empty until the rsa_key answer arrives.
     */
    protected String rsa_key = "";

    /**
     * Still waiting for the rsa_key answer, and for the login answer.
     */
    protected boolean mInitLoop;

    protected boolean mInitLoginLoop;

    private Handler mDelayHandler;

    public BaseCloudGameMessageHandler(Context context) {
        mContext = context;
    }

    public void init(CloudGameMessageListener cloudGameMessageListener) {
        mCloudGameMessageListener = cloudGameMessageListener;
    }

    public void pay(String data, String payType, CloudGamePayMessageListener cloudGamePayMessageListener) {
        mCloudGamePayMessageListener = cloudGamePayMessageListener;
    }

    public abstract void appDestroy();

    public abstract void doYYXSendCommand(String type, String data, String payType);

    public abstract void customMessage(String data);

    public void report(int code, String msg) {
        if (code == 0) {
            Log.d(LOG_TAG, msg);
        } else {
            Log.e(LOG_TAG, msg);
        }
    }

    protected void doYYXInitLogic() {
        mInitLoop = true;
        mInitLoginLoop = true;
        doYYXSendCommand("init", null, null);
        doYYXSendCommand("initLogin", null, null);
    }

    /**
     * Runs the timeouts that doYYXSendCommand schedules and the answers remove.
     */
    protected Handler getDelayHandler() {
        if (mDelayHandler == null) {
            mDelayHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 2110:
                            // Sending init again schedules the next retry.
                            if (mInitLoop) {
                                doYYXSendCommand("init", null, null);
                            }
                            break;
                        case 2111:
                            if (mInitLoginLoop) {
                                doYYXSendCommand("initLogin", null, null);
                            }
                            break;
                        case 1111:
                            report(-1, LOG_TAG + " : " + "pay timeout");
                            if (mCloudGamePayMessageListener != null) {
                                mCloudGamePayMessageListener.messagePayStart(-1, "pay timeout", null);
                            }
                            break;
                        case 1112:
                            report(-1, LOG_TAG + " : " + "pay_finish timeout");
                            if (mCloudGamePayMessageListener != null) {
                                mCloudGamePayMessageListener.messagePayFinish(-1, "pay_finish timeout", null);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return mDelayHandler;
    }
}
