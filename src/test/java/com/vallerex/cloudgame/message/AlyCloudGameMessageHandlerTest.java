/*
 * Drives AlyCloudGameMessageHandler on the Robolectric main looper while the test acts as the
 * cloud client. attachClient records each command the handler sends, answer posts a client reply
 * and runs the looper so it is delivered, and idleFor moves the paused clock so retries and
 * timeouts fire. Each test then checks the sent types and the Recorder's lines.
 */
package com.vallerex.cloudgame.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.cloudgame.RemoteData;
import com.vallerex.cloudgame.message.handler.AlyCloudGameMessageHandler;
import com.vallerex.cloudgame.message.utils.AESYUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The jobs of the library as a game runs them, with the test playing the cloud client.
 */
@RunWith(RobolectricTestRunner.class)
public class AlyCloudGameMessageHandlerTest {

    /**
     * Sixteen ASCII characters give 16 UTF-8 bytes, which is a valid AES-128 key.
     */
    private static final String KEY = "0123456789abcdef";

    private final Context mContext = RuntimeEnvironment.getApplication();

    private final List<JSONObject> mSent = new ArrayList<>();

    private final Recorder mListener = new Recorder();

    /**
     * JUnit builds a new test object for each test, so every test starts with a fresh handler and
     * empty lists.
     */
    private final AlyCloudGameMessageHandler mHandler = new AlyCloudGameMessageHandler(mContext);

