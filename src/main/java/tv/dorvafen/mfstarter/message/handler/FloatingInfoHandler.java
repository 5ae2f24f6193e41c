/*
 * Answers a status query by copying every key of the floating service's status JSON into a plain
 * map. It sends that map as "data" with result true. No reply is sent when the request has no
 * uuid.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.AppInfoMessageBuilder;
import tv.dorvafen.mfstarter.service.FloatingService;

public class FloatingInfoHandler extends BaseMessageHandler {

    @Override
    public void handle(BusMessage message) {
        // copy the floating box status into the reply data
        JSONObject status = FloatingService.getStatusJson();
        if (message.getUuid() != null) {
            AppInfoMessageBuilder builder = new AppInfoMessageBuilder();
            builder.setUuid(message.getUuid());
            builder.putExtra("result", true);
            HashMap<String, Object> info = new HashMap<>();
            // Copies entry by entry into a HashMap; opt returns each raw value, so nested JSON
            // objects or arrays stay as JSON types inside the map.
            Iterator<String> keys = status.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = status.opt(key);
                info.put(key, value);
            }

            builder.putExtra("data", info);
            sendResult(builder.toJson());
        }
    }
}
