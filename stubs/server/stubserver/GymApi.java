// Part of the stand-in app server (see StubServer): the admin's gym profile and its rooms. A gym
// record (id = gid): name, name_en, logo, img, video, location, tel, info, open_time, close_time
// (seconds), lat, lon. A room record: gid, name, info, img. The gym's video may name a file on the
// upload host by its key; it is answered as that file's URL there.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

class GymApi {
    private static final String[] GYM_KEYS = {"id", "name", "name_en", "logo", "img", "video", "location",
            "tel", "info", "open_time", "close_time", "lat", "lon"};
    private static final String[] ROOM_KEYS = {"id", "gid", "name", "info", "img"};

    static void register(StubServer server) {
        // The video a seeded gym names is a file on the upload host: a few placeholder bytes.
        for (JSONObject gym : server.store.table("gyms"))
            if (!gym.optString("video").isEmpty())
                server.store.files.put(gym.optString("video"), "placeholder video".getBytes(StandardCharsets.UTF_8));
        server.route("/gyms/view", GymApi::view);
        server.route("/gyms/modify", GymApi::modify);
        server.route("/gymRooms/listAll", GymApi::listRooms);
        server.route("/gymRooms/add", GymApi::addRoom);
        server.route("/gymRooms/modify", GymApi::modifyRoom);
        server.route("/gymRooms/delete", GymApi::deleteRoom);
    }

    private static Object view(Request request) throws Exception {
        return gymView(request, gym(request));
    }

    /** Changes the fields given; the times are numbers of seconds (400 otherwise). */
    private static Object modify(Request request) throws Exception {
        JSONObject gym = gym(request);
        for (String key : new String[]{"name", "name_en", "tel", "location", "video", "info"})
            if (request.has(key))
                gym.put(key, request.get(key));
        for (String key : new String[]{"open_time", "close_time"})
            if (request.has(key))
                gym.put(key, request.getLong(key));
        return gymView(request, gym);
    }

    private static Object listRooms(Request request) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject room : request.store.table("rooms"))
            if (room.getInt("gid") == request.gid())
                list.put(new JSONObject(room, ROOM_KEYS));
        return list;
    }

    private static Object addRoom(Request request) throws Exception {
        if (request.store.find("gyms", request.gid()) == null)
            throw new StubServer.Failure(409);
        JSONObject room = new JSONObject().put("gid", request.gid()).put("name", request.get("name"))
                .put("info", "").put("img", "");
        return new JSONObject(request.store.insert("rooms", room), ROOM_KEYS);
    }

    /** Changes name or info; a name that another room of the gym has is 410. */
    private static Object modifyRoom(Request request) throws Exception {
        JSONObject room = room(request);
        if (request.has("name"))
            for (JSONObject other : request.store.table("rooms"))
                if (other != room && other.getInt("gid") == request.gid() && other.getString("name").equals(request.get("name")))
                    throw new StubServer.Failure(410);
        for (String key : new String[]{"name", "info"})
            if (request.has(key))
                room.put(key, request.get(key));
        return new JSONObject(room, ROOM_KEYS);
    }

    private static Object deleteRoom(Request request) throws Exception {
        JSONObject room = room(request);
        request.store.table("rooms").remove(room);
        return new JSONObject(room, ROOM_KEYS);
    }

    /** The gym of the gid sent, if it is the admin's; otherwise 409. */
    private static JSONObject gym(Request request) throws Exception {
        int gid = request.getInt("gid");
        JSONObject gym = request.store.find("gyms", gid);
        if (gym == null || gid != request.gid())
            throw new StubServer.Failure(409);
        return gym;
    }

    /** The room of the id sent, in the admin's gym; otherwise 400. */
    private static JSONObject room(Request request) throws Exception {
        JSONObject room = request.store.find("rooms", request.getInt("id"));
        if (room == null || room.getInt("gid") != request.gid())
            throw new StubServer.Failure(400);
        return room;
    }

    private static JSONObject gymView(Request request, JSONObject gym) throws Exception {
        JSONObject view = new JSONObject(gym, GYM_KEYS);
        if (request.store.files.containsKey(gym.optString("video")))
            view.put("video", request.server.fileBase() + gym.getString("video"));
        return view;
    }
}
