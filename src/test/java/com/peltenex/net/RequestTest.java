/*
 * Checks how Request fills in the token and how compare reads the query. The token is static, so
 * resetToken puts it back to 0 after each test.
 */
package com.peltenex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;

public class RequestTest {

    @After
    public void resetToken() {
        Request.initToken(0);
    }

    @Test
    public void tokenIsSubstitutedWhenTheQueryIsRead() {
        Request queued = new Request(Request.JSON_START_RECORD);
        // The same request is read after each initToken, so the token is filled in when the query
        // is read: 0 and -3 leave the text unchanged, while 3 and 12 replace the token.
        assertEquals(Request.JSON_START_RECORD, queued.getJsonQuery());
        Request.initToken(-3);
        assertEquals(Request.JSON_START_RECORD, queued.getJsonQuery());
        Request.initToken(3);
        assertEquals("{\"token\":3,\"msg_id\":3,\"param_size\":0}", queued.getJsonQuery());
        Request.initToken(12);
        assertEquals("{\"token\":12,\"msg_id\":3,\"param_size\":0}", queued.getJsonQuery());
        // Only the exact text "token":0 is replaced; the query is trimmed.
        assertEquals("{\"token\": 0,\"msg_id\":1}", new Request(" {\"token\": 0,\"msg_id\":1} ").getJsonQuery());
    }

    @Test
    public void compareReadsTheQueryAfresh() throws JSONException {
        Request request = new Request(Request.JSON_SET_SETTING_STREAMING_ON);
        assertTrue(request.compare(Request.JSON_KEY_MSG_ID, Request.REQ_ID_SET_SETTING));
        assertFalse(request.compare(Request.JSON_KEY_MSG_ID, Request.REQ_ID_STOP_SESSION));
        // compare also matches a numeric field against the string "6".
        assertTrue(request.compare("msg_id", "6"));
        assertTrue(request.compare("type", "streaming"));
        Request.initToken(5);
        // The token is read from the substituted query, not from the stored text.
        assertTrue(request.compare("token", 5));
        // A missing key, or a string field compared with a number, throws JSONException.
        assertThrows(JSONException.class, () -> request.compare("rval", 0));
        assertThrows(JSONException.class, () -> request.compare("type", 0));
    }
}
