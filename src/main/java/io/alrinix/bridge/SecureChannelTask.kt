/*
 * Runs one of the secure channel's deferred tasks, picked by an integer tag, on three untyped
 * captured arguments, so one Runnable type is posted both to the channel's executor and to its
 * main-thread handler. Each branch casts the arguments to the types it needs, so the creator must
 * pair each tag with arguments of matching types in matching order, or the cast fails at run time.
 * Tags 0 (seal) and 15 (open) run a call, wrap its outcome in a Result and post a new instance,
 * which the fallback branch turns into a success or error reply.
 */
package io.alrinix.bridge

import io.flutter.plugin.common.MethodChannel
import kotlin.Result

/**
 * Runnable that performs one of several deferred tasks, selected by [classId], on its three captured arguments.
 */
class SecureChannelTask(

    private val arg0: Any?,

    private val arg1: Any?,

    private val arg2: Any?,

    private val classId: Int
) : Runnable {

    /**
     * Every branch returns right after its work. Any tag other than 0 and 15 goes to the last
     * branch, which expects a Result in arg0 and a reply object in arg1.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val channel = arg0 as SecureChannel
                val reply = arg1 as MethodChannel.Result
                val seal = arg2 as SecureCall.Seal
                // Any Throwable is caught, not only exceptions, so a reply is always posted. The
                // reply itself runs on the channel's main-thread handler, not on the current
                // thread. Its error code is "seal_failed".
                val result: Result<Any?> = try {
                    Result.success(SecureChannel.seal(seal.value))
                } catch (throwable: Throwable) {
                    Result.failure(throwable)
                }
                channel.handler.post(SecureChannelTask(result, reply, "seal_failed", 16))
                return
            }
            15 -> {
                val channel = arg0 as SecureChannel
                val reply = arg1 as MethodChannel.Result
                val open = arg2 as SecureCall.Open

                // Same as tag 0, with "open_failed" as the error code.
                val result: Result<Any?> = try {
                    Result.success(SecureChannel.open(open.value))
                } catch (throwable:Throwable) {
                    Result.failure(throwable)
                }
                channel.handler.post(SecureChannelTask(result, reply, "open_failed", 16))
                return
            }
            else -> {
                val reply = arg1 as MethodChannel.Result
                val errorCode = arg2 as String

                // Unwraps the Result posted by tags 0 and 15. On failure, arg2 is the code and the
                // exception's simple class name is the message, with no details, e.g.
                // error("seal_failed", "IOException", null). The exception's own message is
                // dropped.
                val result = arg0 as Result<Any?>
                val error = result.exceptionOrNull()
                if (error == null) {
                    reply.success(result.getOrNull())
                } else {
                    reply.error(errorCode, error.javaClass.simpleName, null)
                }
                return
            }
        }
    }
}
