/*
 * Empty base of the search helper chain, adding nothing to StringAppender.
 */
package text;

class StringSearchBase extends StringAppender
{
    public StringSearchBase() {}
}
