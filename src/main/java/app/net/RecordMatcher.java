package app.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

final class RecordMatcher implements RecordFilter {

    private int recordId;

    public RecordMatcher(OrderStore store, int recordId) {
        this.recordId = recordId;
    }

    public final boolean matches(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int recordId = dis.readInt();
            dis.close();
            return recordId == this.recordId;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
}
