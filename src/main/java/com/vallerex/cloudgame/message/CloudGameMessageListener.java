package com.vallerex.cloudgame.message;

/**
 * Callbacks of the cloud game messages, implemented by the game. code is 0 on success, -1 on
 * failure.
 */
public interface CloudGameMessageListener {

    void sdkInit(int code, String msg);

    void messageInit(int code, String msg, String rsaKey);

    void messageInitLogin(int code, String msg, String accessKey, String buvid, boolean enablePay);

    void messageCustom(int code, String msg, String data);
}
