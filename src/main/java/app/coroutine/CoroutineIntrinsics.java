/*
 * Returns the shared CoroutineState.COROUTINE_SUSPENDED marker through a static getter.
 */
package app.coroutine;

class CoroutineIntrinsics extends ContinuationIntrinsics {
    public CoroutineIntrinsics() {}

    public static Object getSuspended() {
        return CoroutineState.COROUTINE_SUSPENDED;
    }
}
