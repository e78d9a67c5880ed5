// Part of the stand-in app server (see StubServer): coach statistics, computed from the lessons
// recorded for members (LessonsApi) with their members, cards and card types. A coach of another
// gym, or no coach, is 403.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class WorksApi {
    static void register(StubServer server) {
        server.route("/works/coachList", WorksApi::coachList);
        server.route("/works/coachLessonList", WorksApi::coachLessonList);
        server.route("/works/coachBookDetail", WorksApi::coachBookDetail);
        server.route("/works/coachStudentList", WorksApi::coachStudentList);
    }

    /**
     * Every coach of the gym with the lessons that start in [start_time, end_time]: their count and
     * students, and the student of the lesson going on now ("" when none).
     */
    private static Object coachList(Request request) throws Exception {
        long start = request.getLong("start_time");
        long end = request.getLong("end_time");
        JSONArray coaches = new JSONArray();
        for (JSONObject coach : request.store.table("coaches")) {
            if (coach.getInt("gid") != request.gid())
                continue;
            int count = 0;
            Set<Integer> students = new HashSet<>();
            String training = "";
            for (JSONObject lesson : lessons(request, coach)) {
                if (lesson.getLong("start_time") >= start && lesson.getLong("start_time") <= end) {
                    count++;
                    students.add(lesson.getInt("uid"));
                }
                if (lesson.getLong("start_time") <= Store.now() && lesson.getLong("end_time") > Store.now())
                    training = name(request.store.find("members", lesson.getInt("uid")));
            }
            coaches.put(new JSONObject().put("id", coach.getInt("id")).put("name", coach.getString("name"))
                    .put("head", coach.getString("head")).put("student_count", students.size())
                    .put("period_counts", new JSONObject().put("lesson", count)).put("student_name", training));
        }
        return coaches;
    }

    /** The coach's lessons by id from start on (id >= start), at most span, with student and card type. */
    private static Object coachLessonList(Request request) throws Exception {
        int start = request.getInt("start");
        int span = request.getInt("span");
        JSONArray answer = new JSONArray();
        for (JSONObject lesson : lessons(request, coachOr403(request))) {
            if (lesson.getInt("id") < start || answer.length() >= span)
                continue;
            JSONObject row = student(request, lesson);
            for (String key : new String[]{"id", "cid", "start_time", "end_time", "record_time", "confirm_time"})
                row.put(key, lesson.get(key));
            JSONObject card = request.store.find("memberCards", lesson.getInt("member_card_id"));
            JSONObject type = card == null ? null : request.store.find("memberCardTypes", card.getInt("member_card_type_id"));
            answer.put(row.put("typename", type == null ? "" : type.getString("name"))
                    .put("price", type == null ? 0 : type.getInt("price")));
        }
        return answer;
    }

    /** The coach's lessons that start from now on, earliest first, with the student. */
    private static Object coachBookDetail(Request request) throws Exception {
        List<JSONObject> booked = new ArrayList<>();
        for (JSONObject lesson : lessons(request, coachOr403(request)))
            if (lesson.getLong("start_time") >= Store.now())
                booked.add(lesson);
        booked.sort((a, b) -> Long.compare(a.optLong("start_time"), b.optLong("start_time")));
        JSONArray answer = new JSONArray();
        for (JSONObject lesson : booked)
            answer.put(student(request, lesson).put("uid", lesson.getInt("uid"))
                    .put("start_time", lesson.getLong("start_time")).put("end_time", lesson.getLong("end_time")));
        return answer;
    }

    /** The members who had lessons with the coach, each once. */
    private static Object coachStudentList(Request request) throws Exception {
        Set<Integer> seen = new HashSet<>();
        JSONArray answer = new JSONArray();
        for (JSONObject lesson : lessons(request, coachOr403(request))) {
            JSONObject member = request.store.find("members", lesson.getInt("uid"));
            if (member != null && seen.add(member.getInt("id")))
                answer.put(student(request, lesson).put("uid", member.getInt("id")));
        }
        return answer;
    }

    private static JSONObject coachOr403(Request request) throws Exception {
        JSONObject coach = request.store.find("coaches", request.getInt("cid"));
        if (coach == null || coach.getInt("gid") != request.gid())
            throw new StubServer.Failure(403);
        return coach;
    }

    /** The coach's lessons in id order. */
    private static List<JSONObject> lessons(Request request, JSONObject coach) throws Exception {
        List<JSONObject> lessons = new ArrayList<>();
        for (JSONObject lesson : request.store.table("lessons"))
            if (lesson.getInt("cid") == coach.getInt("id"))
                lessons.add(lesson);
        return lessons;
    }

    /** The lesson's member as name, phone and img; all "" when the member is gone. */
    private static JSONObject student(Request request, JSONObject lesson) throws Exception {
        JSONObject member = request.store.find("members", lesson.getInt("uid"));
        return new JSONObject().put("name", member == null ? "" : member.getString("name"))
                .put("phone", member == null ? "" : member.getString("phone"))
                .put("img", member == null ? "" : member.getString("img"));
    }

    /** A member's name, or the phone when the name is empty. */
    private static String name(JSONObject member) throws Exception {
        if (member == null)
            return "";
        return member.getString("name").isEmpty() ? member.getString("phone") : member.getString("name");
    }
}
