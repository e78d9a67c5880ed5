// Part of the stand-in app server (see StubServer).
package stubserver;

class WorksApi {
    static void register(StubServer server) {
    }
}
