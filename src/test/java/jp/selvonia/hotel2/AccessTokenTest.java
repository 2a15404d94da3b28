/*
 * Checks that a complete token JSON is read into its fields and that one lacking refresh_token is
 * rejected with JSONException.
 */
package jp.selvonia.hotel2;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;

import jp.selvonia.hotel2.host.HostRunner;

@RunWith(HostRunner.class)
public class AccessTokenTest {

    @Test
    public void tokenJsonLackingAKeyIsRejected() throws Exception {
        AccessToken token = new AccessToken("{\"token_type\":\"bearer\",\"access_token\":\"a\",\"expires_in\":3600,\"refresh_token\":\"r\"}");
        assertEquals("a", token.getAccessToken());
        assertEquals("r", token.getRefreshToken());
        try {
            // getString throws on the missing key, so the constructor never returns a partial
            // token.
            new AccessToken("{\"token_type\":\"bearer\",\"access_token\":\"a\",\"expires_in\":3600}");
            fail("a token without refresh_token was accepted");
        } catch (JSONException expected) {
        }
    }
}
