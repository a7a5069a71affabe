package com.mivorio.dev658544.app673735;

/** How the player gets its tracks. The screens send it as the PLAYER_TYPE extra, by ordinal: STREAM is 0. */
public enum PlayerType {
    STREAM
}
