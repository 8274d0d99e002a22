/*
 * Base for runnable commands; each takes, when constructed, the next number from one static
 * counter shared by all subclasses, starting at 0.
 */
package com.talvario.sdk;

abstract class SequencedCommand {

    private static int sequenceCounter = -1;
    final int sequence;

    SequencedCommand() {
        sequence = nextSequence();
    }

    // wraps around after 255
    private static int nextSequence() {
        sequenceCounter += 1;
        if (sequenceCounter > 0xFF) {
            sequenceCounter = 0;
        }
        return sequenceCounter;
    }

    abstract void execute();

}
