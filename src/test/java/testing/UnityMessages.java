package testing;

import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** What the UnityPlayer stand-in logged: one "object method message" line a UnitySendMessage. */
public final class UnityMessages {
    private UnityMessages() {}

    public static List<String> sent() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
