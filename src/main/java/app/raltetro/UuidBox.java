/*
 * Protection-specific header for one system id that keeps the raw payload buffer and hands it back
 * unchanged from getData.
 */
package app.raltetro;

import com.googlecode.mp4parser.boxes.piff.ProtectionSpecificHeader;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UuidBox extends ProtectionSpecificHeader {
    public static UUID uuid;
    ByteBuffer content;

    static {
        uuid = UUID.fromString("00000000-0000-0000-0000-000000000000");

        // Register this header type for its system id
        ProtectionSpecificHeader.uuidRegistry.put(uuid, UuidBox.class);
    }

    @Override
    public UUID getSystemId() {
        return uuid;
    }

    @Override
    public ByteBuffer getData() {
        return content;
    }

    /**
     * Stores a reference, not a copy, so later changes to the buffer show through getData.
     */
    @Override
    public void parse(ByteBuffer content) {
        this.content = content;
    }
}
