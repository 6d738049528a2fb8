/*
 * Package-private subclass of LazyFactory that adds nothing except a public no-argument
 * constructor.
 */
package app.core;

class LazyJvmBase extends LazyFactory {
    public LazyJvmBase() {
    }
}
