/*
 * Stand-in for the cloud game SDK's RemoteData, which no registry serves. It is a plain channel
 * inside this process between the game and whoever plays the cloud client (the example, the
 * tests), and answers nothing by itself.
 */
package com.alibaba.cloudgame;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RemoteData {

    public interface RemoteDataListener {
        void onRemoteData(byte[] bytes);
    }

    // One channel per process, whatever RemoteData instance is used.
    private static RemoteDataListener sGameListener;

    private static RemoteDataListener sClientListener;

    public RemoteData(Context context) {
    }

    /**
     * True while a cloud client is attached.
     */
    public boolean isAliCloudGameEnv() {
        return sClientListener != null;
    }

    public void setRemoteDataListener(RemoteDataListener listener) {
        sGameListener = listener;
    }

    public void sendRemoteData(byte[] bytes) {
        if (sClientListener != null) {
            sClientListener.onRemoteData(bytes);
        }
    }

    /**
     * The cloud client's end: it gets each sendRemoteData of the game; null detaches it.
     */
    public static void setClientListener(RemoteDataListener client) {
        sClientListener = client;
    }

    /**
     * Delivers bytes from the cloud client on the main looper, outside the sender's call, to the
     * game's listener of that time.
     */
    public static void sendClientData(final byte[] bytes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sGameListener != null) {
                    sGameListener.onRemoteData(bytes);
                }
            }
        });
    }
}
