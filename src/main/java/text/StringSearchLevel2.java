/*
 * Empty link in the search helper chain, adding no members of its own.
 */
package text;

class StringSearchLevel2 extends StringSearchBase
{
    public StringSearchLevel2() {}
}
