package com.vallerex.cloudgame.message;

/**
 * Callbacks of a payment, implemented by the game. code is 0 on success, -1 on failure.
 */
public interface CloudGamePayMessageListener {

    void messageInit(int code, String msg, String rsaKey);

    void messagePayStart(int code, String msg, String data);

    void messagePayFinish(int code, String msg, String payType);
}
