package com.mivorio.dev385961.app363563;

/**
 * What the network connection allows.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }
}
