/*
 * Extends bind handling with a temporary-binding registry: a static set of user ids shared by
 * every instance. A successful result reply also carries the device name, the link server version
 * and a found source. The reply type is "bindTempResult" instead of "bindResult".
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;
import java.util.HashSet;

import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.MFStarterService;

/**
 * Temporarily bind handler
 */
public class BindTempHandler extends BindMessageHandler {
    /**
     * Created lazily on the first add and shared across all instances; the methods do no locking
     * of their own.
     */
    private static HashSet<String> boundUserIds;
    public static void addBoundUser(String userId) {
        if (boundUserIds == null) {
            boundUserIds = new HashSet<>();
        }
        boundUserIds.add(userId);
    }

    public static void removeBoundUser(String userId) {
        if (boundUserIds != null) {
            boundUserIds.remove(userId);
        }
    }

    /**
     * Returns false until some id has been added, because the set does not exist yet.
     */
    public static boolean isBoundUser(String userId) {
        return boundUserIds != null && boundUserIds.contains(userId);
    }
    /**
     * Differs from the parent only in the success payload and the reply type.
     */
    @Override
    public void sendBindResult(boolean result) {
        if (requestUuid != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(requestUuid);
            builder.putExtra("result", result);
            if (!result) {
                builder.setError(-32000);
            }
            else {
                // add data
                HashMap<String, Object> data = new HashMap<>();
                data.put("name", MFStarterService.getDeviceName());
                // The string concatenation turns the version into a String, whatever type the
                // service returns.
                data.put("version", MFStarterService.getLinkServerVersion()+"");
                data.put("foundSource", "bind");
                builder.putExtra("data", data);
            }
            builder.putExtra("type", "bindTempResult");
            sendResult(builder.toJson());
        }
    }
}
