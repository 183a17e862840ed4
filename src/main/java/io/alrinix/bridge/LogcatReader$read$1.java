/*
 * Keeps the state of the read routine across suspensions: the session, the label and the last
 * result. Resuming stores the result and re-enters read with a null session argument, so the
 * resumed call works from the state saved here.
 */
package io.alrinix.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LogcatReader$read$1 extends ContinuationImpl {
    public LogcatReader$Session session;
    public int label;
    public Object result;
    public final LogcatReader reader;

    public LogcatReader$read$1(LogcatReader reader, ContinuationImpl completion) {
        super(completion);
        this.reader = reader;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumed call for the suspend state machine
        label |= 0x80000000;
        return LogcatReader.accessRead(reader, null, this);
    }
}
