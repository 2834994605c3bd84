/*
 * Bridges the cloud-game message SDK to a RemoteData channel: each command is sent as the bytes of
 * a JSON object with a "type" field, and each incoming byte array is decoded as UTF-8 JSON and
 * passed by type to the registered listeners. init must run first, since it creates the RemoteData
 * that every send uses and installs the listener that feeds doYYXResponse; appDestroy sends a
 * Destroy command and then detaches the channel. An "rsa_key" response supplies the AES key, kept
 * in the shared rsa_key field, which encrypts outgoing pay and custom data and decrypts incoming
 * custom data. Sent commands schedule delayed handler messages that the matching responses cancel.
 */
package com.vallerex.cloudgame.message.handler;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.cloudgame.RemoteData;
import com.vallerex.cloudgame.message.BaseCloudGameMessageHandler;
import com.vallerex.cloudgame.message.CloudGameMessageListener;
import com.vallerex.cloudgame.message.CloudGamePayMessageListener;
import com.vallerex.cloudgame.message.utils.AESYUtil;
import com.vallerex.cloudgame.message.utils.RSAY;

import org.json.JSONObject;

/**
 * Aly cloudGame message
 */
public class AlyCloudGameMessageHandler extends BaseCloudGameMessageHandler {

    /**
     * Prefixed to every report message this class emits, so this handler's log lines can be told
     * apart.
     */
    public static final String TAG = "AlyCloudGameMessageHand";

    /**
     * Channel used by every send; null until init and again after appDestroy, and doYYXSendCommand
     * dereferences it without a check, so any resulting exception lands in that method's catch.
     */
    public RemoteData mRemoteData;

    /**
     * 是否在阿里云环境
     */
    public static boolean isRunningAlCloud(Context context) {
        // Builds a separate RemoteData only to query the environment; no listener is attached and
        // the instance is not kept in mRemoteData.
        return new RemoteData(context).isAliCloudGameEnv();
    }


    public AlyCloudGameMessageHandler(Context context) {
        super(context);
    }


