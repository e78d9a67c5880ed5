// Part of the stand-in app server (see StubServer): the gym's notices (table "notices"). The image
// comes through ImagesApi (upload type 5 writes the notice's "img").
package stubserver;

import org.json.JSONObject;

class NoticesApi {
    static void register(StubServer server) {
        server.route("/notices/listAll", request -> request.page("notices"));
        server.route("/notices/add", NoticesApi::add);
        server.route("/notices/modify", NoticesApi::modify);
        server.route("/notices/push", NoticesApi::push);
        server.route("/notices/delete", NoticesApi::delete);
    }

    private static Object add(Request request) throws Exception {
        long now = Store.now();
        JSONObject notice = new JSONObject().put("gid", request.gid()).put("timestamp", now)
                .put("title", request.get("title")).put("img", "").put("info", request.get("info", ""))
                .put("detail", request.get("detail", "")).put("is_pushed", 0).put("last_modify", now);
        return request.store.insert("notices", notice);
    }

    private static Object modify(Request request) throws Exception {
        JSONObject notice = find(request);
        notice.put("title", request.get("title", notice.getString("title")))
                .put("info", request.get("info", notice.getString("info")))
                .put("detail", request.get("detail", notice.getString("detail")))
                .put("last_modify", Store.now());
        return notice;
    }

    private static Object push(Request request) throws Exception {
        JSONObject notice = find(request);
        if (notice.getInt("is_pushed") > 0)
            throw new StubServer.Failure(409);
        return notice.put("is_pushed", 1).put("last_modify", Store.now());
    }

    private static Object delete(Request request) throws Exception {
        request.store.table("notices").remove(find(request));
        return new JSONObject();
    }

    /** The admin's notice named by "id"; 409 when the gym has no such notice. */
    private static JSONObject find(Request request) throws Exception {
        JSONObject notice = request.store.find("notices", request.getLong("id"));
        if (notice == null || notice.getInt("gid") != request.gid())
            throw new StubServer.Failure(409);
        return notice;
    }
}
