/*
 * Empty link between StringPadBase and Strings, adding no members.
 */
package text;

class StringPadLevel2 extends StringPadBase {
    public StringPadLevel2() {}
}
