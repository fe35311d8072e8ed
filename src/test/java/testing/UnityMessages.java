package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** What the UnityPlayer stand-in logged: one "object method message" line a UnitySendMessage. */
public final class UnityMessages {
    private UnityMessages() {}

    public static List<String> sent() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The JSON of the one message sent, which must go to the given object and method. */
    public static JSONObject onlyJson(String object, String method) throws JSONException {
        List<String> sent = sent();
        assertEquals(1, sent.size());
        String prefix = object + " " + method + " ";
        assertTrue(sent.get(0).startsWith(prefix));
        return new JSONObject(sent.get(0).substring(prefix.length()));
    }
}
