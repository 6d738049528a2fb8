/*
 * Empty link in the search helper chain, adding no members of its own.
 */
package text;

class StringSearchLevel4 extends StringSearchLevel3
{
    public StringSearchLevel4() {}
}
