/*
 * Holds a user's login name, password and server key, and saves or restores them as one binary
 * record through Data streams, with each string passed through StringEncoder on write and
 * StringDecoder on read.
 */
package app.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.StringDecoder;
import unnamed.StringEncoder;

public final class Account
{
  private String userName;
  private String password;
  private int serverIndex;

  /**
   * Stores the card number in the password field and sets the default server key of 1; userName is
   * left null.
   */
  public Account(String cardNumber, int cardPass)
  {
    this.password = cardNumber;
    this.serverIndex = 1;
  }

  public Account(String userName, String password)
  {
    this.userName = userName;
    this.password = password;
    this.serverIndex = 1;
  }

  /**
   * Reads the fields in the exact order writeTo writes them (user name, password, then the server
   * int), so a change to one side needs the same change to the other.
   */
  public Account(DataInputStream in)
    throws IOException
  {
    this.userName = StringDecoder.decode(in.readUTF());
    this.password = StringDecoder.decode(in.readUTF());
    this.serverIndex = in.readInt();
  }

  public final void writeTo(DataOutputStream out)
    throws IOException
  {
    out.writeUTF(StringEncoder.encode(this.userName));
    out.writeUTF(StringEncoder.encode(this.password));
    out.writeInt(this.serverIndex);
  }

  public final String getUserName() {
    return this.userName;
  }

  public final String getPassword() {
    return this.password;
  }

  public final int getServerKey() {
    return this.serverIndex;
  }
}
