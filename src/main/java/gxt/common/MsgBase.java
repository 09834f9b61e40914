/*
 * Base class for messages that serialize their fields into a MsgStream. A subclass implements Save
 * with the Write helpers and Load with the matching Read helpers, called in the same order.
 * Numbers are stored little-endian, least significant byte first, and read back by shifting each
 * byte into place. Strings have four layouts: a 16-bit length with default-charset bytes, a
 * fixed-width GB2312 field, a 16-bit length with GB2312 bytes, and an extended form with a marker
 * byte and a 32-bit length. The MsgStream-based Read helpers throw IOException when the stream has
 * no bytes left to return, and the text writers swallow any exception.
 */
package gxt.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class MsgBase
{
    public MsgBase()
    {
    }

    /**
     * Example: 0x1234 is written as 0x34 then 0x12.
     */
    protected void WriteWord(MsgStream MsgStr, short avData)
    {
        byte[] buf = new byte[2];
        buf[0] = (byte) (avData);
        short cx = (short) (avData >> 8);
        buf[1] = (byte) (cx);
        MsgStr.Write(buf, 2);
    }

    public short ReadWord(MsgStream MsgStr) throws IOException
    {
        byte[] tmp = MsgStr.Read(2);
        if (tmp == null) throw new IOException();
        // Each byte is masked with 0xFF before shifting so a negative byte does not sign-extend.
        // The cast back to short makes values of 0x8000 and above negative, so bytes FF FF read as
        // -1.
        return (short) ((((tmp[0])&0xFF)) + (((tmp[1])&0xFF)<<8));
    }

    public short ReadWord(InputStream is) throws IOException
    {
        byte[] tmp = new byte[2];
        // readFully blocks until both bytes arrive and throws EOFException if the stream ends
        // first.
        new DataInputStream(is).readFully(tmp);
        return (short) ((((tmp[0])&0xFF)) + (((tmp[1])&0xFF)<<8));
    }

    public final void WriteShort(MsgStream MsgStr, short avData)
    {
        WriteWord(MsgStr, avData);
    }

    public final short ReadShort(MsgStream MsgStr) throws IOException
    {
        return ReadWord(MsgStr);
    }

    public void WriteInt(MsgStream MsgStr, int avData)
    {
        int iCount = 0;
        byte[] buf = new byte[4];
        while (iCount < 4)
        {
            // Byte i holds bits 8i to 8i+7, so 0x01020304 is written as 04 03 02 01.
            buf[iCount] = (byte) ((avData >> (iCount * 8)) & 0x00FF);
            iCount++;
        }
        MsgStr.Write(buf, 4);
    }

    public int ReadInt(MsgStream MsgStr) throws IOException
    {
        int iCount = 0;
        byte[] tmp = MsgStr.Read(4);
        if (tmp == null) throw new IOException();
        int iOutcome = 0;
        // Loops over the bytes actually returned, so when fewer than four remain the value is
        // built from those alone.
        while (iCount < tmp.length)
        {
            iOutcome += ((tmp[iCount])&0xFF) << (iCount * 8);
            iCount++;
        }
        return iOutcome;
    }

    public int ReadInt(InputStream is) throws IOException
    {
        int iCount = 0;
        byte[] tmp = new byte[4];
        is.read(tmp);
        int iOutcome = 0;
        while (iCount < tmp.length)
        {
            iOutcome += ((tmp[iCount])&0xFF) << (iCount * 8);
            iCount++;
        }
        return iOutcome;
    }

    protected void WriteLong(MsgStream MsgStr, long avData)
    {
        int iCount = 0;
        byte[] buf = new byte[8];
        while (iCount < 8)
        {
            buf[iCount] = (byte) ((avData >> (iCount * 8)) & 0xFF);
            iCount++;
        }
        MsgStr.Write(buf, 8);
    }

    protected long ReadLong(MsgStream MsgStr) throws IOException
    {
        int iCount = 0;
        byte[] tmp = MsgStr.Read(8);
        if (tmp == null) throw new IOException();
        long iOutcome = 0;
        while (iCount < tmp.length)
        {
            // The cast to long before shifting is needed: an int shift takes its distance modulo
            // 32, so bytes 4 to 7 would land on the low bits.
            iOutcome += ((long)((tmp[iCount])&0xFF)) << (iCount * 8);
            iCount++;
        }
        return iOutcome;
    }

    protected void WriteByte(MsgStream MsgStr, byte avData)
    {
        byte[] buf = new byte[1];
        buf[0] = avData;
        MsgStr.Write(buf, 1);

    }

    protected byte ReadByte(MsgStream MsgStr) throws IOException
    {
        byte[] tmp = MsgStr.Read(1);
        if (tmp == null) throw new IOException();
        return tmp[0];
    }

    protected void WriteChar(MsgStream MsgStr, char avData)
    {
        // Only the low eight bits of the char are kept, so a character above U+00FF loses its high
        // byte.
        WriteByte(MsgStr, (byte) avData);
    }

    protected char ReadChar(MsgStream MsgStr) throws IOException
    {
        // The byte is sign-extended before it becomes a char, so 0x80 reads back as U+FF80, not
        // U+0080.
        return (char) ReadByte(MsgStr);
    }

    protected void WriteBoolean(MsgStream MsgStr, boolean avData)
    {
        // One byte, 1 for true and 0 for false; ReadBoolean treats any nonzero byte as true.
        if (avData) WriteByte(MsgStr, (byte) 1);
        else WriteByte(MsgStr, (byte) 0);
    }

    protected boolean ReadBoolean(MsgStream MsgStr) throws IOException
    {
        byte b = ReadByte(MsgStr);
        return b != 0;
    }

    protected boolean ReadBoolean(InputStream is) throws IOException
    {
        byte[] tmp = new byte[1];
        is.read(tmp);
        return tmp[0] != 0;
    }

    protected void WriteFloat(MsgStream MsgStr, float avData)
    {
        int iCount = 0;
        byte[] buf = new byte[4];
        // The IEEE bit pattern is written as a little-endian int, which ReadFloat reverses through
        // ReadInt.
        int l = Float.floatToIntBits(avData);
        while (iCount < 4)
        {
            buf[iCount] = (byte) ((l >> (iCount * 8)) & 0xFF);
            iCount++;
        }
        MsgStr.Write(buf, 4);
    }

    protected float ReadFloat(MsgStream MsgStr) throws IOException
    {
        return Float.intBitsToFloat(ReadInt(MsgStr));
    }

    protected void WriteDouble(MsgStream MsgStr, double avData)
    {
        int iCount = 0;
        byte[] buf = new byte[8];
        long l = Double.doubleToLongBits(avData);
        while (iCount < 8)
        {
            buf[iCount] = (byte) ((l >> (iCount * 8)) & 0xFF);
            iCount++;
        }
        MsgStr.Write(buf, 8);
    }

    protected double ReadDouble(MsgStream MsgStr) throws IOException
    {
        return Double.longBitsToDouble(ReadLong(MsgStr));
    }

    protected double ReadDouble2(MsgStream MsgStr) throws IOException
    {
        return Double.longBitsToDouble(ReadLong(MsgStr));
    }

    protected void WriteString(MsgStream MsgStr, String avData)
    {
        // Null is written as a zero length, so it reads back as "" rather than null. The bytes use
        // the platform default charset, and the length is cut to 16 bits.
        if (avData == null) WriteWord(MsgStr, (short) 0);
        else
        {
            byte[] tmp = avData.getBytes();
            int l = tmp.length;
            WriteWord(MsgStr, (short) l);
            MsgStr.Write(tmp, l);
        }
    }

    protected String ReadString(MsgStream MsgStr) throws IOException
    {
        // A length that reads as negative (0x8000 and above) makes Read return null, and so does
        // an empty string at the very end of the stream; both become an IOException.
        byte[] tmp = MsgStr.Read(ReadWord(MsgStr));
        if (tmp == null) throw new IOException();
        else
            return tmp.length == 0 ? "" : new String(tmp);
    }

    protected void WriteStr(MsgStream MsgStr, String Str, int slen)
    {
        try
        {
            // The field always occupies slen bytes. MsgStream.Write zero-pads a shorter array and
            // copies only the first slen bytes of a longer one, so "AB" with slen 5 becomes 41 42
            // 00 00 00.
            if ((Str == null) || (Str.length() == 0))
            {
                byte[] tmp = new byte[0];
                MsgStr.Write(tmp, slen);
            }
            else
            {
                // Round-tripping through ISO-8859-1 maps each byte to one char and back, so tmp
                // holds exactly the GB2312 bytes.
                String s = new String(Str.getBytes("GB2312"), "ISO-8859-1");
                byte[] tmp = s.getBytes("ISO-8859-1");
                MsgStr.Write(tmp, slen);
            }
        }
        catch (Exception e)
        {

        }

    }

    protected String ReadStr(MsgStream MsgStr, int sLen) throws IOException
    {
        if (sLen <= 0)
            throw new IOException();
        byte[] tmp = MsgStr.Read(sLen);
        if (tmp == null)
            throw new IOException();
        // The whole field is decoded, so zero padding written by WriteStr remains in the result as
        // U+0000 characters.
        return new String(tmp, "GB2312");
    }

    protected void WriteText(MsgStream MsgStr, String avData)
    {
        try
        {
            if (avData == null)
            {
                WriteWord(MsgStr, (short) 0);
            }
            else
            {
                String s = new String(avData.getBytes("GB2312"), "ISO-8859-1");
                byte[] tmp = s.getBytes("ISO-8859-1");
                // The length prefix counts encoded GB2312 bytes, not characters.
                WriteWord(MsgStr, (short) tmp.length);
                if (tmp.length > 0) MsgStr.Write(tmp, tmp.length);
            }
        }
        catch (Exception e)
        {

        }
    }

    protected String ReadText(MsgStream MsgStr) throws IOException
    {
        String rt;
        int slen = ReadWord(MsgStr);
        // A null string and an empty string are both written with length 0, and both read back as
        // null.
        if (slen < 1) rt = null;
        else
        {
            byte[] tmp = MsgStr.Read(slen);
            if (tmp == null) throw new IOException();
            else
                rt = new String(tmp, "GB2312");
        }
        return rt;
    }

    protected void WriteTextEx(MsgStream MsgStr, String avData)
    {
        try
        {

            // The leading 1 marks the extended layout with a 32-bit length, which ReadTextEx tests
            // for.
            byte rhead = (byte) 1;
            WriteByte(MsgStr, rhead);
            if (avData == null)
            {
                WriteInt(MsgStr, 0);
            }
            else
            {
                // Encoding to ISO-8859-1 gives one byte per character and replaces characters
                // outside that set.
                String s = new String(avData.getBytes("ISO-8859-1"), "ISO-8859-1");
                byte[] tmp = s.getBytes("ISO-8859-1");
                WriteInt(MsgStr, tmp.length);
                if (tmp.length > 0) MsgStr.Write(tmp, tmp.length);
            }
        }
        catch (Exception e)
        {

        }
    }

    protected String ReadTextEx(MsgStream MsgStr) throws IOException
    {
        int slen;
        String rt;
        byte rhead = ReadByte(MsgStr);
        // Without the marker, the byte just read is part of a 16-bit length, so position steps
        // back one byte and the length is read again as in ReadText.
        if (rhead == ((byte) 1)) slen = ReadInt(MsgStr);
        else
        {
            MsgStr.position--;
            slen = ReadWord(MsgStr);
        }
        if (slen < 1) rt = null;
        else
        {
            byte[] tmp = MsgStr.Read(slen);
            if (tmp == null) throw new IOException();
            else
                rt = new String(tmp, "GB2312");
        }
        return rt;
    }

    /**
     * Must consume fields in exactly the order and layout that Save writes them, since nothing in
     * the stream tags the fields.
     */
    public abstract void Load(MsgStream MsgStr) throws IOException;

    public abstract void Save(MsgStream MsgStr);

}
