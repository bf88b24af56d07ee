/*
 * Holds an account and a destination string, stored decoded and read from or written to a data
 * stream with each value passed through the decoder or encoder.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.StringDecoder;
import unnamed.StringEncoder;

public final class Credential {

    private String account;
    private String destination;

    /**
     * Read order must match write: account first, then destination; a truncated stream makes
     * readUTF throw.
     */
    public Credential(DataInputStream stream) throws IOException {
        account = StringDecoder.decode(stream.readUTF());
        destination = StringDecoder.decode(stream.readUTF());
    }

    public final void write(DataOutputStream stream) throws IOException {
        stream.writeUTF(StringEncoder.encode(account));
        stream.writeUTF(StringEncoder.encode(destination));
    }

    public final String getAccount() {
        return account;
    }

    public final String getDestination() {
        return destination;
    }
}
