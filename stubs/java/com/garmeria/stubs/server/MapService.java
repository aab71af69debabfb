package com.garmeria.stubs.server;

class MapService {
    static void register(StubServer s) {
    }
}
