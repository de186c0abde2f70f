/*
 * Holds the one-letter string constant "a" as a shared public value.
 */
package app.constants;

public class ShortKeyA  {
    public static final String value="a";
}
