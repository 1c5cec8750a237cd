/*
 * Immutable holder of one indentation string.
 */
package app.text;

/**
 * Indentation written before nested values.
 */
public final class Indenter {
    private final String indent;

    public Indenter(String indent) {
        this.indent = indent;
    }
}
