/*
 * Growable in-memory byte buffer with a read/write cursor, used to build and parse messages and to
 * load or save them as files. data is the backing array, size counts the valid bytes, and position
 * is the cursor shared by Read, Write and posBytes. Write extends size and grows data in steps of
 * MemoryDelta bytes. Read returns at most the bytes between position and size. position is public,
 * and MsgBase steps it back directly.
 */
package gxt.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MsgStream
{
    /**
     * Minimum capacity and growth step; Realloc rounds each new capacity up to a multiple of it.
     */
    private static int MemoryDelta = 512;
    private byte[] data;
    private int size;
    public int position;

    public MsgStream()
    {
        this.Clear();
    }

    public MsgStream(int capacity) {
        size = 0;
        position = 0;
        // Sets capacity only: size stays 0, so nothing is readable until it is written.
        data = capacity < MemoryDelta ? new byte[MemoryDelta] : new byte[capacity];
    }

    public MsgStream(byte[] bs)
    {
        if (bs == null)
        {
            this.Clear();
            return;
        }
        int btOutcomeLen = bs.length;
        size = btOutcomeLen;
        position = 0;
        // Copies the array, so later changes to bs do not affect the stream; position 0 makes the
        // copied bytes readable at once.
        data = btOutcomeLen < MemoryDelta ? new byte[MemoryDelta] : new byte[btOutcomeLen];
        System.arraycopy(bs, 0, data, 0, btOutcomeLen);
    }

    public void Clear()
    {
        size = 0;
        position = 0;
        data = new byte[MemoryDelta];
    }

    public void LoadFromFile(String fname) throws IOException
    {
        FileInputStream fs = new FileInputStream(fname);
        ByteArrayOutputStream outstr = new ByteArrayOutputStream(1024);
        byte[] tmp = new byte[1024];
        int count = 0;
        while (true)
        {
            count = fs.read(tmp);
            if (count == -1) break;
            outstr.write(tmp, 0, count);
        }
        fs.close();
        data = outstr.toByteArray();
        size = data.length;
        // position is left at the end, so callers must reset it to 0 before reading the loaded
        // bytes, and writes append after them.
        position = data.length;
    }

    // 从当前位置读取 count 个字节，剩余不足时读取全部剩余字节，无数据时返回 null
    public byte[] Read(int count)
    {
        if ((position < 0) || (count < 0)) return null;
        byte[] outcome = null;
        // Only bytes below size are readable. A request past the end is shortened, and when
        // nothing is left the result is null, even for a count of 0.
        int c = size - position;
        if (c > 0)
        {
            if (c <= count) count = c;
            outcome = new byte[count];
            System.arraycopy(data, position, outcome, 0, count);
            position += count;
        }
        return outcome;
    }

    protected void Realloc(int newSize)
    {
        int l = newSize;
        if ((l > 0) && (l != data.length))
        {
            // Rounds up to the next multiple of MemoryDelta: 600 becomes 600 + 511 = 1111, minus
            // 1111 % 512 = 87, giving 1024.
            l += MemoryDelta - 1;
            l -= (l % MemoryDelta);
        }
        if (l != data.length)
        {
            if (l == 0) Clear();
            else if (size == 0)
            {
                // With no valid bytes, the old contents need not be copied.
                data = new byte[l];
            }
            else
            {
                byte[] btnew = new byte[l];
                // Write reaches here only with a larger size, so the whole old array fits in
                // btnew.
                System.arraycopy(data, 0, btnew, 0, data.length);
                data = btnew;
            }
        }
    }

    public void SaveToFile(String fname) throws IOException
    {
        MsgCommon.DeleteDir(fname);
        MsgCommon.CreateDir(MsgCommon.ExtractDir(fname));
        FileOutputStream fso = new FileOutputStream(fname, false);
        try
        {

            // Writes the valid bytes 0 to size, whatever the current position.
            fso.write(data, 0, size);
        }
        finally
        {
            try
            {
                fso.close();
            }
            catch (IOException e)
            {
                Log.e("Error", e.getMessage());
            }
        }
    }

    public void SaveToFile(String fname, int offs) throws IOException
    {
        // A negative offset is treated as 0, and an offset at or past size writes no file at all.
        if (offs < 0) offs = 0;
        if (offs >= size) return;
        MsgCommon.DeleteDir(fname);
        MsgCommon.CreateDir(MsgCommon.ExtractDir(fname));
        FileOutputStream fso = new FileOutputStream(fname, false);
        try
        {

            fso.write(data, offs, size - offs);
        }
        finally
        {
            try
            {
                fso.close();
            }
            catch (IOException e)
            {
                Log.e("Error", e.getMessage());
            }
        }
    }

    protected void SetCapacity(int newSize)
    {
        Realloc(newSize);
        size = newSize;
    }

    public int Write(byte[] Buffer, int count)
    {
        int result = 0;
        if ((position < 0) || (count < 0)) return 0;
        int pos = position + count;
        if (pos > 0)
        {
            if (pos > size)
            {
                // Grows once pos reaches data.length. With a 512-byte array, position 500 and
                // count 20, pos is 520, so SetCapacity(520) rounds the array to 1024 and sets size
                // to 520.
                if (pos > data.length - 1)
                {
                    SetCapacity(pos);
                }
                size = pos;
            }
            // When count exceeds the buffer, the buffer is copied and the rest of count is filled
            // with zeros, which gives fixed-width fields their padding. A smaller count copies
            // only the first count bytes.
            if (count > Buffer.length)
            {
                byte[] btinfill;
                if (Buffer.length == 0)
                    btinfill = new byte[count];
                else
                {
                    System.arraycopy(Buffer, 0, data, position, Buffer.length);
                    btinfill = new byte[count - Buffer.length];
                }
                int i = 0;
                while (i < btinfill.length)
                {
                    btinfill[i] = 0;
                    i++;
                }
                System.arraycopy(btinfill, 0, data, position + Buffer.length, btinfill.length);
            }
            else System.arraycopy(Buffer, 0, data, position, count);
            // The cursor ends after the written span, so successive writes append in order.
            position = pos;
            result = count;
        }
        return result;
    }

    public byte[] getBytes()
    {
        // Returns a copy of the valid bytes, or null when the stream is empty.
        byte[] bt = null;
        if (size > 0)
        {
            bt = new byte[size];
            System.arraycopy(data, 0, bt, 0, size);
        }
        return bt;
    }

    public String getData()
    {
        byte[] bt = getBytes();
        return bt == null ? "" : new String(bt);
    }

    public int getSize()
    {
        return size;
    }

    /**
     * Searches forward from position, not from 0. Returns an absolute index into data, or -1 when
     * the pattern is absent, null or empty.
     */
    public int posBytes(byte[] btlocation)
    {
        if (btlocation == null) return -1;
        int btlocationLen = btlocation.length;
        if (btlocationLen <= 0) return -1;
        int i = position;
        while (i <= size - btlocationLen)
        {
            if (data[i] == btlocation[0])
            {
                //找到首字节
                int m = 1;
                while (m < btlocationLen)
                {
                    if (data[i + m] != btlocation[m]) break;
                    m++;
                }
                if (m >= btlocationLen) return i;
            }
            i++;
        }
        return -1;
    }

    public void setBytes(byte[] value)
    {
        Clear();
        if (value != null)
        {
            // Adopts the array itself without copying, so later changes to value show through the
            // stream; position is 0 after Clear.
            data = value;
            size = data.length;
        }
    }

    public void setData(String value)
    {
        // Encodes with the platform default charset, the same one getData decodes with.
        setBytes(value.getBytes());
    }
}
