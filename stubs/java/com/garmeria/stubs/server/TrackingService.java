package com.garmeria.stubs.server;

class TrackingService {
    static void register(StubServer s) {
    }
}
