// Part of the stand-in app server (see StubServer): the gym's coaches, their blocked flag and the
// star choice. A coach record: gid, name, phone, title, info, img, head, is_blocked, is_star.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

class CoachesApi {
    private static final String[] KEYS = {"id", "name", "phone", "title", "info", "img", "head", "is_blocked"};

    static void register(StubServer server) {
        server.route("/coaches/listAll", CoachesApi::listAll);
        server.route("/coaches/add", CoachesApi::add);
        server.route("/coaches/modify", CoachesApi::modify);
        server.route("/coaches/block", CoachesApi::block);
        server.route("/coaches/listStar", CoachesApi::listStar);
        server.route("/coaches/star", CoachesApi::star);
    }

    private static Object listAll(Request request) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject coach : request.store.table("coaches"))
            if (coach.getInt("gid") == request.gid())
                list.put(view(coach));
        return list;
    }

    private static Object add(Request request) throws Exception {
        if (request.store.find("gyms", request.gid()) == null)
            throw new StubServer.Failure(409);
        String phone = request.get("phone", "");
        if (!phone.matches("\\d{11}"))
            throw new StubServer.Failure(410);
        JSONObject coach = new JSONObject().put("gid", request.gid()).put("name", request.get("name", ""))
                .put("phone", phone).put("title", request.get("title", "")).put("info", request.get("info", ""))
                .put("img", "").put("head", "").put("is_blocked", false).put("is_star", false);
        return view(request.store.insert("coaches", coach));
    }

    /** Changes the fields given among name, phone, title and info; an unknown coach is 400. */
    private static Object modify(Request request) throws Exception {
        JSONObject coach = coach(request, 400);
        for (String key : new String[]{"name", "phone", "title", "info"})
            if (request.has(key))
                coach.put(key, request.get(key));
        return view(coach);
    }

    /** is_blocked comes as 1 or 0 and goes back as a JSON boolean; an unknown coach is 409. */
    private static Object block(Request request) throws Exception {
        JSONObject coach = coach(request, 409);
        coach.put("is_blocked", request.getInt("is_blocked") != 0);
        return view(coach);
    }

    private static Object listStar(Request request) throws Exception {
        return stars(request);
    }

    /** cids is the whole choice as a JSON array text, e.g. "[3,7]"; any id not of this gym is 400. */
    private static Object star(Request request) throws Exception {
        Set<Integer> chosen = new HashSet<>();
        try {
            JSONArray cids = new JSONArray(request.get("cids"));
            for (int i = 0; i < cids.length(); i++)
                chosen.add(cids.getInt(i));
        } catch (JSONException e) {
            throw new StubServer.Failure(400);
        }
        for (int cid : chosen) {
            JSONObject coach = request.store.find("coaches", cid);
            if (coach == null || coach.getInt("gid") != request.gid())
                throw new StubServer.Failure(400);
        }
        for (JSONObject coach : request.store.table("coaches"))
            if (coach.getInt("gid") == request.gid())
                coach.put("is_star", chosen.contains(coach.getInt("id")));
        return stars(request);
    }

    private static JSONObject stars(Request request) throws Exception {
        JSONArray cids = new JSONArray();
        for (JSONObject coach : request.store.table("coaches"))
            if (coach.getInt("gid") == request.gid() && coach.getBoolean("is_star"))
                cids.put(coach.getInt("id"));
        return new JSONObject().put("cids", cids);
    }

    /** The coach of the request's id in the admin's gym, or the given error status. */
    private static JSONObject coach(Request request, int missing) throws Exception {
        JSONObject coach = request.store.find("coaches", request.getInt("id"));
        if (coach == null || coach.getInt("gid") != request.gid())
            throw new StubServer.Failure(missing);
        return coach;
    }

    private static JSONObject view(JSONObject coach) throws Exception {
        return new JSONObject(coach, KEYS);
    }
}
