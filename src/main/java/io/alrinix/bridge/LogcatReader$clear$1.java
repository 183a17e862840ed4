/*
 * Keeps the state of reader.clear across suspensions: the held Mutex, the label and the last
 * resume result. Each resumption stores the result and calls clear again with this continuation,
 * which picks up from the saved label.
 */
package io.alrinix.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.sync.Mutex;

public final class LogcatReader$clear$1 extends ContinuationImpl {
    public Mutex mutex;
    public int label;
    public Object result;
    public final LogcatReader reader;

    public LogcatReader$clear$1(LogcatReader reader, ContinuationImpl completion) {
        super(completion);
        this.reader = reader;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resumed call for the suspend state machine
        label |= 0x80000000;
        return reader.clear(this);
    }
}
