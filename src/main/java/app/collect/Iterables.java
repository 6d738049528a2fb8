package app.collect;

import java.util.Iterator;
import java.util.List;

public final class Iterables extends ItemListBase {

    /**
     * No instances; only the static helpers are used.
     */
    private Iterables(){}

    /**
     * Returns an ItemSet for the given Iterator.
     * @param iterator the Iterator to use
     */
    public static ItemSet wrap(Iterator iterator){
        return ItemFactory.wrap(iterator);
    }

    /**
     * Returns a List for the given ItemSet.
     * @param itemSet an ItemSet
     * @return a List
     */
    public static List toList(ItemSet itemSet){
        // Delegates to the inherited static helper of ItemListBase.
        return ItemListBase.toList(itemSet);
    }

}
