/*
 * Builds an "mflinkresponse" bus message whose payload is tagged "appInfo", followed by any extras
 * the caller added.
 */
package tv.dorvafen.mfstarter.message.messagebuilder;

import java.util.HashMap;

public class AppInfoMessageBuilder extends MessageBuilder {

	public AppInfoMessageBuilder() {
		setType("mflinkresponse");
	}

	@Override
	protected HashMap<String, Object> buildPayload() {
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("type", "appInfo");
		// Extras are copied after the tag, so an extra named "type" replaces "appInfo".
		if (extras != null)
			payload.putAll(extras);
		return payload;
	}
}
