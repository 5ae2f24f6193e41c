/*
 * Builds an "mflinkresponse" bus message whose payload holds the caller's extras and, once
 * setError has been called, an "error" object with code, message and data.
 */
package tv.dorvafen.mfstarter.message.messagebuilder;

import java.util.HashMap;

public class ErrorMessageBuilder extends MessageBuilder {

	private MessageError error;

	public ErrorMessageBuilder() {
		setType("mflinkresponse");
	}

	/**
	 * Each call replaces the previous error, and MessageError looks up the message text from the
	 * code.
	 */
	public void setError(int errcode) {
		error = new MessageError(errcode);
	}

	@Override
	protected HashMap<String, Object> buildPayload() {
		final HashMap<String, Object> payload = new HashMap<String, Object>();
		if (extras != null)
			payload.putAll(extras);
		// Without setError the payload holds only the extras and carries no "type" tag.
		if (error != null) {
			HashMap<String, Object> errorObject = new HashMap<String, Object>();
			errorObject.put("code", error.code);
			errorObject.put("message", error.message);
			errorObject.put("data", error.data);
			// This is added after the extras, so it replaces any extra named "error".
			payload.put("error", errorObject);
		}
		return payload;
	}
}
