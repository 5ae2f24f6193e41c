/*
 * Gson-filled bean for one party of a bus message. Fields stay null when the JSON omits them.
 * MessageBusStation passes name on as the handler's sender name and appKey as its app key.
 */
package tv.dorvafen.mfstarter.message;

/**
 * One end of a bus message: a phone (sender) or a receiver app. appKey names the app it speaks for.
 */
public class Peer {
    private String id;
    private String name;
    private String appKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
