/*
 * Abstract subclass of BaseComponent that adds no members of its own.
 */
package app.support;

import app.base.BaseComponent;

public abstract class BaseHandler extends BaseComponent {}
