/*
 * Holds the order, its credential and the account in memory. They are read from the DATA record
 * store when the object is built and written back only by save, while paid codes are read and
 * written in the PAID store on every call. Each method opens and closes its record store and
 * prints any error instead of throwing, so a failing store leaves the defaults, gives false or
 * gives no codes.
 */
package app.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The SDK's RMS store. Record 1 of DATA holds the order data (OrderInfo, Credential) and the
 * account; each record of PAID holds one paid code as its first int.
 */
final class OrderStore {

    private static final String DATA = "app.net.data";

    private static final String PAID = "app.net.paid";

    private int serverIndex = -1;

    private OrderInfo order;

    private Credential credential;

    /**
     * A null user name means no account; save then writes a false flag instead of the account.
     */
    private Account account = new Account(null, 0);

    /**
     * Record 1 holds a flag, then the order and credential, then a second flag and the account. A
     * read error keeps the defaults.
     */
    OrderStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore(DATA, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                if (in.readBoolean()) {
                    load(in);
                }
                if (in.readBoolean()) {
                    account = new Account(in);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int getServerIndex() {
        return serverIndex;
    }

    void setServerIndex(int serverIndex) {
        this.serverIndex = serverIndex;
    }

    Account getAccount() {
        return account;
    }

    void setAccount(Account account) {
        this.account = account;
    }

    OrderInfo getOrder() {
        return order;
    }

    Credential getCredential() {
        return credential;
    }

    /** Reads the order data in the form of the update reply. */
    void load(DataInputStream in) throws IOException {
        order = new OrderInfo(in);
        credential = new Credential(in);
    }

    void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // load always sets the order and credential together, so a stored order always comes
            // with its credential.
            out.writeBoolean(order != null);
            if (order != null) {
                order.write(out);
                credential.write(out);
            }
            out.writeBoolean(account.getUserName() != null);
            if (account.getUserName() != null) {
                account.writeTo(out);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(DATA, true);
            // In an empty store the first added record gets id 1, so the first save adds it and
            // later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean isPaid(int code) {
        try {
            RecordStore rs = RecordStore.openRecordStore(PAID, true);
            // RecordMatcher selects the records whose first int equals the code; any store error
            // gives false.
            RecordEnumeration records = rs.enumerateRecords(new RecordMatcher(this, code), null, false);
            boolean paid = records.numRecords() > 0;
            records.destroy();
            rs.closeRecordStore();
            return paid;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    void setPaid(int code) {
        // Checked first, so calling setPaid(31) twice leaves one record.
        if (isPaid(code)) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(code);
            RecordStore rs = RecordStore.openRecordStore(PAID, true);
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The paid codes, separated by spaces. */
    String getPaidCodes() {
        StringBuffer codes = new StringBuffer();
        try {
            RecordStore rs = RecordStore.openRecordStore(PAID, true);
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                codes.append(new DataInputStream(new ByteArrayInputStream(records.nextRecord())).readInt()).append(' ');
            }
            records.destroy();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Trim drops the last space; an empty store gives an empty string.
        return codes.toString().trim();
    }
}
