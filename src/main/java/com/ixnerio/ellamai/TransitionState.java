/*
 * Shares a pending flag and a count through static package fields; nothing in this class changes
 * them.
 */
package com.ixnerio.ellamai;

/**
 * The shared element transition under way between two screens, if any.
 */
public final class TransitionState {
    static boolean pendingTransition;
    static int transitionCount;

    private TransitionState() {
    }
}
