/*
 * Record store filter that accepts records whose first four bytes, read as a big-endian int, equal
 * the code given at construction.
 */
package app.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

final class RecordMatcher implements RecordFilter {

    private int code;

    /**
     * The store argument is not kept.
     */
    public RecordMatcher(OrderStore store, int code) {
        this.code = code;
    }

    /**
     * Records shorter than four bytes make readInt throw and count as non-matching.
     */
    public final boolean matches(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int code = dis.readInt();
            dis.close();
            return code == this.code;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
}
