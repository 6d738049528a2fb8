/*
 * Callback that receives a StateChange whenever a state transition is reported.
 */
package app.state;

public interface StateListener {
    void onStateChanged(StateChange change);
}
