/*
 * Checks push registration at start: the app registers a token for the definition's sender id,
 * saves it with the app version and posts it with platform gcm and app_id to the push URL. start
 * relaunches the app on a new definition, tearing down the previous activity and singleton first.
 * newServer clears what the server has recorded, and saved() reads the preferences where the id
 * and version end up.
 */
package mobi.jalvato.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GCM registration (Play services stand-in) and the push-token post at start. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends AppTestSupport {

    private static SharedPreferences saved() {
        // The preferences file is named after the activity's simple class name.
        return context().getSharedPreferences(UMainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /** (Re)starts the app with a definition naming the sender id and push url. */
    private void start(String senderId, String pushUrl) throws Exception {
        JSONObject def = bundledDefinition();
        def.getJSONObject("info").put("push_sender_id", senderId).put("push_url", pushUrl);
        stageDefinition(def, "");
        if (controller != null) {
            // The old activity is run down and the singleton cleared, so the next launch builds a
            // new core that reads the newly staged definition.
            controller.pause().stop().destroy();
            resetCore();
        }
        launch();
    }

    /** A fresh server, so that what it stores comes from the next start alone. */
    private static void newServer() throws Exception {
        server.stop();
        server = StubServer.start(8765, Paths.get("stubs/server/data"));
    }

    @Test
    public void registersOnceSendsSavedIdAgainAndRegistersAgainOnNewVersion() throws Exception {
        start("6001", "http://127.0.0.1:8765/push/");
        waitFor("saved id", () -> saved().contains("registration_id"));
        String id = saved().getString("registration_id", "");
        assertEquals(Map.of(id, Map.of("platform", "gcm", "app_id", "1366925")), server.getPushTokens());
        // appVersion 1 is the package's versionCode on the first run; the version-2 step below
        // raises it.
        assertEquals(1, saved().getInt("appVersion", 0));

        // another sender id would register another token: only the saved one is sent
        newServer();
        start("6002", "http://127.0.0.1:8765/push/");
        waitFor("token sent", () -> !server.getPushTokens().isEmpty());
        assertEquals(Map.of(id, Map.of("platform", "gcm", "app_id", "1366925")), server.getPushTokens());

        // Raising versionCode to 2 makes the saved id stale, so the next start registers a new id
        // and saves version 2.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionCode = 2;
        start("6002", "http://127.0.0.1:8765/push/");
        waitFor("saved on version 2", () -> saved().getInt("appVersion", 0) == 2);
        String newId = saved().getString("registration_id", "");
        assertTrue(!newId.equals(id) && server.getPushTokens().containsKey(newId));
    }

    @Test
    public void errorReplyLeavesNothingSaved() throws Exception {
        AtomicReference<String> posted = new AtomicReference<>();
        // A separate server on port 8766 answers the push post; the app posts to the push URL with
        // device appended.
        HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
        device.createContext("/push/device", ex -> {
            posted.set(new String(ex.getRequestBody().readAllBytes()));
            byte[] reply = "{\"error\": \"rejected\"}".getBytes();
            // Status 200 with an error body, so only the JSON reply marks the post as failed.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        device.start();
        try {
            start("6003", "http://127.0.0.1:8766/push/");
            // Waits for the PUSH log line that reports the reply, since nothing else shows that
            // the post has been handled.
            waitFor("reply handled", () -> ShadowLog.getLogsForTag("PUSH").stream()
                    .anyMatch(log -> log.msg.startsWith("Send Push ID result")));
        } finally {
            // Stopped in finally so the port is released even when the wait times out.
            device.stop(0);
        }
        assertTrue(posted.get().startsWith("token=") && posted.get().endsWith("&platform=gcm&app_id=1366925"));
        // After an error reply the registration preferences are empty: neither the id nor the
        // version is saved.
        assertEquals(Map.of(), saved().getAll());
    }
}
