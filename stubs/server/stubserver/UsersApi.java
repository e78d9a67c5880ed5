// Part of the stand-in app server (see StubServer): the admin's login, profile, logout and
// password change.
package stubserver;

import com.taltalia.everyday.manage.jiaheng.coach.image.AesUtils;

import org.json.JSONObject;

class UsersApi {
    static void register(StubServer server) throws Exception {
        // The app sends AesUtils.decrypt(plain), so the store keeps each password in that form.
        for (JSONObject admin : server.store.table("admins"))
            admin.put("password", AesUtils.decrypt(admin.getString("password")));
        server.route("/users/Login", UsersApi::login);
        server.route("/users/view", request -> profile(request.admin));
        server.route("/users/logout", UsersApi::logout);
        server.route("/users/passwordModify", UsersApi::modifyPassword);
    }

    private static Object login(Request request) throws Exception {
        String username = request.get("username");
        String password = request.get("password");
        for (JSONObject admin : request.store.table("admins")) {
            if (admin.getString("username").equals(username) && admin.getString("password").equals(password)) {
                request.newSession = request.server.openSession(admin.getInt("id"));
                return profile(admin);
            }
        }
        throw new StubServer.Failure(403);
    }

    private static Object logout(Request request) throws Exception {
        request.server.closeSessions(request.admin.getInt("id"));
        return new JSONObject();
    }

    /** Both passwords come in the form the store keeps; a wrong old one is refused with 403. */
    private static Object modifyPassword(Request request) throws Exception {
        String newPassword = request.get("new");
        if (!request.admin.getString("password").equals(request.get("old")))
            throw new StubServer.Failure(403);
        request.admin.put("password", newPassword);
        return new JSONObject();
    }

    private static JSONObject profile(JSONObject admin) throws Exception {
        return new JSONObject().put("id", admin.getInt("id")).put("username", admin.getString("username"))
                .put("name", admin.getString("name")).put("gid", admin.getInt("gid"));
    }
}
