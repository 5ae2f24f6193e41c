/*
 * Pairs an error code with a message text looked up in a fixed table, for use in an error payload.
 */
package tv.dorvafen.mfstarter.message.messagebuilder;

import java.util.HashMap;

public class MessageError {
	public HashMap<String, Object> data;
	/**
	 * The table is filled anew for each instance.
	 */
	private HashMap<Integer, String> errorMessages = // [Int,String]
			new HashMap<Integer, String>() {
				{
					// Here we map all the error codes
					put(-32700, "Parse error");
					put(-32600, "Invalid Request");
					put(-32601, "Method not found");
					put(-32602, "Invalid params");
					put(-32603, "Internal error");
					put(-32000, "Unknown error");
				}
			};
	public int code;
	public String message;

	public MessageError(int code) {
		this.code = code;
		// A code not in the table leaves message null; for example, code 1 gives a null message.
		message = errorMessages.get(code);
	}
}
