package work.labradors.android.mqtt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.*;
import java.net.ServerSocket;
import java.util.*;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import work.labradors.android.mqtt.model.*;

@RunWith(RobolectricTestRunner.class)
public class MQTTServiceTest {

    /**
     * A Vector because broker threads, Paho callbacks and the test thread all append while await
     * reads.
     */
    private final List<String> events = new Vector<>();
    private final Server broker = new Server();
    /**
     * stop() replaces this with a fresh, uncreated controller, so tearDown does not destroy the
     * same service twice.
     */
    private ServiceController<MQTTService> controller = Robolectric.buildService(MQTTService.class).create();

    @Before
    public void setUp() throws Exception {
        startBroker();
        // Robolectric does no real service binding, so bindService to MqttService is answered with
        // the binder of a service set up here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        controller.destroy();
        EventBus.getDefault().unregister(this);
        // The default EventBus outlives each test, so a sticky Information left here would connect
        // the next test's service.
        EventBus.getDefault().removeAllStickyEvents();
        broker.stopServer();
    }

    @Subscribe
    public void onEmqMessage(EmqMessage message) {
        // Same format as the other client's listener in publish(), so await can match either; the
        // MqttMessage prints as its payload text, e.g. "got terminals/offline bye".
        events.add("got " + message.getTopic() + " " + message.getMqttMessage());
    }

    @Test
    public void start() {
        // EventBus throws when one subscriber registers twice, so passing also shows a second
        // start command does not fail.
        assertTrue(EventBus.getDefault().isRegistered(controller.startCommand(0, 1).startCommand(0, 2).get()));
    }

    @Test
    public void connect() throws Exception {
        // Posted before start: the sticky event is delivered once the service registers.
        post("a1", "terminals/offline");
        controller.startCommand(0, 1);
        // Fields as built in onConnect: client id, user, password, clean session, will topic, then
        // will payload, QoS and retain.
        await("a1 user secret true terminals/offline {\"terminal_uid\":\"a1\"} 0 false");
        await("subscribe a1 terminals/offline");
        post("b2", "terminals/#"); // setWill rejects it: no will
        // With no will flag, the line ends at the null will topic.
        await("b2 user secret true null");
        await("subscribe b2 terminals/#");
        // The new settings make the service drop the earlier client a1.
        await("disconnect a1");
    }

    @Test
    public void publish() throws Exception {
        connect("c3");
        other().subscribe("terminals/data", (topic, message) -> events.add("got " + topic + " " + message));
        EventBus.getDefault().post(new Publication("terminals/data", "hi"));
        await("got terminals/data hi");
    }

    @Test
    public void receive() throws Exception {
        connect("d4");
        receives();
    }

    @Test
    public void reconnect() throws Exception {
        connect("e5");
        broker.stopServer();
        // Holds port 1883 so reconnect attempts reach a socket that accepts TCP but speaks no
        // MQTT.
        try (ServerSocket silent = new ServerSocket(1883)) { // never answers
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2000);
        }
        Thread.sleep(500);
        // Cleared so the awaited subscribe must come from the new connection.
        events.clear();
        startBroker();
        await("subscribe e5 terminals/offline");
        receives();
    }

    @Test
    public void stop() throws Exception {
        connect("f6");
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
        await("disconnect f6");
        controller = Robolectric.buildService(MQTTService.class);
    }

    private void startBroker() throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        // Without persistence no session is kept between tests.
        config.setProperty("persistence_enabled", "false");
        broker.startServer(new MemoryConfig(config), Collections.singletonList(new AbstractInterceptHandler() {
            public String getID() {
                return "events";
            }

            public void onConnect(InterceptConnectMessage m) {
                events.add(m.getClientID() + " " + m.getUsername() + " " + (m.isPasswordFlag() ? new String(
                        m.getPassword()) : "") + " " + m.isCleanSession() + " " + m.getWillTopic() + (m.isWillFlag()
                        ? " " + new String(m.getWillMessage()) + " " + m.getWillQos() + " " + m.isWillRetain() : ""));
            }

            public void onSubscribe(InterceptSubscribeMessage m) {
                events.add("subscribe " + m.getClientID() + " " + m.getTopicFilter());
            }

            public void onDisconnect(InterceptDisconnectMessage m) {
                events.add("disconnect " + m.getClientID());
            }

            // Left empty, so session errors are not recorded and fail no test.
            public void onSessionLoopError(Throwable error) {
            }
        }));
    }

    private void post(String clientId, String lwtTopic) {
        // Timeout 10 and keep-alive 60 are passed through as given.
        EventBus.getDefault().postSticky(new Information("tcp://127.0.0.1:1883", clientId, "user", "secret",
                lwtTopic, 10, 60));
    }

    private void connect(String clientId) throws Exception {
        controller.startCommand(0, 1);
        post(clientId, "terminals/offline");
        // Waits for the subscribe, not the connect: it comes after the connection and proves the
        // service is ready to receive.
        await("subscribe " + clientId + " terminals/offline");
    }

    private MqttClient other() throws Exception {
        MqttClient other = new MqttClient("tcp://127.0.0.1:1883", "other", null);
        other.connect();
        return other;
    }

    private void receives() throws Exception {
        // QoS 1, not retained, on the topic the service subscribed to.
        other().publish("terminals/offline", "bye".getBytes(), 1, false);
        await("got terminals/offline bye");
    }

    private void await(String event) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 s; idling the main looper each round runs work the
        // service queued there.
        for (int i = 0; i < 400 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }
}
