/*
 * Immutable topic and text payload; posting one on EventBus makes the service publish the payload
 * to that topic.
 */
package work.labradors.android.mqtt.model;

public class Publication {

    private String topic;
    private String payload;

    public Publication(String topic, String payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayload() {
        return payload;
    }
}
