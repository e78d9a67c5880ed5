// Part of the stand-in app server (see StubServer): members' suggestions (table "suggestions") and
// trial-lesson requests (table "tryRequests"). Members make both in another app, so the store has
// them from seed.json or from a test; this app lists them and handles the requests.
package stubserver;

import org.json.JSONObject;

class TriesApi {
    static void register(StubServer server) {
        server.route("/suggestions/listAll", request -> request.page("suggestions"));
        server.route("/tryRequests/listAll", request -> request.page("tryRequests"));
        server.route("/tryRequests/update", TriesApi::update);
        server.route("/tryRequests/close", request -> open(request).put("close_time", Store.now()));
        server.route("/tryRequests/cancel", request -> open(request).put("cancel_time", Store.now()));
    }

    /** A new coach (cid) must be one of the gym's coaches; its name goes with it. */
    private static Object update(Request request) throws Exception {
        JSONObject tryRequest = open(request);
        long reserveTime = request.getLong("reserve_time");
        if (request.has("cid") && request.getInt("cid") != tryRequest.getInt("cid")) {
            JSONObject coach = request.store.find("coaches", request.getInt("cid"));
            if (coach == null || coach.getInt("gid") != request.gid())
                throw new StubServer.Failure(400);
            tryRequest.put("cid", coach.getInt("id")).put("cname", coach.getString("name"));
        }
        return tryRequest.put("reserve_time", reserveTime)
                .put("remarks", request.get("remarks", tryRequest.getString("remarks")));
    }

    /**
     * The admin's trial request named by "id": 400 when there is none, 403 when it is another
     * gym's, 409 when it is closed (the person came) or cancelled.
     */
    private static JSONObject open(Request request) throws Exception {
        JSONObject tryRequest = request.store.find("tryRequests", request.getLong("id"));
        if (tryRequest == null)
            throw new StubServer.Failure(400);
        if (tryRequest.getInt("gid") != request.gid())
            throw new StubServer.Failure(403);
        if (tryRequest.getLong("close_time") > 0 || tryRequest.getLong("cancel_time") > 0)
            throw new StubServer.Failure(409);
        return tryRequest;
    }
}
