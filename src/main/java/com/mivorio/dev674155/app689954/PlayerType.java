/*
 * Names how tracks are played; STREAM is its only value and the stored default.
 */
package com.mivorio.dev674155.app689954;

/**
 * How the player takes its tracks; the app streams them.
 */
public enum PlayerType {
    STREAM
}
