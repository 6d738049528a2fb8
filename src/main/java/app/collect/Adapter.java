package app.collect;

/**
 * Package-private subclass of ItemFactory that adds nothing of its own.
 */
class Adapter

        extends ItemFactory
{
    /**
     * Initializes a new instance of Adapter.
     */
    public Adapter()
    {
    }
}
