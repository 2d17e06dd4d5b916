package com.rensania.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyCreatorTest {

    @Test
    public void requestPayloadSurvivesEncodingAndDecoding() {
        IGameSpeedup engine = ProxyCreator.getProxyInterface();
        String payload = "{\"phone\":\"13800138000\",\"password\":\"密码abc123\"}";

        String encoded = engine.encOrDecPostData(payload, true);

        assertNotEquals(payload, encoded);
        assertEquals(payload, engine.encOrDecPostData(encoded, false));
    }

    @Test
    public void base64RoundTrips() {
        IGameSpeedup engine = ProxyCreator.getProxyInterface();

        assertEquals("aGk/Pz4+", engine.base64_enc("hi??>>"));
        assertEquals("hi??>>", engine.base64_dec("aGk/Pz4+"));
        assertEquals("aGk_Pz4-", engine.base64_url_enc("hi??>>"));
        assertEquals("hi??>>", engine.base64_url_dec("aGk_Pz4-"));
    }
}
