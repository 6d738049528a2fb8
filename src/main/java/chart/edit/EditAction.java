package chart.edit;

/**
 * An undoable chart edit. The action makes its change when built; apply() makes it again and
 * revert() takes it back.
 */
public interface EditAction {
    void apply();

    void revert();

    default void undo() {
        revert();
    }

    default void redo() {
        apply();
    }
}
