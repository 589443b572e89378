/*
 * The state of one PowerConsole command, shared between the thread waiting for it and the
 * threads reading the console output.
 */
package com.quavonia.mid.win.powershell.api.commands;

public class PowerConsoleCommandState {
    public enum State {
        NEW, RUNNING, COMPLETE, FAILURE, TERMINATED
    }

    private volatile State fState = State.NEW;

    public State getState() {
        return fState;
    }

    public void setState(State state) {
        fState = state;
    }
}
