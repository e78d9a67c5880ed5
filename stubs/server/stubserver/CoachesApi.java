// Part of the stand-in app server (see StubServer).
package stubserver;

class CoachesApi {
    static void register(StubServer server) {
    }
}
