package model;

import graph.scale.Scale;

/**
 * Holds the scale an axis shows and takes the one the user picks.
 */
public interface ScaleOwner {
    Scale getScale();

    void applyScale(Scale scale);
}
