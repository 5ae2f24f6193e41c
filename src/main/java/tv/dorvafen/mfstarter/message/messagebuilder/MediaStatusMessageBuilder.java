/*
 * Builds a "player" bus message whose payload is tagged "mediaStatus", followed by any extras the
 * caller added.
 */
package tv.dorvafen.mfstarter.message.messagebuilder;

import java.util.HashMap;

public class MediaStatusMessageBuilder extends MessageBuilder {
	public MediaStatusMessageBuilder() {
		setType("player");
	}

	@Override
	protected HashMap<String, Object> buildPayload() {
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("type", "mediaStatus");
		// Extras are copied after the tag, so an extra named "type" replaces "mediaStatus".
		if (extras != null)
			payload.putAll(extras);

		return payload;
	}
}
