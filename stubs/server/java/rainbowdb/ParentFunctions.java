package rainbowdb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Part of the RainbowDB server stand-in ({@link RainbowServer}): the cloud functions that the app's
 * com.pelrelio.sync.CloudFunctions calls, and the serial check. Each answers a "code" worked out
 * from the tree and the users, numbered as the app's handling of each code reads it:
 * <ul>
 * <li>dp/&lt;parent&gt;/de/&lt;serial&gt;: the devices linked to a parent (the app's device list);</li>
 * <li>devices/&lt;serial&gt;: the child device's own node, written by the child's app; its
 * "homeactive" lists the ids of its parents, comma-separated, at most two;</li>
 * <li>saveschool/&lt;serial&gt;: the settings of the device's home (schoolfilter, basefilter, age,
 * bl, marked); devices/&lt;serial&gt;/homemode is the home's kind;</li>
 * <li>{@link RainbowServer#mailedPins}: the PIN that would have been mailed to an address, until
 * it is used. A parent's password is md5(lower(email) + PIN) in lower-case hex.</li>
 * </ul>
 * Nothing here writes the plan flags in states/&lt;serial&gt;/dv.
 */
final class ParentFunctions {
    /** A request that lacks a field, or comes without a signed-in user; the app takes both as errors. */
    private static final int BAD_REQUEST = 400;
    private static final int NOT_SIGNED_IN = 401;
    private static final SecureRandom RANDOM = new SecureRandom();

    private ParentFunctions() {
    }

    static void register(Map<String, RainbowServer.Function> functions) {
        functions.put("checkdevicehome", ParentFunctions::checkDeviceHome);
        functions.put("checkdeviceserial", ParentFunctions::checkDeviceSerial);
        functions.put("devicelink", ParentFunctions::deviceLink);
        functions.put("deviceunlink", ParentFunctions::deviceUnlink);
        functions.put("devicehomefilter", (server, body, user) -> deviceHome(server, body, false));
        functions.put("devicehomeprofile", (server, body, user) -> deviceHome(server, body, true));
        functions.put("createparentuser", ParentFunctions::createParentUser);
        functions.put("requestnewparentpin", ParentFunctions::requestNewParentPin);
        functions.put("requestparentforgotpin", ParentFunctions::requestParentForgotPin);
        functions.put("restoreparentuser", ParentFunctions::restoreParentUser);
        functions.put("requestparentchangepin", ParentFunctions::requestParentChangePin);
    }

    /** _e_ email, _s_ serial: 1 no such parent (sign up), 0 the device has not registered yet (wait for it), 2 linked to this parent, 3 not linked (sign in), 4 the device has two other parents. */
    static JsonNode checkDeviceHome(RainbowServer server, ObjectNode body, String user) {
        String email = body.path("_e_").asText(""), serial = body.path("_s_").asText("");
        if (email.isEmpty() || serial.isEmpty()) return reply(BAD_REQUEST);
        if (!server.users.has(email)) return reply(1);
        if (server.get("devices/" + serial).isNull()) return reply(0);
        if (linked(server, email, serial)) return reply(2);
        return reply(hasRoom(server, email, serial) ? 3 : 4);
    }

    /** _s_ serial, for the signed-in parent: 0 registered (linked to them), 1 pending (the device has not registered yet), 2 requested (the device is there, not linked to them). */
    static JsonNode checkDeviceSerial(RainbowServer server, ObjectNode body, String user) {
        String serial = body.path("_s_").asText("");
        if (user == null) return reply(NOT_SIGNED_IN);
        if (serial.isEmpty()) return reply(BAD_REQUEST);
        if (server.get("devices/" + serial).isNull()) return reply(1);
        return reply(linked(server, user, serial) ? 0 : 2);
    }

    /** _s_ serial, for the signed-in parent: 0 linked, 4 already linked, 11 no such device, 8 the device has two other parents. */
    static JsonNode deviceLink(RainbowServer server, ObjectNode body, String user) {
        String serial = body.path("_s_").asText("");
        if (user == null) return reply(NOT_SIGNED_IN);
        if (serial.isEmpty()) return reply(BAD_REQUEST);
        if (server.get("devices/" + serial).isNull()) return reply(11);
        if (linked(server, user, serial)) return reply(4);
        return reply(link(server, user, serial) ? 0 : 8);
    }

    /**
     * _s_ serial, _d_ "true" to delete the device's family data once no parent is left: 0
     * unlinked, 16 not linked to the signed-in parent.
     */
    static JsonNode deviceUnlink(RainbowServer server, ObjectNode body, String user) {
        String serial = body.path("_s_").asText("");
        if (user == null) return reply(NOT_SIGNED_IN);
        if (serial.isEmpty()) return reply(BAD_REQUEST);
        if (!linked(server, user, serial)) return reply(16);
        List<String> parents = parents(server, serial);
        parents.remove(uid(server, user));
        server.put("devices/" + serial + "/homeactive", parents.isEmpty() ? null : TextNode.valueOf(String.join(",", parents)));
        server.put("dp/" + user + "/de/" + serial, null);
        List<String> changed = new ArrayList<>(Arrays.asList("devices/" + serial, "dp/" + user + "/de/" + serial));
        if (body.path("_d_").asText().equals("true") && parents.isEmpty()) {
            for (String node : new String[]{"family/", "savefamily/", "saveschool/"}) {
                server.put(node + serial, null);
                changed.add(node + serial);
            }
        }
        server.changed(changed.toArray(new String[0]));
        return reply(0);
    }

    /**
     * _s_ serial: 17 the device's home has no settings, 18 with "data". The filter reply holds
     * name, kind, basefilter and schoolfilter; the profile reply kind, filter, basefilter, age, bl
     * and marked as lists.
     */
    static JsonNode deviceHome(RainbowServer server, ObjectNode body, boolean profile) {
        String serial = body.path("_s_").asText("");
        if (serial.isEmpty()) return reply(BAD_REQUEST);
        JsonNode home = server.get("saveschool/" + serial);
        if (!home.isObject()) return reply(17);
        ObjectNode data = RainbowServer.object("kind", server.get("devices/" + serial + "/homemode").asInt(0),
                "basefilter", home.path("basefilter").asText(""));
        if (profile) {
            data.put("filter", home.path("schoolfilter").asText(""));
            data.set("age", home.get("age"));
            data.set("bl", list(home.path("bl")));
            data.set("marked", list(home.path("marked")));
        } else {
            data.put("name", server.get("devices/" + serial + "/givenname").asText(""));
            data.put("schoolfilter", home.path("schoolfilter").asText(""));
        }
        return RainbowServer.object("code", 18, "data", data);
    }

    /**
     * _e_ email, _p_ the PIN mailed to it, _s_ serial: adds the parent and links the device. 0
     * done, 6 not an email or a 4-digit PIN, 4 the parent exists, 9 no PIN was asked for, 7 the PIN
     * is not the mailed one, 11 no such device, 8 the device has two parents.
     */
    static JsonNode createParentUser(RainbowServer server, ObjectNode body, String user) {
        String email = body.path("_e_").asText(""), pin = body.path("_p_").asText(""), serial = body.path("_s_").asText("");
        if (!email.matches("[^@\\s]+@[^@\\s]+") || !pin.matches("\\d{4}")) return reply(6);
        if (server.users.has(email)) return reply(4);
        if (!server.mailedPins.has(email)) return reply(9);
        if (!server.mailedPins.path(email).asText().equals(pin)) return reply(7);
        if (serial.isEmpty() || server.get("devices/" + serial).isNull()) return reply(11);
        if (!hasRoom(server, email, serial)) return reply(8);
        server.users.set(email, RainbowServer.object("passwd", password(email, pin), "uid", email, "mail", email));
        server.mailedPins.remove(email);
        link(server, email, serial);
        return reply(0);
    }

    /** _e_ email: mails a PIN for a new parent, 5 (the app asks for it), 8 the parent exists. */
    static JsonNode requestNewParentPin(RainbowServer server, ObjectNode body, String user) {
        String email = body.path("_e_").asText("");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return reply(BAD_REQUEST);
        if (server.users.has(email)) return reply(8);
        return mailPin(server, email);
    }

    /** _e_ email, _s_ a serial linked to it: mails a new PIN, 5 (the app asks for it), 12 no such parent or device. */
    static JsonNode requestParentForgotPin(RainbowServer server, ObjectNode body, String user) {
        String email = body.path("_e_").asText(""), serial = body.path("_s_").asText("");
        if (!server.users.has(email) || serial.isEmpty() || !linked(server, email, serial)) return reply(12);
        return mailPin(server, email);
    }

    /**
     * _e_ email, _p_ the mailed PIN: makes it the parent's PIN. 13 done (the app signs in with it),
     * 4 no such parent, 12 no PIN was mailed, 6 another PIN (the app asks again).
     */
    static JsonNode restoreParentUser(RainbowServer server, ObjectNode body, String user) {
        String email = body.path("_e_").asText(""), pin = body.path("_p_").asText("");
        if (!server.users.has(email)) return reply(4);
        if (!server.mailedPins.has(email)) return reply(12);
        if (!server.mailedPins.path(email).asText().equals(pin)) return reply(6);
        ((ObjectNode) server.users.get(email)).put("passwd", password(email, pin));
        server.mailedPins.remove(email);
        return reply(13);
    }

    /**
     * _e_ email of the signed-in parent, _p_ the new PIN: 13 changed (the app keeps the new PIN
     * and signs in again), 14 not signed in as that parent, 4 not a 4-digit PIN.
     */
    static JsonNode requestParentChangePin(RainbowServer server, ObjectNode body, String user) {
        String email = body.path("_e_").asText(""), pin = body.path("_p_").asText("");
        if (user == null || !user.equals(email)) return reply(14);
        if (!pin.matches("\\d{4}")) return reply(4);
        ((ObjectNode) server.users.get(email)).put("passwd", password(email, pin));
        return reply(13);
    }

    private static JsonNode reply(int code) {
        return RainbowServer.object("code", code);
    }

    private static JsonNode mailPin(RainbowServer server, String email) {
        String pin = String.format("%04d", RANDOM.nextInt(10000));
        server.mailedPins.put(email, pin);
        System.out.println("mail to " + email + ": PIN " + pin);
        return reply(5);
    }

    private static String password(String email, String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((email.toLowerCase() + pin).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String uid(RainbowServer server, String parent) {
        return server.users.path(parent).path("uid").asText(parent);
    }

    private static boolean linked(RainbowServer server, String parent, String serial) {
        return !server.get("dp/" + parent + "/de/" + serial).isNull();
    }

    private static List<String> parents(RainbowServer server, String serial) {
        String active = server.get("devices/" + serial + "/homeactive").asText("");
        return active.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(active.split(",")));
    }

    private static boolean hasRoom(RainbowServer server, String parent, String serial) {
        List<String> parents = parents(server, serial);
        return parents.size() < 2 || parents.contains(uid(server, parent));
    }

    /** Adds the parent's id to devices/&lt;serial&gt;/homeactive and the device to dp/&lt;parent&gt;/de; false when the device has two other parents. */
    private static boolean link(RainbowServer server, String parent, String serial) {
        if (!hasRoom(server, parent, serial)) return false;
        List<String> parents = parents(server, serial);
        if (!parents.contains(uid(server, parent))) parents.add(uid(server, parent));
        server.put("devices/" + serial + "/homeactive", TextNode.valueOf(String.join(",", parents)));
        server.put("dp/" + parent + "/de/" + serial, BooleanNode.TRUE);
        server.changed("devices/" + serial + "/homeactive", "dp/" + parent + "/de/" + serial);
        return true;
    }

    /** A list the tree holds as an index-keyed object, as a JSON array. */
    private static ArrayNode list(JsonNode stored) {
        ArrayNode list = RainbowServer.JSON.createArrayNode();
        stored.elements().forEachRemaining(list::add);
        return list;
    }
}
