package com.quadeno.jcore.compression;

import org.apache.commons.lang.ArrayUtils;
import org.jfastlz.JFastLZ;

/**
 * FastLZ codec that allocates a fixed-size output buffer per call and trims the result to the byte
 * count the library reports.
 */
public class FastLZImplement implements CompressionInteface {
	// / <summary>
	// / Compress byte array to byte array using FastLZ implementation
	// / </summary>
	// / <param name="data">Data will be compress and encode after return</param>
	// / <returns>byte array after compress and encode</returns>
	// / <exception cref="System.Exception">Throw Exception if can't compress</exception>
	public byte[] compress(byte[] data) throws Exception {
		JFastLZ jflz = new JFastLZ();
		// Output buffer is three times the input, so a 100-byte input gets 300 bytes of room; an
		// empty input gives a zero-length buffer and ends in the exception below.
		byte[] packed = new byte[data.length * 3];
		int packedSize = jflz.fastlzCompress(data, 0, data.length, packed, 0, packed.length);
		// / <remarks>
		// / result of compress must be > 0. Otherwise, compress fail.
		// / </remarks>
		if (packedSize > 0) {
			// Copy only the bytes actually written, so callers never see the unused tail of the
			// buffer.
			return ArrayUtils.subarray(packed, 0, packedSize);
		}

		throw new Exception("Error in encode data");
	}

	// / <summary>
	// / Decompress and deode byte array data to byte array data using FastLZ implementation
	// / </summary>
	// / <param name="data">data will de decompress and decoding after return</param>
	// / <returns>original data after decompress and decoding</returns>
	// / <exception cref="System.Exception">Throw Exception if can't decompress</exception>
	public byte[] decompress(byte[] data) throws Exception {
		JFastLZ jflz = new JFastLZ();
		// Assumes the data expands at most six times: 50 compressed bytes get 300 bytes of room,
		// and larger output cannot fit.
		byte[] unpacked = new byte[data.length * 6];// cái này sẽ thay đổi giá trị theo kích thước file nén
		int unpackedSize = jflz.fastlzDecompress(data, 0, data.length, unpacked, 0, unpacked.length);

		// / <remarks>
		// / result of decompress must be > 0. Otherwise, decompress fail.
		// / </remarks>
		if (unpackedSize > 0) {
			return ArrayUtils.subarray(unpacked, 0, unpackedSize);
		}
		throw new Exception("Error in decode data");
	}

	/**
	 * Same as decompress, but the caller picks the expansion factor; a factor of 10 on 50 bytes
	 * gives 500 bytes of room.
	 */
	public byte[] decompress(byte[] data, int fator_buffer) throws Exception {
		JFastLZ jflz = new JFastLZ();
		byte[] unpacked = new byte[data.length * fator_buffer];
		int unpackedSize = jflz.fastlzDecompress(data, 0, data.length, unpacked, 0, unpacked.length);

		// / <remarks>
		// / result of decompress must be > 0. Otherwise, decompress fail.
		// / </remarks>
		if (unpackedSize > 0) {
			return ArrayUtils.subarray(unpacked, 0, unpackedSize);
		}
		throw new Exception("Error in decode data");
	}

	/**
	 * Caller gives the exact output capacity, for when the original size is known and no ratio
	 * guess is wanted.
	 */
	public byte[] decompressWithSizeBuffer(byte[] data, int sizeBuffer) throws Exception {
		JFastLZ jflz = new JFastLZ();
		byte[] unpacked = new byte[sizeBuffer];
		int unpackedSize = jflz.fastlzDecompress(data, 0, data.length, unpacked, 0, unpacked.length);

		// / <remarks>
		// / result of decompress must be > 0. Otherwise, decompress fail.
		// / </remarks>
		if (unpackedSize > 0) {
			return ArrayUtils.subarray(unpacked, 0, unpackedSize);
		}
		throw new Exception("Error in decode data");
	}
}
