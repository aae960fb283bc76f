package org.jfastlz;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stand-in for JFastLZ, which no registry here serves: the same calls, handed on to the JDK's raw
 * deflate (no zlib header). Each returns the number of bytes written to out, or 0 when the input
 * is empty, the result does not fit in outLength bytes, or the data is not compressed data.
 */
public class JFastLZ {
	public int fastlzCompress(byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength) {
		if (inLength <= 0) {
			return 0;
		}
		// Deflate output, not FastLZ blocks: data from the real JFastLZ does not decode here.
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		try {
			deflater.setInput(in, inOffset, inLength);
			deflater.finish();
			int written = deflater.deflate(out, outOffset, outLength);
			// a result that fills out exactly ends only on one more call, which must write nothing
			if (!deflater.finished() && deflater.deflate(new byte[1]) > 0) {
				return 0;
			}
			return deflater.finished() ? written : 0;
		} finally {
			deflater.end();
		}
	}

	public int fastlzDecompress(byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength) {
		if (inLength <= 0) {
			return 0;
		}
		Inflater inflater = new Inflater(true);
		try {
			inflater.setInput(in, inOffset, inLength);
			int written = inflater.inflate(out, outOffset, outLength);
			if (!inflater.finished() && inflater.inflate(new byte[1]) > 0) {
				return 0;
			}
			return inflater.finished() ? written : 0;
		} catch (DataFormatException ex) {
			return 0;
		} finally {
			inflater.end();
		}
	}
}
