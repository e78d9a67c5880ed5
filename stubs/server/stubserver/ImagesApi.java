// Part of the stand-in app server (see StubServer): upload grants on the API and the upload host's
// multipart form (key, token, file). A received file is stored under its key and its URL goes to
// the field that the grant named.
package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class ImagesApi {
    /** Upload type: the table and the field that the image's URL goes to. */
    private static final Map<Integer, String[]> TARGETS = new HashMap<>();

    static {
        TARGETS.put(2, new String[]{"coaches", "head"});
        TARGETS.put(3, new String[]{"coaches", "img"});
        TARGETS.put(5, new String[]{"notices", "img"});
        TARGETS.put(6, new String[]{"gyms", "logo"});
        TARGETS.put(7, new String[]{"gyms", "img"});
        TARGETS.put(8, new String[]{"rooms", "img"});
    }

    static void register(StubServer server) {
        server.route("/imgs/applyUpload", ImagesApi::applyUpload);
    }

    private static Object applyUpload(Request request) throws Exception {
        String[] target = TARGETS.get(request.getInt("type"));
        if (target == null)
            throw new StubServer.Failure(400);
        JSONObject record = request.store.find(target[0], request.getInt("target_id"));
        if (record == null || record.optInt(target[0].equals("gyms") ? "id" : "gid") != request.gid())
            throw new StubServer.Failure(400);
        String key = "img/" + UUID.randomUUID() + ".png";
        String token = UUID.randomUUID().toString();
        String imageBase = request.server.fileBase();
        request.store.grants.put(token, new Object[]{record, target[1], key, imageBase + key});
        return new JSONObject().put("key", key).put("token", token)
                .put("uploadBase", imageBase + "upload").put("imageBase", imageBase);
    }

    /** Takes one multipart upload; the HTTP status is the answer. */
    static int receive(Store store, String contentType, byte[] body) throws Exception {
        if (contentType == null || !contentType.contains("boundary="))
            return 400;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> fields = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split)
                continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4);
            fields.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        Object[] grant = store.grants.get(fields.get("token"));
        if (grant == null || !grant[2].equals(fields.get("key")) || fields.get("file") == null)
            return 403;
        store.grants.remove(fields.get("token"));
        store.files.put((String) grant[2], fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
        ((JSONObject) grant[0]).put((String) grant[1], grant[3]);
        return 200;
    }
}