    @Override
    public void init(CloudGameMessageListener cloudGameMessageListener) {
        super.init(cloudGameMessageListener);
        report(0, TAG + " : " + "init start");
        // Detaching the old instance's listener before replacing it keeps a repeated init from
        // leaving two channels that both feed doYYXResponse.
        if(mRemoteData != null) {
            mRemoteData.setRemoteDataListener(null);
            mRemoteData = null;
        }
        mRemoteData = new RemoteData(mContext);
        mRemoteData.setRemoteDataListener(new RemoteData.RemoteDataListener() {
            @Override
            public void onRemoteData(byte[] bytes) {
                report(0, TAG + " : " + "onRemoteData " + bytes);
                // Null payloads are dropped without a report; an empty decoded string is skipped
                // too, so only non-empty text reaches the JSON parser.
                if (bytes == null) {
                    return;
                }
                // Decoding or parsing failures, and anything doYYXResponse throws outside its own
                // catch, are reported with code -1 instead of propagating into the RemoteData
                // callback.
                try {
                    String json = new String(bytes, "UTF-8");
                    if(!TextUtils.isEmpty(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        doYYXResponse(jsonObject);
                    }
                } catch (Throwable throwable) {
                    report(-1, TAG + " : " + "onRemoteData catch : " + throwable.getMessage());
                }
            }
        });
        report(0, TAG + " : " + "message server start success");
        // The listener is already installed at this point, so responses that arrive after this
        // call reach doYYXResponse.
        doYYXInitLogic();
        // sdkInit reports code 0 here in every case; nothing in this method reports a failed
        // start.
        if (mCloudGameMessageListener != null) {
            mCloudGameMessageListener.sdkInit(0, "message server start success");
        }
        report(0, TAG + " : " + "init end");
    }

    @Override
    public void appDestroy() {
        // Sent before mRemoteData is cleared because the send needs the live channel; if init
        // never ran, the resulting exception is caught inside doYYXSendCommand and only reported.
        doYYXSendCommand("Destroy", null, null);
        report(0, TAG + " : " + "appDestroy start");
        try {
            if (mRemoteData == null) {
                report(0, TAG + " : " + "mMessageSDK = null");
                return;
            }
            // Only the listener is removed and the reference dropped; after this every
            // doYYXSendCommand call fails into its catch until init runs again.
            mRemoteData.setRemoteDataListener(null);
            mRemoteData = null;
        } catch (Throwable throwable) {
            report(-1, TAG + " : " + "appDestroy catch : " + throwable.getMessage());
        }
        report(0, TAG + " : " + "appDestroy end");
    }


    @Override
    public void doYYXSendCommand(String type, String data, String payType) {
        report(0, TAG + " : " + "doYYXSendCommand start type:" + type + " data:" + data + " payType:" + payType);

        try {
            JSONObject jsonObject = new JSONObject();

            // "init", "initLogin", "login" and "Destroy" send only the type; every other type,
            // including "pay" and "custom", falls to default, where data and payType are added.
            switch (type) {
                case "init":
                    report(0, TAG + " : " + "doYYXSendCommand type : init");
                    jsonObject.put("type", type);
                    mRemoteData.sendRemoteData(jsonObject.toString().getBytes());
                    // timeout for the rsa_key response
                    getDelayHandler().sendEmptyMessageDelayed(2110, 5000L);
                    break;
                case "initLogin":
                    report(0, TAG + " : " + "doYYXSendCommand type : initLogin");
                    jsonObject.put("type", type);
                    mRemoteData.sendRemoteData(jsonObject.toString().getBytes());
                    // timeout for the login response
                    getDelayHandler().sendEmptyMessageDelayed(2111, 20000L);
                    break;
                case "login":
                    report(0, TAG + " : " + "doYYXSendCommand type : login");
                    jsonObject.put("type", type);
                    mRemoteData.sendRemoteData(jsonObject.toString().getBytes());
                    break;
                case "Destroy":
                    report(0, TAG + " : " + "doYYXSendCommand type : Destroy");
                    jsonObject.put("type", type);
                    mRemoteData.sendRemoteData(jsonObject.toString().getBytes());
                    break;
                default:
                    report(0, TAG + " : " + "doYYXSendCommand type : default " + type);
                    jsonObject.put("type", type);
                    // Data is attached only once an AES key has been received; with data but no
                    // key, the "data" field is left out of the message entirely.
                    if (data != null && !TextUtils.isEmpty(rsa_key)) {
                        data = AESYUtil.encryptAES(rsa_key, data);
                        jsonObject.put("data", data);
                    }
                    // Example: pay("x", "1", l) after the key exchange sends
                    // {"type":"pay","data":<AES of "x">,"pay_type":"1"} and schedules 1111 after
                    // 5000 ms and 1112 after YYX_PAY_DELAY_MILLIS; custom messages pass a null
                    // payType and schedule nothing.
                    if (payType != null) {
                        jsonObject.put("pay_type", payType);
                        // timeouts for the pay and pay_finish responses
                        getDelayHandler().sendEmptyMessageDelayed(1111, 5000L);
                        getDelayHandler().sendEmptyMessageDelayed(1112, YYX_PAY_DELAY_MILLIS);
                    }
                    mRemoteData.sendRemoteData(jsonObject.toString().getBytes());
                    break;
            }
        } catch (Throwable throwable) {
            // Listeners are told of a failure only for "init", "initLogin", "pay" and "custom";
            // failures of "login", "Destroy" and other types are only reported.
            switch (type) {
                case "init":
                    if (mCloudGamePayMessageListener != null) {
                        mCloudGamePayMessageListener.messageInit(
                                -1, "initmessage failure", null);
                    }
                    if (mCloudGameMessageListener != null) {
                        mCloudGameMessageListener.messageInit(
                                -1, "initmessage failure", null);
                    }
                    break;
                case "initLogin":
                    if (mCloudGameMessageListener != null) {
                        mCloudGameMessageListener.messageInitLogin(
                                -1, "initLoginmessage failure",
                                null, null, false);
                    }
                    break;
                case "pay":
                    if (mCloudGamePayMessageListener != null) {
                        mCloudGamePayMessageListener.messagePayStart(
                                -1, "paymessage failure", null);
                    }
                    break;
                case "custom":
                    if (mCloudGameMessageListener != null) {
                        mCloudGameMessageListener.messageCustom(
                                -1, "custommessage failure",
                                "");
                    }
                    break;
                default:
                    break;
            }
            report(-1, TAG + " : " + "doYYXSendCommand catch : type " + type + " " + throwable.getMessage());
        }
        report(0, TAG + " : " + "doYYXSendCommand end");
    }

    private void doYYXResponse(JSONObject jsonObject) {
        report(0, TAG + " : " + "doYYXResponse start");
        // Starts as an empty string, so a missing or non-string "type" falls through to default
        // and the message is ignored.
        String type = "";
        try {
            report(0, TAG + " : " + "doYYXResponse get type");
            type = jsonObject.getString("type");
        } catch (Throwable throwable) {
            report(-1, TAG + " : " + "doYYXResponse get type catch : " + throwable.getMessage());
        }
        try {
            switch (type) {
                case "login":
                    report(0, TAG + " : " + "doYYXResponse type : login");
                    // Clears the base-class mInitLoginLoop flag and cancels the 20-second timeout
                    // scheduled by the initLogin send.
                    mInitLoginLoop = false;
                    if(getDelayHandler().hasMessages(2111)) {
                        getDelayHandler().removeMessages(2111);
                    }
                    // Each login field is read on its own: a missing token or buvid stays "", and
                    // pay is enabled only when the field is exactly the string "1".
                    String accessToken = "";
                    try {
                        accessToken =  jsonObject.getString("bilibili_gamecenter_yyx_access_key");
                    } catch (Throwable throwable) {}
                    String buvid = "";
                    try {
                        buvid =  jsonObject.getString("buvid");
                    } catch (Throwable throwable) {}
                    boolean enablePay = false;
                    try {
                        enablePay =  TextUtils.equals("1", jsonObject.getString("bilibili_gamecenter_yyx_enable_pay"));
                    } catch (Throwable throwable) {}
                    if (mCloudGameMessageListener != null) {
                        mCloudGameMessageListener.messageInitLogin(0, "loginCOMMAND_LOGIN message success", accessToken, buvid, enablePay);
                    }
                    // After the listener has been told of the login, a "login" command is sent
                    // back over the channel.
                    doYYXSendCommand("login", null, null);
                    break;
                case "rsa_key":
                    report(0, TAG + " : " + "doYYXResponse type : rsa_key");
                    // Clears mInitLoop and cancels the 5-second timeout from the "init" send;
                    // removeMessages has no effect if that message has already been delivered.
                    mInitLoop = false;
                    getDelayHandler().removeMessages(2110);
                    // A missing "data" field throws and is reported to both listeners as a
                    // failure; an empty value leaves rsa_key unchanged, yet both listeners still
                    // receive code 0 with whatever key was held before.
                    String rsakey = jsonObject.getString("data");
                    if(!TextUtils.isEmpty(rsakey)) {
                        // The received value is decrypted by RSAY with the private key loaded from
                        // the inline string, and the result becomes the shared AES key used by
                        // doYYXSendCommand and by the custom branch below.
                        rsa_key = RSAY.decryptByPrivateKey(rsakey, RSAY.loadPrivateKey("MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQC4R5PiK+mfnkyJ2N4lFdtoNHAuB4zaHLRkdkzoQyK+VPE2AQRH/iM1JFlXs/PjthWD+u9HUJRGSTkqK4/ex1UuFNUbjiXPYEntH6GUIGD6lnSi4rvRUfOGCrZy3h5LbqzZigk/R3roY2D/rR83BmnJTgvGNPCMWTefU33cja4TYfa5UI7tn3iOoXZ36ZBOPOUnYe3jQuJXcXFKWugN9QpOvOPgUzTyxuV8mrQ3N9RE0hNWU3Agm80lLW4Lbs7jNkTtSM8TVI2jopa19f/xeMp0agMuG3eH5uajGRqyrHlEuqZGowbsK7IFTOZWbR1WhuLaiDoFHLm4lMdvZ7yXG1sKKrPBNSDErqGNUac5MSM/rBZFrvIQ1qPVKhTwTCvb+9q2Ul2uwFELyPrmvPaIlvqU9lvgEP3k32l2qlfsY1bfCy+gXoCjRVHFNOcY8TK4HkN1ESecI+3l9bWcskK9iz5ZUCpn0nAlBwdd4MOEjQCmYz1DbY7VCTn8arI3BATMjhykafz7Ehxu2Df6apwb9epVomSfDlFaHnHhG7MeMcic3sZflGEtqEKOW/xw4MthzuqCPHWN6dR2g38UUR4BvGfGxwa1wvaTwVIBzT8UbrFI8P3vDUf81cpYSwGxOKVRTBl3PqgBlmtcTYlMqdlb1FglyF5+MdZ8zbj9socnDZCbfPRKMm2gwgFb4JCHfHZ9w/1VbBIqMZYcYbxlhc3IfS4kbYmDfNqTes9tdAJ2zM09XA6yiULz6xhRZrfH2kf/cFuPQWsIIiFMj691NGerBd1DiSoV0oSJQGgbelvE2nSb/IhM1HCOFngvC5NTeRZEDNnkRZvE/nvSYyOGjG9HamdgRYiaxMyGmKBOZSHQLFMZdQLDHzFAMsbSqKmecrdxyz1jwUyPh4fahITkIAsFuZgf/Kw+Rxrlr9IKsGbHVXRub2c5l517rDYhcWk+LeYwk2eWdytdu0DU1chjviVMgwaaRxDxLVWJqsGg5HsulFtkQMKHoRXfU3ZcPUfDq5FLnCQclNesePsyCmDO3xpAsIYUaxIXhAGIX//mJHaZS+25CS6HV1zDgWY9Dx9VHkz2fWJvbcIpQ+zBbkVP5TfR2J3PqtdWEHkzx0ReTMt05ZPFTSdaX4znkdNIdFiK+0MnysZOyCS9jw4qprvGyG+vnsaWg7OsJudoCNbj7ukAqHd7YC5/pzupoUQVq82KWReRdBWMw7H/bXRVpQP3NMgL8lznPFmdsqdbHC46QDzoUPWmEOV/cp8Q5VjARdi/AGHoz1us0fpcbaEAekjbcLDK9dwIxfSycdy56D1BVBReHbt4DLwYeLSMboqv54lbtdeYUoch808sLeXvPvaUXuEUWiMXtdFxFfOaELvOO6hKZ6Wf2YhlWAKsu9GZngAGsBTciJZ7NHd/gbC1iGYaYTUv8nvIiQFh/9U+Ahc+NacMglweggu3X3StjZ+ogA0qDFOsSmL/wUHb+B49aMdhALEVVWkv6v7T3hSGDWZbIsI/Ht8bZbrsEbpB8w1iwCmR7gv813Cq7TYgKjFTahPmuJRTXO1Eg9sZazsVu56CIHfK"));
                    }
                    if (mCloudGamePayMessageListener != null) {
                        mCloudGamePayMessageListener.messageInit(0, "rsa_keyCOMMAND_RSA_KEY message success", rsa_key);
                    }
                    if (mCloudGameMessageListener != null) {
                        mCloudGameMessageListener.messageInit(0, "rsa_keyCOMMAND_RSA_KEY message success", rsa_key);
                    }
                    break;
                case "pay":
                    report(0, TAG + " : " + "doYYXResponse type : pay");
                    // Cancels only the 5-second pay timeout; the longer 1112 timeout stays pending
                    // until pay_finish arrives.
                    getDelayHandler().removeMessages(1111);
                    String payData = jsonObject.getString("data");
                    if (mCloudGamePayMessageListener != null) {
                        mCloudGamePayMessageListener.messagePayStart(0, "Pay Start", payData);
                    }
                    break;
                case "pay_finish":
                    report(0, TAG + " : " + "doYYXResponse type : pay_finish");
                    // Ends the pay round trip by cancelling the 1112 timeout; a missing "pay_type"
                    // throws and is reported through the catch as a pay_finish failure.
                    getDelayHandler().removeMessages(1112);
                    String payType = jsonObject.getString("pay_type");
                    if (mCloudGamePayMessageListener != null) {
                        mCloudGamePayMessageListener.messagePayFinish(0, "Pay Finish", payType);
                    }
                    break;
                case "custom":
                    report(0, TAG + " : " + "doYYXResponse type : custom");
                    // Incoming custom data is decrypted only when a key is held; without one it
                    // reaches the listener as received.
                    String data = jsonObject.getString("data");
                    if(data != null && !TextUtils.isEmpty(rsa_key)) {
                        data = AESYUtil.decryptAES(rsa_key, data);
                    }
                    if (mCloudGameMessageListener != null) {
                        mCloudGameMessageListener.messageCustom(0, "customCOMMAND_CUSTOM message success", data);
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable throwable) {
            // The catch reuses the type read above, so failures are reported per type; custom
            // failures reach the listener without a report line, and unknown types are ignored.
            switch (type) {
                case "login":
                    report(-1, TAG + " : " + "doYYXResponse catch : type login" + throwable.getMessage());
                    if (mCloudGameMessageListener != null) {
                        mCloudGameMessageListener.messageInitLogin(
                                -1, "loginmessage failure", null, null, false);
                    }
                    break;
                case "rsa_key":
                    report(-1, TAG + " : " + "doYYXResponse catch : type rsa_key" + throwable.getMessage());
                    if (mCloudGamePayMessageListener != null) {
                        mCloudGamePayMessageListener.messageInit(
                                -1, "rsa_keymessage failure", null);
                    }
                    if (mCloudGameMessageListener != null) {
                        mCloudGameMessageListener.messageInit(
                                -1, "rsa_keymessage failure", null);
                    }
                    break;
                case "pay":
                    report(-1, TAG + " : " + "doYYXResponse catch : type pay" + throwable.getMessage());
                    if (mCloudGamePayMessageListener != null) {
                        mCloudGamePayMessageListener.messagePayStart(
                                -1, "paymessage failure", null);
                    }
                    break;
                case "pay_finish":
                    report(-1, TAG + " : " + "doYYXResponse catch : type pay_finish" + throwable.getMessage());
                    if (mCloudGamePayMessageListener != null) {
                        mCloudGamePayMessageListener.messagePayFinish(
                                -1, "pay_finishmessage failure", null);
                    }
                    break;
                case "custom":
                    if (mCloudGameMessageListener != null) {
                        mCloudGameMessageListener.messageCustom(
                                -1, "custommessage failure", "");
                    }
                    break;
                default:
                    break;
            }
        }
        report(0, TAG + " : " + "doYYXResponse end");
    }

    @Override
    public void pay(String data, String payType, CloudGamePayMessageListener cloudGamePayMessageListener) {
        // The base call runs before the send, so any state it sets up from these arguments is in
        // place when the command goes out.
        super.pay(data, payType, cloudGamePayMessageListener);
        report(0, TAG + " : " + "pay start");
        doYYXSendCommand("pay", data, payType);
        report(0, TAG + " : " + "pay end");
    }

    @Override
    public void customMessage(String data) {
        report(0, TAG + " : " + "customMessage start");
        // Takes the default send path with a null payType, so the data is AES-encrypted when a key
        // is held, dropped when none is, and no timeouts are scheduled.
        doYYXSendCommand("custom", data, null);
        report(0, TAG + " : " + "customMessage end");
    }

}
