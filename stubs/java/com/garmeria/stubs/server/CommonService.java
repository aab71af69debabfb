package com.garmeria.stubs.server;

class CommonService {
    static void register(StubServer s) {
    }
}
