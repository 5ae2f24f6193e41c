/*
 * Gson bean with no custom serialization: each private field's name is its JSON key, so renaming a
 * field changes the wire format. A key missing from the JSON leaves its field null, or 0 for
 * versionCode.
 */
package tv.dorvafen.mfstarter.message;

import java.util.HashMap;

/**
 * A message of the bus, read and written with Gson: requests carry type "mflinkprotocol" and their command in
 * extras.type; replies carry type "mflinkresponse" and the request's uuid.
 */
public class BusMessage {
    private int versionCode;
    private String type;
    private String uuid;
    private Peer sender;
    private Peer receiver;
    /**
     * Gson fills this Object map with plain types, numbers as Double and objects as maps, so
     * readers must cast; for example, requestId 7 arrives as 7.0.
     */
    private HashMap<String, Object> extras;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Peer getSender() {
        return sender;
    }

    public void setSender(Peer sender) {
        this.sender = sender;
    }

    public Peer getReceiver() {
        return receiver;
    }

    public void setReceiver(Peer receiver) {
        this.receiver = receiver;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * Null both when there is no sender peer and when that peer has no appKey.
     */
    public String getSenderAppKey() {
        return sender != null ? sender.getAppKey() : null;
    }

    public String getReceiverAppKey() {
        return receiver != null ? receiver.getAppKey() : null;
    }
}
