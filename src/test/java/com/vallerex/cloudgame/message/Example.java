/*
 * Plays a whole session. The client listener in run answers init with an RSA-sealed AES key,
 * initLogin with a login, pay with the decrypted order, and custom with an encrypted echo. The
 * game side prints each listener call. rsaKeyAnswer also builds the key answers the handler tests
 * send.
 */
package com.vallerex.cloudgame.message;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.cloudgame.RemoteData;
import com.vallerex.cloudgame.message.handler.AlyCloudGameMessageHandler;
import com.vallerex.cloudgame.message.utils.AESYUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * A game and the cloud client talking through the RemoteData stand-in; run it with
 * mvn -q test -Dtest=Example. The client answers unpaid, as a billing stand-in does: it sends no
 * pay_finish, so the pay_finish timeout shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Public half of the key pair whose private half the handler loads.
     */
    static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuEeT4ivpn55MidjeJRXbaDRwLgeM2h1GXoMbMWZl/jR2NwhSyv5meRmW1YPw7qbgVvmu0RQkiCVsIQ+v8beUJjl0n7sWBh1IrAujUkThOInDKta3FC8Fy03xM/ct0KH20J6XP0NZnzvS/8BPOBYsA0mmwCjxyTkJHBO+HqrvUWZsNVivbHNrlqzh/dEBDwCEch39b0MRmXxVwkrp2eya141VW14yLoHhPXogeTuDjt7VVSeGLMOOWg0u13ndqT4QHixejE0PMJ6r+uqP3pT4No5jZSNLyfW48zma5LF3FoYmTM3oKyvEBglUl3yvEarTbZwKQDQbN8kKqQ9HCCeYBwIDAQAB";

    /**
     * The client's rsa_key answer: the AES key, RSA-encrypted with the public key.
     */
    static String rsaKeyAnswer(String aesKey) throws Exception {
        // Uses the same transformation as RSAY.decryptByPrivateKey, so the private half can open
        // it.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
        // The AES key is encrypted as UTF-8 bytes and Base64-encoded on one line, so it fits the
        // JSON data field.
        String data = Base64.encodeToString(
                cipher.doFinal(aesKey.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        return new JSONObject().put("type", "rsa_key").put("data", data).toString();
    }

    @Test
    public void run() throws Exception {
        // 16 characters, so their bytes make an AES-128 key.
        final String aesKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // Each game command arrives here inside the game's sendRemoteData call. Replies go back
        // through sendClientData, which posts them, so the handler is not re-entered while it is
        // still sending.
        RemoteData.setClientListener(new RemoteData.RemoteDataListener() {
            @Override
            public void onRemoteData(byte[] bytes) {
                try {
                    JSONObject command = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    System.out.println("client got " + command);
                    String type = command.getString("type");
                    // The reply copies the command's type, except for initLogin, whose reply is
                    // renamed login.
                    JSONObject answer = new JSONObject().put("type", type);
                    if (type.equals("init")) {
                        // init returns early because rsaKeyAnswer builds its own JSON.
                        RemoteData.sendClientData(rsaKeyAnswer(aesKey).getBytes());
                        return;
                    } else if (type.equals("initLogin")) {
                        answer.put("type", "login")
                                .put("bilibili_gamecenter_yyx_access_key", "access-key-1")
                                .put("buvid", "buvid-1")
                                .put("bilibili_gamecenter_yyx_enable_pay", "1");
                    } else if (type.equals("pay")) {
                        // Decrypting with the client's copy of the key makes a printed "order
                        // sword-42" show that the pay data travelled encrypted and came back
                        // readable.
                        answer.put("data", "order " + AESYUtil.decryptAES(aesKey, command.getString("data")));
                    } else if (type.equals("custom")) {
                        String text = AESYUtil.decryptAES(aesKey, command.getString("data"));
                        answer.put("data", AESYUtil.encryptAES(aesKey, "client heard " + text));
                    } else {
                        // Any other type, such as Destroy, gets no answer.
                        return;
                    }
                    RemoteData.sendClientData(answer.toString().getBytes());
                } catch (Exception e) {
                    // The exception is rethrown unchecked because onRemoteData declares no checked
                    // exceptions.
                    throw new RuntimeException(e);
                }
            }
        });

        Context context = RuntimeEnvironment.getApplication();
        System.out.println("isRunningAlCloud " + AlyCloudGameMessageHandler.isRunningAlCloud(context));
        // Overriding call prints each line instead of storing it, so mCalls stays empty in this
        // run.
        Recorder listener = new Recorder() {
            @Override
            protected void call(String line) {
                System.out.println("listener " + line);
            }
        };
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        AlyCloudGameMessageHandler handler = new AlyCloudGameMessageHandler(context);
        handler.init(listener);
        // Each idle delivers the replies posted during the step before, so the output appears in
        // order: key and login, then pay, then custom.
        looper.idle();
        handler.pay("sword-42", "alipay", listener);
        looper.idle();
        handler.customMessage("hello");
        looper.idle();
        // Moving the clock five minutes lets the unanswered pay_finish wait expire and print its
        // -1 call.
        looper.idleFor(Duration.ofMillis(BaseCloudGameMessageHandler.YYX_PAY_DELAY_MILLIS));
        handler.appDestroy();
    }
}
