/*
 * Order record that reads itself from a data stream and writes itself back in the same field
 * order, decoding each string on read and encoding it on write. The getters expose the stored
 * fields, and isExpired compares the stored expiry with the device clock.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.StringDecoder;
import unnamed.StringEncoder;

public final class OrderInfo {

    private String name;
    private String phone;
    private String address;
    private String item;
    private int status;
    private String orderId;
    private int price;
    private String extra;
    private long expireTime;
    private int count;
    private String remark;
    private String channel;

    /**
     * Wire order is name, phone, address, orderId, count, item, expireTime, remark, price,
     * channel, status, extra, which differs from the field declarations; write must follow exactly
     * this order or every later field is misread.
     */
    public OrderInfo(DataInputStream stream) throws IOException {
        name = StringDecoder.decode(stream.readUTF());
        phone = StringDecoder.decode(stream.readUTF());
        address = StringDecoder.decode(stream.readUTF());
        orderId = StringDecoder.decode(stream.readUTF());
        count = stream.readInt();
        item = StringDecoder.decode(stream.readUTF());
        expireTime = stream.readLong();
        remark = StringDecoder.decode(stream.readUTF());
        price = stream.readInt();
        channel = StringDecoder.decode(stream.readUTF());
        status = stream.readInt();
        extra = StringDecoder.decode(stream.readUTF());
    }

    public final void write(DataOutputStream stream) throws IOException {
        stream.writeUTF(StringEncoder.encode(name));
        stream.writeUTF(StringEncoder.encode(phone));
        stream.writeUTF(StringEncoder.encode(address));
        stream.writeUTF(StringEncoder.encode(orderId));
        stream.writeInt(count);
        stream.writeUTF(StringEncoder.encode(item));
        stream.writeLong(expireTime);
        stream.writeUTF(StringEncoder.encode(remark));
        stream.writeInt(price);
        stream.writeUTF(StringEncoder.encode(channel));
        stream.writeInt(status);
        stream.writeUTF(StringEncoder.encode(extra));
    }

    public final String getOrderId() {
        return orderId;
    }

    public final String getName() {
        return name;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getAddress() {
        return address;
    }

    public final String getItem() {
        return item;
    }

    public final String getChannel() {
        return channel;
    }

    public final int getPrice() {
        return price;
    }

    public final int getStatus() {
        return status;
    }

    public final int getCount() {
        return count;
    }

    public final String getExtra() {
        return extra;
    }

    /**
     * Compared with System.currentTimeMillis, so expireTime is read as epoch milliseconds; an
     * expiry of 1000 with the clock at 1001 gives true, while an expiry equal to the clock still
     * counts as not expired.
     */
    public final boolean isExpired() {
        // Debug print; the clock is read again for the comparison, so the printed time can differ
        // slightly from the one used.
        System.out.println(expireTime + "<" + System.currentTimeMillis() + "?");
        return expireTime < System.currentTimeMillis();
    }
}
