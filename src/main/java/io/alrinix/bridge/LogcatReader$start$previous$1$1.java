/*
 * Runs one of three suspend bodies tied to a logcat session, chosen by classId: 0 runs the clear
 * block inside coroutineScope, 1 suspends until cancelled, and 2 reads from the session. Bodies 0
 * and 1 release the session on every exit, whether by completion, synchronous failure or failed
 * resume. Each invoke creates a fresh copy with label 0 and runs it. Label 1 marks a resume after
 * suspension, and any other label is rejected.
 */
package io.alrinix.bridge;

import kotlin.KotlinNothingValueException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;

public final class LogcatReader$start$previous$1$1 extends SuspendLambda implements Function2 {
    public int label;
    /**
     * Chooses the body; create copies it, so the choice carries into every run.
     */
    public final int classId;
    public final LogcatReader reader;
    public final LogcatReader$Session session;

    public LogcatReader$start$previous$1$1(LogcatReader reader, LogcatReader$Session session, Continuation continuation,
            int classId) {
        super(2, continuation);
        this.classId = classId;
        this.reader = reader;
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Ids other than 0 and 1 become 2 in the copy, so an unknown id runs the read body.
        switch (classId) {
            case 0:
                return new LogcatReader$start$previous$1$1(reader, session, continuation, 0);
            case 1:
                return new LogcatReader$start$previous$1$1(reader, session, continuation, 1);
            default:
                return new LogcatReader$start$previous$1$1(reader, session, continuation, 2);
        }
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        CoroutineScope scope = (CoroutineScope) scopeArg;
        Continuation continuation = (Continuation) continuationArg;
        switch (classId) {
            case 0:
                return ((LogcatReader$start$previous$1$1) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                ((LogcatReader$start$previous$1$1) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
                // Body 1 cannot finish normally, because awaitCancellation either suspends or
                // throws, so invoke reports suspension without checking the return.
                return CoroutineSingletons.COROUTINE_SUSPENDED;
            default:
                return ((LogcatReader$start$previous$1$1) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (classId) {
            case 0:
                {
                    // Runs the clearing block and always releases the session afterwards
                    if (label == 0) {
                        // A failed starting value is rethrown here before any work and without
                        // releasing the session.
                        ResultKt.throwOnFailure(result);
                        Object outcome;
                        try {
                            // The label is set before the call so that a later resume lands in the
                            // label 1 branch instead of starting the block again.
                            label = 1;
                            outcome = JobKt.coroutineScope(new LogcatReader$clear$2$1$1(reader, session, null), this);
                        } catch (Throwable e) {
                            reader.release(session);
                            throw e;
                        }
                        // A block that completes without suspending falls through and releases the
                        // session right away.
                        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
                            return outcome;
                        }
                    } else if (label == 1) {
                        try {
                            // A failed resume, such as cancellation of the block, is rethrown here
                            // after the release.
                            ResultKt.throwOnFailure(result);
                        } catch (Throwable e) {
                            reader.release(session);
                            throw e;
                        }
                    } else {
                        throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                    }
                    reader.release(session);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // Waits until cancelled, then releases the session
                    if (label == 0) {
                        ResultKt.throwOnFailure(result);
                        try {
                            label = 1;
                            JobKt.awaitCancellation(this);
                        } catch (Throwable e) {
                            reader.release(session);
                            throw e;
                        }
                        // awaitCancellation never returns normally, so its return value is not
                        // inspected.
                        return CoroutineSingletons.COROUTINE_SUSPENDED;
                    }
                    if (label != 1) {
                        throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                    }
                    try {
                        ResultKt.throwOnFailure(result);
                        // A normal resume cannot happen after awaitCancellation, so reaching this
                        // point throws. The catch releases the session both for this error and for
                        // a rethrown cancellation.
                        throw new KotlinNothingValueException();
                    } catch (Throwable e) {
                        reader.release(session);
                        throw e;
                    }
                }
            default:
                {
                    if (label != 0) {
                        if (label != 1) {
                            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                        }
                        ResultKt.throwOnFailure(result);
                    } else {
                        ResultKt.throwOnFailure(result);
                        label = 1;
                        // Unlike bodies 0 and 1, this one has no release step.
                        Object outcome = LogcatReader.accessRead(reader, session, this);
                        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
                            return outcome;
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
