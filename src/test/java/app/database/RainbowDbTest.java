package app.database;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import auth.session.PasswordStore;
import auth.session.RainbowAuth;

import com.fasterxml.jackson.databind.node.TextNode;

import database.wrapper.EventResult;
import database.wrapper.ReferenceCache;
import database.wrapper.ReferenceWrapper;
import database.wrapper.ServerValues;
import database.wrapper.SnapshotWrapper;
import database.wrapper.TaskCallback;
import database.wrapper.ValueListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rainbowdb.RainbowServer;

import storage.tasks.StorageHandle;

/** The data layer's jobs, through database.wrapper and the app's own client, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RainbowDbTest {
    private RainbowServer server;

    static class Listener implements ValueListener {
        final List<SnapshotWrapper> seen = new ArrayList<>();
        EventResult error;

        @Override public void onValueChanged(SnapshotWrapper snapshot) { seen.add(snapshot); }
        @Override public void onError(EventResult result) { error = result; }
    }

    static class Done implements TaskCallback {
        boolean success;
        Exception failure;

        @Override public void onSuccess() { success = true; }
        @Override public void onCanceled() { }
        @Override public void onFailure(Exception exception) { failure = exception; }
    }

    static class Login implements RainbowAuth.LoginCallback {
        Boolean loggedIn;
        Exception failure;

        @Override public void onResult(boolean result) { loggedIn = result; }
        @Override public void onSuccess(PasswordStore user) { }
        @Override public void onFailure(Exception error) { failure = error; }
    }

    @Before
    public void connect() throws Exception {
        server = TestServer.start();
        server.users.set("parent@mail.com", RainbowServer.object("passwd", "secret", "uid", "u1"));
    }

    private static ReferenceWrapper ref(String path) {
        return ReferenceCache.getDefaultInstance().getReference().child(path);
    }

    private static SnapshotWrapper read(ReferenceWrapper ref) throws Exception {
        Listener once = new Listener();
        ref.addValueListener(once);
        await(() -> !once.seen.isEmpty());
        return once.seen.get(0);
    }

    private static void write(ReferenceWrapper ref, Object value, boolean update) throws Exception {
        Done done = new Done();
        if (update) ref.updateChildren((Map<String, Object>) value, done); else ref.setValue(value, done);
        await(() -> done.success || done.failure != null);
        assertTrue(done.success);
    }

    private static void login(String user, String password, boolean accepted) throws Exception {
        Login login = new Login();
        Thread.sleep(600);
        RainbowAuth.getInstance().loginThrottled(user, password, login);
        await(() -> login.loggedIn != null);
        assertEquals(accepted, login.loggedIn);
        if (!accepted) assertTrue(login.failure.getMessage().startsWith("rainbowdb:invalid user/pass:"));
    }

    @Test
    public void setUpdateAndRemoveReadBackThroughTheWrappers() throws Exception {
        ReferenceWrapper node = ref("jobs/write");
        Map<String, Object> value = new HashMap<>();
        value.put("a", 1);
        value.put("b", Map.of("c", "x", "k", "y"));
        write(node, value, false);
        SnapshotWrapper snapshot = read(node);
        assertEquals(1L, snapshot.child("a").getValue());
        assertEquals("x", snapshot.child("b").child("c").getValue());

        Map<String, Object> update = new HashMap<>();
        update.put("b/c", null);
        update.put("d", ServerValues.serverValues);
        update.put("e/f", true);
        long before = System.currentTimeMillis();
        write(node, update, true);
        snapshot = read(node);
        assertFalse(snapshot.child("b").hasChild("c"));
        assertEquals("y", snapshot.child("b").child("k").getValue());
        assertTrue((Long) snapshot.child("d").getValue() >= before);
        assertEquals(true, snapshot.child("e").child("f").getValue());
        assertEquals("d", snapshot.child("d").getKey());

        // The root of a node three levels down is the database's root.
        assertEquals("y", read(ref("jobs/write/b").getRoot().child("jobs/write/b/k")).getValue());

        node.removeValue();
        assertFalse(read(node).exists());
    }

    @Test
    public void aContinuousListenerSeesLaterChangesUntilRemoved() throws Exception {
        ReferenceWrapper node = ref("jobs/watch");
        Listener watcher = new Listener();
        node.addValueListenerSynced(watcher);
        await(() -> watcher.seen.size() == 1);
        assertFalse(watcher.seen.get(0).exists());

        write(node, "first", false);
        await(() -> watcher.seen.size() == 2);
        assertEquals("first", watcher.seen.get(1).getValue());

        server.put("jobs/watch", TextNode.valueOf("from another device"));
        server.changed("jobs/watch");
        await(() -> watcher.seen.size() == 3);
        assertEquals("from another device", watcher.seen.get(2).getValue());

        node.removeValueListener(watcher);
        write(node, "unseen", false);
        Thread.sleep(300);
        await(() -> true);
        assertEquals(3, watcher.seen.size());
    }

    @Test
    public void signInIsAcceptedForAKnownUserAndRefusedOtherwise() throws Exception {
        login("parent@mail.com", "secret", true);
        assertEquals("u1", RainbowAuth.getInstance().getUserId());
        login("parent@mail.com", "wrong", false);
        assertEquals("", RainbowAuth.getInstance().getUserId());
        login("nobody@mail.com", "secret", false);
    }

    private static HashMap<String, Object> echo() throws Exception {
        AtomicReference<HashMap<String, Object>> result = new AtomicReference<>();
        boolean[] done = new boolean[2];
        RequestBridge.getInstance().callService(RuntimeEnvironment.getApplication(), "echo", Map.of("x", 5), new RequestBridge.RequestCallback() {
            @Override public void onSuccess() { done[0] = true; }
            @Override public void onError() { done[1] = true; }
            @Override public String onResult(HashMap<String, Object> reply) { result.set(reply); return null; }
        });
        await(() -> done[0] || done[1]);
        assertTrue(done[0]);
        return result.get();
    }

    @Test
    public void aCloudFunctionIsCalledOverHttpWithTheSignedInUsersToken() throws Exception {
        login("parent@mail.com", "secret", true);
        server.functions.put("echo", (s, body, user) -> RainbowServer.object("code", 0, "user", user, "x", body.path("x").asText()));
        HashMap<String, Object> reply = echo();
        assertEquals("0", reply.get("code"));
        assertEquals("parent@mail.com", reply.get("user"));
        assertEquals("5", reply.get("x"));

        // Signing in as another account without signing out first: the next call carries the new user's token.
        server.users.set("other@mail.com", RainbowServer.object("passwd", "pw", "uid", "u2"));
        login("other@mail.com", "pw", true);
        assertEquals("other@mail.com", echo().get("user"));
    }

    @Test
    public void aStoredFileIsDownloadedAndAMissingOneFails() throws Exception {
        server.files.put("default/docs/a.txt", Base64.getEncoder().encodeToString("hello".getBytes()));
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "a.txt");
        Object[] outcome = new Object[1];
        StorageHandle.create().getReference("docs/a.txt").putFile(file)
                .setSuccessListener(result -> outcome[0] = result)
                .setFailureListener(failure -> outcome[0] = failure);
        await(() -> outcome[0] != null);
        assertFalse(outcome[0] instanceof Exception);
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));

        outcome[0] = null;
        StorageHandle.create().getReference("docs/none.txt").putFile(file)
                .setFailureListener(failure -> outcome[0] = failure);
        await(() -> outcome[0] != null);
        assertTrue(outcome[0] instanceof storage.tasks.StorageException);
    }
}
