/*
 * Implements both listener interfaces in one object and turns each callback into one text line
 * through the call hook. Tests compare calls as plain strings, and Example overrides call to print
 * them. The msg argument is never written.
 */
package com.vallerex.cloudgame.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Both listeners of a game, writing each call as one line: name, code and the data it carries.
 */
public class Recorder implements CloudGameMessageListener, CloudGamePayMessageListener {

    public final List<String> mCalls = new ArrayList<>();

    /**
     * Null values print as "null", and empty ones leave nothing between spaces: messageCustom -1
     * with empty data becomes "messageCustom -1 ".
     */
    protected void call(String line) {
        mCalls.add(line);
    }

    @Override
    public void sdkInit(int code, String msg) {
        call("sdkInit " + code);
    }

    @Override
    public void messageInit(int code, String msg, String rsaKey) {
        call("messageInit " + code + " " + rsaKey);
    }

    @Override
    public void messageInitLogin(int code, String msg, String accessKey, String buvid, boolean enablePay) {
        call("messageInitLogin " + code + " " + accessKey + " " + buvid + " " + enablePay);
    }

    @Override
    public void messageCustom(int code, String msg, String data) {
        call("messageCustom " + code + " " + data);
    }

    @Override
    public void messagePayStart(int code, String msg, String data) {
        call("messagePayStart " + code + " " + data);
    }

    @Override
    public void messagePayFinish(int code, String msg, String payType) {
        call("messagePayFinish " + code + " " + payType);
    }
}
