/*
 * Static facade with a private constructor; each method passes its arguments unchanged to
 * ContinuationIntrinsics or CoroutineIntrinsics and returns that result, adding no logic of its
 * own.
 */
package app.coroutine;

import functions.BiFunction;
import kotlin.coroutines.Continuation;

public final class CoroutineIntrinsicsKt extends CoroutineIntrinsics {
    private CoroutineIntrinsicsKt() {}

    public static Continuation startCoroutineUninterceptedOrReturn(BiFunction block, Object receiver, Continuation completion) {
        return ContinuationIntrinsics.createUnintercepted(block, receiver, completion);
    }

    public static Continuation intercepted(Continuation continuation) {
        return ContinuationIntrinsics.intercepted(continuation);
    }

    public static Object getSuspended() {
        return CoroutineIntrinsics.getSuspended();
    }
}
