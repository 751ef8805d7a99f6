package app.database;

import static app.database.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the data layer's jobs rest on: value conversion, query keys and unsent writes. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    @Test
    public void wrappedValuesConvertToJavaValuesAndBack() throws Exception {
        JSONObject tree = new JSONObject("{\"list\":{\"0\":\"a\",\"1\":\"b\"},\"gap\":{\"0\":\"a\",\"2\":\"c\"},\"n\":5,\"empty\":{}}");
        Map<?, ?> value = (Map<?, ?>) new WrappedValue(tree).getValue();
        assertEquals(Arrays.asList("a", "b"), value.get("list"));
        assertEquals(5L, value.get("n"));
        assertTrue(value.get("gap") instanceof Map);

        WrappedValue empty = new WrappedValue(new JSONObject());
        assertEquals(0, empty.getChildCount());
        assertEquals("{}", empty.toJsonValue().toString());

        Map<String, Object> map = new HashMap<>();
        map.put("count", 3);
        map.put("inner", Map.of("k", 1));
        assertEquals(3L, ((Map<?, ?>) new WrappedValue(map).getValue()).get("count"));
        assertEquals("{\"k\":1}", ((JSONObject) new WrappedValue(map).toJsonValue()).get("inner").toString());
        assertEquals("[\"a\",{\"k\":1}]", new WrappedValue(Arrays.asList("a", Map.of("k", 1))).toJsonValue().toString());
    }

    @Test
    public void aQueryKeyIsTheSameForItsPathWithOrWithoutSlashesAndSurvivesTheServerEcho() throws Exception {
        Query query = new Query(null, "a/b");
        String key = query.getKey();
        assertEquals(key, new Query(null, "/a/b/").getKey());
        assertEquals(key, Query.encodeKey(null, query.toJson()));
        assertEquals(key, Query.encodeKey(null, Query.parseKey(key)));
        assertEquals("/a/b/", Query.getPathFromKey(key));
    }

    @Test
    public void aWriteThatCannotBeSentFailsWithNoConnection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RainbowConfig config = new RainbowConfig();
        RemoteDatabase database = new RemoteDatabase(new AppClient() {
            @Override public Context getContext() { return context; }
            @Override public boolean isConnected() { return false; }
            @Override public boolean isPending() { return false; }
            @Override public boolean emit(String event, JSONObject data) { return false; }
            @Override public boolean sendPath(RemoteDatabase repo, boolean keepSynced, JSONObject query) { return false; }
            @Override public void startConnection() { }
            @Override public RainbowConfig getConfig() { return config; }
        });
        NodeError[] error = new NodeError[1];
        database.createQueryAt("x").setValue("v", new DatabaseReference.CompletionListener() {
            @Override public void onSuccess() { error[0] = new NodeError(0); }
            @Override public void onError(NodeError e) { error[0] = e; }
        });
        await(() -> error[0] != null);
        assertNotNull(error[0].getException());
        assertTrue(error[0].getException().getMessage().startsWith("rainbowdb:no connection:"));
    }
}
