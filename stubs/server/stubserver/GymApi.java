// Part of the stand-in app server (see StubServer).
package stubserver;

class GymApi {
    static void register(StubServer server) {
    }
}
