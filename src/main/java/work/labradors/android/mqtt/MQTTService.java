/*
 * Keeps one MQTT connection to a broker through the Paho Android client and bridges it to
 * EventBus. Once started, the service registers itself on EventBus; a sticky Information event
 * carries the broker settings, and onInformation replaces the client, builds connect options with
 * a last-will message and connects. The LWT topic is subscribed after each connect, incoming
 * messages are re-posted as EmqMessage events, and Publication events are sent out through the
 * current client. The fields client, conOpt and lwtTopic are shared by the callbacks and the event
 * handlers, and onDestroy unregisters the service and disconnects.
 */
package work.labradors.android.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import work.labradors.android.mqtt.model.EmqMessage;
import work.labradors.android.mqtt.model.Information;
import work.labradors.android.mqtt.model.Publication;

public class MQTTService extends Service {

    public static final String TAG = MQTTService.class.getSimpleName();

    /**
     * Replaced on every Information event, and the callbacks and onPublishMessage always use
     * whichever instance is current.
     */
    private MqttAndroidClient client;
    private MqttConnectOptions conOpt;
    /**
     * Used both as the will topic and as the subscribed topic, and set before the client is built
     * so that the connect callbacks read the new value.
     */
    private String lwtTopic;

    private MqttCallback mqttCallback = new MqttCallbackExtended() {

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            try {
                // connectComplete runs after the first connect and after each automatic reconnect,
                // and the reconnect flag is not checked.
                client.subscribe(lwtTopic, 1);
            } catch (MqttException e) {
                Log.e(TAG, "catch a exception 4", e);
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Decoded with the platform default charset and used only for the log line, while the
            // event carries the raw MqttMessage.
            String payload = new String(message.getPayload());
            EmqMessage msg = new EmqMessage();
            msg.setTopic(topic);
            msg.setMqttMessage(message);
            EventBus.getDefault().post(msg);
            Log.i(TAG, "receive a message :" + payload);
        }

        @Override
        public void connectionLost(Throwable cause) {
            try {
                // onInformation always enables automatic reconnect, so with those options this
                // manual connect is skipped and Paho reconnects by itself.
                if (!conOpt.isAutomaticReconnect()) {
                    client.connect(conOpt);
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.d(TAG, "发送完成: " + token.toString());
        }
    };

    /**
     * Because the subscription is sticky, an Information event posted before the service registers
     * is still delivered on registration, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onInformation(final Information connection) {

        Log.e(TAG, "接收到消息...");

        lwtTopic = connection.getLwtTopic();

        try {
            if (client != null) {
                // Releases the old client's Android service resources before the field is
                // overwritten by a new client.
                client.unregisterResources();
                // The same id takes over the connection.
                if (client.isConnected() && !client.getClientId().equals(connection.getClientId())) {
                    client.disconnect();
                }
            }
        } catch (MqttException e) {
            Log.e(TAG, "catch a exception 5", e);
        }
        client = new MqttAndroidClient(this, connection.getServerURI(), connection.getClientId());

        client.setCallback(mqttCallback);
        conOpt = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions between connections, so the
        // subscription is made again in connectComplete after each connect.
        conOpt.setCleanSession(true);
        conOpt.setConnectionTimeout(connection.getTimeout());
        conOpt.setKeepAliveInterval(connection.getKeepAlive());
        conOpt.setUserName(connection.getUsername());
        conOpt.setPassword(connection.getPassword().toCharArray());
        // Will payload holding the client id, so a client id of a1 gives {"terminal_uid":"a1"}.
        String message = "{\"terminal_uid\":\"" + connection.getClientId() + "\"}";
        String topic = connection.getLwtTopic();
        int qos = 0;
        try {
            // QoS 0 and not retained, so the broker publishes this once on the LWT topic if the
            // connection ends without a clean disconnect.
            conOpt.setWill(topic, message.getBytes(), qos, false);
        } catch (Exception e) {
            Log.e(TAG, "catch a exception 1", e);
        }
        conOpt.setAutomaticReconnect(true);

        // The client was created just above, so it is not yet connected when this check runs.
        if (!client.isConnected()) {
            try {
                client.connect(conOpt, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i(TAG, "connect success ");
                        try {
                            client.subscribe(lwtTopic, 1);
                        } catch (MqttException e) {
                            e.printStackTrace();
                            Log.e(TAG, "catch a exception 2", e);
                        }

                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(TAG, "catch a exception 3", exception);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishMessage(Publication message) {
        try {
            // A new MqttMessage uses Paho's default QoS of 1 and is not retained, and the payload
            // string is encoded with the platform charset.
            client.publish(message.getTopic(), new MqttMessage(message.getPayload().getBytes()));
        } catch (MqttException e) {
            e.printStackTrace();
            Log.i(TAG, "catch a exception: " + e);
        }
    }

    @Override
    public void onDestroy() {
        // The check mirrors onStartCommand, because the service may be destroyed without ever
        // having registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        try {
            if (client != null) {
                // Disconnects before the client's resources are released.
                client.disconnect();
                client.unregisterResources();
            }
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "catch a exception", e);
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound, so it returns no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs once for each start request, and EventBus refuses to register the
        // same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Log.e(TAG, "启动services...");
        return super.onStartCommand(intent, flags, startId);
    }
}
