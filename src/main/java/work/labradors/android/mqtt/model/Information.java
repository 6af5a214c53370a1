/*
 * Immutable connection settings for the service: broker URI, client id, credentials, last-will
 * topic, timeout and keep-alive. Posting one as a sticky EventBus event makes the service connect,
 * and a later post replaces that connection. The test shows the will topic also being the topic
 * the service subscribes to. A wildcard such as "terminals/#" is rejected as a will, so that
 * connection has none.
 */
package work.labradors.android.mqtt.model;

public class Information {

    private String serverURI;
    private String clientId;
    private String username;
    private String password;
    private String lwtTopic;
    private int timeout;
    private int keepAlive;

    public Information(String serverURI, String clientId, String username, String password, String lwtTopic,
            int timeout, int keepAlive) {
        this.serverURI = serverURI;
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.lwtTopic = lwtTopic;
        this.timeout = timeout;
        this.keepAlive = keepAlive;
    }

    public String getServerURI() {
        return serverURI;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getLwtTopic() {
        return lwtTopic;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getKeepAlive() {
        return keepAlive;
    }
}
