/*
 * Empty link in the search helper chain, adding no members of its own.
 */
package text;

class StringSearchLevel3 extends StringSearchLevel2
{
    public StringSearchLevel3() {}
}
