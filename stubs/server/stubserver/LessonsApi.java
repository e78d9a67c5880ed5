// Part of the stand-in app server (see StubServer).
package stubserver;

class LessonsApi {
    static void register(StubServer server) {
    }
}
