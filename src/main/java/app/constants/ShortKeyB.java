/*
 * Holds the one-letter string constant "b" as a shared public value.
 */
package app.constants;

public class ShortKeyB  {
    public static final String value="b";
}
