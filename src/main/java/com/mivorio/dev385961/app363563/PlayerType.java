package com.mivorio.dev385961.app363563;

/**
 * The kind of player that the app's audio screens use.
 */
enum PlayerType {
    STREAM
}
