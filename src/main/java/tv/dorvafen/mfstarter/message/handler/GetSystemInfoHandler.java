/*
 * Answers a system-info request with the device info from MfLinkUtils, placed in the reply's data
 * extra. Without a uuid it does nothing at all, not even building the info.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.DeviceInfoMessageBuilder;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

public class GetSystemInfoHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage busMessage) {
        if (busMessage.getUuid() != null) {
            DeviceInfoMessageBuilder builder = new DeviceInfoMessageBuilder();
            builder.setUuid(busMessage.getUuid());
            builder.putExtra("result", true);
            JSONObject jsonObject = MfLinkUtils.buildDeviceInfoJson();
            HashMap<String, Object> data = new HashMap<String, Object>();

            // The JSONObject is copied key by key into a HashMap so the builder gets a plain map;
            // opt returns the stored value for each listed key.
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String k = iterator.next();
                data.put(k, jsonObject.opt(k));
            }
            builder.putExtra("data", data);
            sendResult(builder.toJson());
        }
    }
}
