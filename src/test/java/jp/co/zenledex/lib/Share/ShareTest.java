/*
 * Checks Share's behavior apart from any single SNS: the answers given before initialize, an
 * unknown SNS type, and the JSON to Map conversion.
 */
package jp.co.zenledex.lib.Share;

import static jp.co.zenledex.lib.UnityHostExample.deliver;
import static jp.co.zenledex.lib.UnityHostExample.lastMessage;
import static jp.co.zenledex.lib.UnityHostExample.startGame;
import static jp.co.zenledex.lib.UnityHostExample.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void setUp() throws Exception {
        startGame();
    }

    @Test
    public void beforeInitializeEachEntryPointFails() throws Exception {
        assertFalse(Share.isInitialized());
        Share.snsAuthorize(1, "Share", "");
        Share.snsIsAuthorized(2, "Share", "");
        Share.snsGetAccount(1, "Share");
        Share.snsPost(2, "Share", "text", "https://example.com");
        for (String method : new String[]{"EmitOnAuthorizationFinished", "EmitOnAuthorizationChecked",
                "EmitOnAccountGetFinished", "EmitOnPostFinished"}) {
            JSONObject answer = new JSONObject(lastMessage("Share." + method));
            assertEquals(1, answer.getInt("status"));
            assertEquals("Not initialized", answer.getString("message"));
        }
        int answers = unityMessages().size();
        Share.snsClearAuthSession(1);
        assertEquals(answers, unityMessages().size());
    }

    @Test
    public void unknownSnsFailsOnlyTheQuery() throws Exception {
        Share.initialize("Share");
        deliver();
        Share.snsIsAuthorized(9, "Share", "");
        assertEquals("Unknown SNS type", new JSONObject(lastMessage("Share.EmitOnAuthorizationChecked")).getString("message"));
        Share.snsAuthorize(9, "Share", "");
        assertNull(lastMessage("Share.EmitOnAuthorizationFinished"));
    }

    @Test
    public void toMapNestsMapsAndLists() throws Exception {
        // toMap turns a nested object into a Map and an array into a List. It keeps 1 as an
        // Integer and maps JSON null to Java null, both inside the list and as the value of "n".
        Map<String, Object> map = Share.toMap(new JSONObject("{\"a\":{\"b\":[1,\"x\",null]},\"n\":null}"));
        assertEquals(Arrays.asList(1, "x", null), ((Map<?, ?>) map.get("a")).get("b"));
        assertNull(map.get("n"));
    }
}
