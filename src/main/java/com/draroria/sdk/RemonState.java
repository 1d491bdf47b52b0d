/*
 * Connection states, each holding a string equal to its name; setState changes that string on the
 * shared enum constant for all users.
 */
package com.draroria.sdk;

public enum RemonState {
    INIT("INIT"),
    WAIT("WAIT"),
    CONNECT("CONNECT"),
    COMPLETE("COMPLETE"),
    FAIL("FAIL"),
    EXIT("EXIT"),
    CLOSE("CLOSE")
    ;
    String state;
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    RemonState(String state) {
        this.state = state;
    }
}
