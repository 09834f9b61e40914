/*
 * Parses and writes a server reply with a marker word, result code, compression flag and
 * length-prefixed body. The raw body is kept and also decoded as GB2312 text. OK marks a
 * successful Load.
 */
package GalviZa;

import gxt.common.MsgBase;
import gxt.common.MsgCommon;
import gxt.common.MsgResponseCode;
import gxt.common.MsgStream;

public class MsgResponse extends MsgBase {

	public boolean Zlib = false;

	public boolean OK = false;
	public MsgResponseCode ResultCode = MsgResponseCode.rq_Done;
	public String ResultContent = "";
	/**
	 * Always holds the uncompressed body. Save compresses it again when Zlib is set.
	 */
	private byte[] ResultBytes = null;

	public void CopyResultContentToClipbrd() {
	}

	public void Load(MsgStream stream) {
		try {
			if (ReadWord(stream) == 0x5688) {
				ResultCode = MsgResponseCode.getInstance(ReadInt(stream));
				Zlib = ReadBoolean(stream);
				int n = ReadInt(stream);
				// A zero or negative length gives empty content and no bytes.
				if (n > 0) {
					if (Zlib)
						ResultBytes = MsgCommon.DeCompress(stream.Read(n));
					else
						ResultBytes = stream.Read(n);
					if (ResultBytes != null) {
						ResultContent = new String(ResultBytes, "GB2312");
					}else {
						ResultContent = "";
					}
				}
				else {
					ResultContent = "";
					ResultBytes = null;
				}
				OK = true;
			}
		} catch (Exception e) {
		}
	}

	public void Save(MsgStream stream) {
		WriteWord(stream, (short) 0x5688);
		WriteInt(stream, ResultCode.getIndex());
		WriteBoolean(stream, Zlib);
		if (ResultBytes == null) {
			// an empty body (Load leaves it null) is saved as length 0
			WriteInt(stream, 0);
		} else if (Zlib) {
			byte[] zlib = MsgCommon.Compress(ResultBytes);
			WriteInt(stream, zlib.length);
			stream.Write(zlib, zlib.length);
		} else {
			WriteInt(stream, ResultBytes.length);
			stream.Write(ResultBytes, ResultBytes.length);
		}
	}

	public byte[] getResultBytes() {
		return ResultBytes;
	}

	/**
	 * Changes only ResultCode and ResultContent. Save writes ResultBytes, so sError does not
	 * appear in the saved body.
	 */
	public void setError(String sError) {
		ResultCode = MsgResponseCode.rq_Error;
		ResultContent = sError;
	}
}
