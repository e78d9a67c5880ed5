// Part of the stand-in app server (see StubServer): the lessons the gym records for its members.
// Each lesson takes one lesson of its card (the card's "learnt"); a deleted lesson gives it back.
// A lesson recorded here is not yet confirmed by the member (confirm_time 0).
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class LessonsApi {
    static void register(StubServer server) {
        server.route("/lessons/listByMember", LessonsApi::listByMember);
        server.route("/lessons/add", LessonsApi::add);
        server.route("/lessons/modify", LessonsApi::modify);
        server.route("/lessons/delete", LessonsApi::delete);
    }

    /** The member's lessons, newest start first: skips start of them and gives at most span. */
    private static Object listByMember(Request request) throws Exception {
        JSONObject member = MembersApi.memberOr(request, request.getInt("uid"), 400);
        int start = request.getInt("start");
        int span = request.getInt("span");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : request.store.table("lessons"))
            if (row.getInt("uid") == member.getInt("id"))
                rows.add(row);
        rows.sort((a, b) -> Long.compare(b.optLong("start_time"), a.optLong("start_time")));
        JSONArray lessons = new JSONArray();
        for (int i = start; i < rows.size() && i < start + span; i++)
            lessons.put(lesson(request, rows.get(i)));
        return new JSONObject().put("uid", member.getInt("id")).put("lessons", lessons);
    }

    private static Object add(Request request) throws Exception {
        JSONObject member = MembersApi.memberOr(request, request.getInt("uid"), 400);
        JSONObject card = takeLesson(request, request.getInt("member_card_id"), member.getInt("id"));
        JSONObject lesson = new JSONObject().put("gid", request.gid()).put("uid", member.getInt("id"))
                .put("cid", coach(request, request.getInt("cid")).getInt("id")).put("member_card_id", card.getInt("id"))
                .put("start_time", request.getLong("start_time")).put("end_time", request.getLong("end_time"))
                .put("record_time", Store.now()).put("confirm_time", 0).put("confirm_type", 0);
        if (lesson.getLong("start_time") >= lesson.getLong("end_time"))
            throw new StubServer.Failure(400);
        card.put("learnt", card.getInt("learnt") + 1);
        return lesson(request, request.store.insert("lessons", lesson));
    }

    /** One field of a lesson; its coach is always the cid sent (the key "cid" overrides it). */
    private static Object modify(Request request) throws Exception {
        JSONObject lesson = lessonOr(request);
        int cid = coach(request, request.getInt("cid")).getInt("id");
        if (request.has("member_card_id")) {
            JSONObject card = takeLesson(request, request.getInt("member_card_id"), lesson.getInt("uid"));
            giveBack(request, lesson);
            card.put("learnt", card.getInt("learnt") + 1);
            lesson.put("member_card_id", card.getInt("id"));
        } else if (request.has("start_time") || request.has("end_time")) {
            request.putPeriod(lesson);
        }
        lesson.put("cid", cid);
        return lesson(request, lesson);
    }

    private static Object delete(Request request) throws Exception {
        JSONObject lesson = lessonOr(request);
        giveBack(request, lesson);
        request.store.table("lessons").remove(lesson);
        return new JSONObject();
    }

    private static JSONObject lessonOr(Request request) throws Exception {
        JSONObject lesson = request.store.find("lessons", request.getInt("id"));
        if (lesson == null || lesson.getInt("gid") != request.gid())
            throw new StubServer.Failure(409);
        return lesson;
    }

    /** The member's card a lesson is taken from: 409 when it is blocked, ended or used up. */
    private static JSONObject takeLesson(Request request, int cardId, int uid) throws Exception {
        JSONObject card = request.store.find("memberCards", cardId);
        if (card == null || card.getInt("uid") != uid)
            throw new StubServer.Failure(400);
        if (!MembersApi.usable(card))
            throw new StubServer.Failure(409);
        return card;
    }

    private static void giveBack(Request request, JSONObject lesson) throws Exception {
        JSONObject card = request.store.find("memberCards", lesson.getInt("member_card_id"));
        if (card != null)
            card.put("learnt", card.getInt("learnt") - 1);
    }

    private static JSONObject coach(Request request, int cid) throws Exception {
        JSONObject coach = request.store.find("coaches", cid);
        if (coach == null || coach.getInt("gid") != request.gid())
            throw new StubServer.Failure(400);
        return coach;
    }

    private static JSONObject lesson(Request request, JSONObject row) throws Exception {
        JSONObject coach = request.store.find("coaches", row.getInt("cid"));
        JSONObject answer = new JSONObject().put("cname", coach == null ? "" : coach.getString("name"));
        for (String key : new String[]{"id", "cid", "member_card_id", "start_time", "end_time", "record_time",
                "confirm_time", "confirm_type"})
            answer.put(key, row.get(key));
        return answer;
    }
}
