// Part of the stand-in app server (see StubServer): members with their cards and supplement users,
// and the gym's card types. A supplement user is a "members" record with "supplement_of" (the
// member's uid); it is left out of the member list. Remaining lessons and the valid date are
// computed from the cards.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class MembersApi {
    static void register(StubServer server) {
        server.route("/members/listAll", MembersApi::listAll);
        server.route("/members/view", request -> member(request, memberOr(request, request.getInt("uid"), 409)));
        server.route("/members/add", MembersApi::add);
        server.route("/members/modify", MembersApi::modify);
        server.route("/members/addSupplementUser", MembersApi::addSupplementUser);
        server.route("/members/deleteSupplementUser", MembersApi::deleteSupplementUser);
        server.route("/memberCards/modify", MembersApi::modifyCard);
        server.route("/memberCards/block", MembersApi::blockCard);
        server.route("/memberCardTypes/listAll", MembersApi::listCardTypes);
        server.route("/memberCardTypes/add", request -> saveCardType(request, request.store.insert("memberCardTypes",
                new JSONObject().put("gid", request.gid()))));
        server.route("/memberCardTypes/modify", request -> saveCardType(request, cardTypeOr(request, request.getInt("id"), 400)));
    }

    /** Members by uid (id cursor: uid > start), at most span. */
    private static Object listAll(Request request) throws Exception {
        long start = request.getLong("start");
        int span = request.getInt("span");
        JSONArray members = new JSONArray();
        for (JSONObject row : request.store.table("members"))
            if (row.getInt("gid") == request.gid() && !row.has("supplement_of") && row.getLong("id") > start
                    && members.length() < span)
                members.put(member(request, row));
        return members;
    }

    /** A new member with its first card, or a new card for the member who has this phone. */
    private static Object add(Request request) throws Exception {
        String phone = request.get("phone");
        if (!phone.matches("\\d{11}"))
            throw new StubServer.Failure(410);
        cardTypeOr(request, request.getInt("member_card_type_id"), 400);
        long startTime = request.getLong("start_time");
        long endTime = request.getLong("end_time");
        int total = request.getInt("item_amount");
        if (startTime >= endTime || total < 0)
            throw new StubServer.Failure(400);
        JSONObject member = null;
        for (JSONObject row : request.store.table("members"))
            if (row.getInt("gid") == request.gid() && !row.has("supplement_of") && row.getString("phone").equals(phone))
                member = row;
        if (member == null)
            member = request.store.insert("members", profile(request, new JSONObject().put("gid", request.gid())
                    .put("phone", phone).put("name", "").put("nickname", "").put("img", "")));
        request.store.insert("memberCards", new JSONObject().put("gid", request.gid()).put("uid", member.getInt("id"))
                .put("member_card_type_id", request.getInt("member_card_type_id")).put("start_time", startTime)
                .put("end_time", endTime).put("total", total).put("learnt", 0).put("is_canceled", 0));
        return member(request, member);
    }

    /** One field of a member (answered with the member) or of a supplement user (with its profile). */
    private static Object modify(Request request) throws Exception {
        JSONObject row = userOr(request, request.getInt("uid"), 400);
        String[] fields = {"name", "nickname", "height", "phone", "id_card", "birthday", "ismale"};
        String field = null;
        for (String name : fields)
            if (request.has(name))
                field = name;
        if (field == null || field.equals("phone") && !request.get("phone").matches("\\d{11}"))
            throw new StubServer.Failure(400);
        if (field.equals("height") || field.equals("birthday"))
            row.put(field, request.getLong(field));
        else if (field.equals("ismale"))
            row.put(field, request.getInt(field) == 1);
        else
            row.put(field, request.get(field));
        return row.has("supplement_of") ? supplementUser(row) : member(request, row);
    }

    private static Object addSupplementUser(Request request) throws Exception {
        JSONObject member = memberOr(request, request.getInt("uid"), 400);
        if (member.has("supplement_uid"))
            throw new StubServer.Failure(409);
        boolean coupleCard = false;
        for (JSONObject card : cards(request, member)) {
            JSONObject type = request.store.find("memberCardTypes", card.getInt("member_card_type_id"));
            coupleCard |= usable(card) && type != null && (type.getInt("type") == 3 || type.getInt("type") == 4);
        }
        if (!coupleCard)
            throw new StubServer.Failure(410);
        String phone = request.get("phone");
        if (!phone.matches("\\d{11}"))
            throw new StubServer.Failure(411);
        JSONObject user = request.store.insert("members", profile(request, new JSONObject().put("gid", request.gid())
                .put("supplement_of", member.getInt("id")).put("phone", phone).put("name", "").put("nickname", "")
                .put("img", "")));
        member.put("supplement_uid", user.getInt("id"));
        return supplementUser(user);
    }

    private static Object deleteSupplementUser(Request request) throws Exception {
        JSONObject member = memberOr(request, request.getInt("uid"), 409);
        if (!member.has("supplement_uid"))
            throw new StubServer.Failure(409);
        request.store.table("members").remove(request.store.find("members", member.getInt("supplement_uid")));
        member.remove("supplement_uid");
        return "ok";
    }

    private static Object modifyCard(Request request) throws Exception {
        JSONObject card = cardOr(request, request.getInt("id"));
        if (request.has("member_card_type_id")) {
            card.put("member_card_type_id", cardTypeOr(request, request.getInt("member_card_type_id"), 400).getInt("id"));
        } else if (request.has("item_amount")) {
            if (request.getInt("item_amount") < card.getInt("learnt"))
                throw new StubServer.Failure(400);
            card.put("total", request.getInt("item_amount"));
        } else if (request.has("start_time") || request.has("end_time")) {
            request.putPeriod(card);
        } else {
            throw new StubServer.Failure(400);
        }
        return card(card);
    }

    private static Object blockCard(Request request) throws Exception {
        return card(cardOr(request, request.getInt("id")).put("is_canceled", request.getInt("is_blocked") > 0 ? 1 : 0));
    }

    private static Object listCardTypes(Request request) throws Exception {
        JSONArray types = new JSONArray();
        for (JSONObject row : request.store.table("memberCardTypes"))
            if (row.getInt("gid") == request.gid())
                types.put(cardType(row));
        return types;
    }

    private static Object saveCardType(Request request, JSONObject row) throws Exception {
        return cardType(row.put("type", request.getInt("type")).put("name", request.get("name"))
                .put("price", request.getInt("price")));
    }

    /** The optional personal fields of /members/add and /members/addSupplementUser. */
    private static JSONObject profile(Request request, JSONObject row) throws Exception {
        row.put("name", request.get("name", ""));
        if (request.has("ismale"))
            row.put("ismale", request.getInt("ismale") == 1);
        if (request.has("birthday"))
            row.put("birthday", request.getLong("birthday"));
        if (request.has("height"))
            row.put("height", request.getInt("height"));
        row.put("id_card", request.get("id_card", ""));
        if (request.has("cid"))
            row.put("cid", request.getInt("cid"));
        return row;
    }

    /** A member of the admin's gym (not a supplement user), or the given error status. */
    static JSONObject memberOr(Request request, int uid, int status) throws Exception {
        JSONObject row = userOr(request, uid, status);
        if (row.has("supplement_of"))
            throw new StubServer.Failure(status);
        return row;
    }

    /** A member or supplement user of the admin's gym, or the given error status. */
    private static JSONObject userOr(Request request, int uid, int status) throws Exception {
        JSONObject row = request.store.find("members", uid);
        if (row == null || row.getInt("gid") != request.gid())
            throw new StubServer.Failure(status);
        return row;
    }

    private static JSONObject cardOr(Request request, int id) throws Exception {
        JSONObject card = request.store.find("memberCards", id);
        if (card == null || card.getInt("gid") != request.gid())
            throw new StubServer.Failure(400);
        return card;
    }

    private static JSONObject cardTypeOr(Request request, int id, int status) throws Exception {
        JSONObject type = request.store.find("memberCardTypes", id);
        if (type == null || type.getInt("gid") != request.gid())
            throw new StubServer.Failure(status);
        return type;
    }

    static List<JSONObject> cards(Request request, JSONObject member) throws Exception {
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject card : request.store.table("memberCards"))
            if (card.getInt("uid") == member.getInt("id"))
                cards.add(card);
        return cards;
    }

    /** Not blocked, not ended and with a lesson left: a lesson can be taken from it. */
    static boolean usable(JSONObject card) throws Exception {
        return card.getInt("is_canceled") == 0 && card.getLong("end_time") > Store.now()
                && card.getInt("learnt") < card.getInt("total");
    }

    /** The member as the app reads it: remain and validate follow the uncanceled cards. */
    static JSONObject member(Request request, JSONObject row) throws Exception {
        JSONArray cards = new JSONArray();
        int remain = 0;
        long validate = 0;
        for (JSONObject card : cards(request, row)) {
            cards.put(card(card));
            if (card.getInt("is_canceled") > 0)
                continue;
            if (card.getLong("end_time") > Store.now())
                remain += card.getInt("total") - card.getInt("learnt");
            validate = Math.max(validate, card.getLong("end_time"));
        }
        JSONObject supplement = row.has("supplement_uid")
                ? request.store.find("members", row.getInt("supplement_uid")) : null;
        return supplementUser(row).put("validate", validate).put("remain", remain)
                .put("supplement_user", supplement == null ? JSONObject.NULL : supplementUser(supplement))
                .put("member_cards", cards);
    }

    /** The profile fields of a member or supplement user; "uid" only (an "id" would win over it). */
    private static JSONObject supplementUser(JSONObject row) throws Exception {
        return new JSONObject().put("uid", row.getInt("id")).put("phone", row.getString("phone"))
                .put("name", row.getString("name")).put("img", row.getString("img"))
                .put("nickname", row.getString("nickname")).put("ismale", row.optBoolean("ismale"))
                .put("birthday", row.optLong("birthday")).put("height", row.optInt("height"))
                .put("id_card", row.getString("id_card"));
    }

    private static JSONObject card(JSONObject card) throws Exception {
        JSONObject answer = new JSONObject();
        for (String key : new String[]{"id", "member_card_type_id", "start_time", "end_time", "total", "learnt", "is_canceled"})
            answer.put(key, card.get(key));
        return answer;
    }

    private static JSONObject cardType(JSONObject row) throws Exception {
        return new JSONObject().put("id", row.getInt("id")).put("name", row.getString("name"))
                .put("type", row.getInt("type")).put("price", row.getInt("price"));
    }
}
