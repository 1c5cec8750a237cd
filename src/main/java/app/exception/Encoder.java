/*
 * Declares callbacks that write structural tokens and values through a Generator passed into each
 * call. It also holds a shared default feature set and a one-space indent. writeIndexed takes an
 * element index and writeNumber an int value; the other write methods get only the Generator.
 */
package app.exception;

import java.io.IOException;

import app.feature.FeatureSet;
import app.text.Indenter;

/**
 * Interface for objects that write structural tokens and values through a
 * {@link Generator}.
 */
public interface Encoder
{
    /**
     * A single instance from FeatureSet.create(), shared as a static constant of the interface.
     */
    public static final FeatureSet DEFAULTS = FeatureSet.create();

    /**
     * Predefined indent of a single space.
     */
    public final static Indenter SPACE_INDENT = new Indenter(" ");

    public void writeStartObject(Generator g) throws IOException;

    public void writeEndObject(Generator g) throws IOException;

    public void writeIndexed(Generator g, int ix) throws IOException;

    public void writeStartArray(Generator g) throws IOException;

    public void writeEndArray(Generator g) throws IOException;

    public void writeNull(Generator g) throws IOException;

    public void writeNumber(Generator g, int val) throws IOException;

    public void writeBoolean(Generator g) throws IOException;

    public void writeString(Generator g) throws IOException;

    public void writeBinary(Generator g) throws IOException;
}
