// Part of the stand-in app server (see StubServer): the versions of the app's install package, for
// the update check. Each version's APK is a file on the upload host.
package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

class PackagesApi {
    static void register(StubServer server) throws Exception {
        // Placeholder bytes stand for each seeded APK.
        for (JSONObject version : server.store.table("packages"))
            server.store.files.put(version.getString("file"),
                    ("APK " + version.getString("version")).getBytes(StandardCharsets.UTF_8));
        server.route("/installPackages/latest", PackagesApi::latest);
    }

    /** The newest version of the named package, its link the APK on the upload host; 409 for an unknown name. */
    private static Object latest(Request request) throws Exception {
        String name = request.get("name");
        JSONObject latest = null;
        for (JSONObject version : request.store.table("packages"))
            if (version.getString("name").equals(name)
                    && (latest == null || compare(version.getString("version"), latest.getString("version")) > 0))
                latest = version;
        if (latest == null)
            throw new StubServer.Failure(409);
        return new JSONObject().put("name", name).put("version", latest.getString("version"))
                .put("link", request.server.fileBase() + latest.getString("file"));
    }

    /** Compares "a.b.c" versions part by part, as numbers. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int order = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            if (order != 0)
                return order;
        }
        return 0;
    }
}
