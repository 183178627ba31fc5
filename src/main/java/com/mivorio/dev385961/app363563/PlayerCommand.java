package com.mivorio.dev385961.app363563;

/** Commands that a player may or may not support for the track it plays. */
final class PlayerCommand {

    enum Command {
        SEEK_TO
    }

    private PlayerCommand() {
    }
}
