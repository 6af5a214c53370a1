package work.labradors.android.mqtt.model;

/**
 * Posted by the app to have MQTTService publish the payload to the topic.
 */
public class Publication {

    private String topic;
    private String payload;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
