/*
 * Builds an "mflinkresponse" bus message whose payload is tagged "deviceInfo", followed by any
 * extras the caller added.
 */
package tv.dorvafen.mfstarter.message.messagebuilder;

import java.util.HashMap;

public class DeviceInfoMessageBuilder extends MessageBuilder {

	public DeviceInfoMessageBuilder() {
		setType("mflinkresponse");
	}

	@Override
	protected HashMap<String, Object> buildPayload() {
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("type", "deviceInfo");
		// Extras are copied after the tag, so an extra named "type" replaces "deviceInfo".
		if (extras != null)
			payload.putAll(extras);
		return payload;
	}
}
