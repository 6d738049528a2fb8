/*
 * Empty link in the search helper chain, adding no members of its own.
 */
package text;

class StringSearchLevel5 extends StringSearchLevel4
{
    public StringSearchLevel5() {}
}
