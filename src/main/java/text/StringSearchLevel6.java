/*
 * Empty top link of the search helper chain, adding no members.
 */
package text;

class StringSearchLevel6 extends StringSearchLevel5
{
    public StringSearchLevel6() {}
}
