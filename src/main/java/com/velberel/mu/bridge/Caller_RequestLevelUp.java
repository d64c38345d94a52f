package com.velberel.mu.bridge;

/**
 * Tracks "level_achieved" and replies like Caller_RequestCreateRole.
 */
public class Caller_RequestLevelUp extends Caller_RequestCreateRole {
    public Caller_RequestLevelUp() {
        super("level_achieved");
    }
}
