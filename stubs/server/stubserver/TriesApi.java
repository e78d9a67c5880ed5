// Part of the stand-in app server (see StubServer).
package stubserver;

class TriesApi {
    static void register(StubServer server) {
    }
}
