package com.garmeria.stubs.server;

class FieldService {
    static void register(StubServer s) {
    }
}