    @Before
    public void attachClient() {
        // The client listener is static in RemoteData, so setting it here replaces one left from
        // an earlier test and makes the environment count as a cloud one.
        RemoteData.setClientListener(new RemoteData.RemoteDataListener() {
            @Override
            public void onRemoteData(byte[] bytes) {
                try {
                    mSent.add(new JSONObject(new String(bytes, "UTF-8")));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    private void answer(String json) {
        // sendClientData only posts the delivery to the main looper, so idling for zero runs it,
        // and anything it schedules for now, before the assertions.
        RemoteData.sendClientData(json.getBytes());
        idleFor(0);
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> sentTypes() throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject command : mSent) {
            types.add(command.getString("type"));
        }
        return types;
    }

    private JSONObject lastSent() {
        return mSent.get(mSent.size() - 1);
    }

    /**
     * Leaves sdkInit and messageInit recorded, which is why later tests skip the first two calls.
     */
    private void initWithKey() throws Exception {
        mHandler.init(mListener);
        answer(Example.rsaKeyAnswer(KEY));
    }

    @Test
    public void detectsTheCloudClient() {
        assertTrue(AlyCloudGameMessageHandler.isRunningAlCloud(mContext));
        RemoteData.setClientListener(null);
        assertFalse(AlyCloudGameMessageHandler.isRunningAlCloud(mContext));
    }

    @Test
    public void initSendsInitAndInitLogin() throws Exception {
        mHandler.init(mListener);
        assertEquals(Arrays.asList("init", "initLogin"), sentTypes());
        assertEquals(Arrays.asList("sdkInit 0"), mListener.mCalls);
    }

    @Test
    public void keyExchangeReachesBothListeners() throws Exception {
        mHandler.init(mListener);
        mHandler.pay("order", "wx", mListener);
        answer(Example.rsaKeyAnswer(KEY));
        // One Recorder serves as both listeners, so two messageInit lines show the key reached the
        // init listener and the pay listener.
        assertEquals(2, Collections.frequency(mListener.mCalls, "messageInit 0 " + KEY));
    }

    @Test
    public void rsaKeyWithoutDataFails() {
        mHandler.init(mListener);
        answer("{\"type\":\"rsa_key\"}");
        // With no data there is no key to decrypt, so messageInit carries -1 and a null key,
        // printed as null.
        assertEquals(Arrays.asList("sdkInit 0", "messageInit -1 null"), mListener.mCalls);
    }

    @Test
    public void loginIsReportedAndAnswered() {
        mHandler.init(mListener);
        answer("{\"type\":\"login\",\"bilibili_gamecenter_yyx_access_key\":\"ak\",\"buvid\":\"bv\","
                + "\"bilibili_gamecenter_yyx_enable_pay\":\"1\"}");
        assertEquals("messageInitLogin 0 ak bv true", mListener.mCalls.get(1));
        assertEquals("login", lastSent().optString("type"));
    }

    @Test
    public void enablePayOnlyForOne() {
        mHandler.init(mListener);
        answer("{\"type\":\"login\",\"bilibili_gamecenter_yyx_enable_pay\":\"true\"}");
        answer("{\"type\":\"login\"}");
        // Only "1" turns pay on, so "true" gives false. A missing access key and buvid arrive
        // empty: "0 " + "" + " " + "" + " false" gives three spaces.
        assertEquals(Arrays.asList("sdkInit 0", "messageInitLogin 0   false", "messageInitLogin 0   false"),
                mListener.mCalls);
    }

    @Test
    public void initAndInitLoginRetryUntilAnswered() throws Exception {
        mHandler.init(mListener);
        // Within five seconds init is resent once, but initLogin is not resent yet.
        idleFor(5000);
        assertEquals(Arrays.asList("init", "initLogin", "init"), sentTypes());
        // The key answer stops the init retries, so the next twenty seconds add only an initLogin.
        answer(Example.rsaKeyAnswer(KEY));
        idleFor(20000);
        assertEquals(Arrays.asList("init", "initLogin", "init", "initLogin"), sentTypes());
    }

    @Test
    public void payGoesOutEncryptedAndStartsAndFinishes() throws Exception {
        initWithKey();
        mHandler.pay("order", "wx", mListener);
        assertEquals("pay", lastSent().getString("type"));
        assertEquals("wx", lastSent().getString("pay_type"));
        assertEquals("order", AESYUtil.decryptAES(KEY, lastSent().getString("data")));
        answer("{\"type\":\"pay\",\"data\":\"started\"}");
        // Only a test plays a client that was paid.
        answer("{\"type\":\"pay_finish\",\"pay_type\":\"wx\"}");
        // Running past the pay_finish wait checks that the answers removed both timeouts.
        // subList(2, ...) drops initWithKey's two calls.
        idleFor(BaseCloudGameMessageHandler.YYX_PAY_DELAY_MILLIS);
        assertEquals(Arrays.asList("messagePayStart 0 started", "messagePayFinish 0 wx"),
                mListener.mCalls.subList(2, mListener.mCalls.size()));
    }

    @Test
    public void payTimesOutWithoutAnswers() {
        mHandler.init(mListener);
        mHandler.pay("order", "wx", mListener);
        // No pay answer comes, so the pay timeout fires within five seconds with null data.
        idleFor(5000);
        assertEquals("messagePayStart -1 null", mListener.mCalls.get(1));
        // The five-minute pay_finish wait then runs out, adding messagePayFinish with a null pay
        // type.
        idleFor(BaseCloudGameMessageHandler.YYX_PAY_DELAY_MILLIS);
        assertEquals(Arrays.asList("sdkInit 0", "messagePayStart -1 null", "messagePayFinish -1 null"),
                mListener.mCalls);
    }

    @Test
    public void customGoesOutEncryptedAndComesInDecrypted() throws Exception {
        initWithKey();
        mHandler.customMessage("hello");
        assertEquals("hello", AESYUtil.decryptAES(KEY, lastSent().getString("data")));
        answer("{\"type\":\"custom\",\"data\":\"" + AESYUtil.encryptAES(KEY, "back") + "\"}");
        assertEquals("messageCustom 0 back", mListener.mCalls.get(2));
    }

    @Test
    public void customBeforeTheKeyTravelsAsItIs() {
        mHandler.init(mListener);
        mHandler.customMessage("hello");
        // With no key yet, the custom command carries no data field, and incoming data is passed
        // on undecrypted.
        assertFalse(lastSent().has("data"));
        answer("{\"type\":\"custom\",\"data\":\"plain\"}");
        assertEquals(Arrays.asList("sdkInit 0", "messageCustom 0 plain"), mListener.mCalls);
    }

    @Test
    public void appDestroySendsDestroyAndDetaches() throws Exception {
        mHandler.init(mListener);
        mHandler.appDestroy();
        assertEquals("Destroy", lastSent().getString("type"));
        // A key answer after appDestroy reaches no listener, so only sdkInit stays recorded.
        answer(Example.rsaKeyAnswer(KEY));
        assertEquals(Arrays.asList("sdkInit 0"), mListener.mCalls);
    }

    @Test
    public void failuresReachTheirCallbacksAndBadJsonIsOnlyReported() {
        // Paying before init fails at once. Bad JSON adds no call. A custom message after
        // appDestroy fails with empty data, which prints as a trailing space.
        mHandler.pay("order", "wx", mListener);
        mHandler.init(mListener);
        answer("not json");
        mHandler.appDestroy();
        mHandler.customMessage("hello");
        assertEquals(Arrays.asList("messagePayStart -1 null", "sdkInit 0", "messageCustom -1 "),
                mListener.mCalls);
    }
}
