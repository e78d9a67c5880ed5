// Part of the stand-in app server (see StubServer): one API request with its form parameters and
// the admin of its session.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class Request {
    public final StubServer server;
    public final Store store;
    public final JSONObject admin;
    private final Map<String, String> params;
    /** Set by a login; sent back as the session cookie. */
    String newSession;

    Request(StubServer server, Map<String, String> params, Integer adminId) throws Exception {
        this.server = server;
        this.store = server.store;
        this.params = params;
        this.admin = adminId == null ? null : store.find("admins", adminId);
    }

    /** The gym of the logged-in admin. */
    public int gid() throws Exception {
        return admin.getInt("gid");
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    /** A required parameter: 400 when it is missing. */
    public String get(String name) throws StubServer.Failure {
        String value = params.get(name);
        if (value == null)
            throw new StubServer.Failure(400);
        return value;
    }

    public String get(String name, String fallback) {
        String value = params.get(name);
        return value == null ? fallback : value;
    }

    /** A required number: 400 when it is missing or not a number. */
    public long getLong(String name) throws StubServer.Failure {
        try {
            return Long.parseLong(get(name).trim());
        } catch (NumberFormatException e) {
            throw new StubServer.Failure(400);
        }
    }

    public int getInt(String name) throws StubServer.Failure {
        return (int) getLong(name);
    }

    /** Id cursor: the gym's records of the table with an id above "start", ascending, at most "span". */
    public JSONArray page(String table) throws Exception {
        long start = getLong("start");
        int span = getInt("span");
        JSONArray page = new JSONArray();
        for (JSONObject row : store.table(table))
            if (row.getInt("gid") == gid() && row.getLong("id") > start && page.length() < span)
                page.put(row);
        return page;
    }

    /** Sets start_time and end_time, each kept from the record when not sent: 400 unless start is before end. */
    public void putPeriod(JSONObject record) throws Exception {
        long startTime = has("start_time") ? getLong("start_time") : record.getLong("start_time");
        long endTime = has("end_time") ? getLong("end_time") : record.getLong("end_time");
        if (startTime >= endTime)
            throw new StubServer.Failure(400);
        record.put("start_time", startTime).put("end_time", endTime);
    }
}
