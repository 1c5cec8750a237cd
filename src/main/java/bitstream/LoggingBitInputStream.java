/*
 * Extends the bit reader with reads that also print what they consumed. Each logged read formats
 * the bit position, a field name, the raw bits gathered in the inherited trace buffer and the
 * decoded value into one line for Debug.log, then clears the trace. The class also decodes
 * unsigned and signed Exp-Golomb codes.
 */
package bitstream;

import java.io.IOException;
import java.io.InputStream;

import util.text2.Debug;

public class LoggingBitInputStream extends BitInputStream {
    public LoggingBitInputStream(InputStream source) throws IOException {
        super(source);
    }


    public void skipPadding() throws IOException {
        // reads one bit, then the rest of the current byte
        readBit();
        readRemainingBits();
    }

    /** Shows bits its reading, useful for debuging */
    private void logRead(String name, String value) {
        StringBuilder sb = new StringBuilder();

        // Position
        String position = String.valueOf(bitsRead - trace.getSize());
        // The position is the count of bits read before this field's bits, padded to nine columns.
        // The name is then padded so that the bit trace ends at column 100.
        int offset = 8 - position.length();
        sb.append("@" + position);

        for (int i = 0; i < offset; i++) {
            sb.append(' ');
        }

        // Name
        sb.append(name);
        offset = 100 - sb.length() - trace.getSize();
        for (int i = 0; i < offset; i++) {
            sb.append(' ');
        }

        // Trace (bits)
        sb.append(trace);

        // Value
        sb.append(" (" + value + ")");

        trace.reset();

        Debug.log(sb.toString());
    }

    public boolean readFlagLogged(String name)  throws IOException {
        boolean flag = readBit() != 0;
        logRead(name, flag ? "1" : "0");

        return flag;
    }

    public long readBitsLogged(int length, String name) throws IOException{
        long value = readBits(length);
        logRead(name, String.valueOf(value));
        return value;
    }

    public int readBitsLoggedAsInt(int length, String name) throws IOException{
        return (int) readBitsLogged(length, name);
    }

    public int readSignedExpGolombLogged(String name) throws IOException {
        int unsigned = readExpGolomb();

        // Odd codes map to positive values and even codes to negative ones, e.g. 3 gives
        // (1+1)*(2-1) = 2 and 4 gives (0+2)*(0-1) = -2.
        int val = ((unsigned & 0x01) + (unsigned >> 1)) * (((unsigned & 0x01) << 1) - 1);
        logRead(name, String.valueOf(val));
        return val;
    }

    public int readUnsignedExpGolombLogged(String name) throws IOException {
        int unsigned = readExpGolomb();

        logRead(name, String.valueOf(unsigned));
        return unsigned;
    }

    private int readExpGolomb() throws IOException {
        int leadingZeros = 0;
        int output;

        // Counts zeros up to the first 1, then reads that many further bits. For 00101 there are
        // two zeros and a suffix of 01, giving (1<<2)-1+1 = 4.
        while (readBit() == 0) {
            leadingZeros++;
        }

        if (leadingZeros > 0) {
            output = (1 << leadingZeros) - 1 + (int) readBits(leadingZeros);
        } else {
            output = 0;
        }

        return output;
    }
}
