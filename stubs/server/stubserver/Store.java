// Part of the stand-in app server (see StubServer): the in-memory store every endpoint reads and
// writes. It starts from the data file seed.json: tables of JSON records, each with an "id".
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Store {
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    /** Files on the upload host, by key. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Upload grants by token: the record and field that the uploaded file's URL goes to. */
    final Map<String, Object[]> grants = new HashMap<>();
    private int lastId = 1000;

    static Store load(String path) throws Exception {
        Store store = new Store();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        for (Iterator<String> names = seed.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray rows = seed.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++)
                store.table(name).add(rows.getJSONObject(i));
        }
        return store;
    }

    public List<JSONObject> table(String name) {
        List<JSONObject> table = tables.get(name);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(name, table);
        }
        return table;
    }

    /** The record with this id, or null. */
    public JSONObject find(String table, long id) {
        for (JSONObject row : table(table))
            if (row.optLong("id") == id)
                return row;
        return null;
    }

    /** Adds the record under a new id, larger than every id given before. */
    public JSONObject insert(String table, JSONObject row) throws Exception {
        row.put("id", ++lastId);
        table(table).add(row);
        return row;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
