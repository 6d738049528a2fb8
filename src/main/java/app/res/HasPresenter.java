/*
 * Marks a type that exposes a Presenter, and also extends p_2.
 */
package app.res;

import androidx.lifecycle.p_2;

public interface HasPresenter extends p_2 {
    
    Presenter getPresenter();
    
}
