/*
 * Pairs a topic with a Paho message so both travel as one EventBus event; the test's subscriber
 * records each as "got <topic> <payload>".
 */
package work.labradors.android.mqtt.model;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class EmqMessage {

    private String topic;
    private MqttMessage mqttMessage;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public MqttMessage getMqttMessage() {
        return mqttMessage;
    }

    public void setMqttMessage(MqttMessage mqttMessage) {
        this.mqttMessage = mqttMessage;
    }
}
