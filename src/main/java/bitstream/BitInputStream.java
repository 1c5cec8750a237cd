package bitstream;

import java.io.IOException;
import java.io.InputStream;

import util.text2.CharBuffer;

public class BitInputStream {
    protected CharBuffer trace = new CharBuffer(50);
    /**
     * Static, so the count covers every instance together.
     */
    protected static int bitsRead;
    int bitIndex;
    private InputStream source;

    private int currentByte;
    private int nextByte;

    public BitInputStream(InputStream source) throws IOException {
        this.source = source;
        this.currentByte = source.read();
        this.nextByte = source.read();
    }

    private void advanceByte() throws IOException {
        this.currentByte = this.nextByte;
        this.nextByte = this.source.read();
        this.bitIndex = 0;
    }

    public boolean hasMoreBits() throws IOException {
        if (this.bitIndex == 8) {
            advanceByte();
        }

        // true when the current bit is set and all following bits of the byte are clear
        int tail = 1 << 8 - this.bitIndex - 1;
        // Worked example: bitIndex 5 gives tail 4 and mask 7, so the test passes only when the
        // low three bits are 100.
        boolean hasTail = ((tail << 1) - 1 & this.currentByte) == tail;

        // In the last byte, a remaining 1 followed only by 0s counts as no more bits; end of
        // stream also yields false.
        return this.currentByte != -1 && (this.nextByte != -1 || !hasTail);
    }

    public int readBit() throws IOException {
        // advance to next byte
        if (this.bitIndex == 8) {
            advanceByte();

            if(this.currentByte == -1) {
                return -1;
            }
        }

        // bitIndex 0 selects bit 7, so bits come out most significant first.
        int bit = (this.currentByte >> 8 - this.bitIndex - 1) & 1;
        this.bitIndex++;

        trace.append(bit == 0 ? '0' : '1');
        bitsRead++;

        return bit;
    }

    public long readBits(int n) throws IOException {
        if(n > 64) {
            throw new IllegalArgumentException("Can not readByte more then 64 bit");
        }

        long value = 0;
        for(int i = 0; i < n; i++) {
            value = (value << 1) | readBit();
        }

        return value;
    }

    public long readRemainingBits() throws IOException {
        return readBits(8 - this.bitIndex);
    }
}
