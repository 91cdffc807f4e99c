/*
 * Names the single playback mode the screens use, the one the PLAYER_TYPE extra carries as ordinal
 * 0.
 */
package com.pelreVan;

/**
 * How the screens' tracks are played. The screens know one way: the playback service streams them
 * (or plays their asset or cached file). Its ordinal is the PLAYER_TYPE extra (0).
 */
public enum PlayerType {
    STREAM
}
