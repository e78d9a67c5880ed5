// Part of the stand-in app server (see StubServer).
package stubserver;

class NoticesApi {
    static void register(StubServer server) {
    }
}
