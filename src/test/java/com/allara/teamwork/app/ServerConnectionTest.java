package com.allara.teamwork.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.EditText;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.landing.LoginActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import teamwork.server.Frame;
import teamwork.server.StubServer;
import unnamed.ByteUtils;
import unnamed.ChatKey;
import unnamed.HandshakeInfoBuilder;
import unnamed.ChatMessage;

/** The app against the stand-in server: signed in, it holds the message socket and its texts reach the peer. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.defaultDataFile(), StubServer.DEFAULT_HTTPS_PORT, StubServer.DEFAULT_TCP_PORT);
        server.installTrustStore();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Bob's device: signs in over HTTPS and completes the socket handshake, as the app's connection does. */
    private static Socket connectBob() throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL(server.baseUrl() + "api/login").openConnection();
        http.setSSLSocketFactory(server.clientSslContext().getSocketFactory());
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.getOutputStream().write("username=bob&password=bob-pass&clientType=1".getBytes(StandardCharsets.UTF_8));
        JSONObject data = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("data");
        Socket socket = new Socket("127.0.0.1", server.tcpPort());
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        in.read(new byte[1024]);
        byte[] hello = new HandshakeInfoBuilder().setToken(data.getString("token")).setClientType(1002)
                .setPlatform("1").setDeviceId("bob-device").setAppVersion("1").setChannel("en")
                .setAppKey(data.getString("appKey")).setSecure(false).setConnectionType(1).setCompressed(true)
                .build().toString().getBytes(StandardCharsets.UTF_8);
        out.write(ByteUtils.shortToBytes(ByteUtils.intToShort(hello.length)));
        out.write(hello);
        out.flush();
        in.read(new byte[1024]);
        return socket;
    }

    @Test
    public void signedInAppConnectsAndItsTextReachesThePeerWithServerId() throws Exception {
        TeamworkApplication app = (TeamworkApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_input)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("alice-pass");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> server.isOnline(1001));

        try (Socket bob = connectBob()) {
            waitFor(() -> server.isOnline(1002));
            ChatKey chat = new ChatKey(1002, false);
            app.getGroupDb().sendText(chat, "hello bob", null, null, null);
            Frame delivered = server.awaitFrameDeliveredTo(1002, f -> f.text().contains("hello bob"), 10000);
            assertNotNull(delivered);
            assertEquals(1001, delivered.id);

            waitFor(() -> {
                ChatMessage sent = app.getConversationDb().findLatest(chat);
                return sent != null && sent.getMessageId() != null && sent.getMessageId().longValue() == delivered.serial;
            });
        }
    }
}
