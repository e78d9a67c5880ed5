// Part of the stand-in app server (see StubServer).
package stubserver;

class MembersApi {
    static void register(StubServer server) {
    }
}
