package com.quadeno.jcore.compression;

/**
 * Compresses and restores byte arrays; implementations signal any failure by throwing rather than
 * by returning null or an empty array.
 */
public interface CompressionInteface {
	
	/**
	 * Compress data into byte array data
	 * @param data
	 * 			Data will be compress and encoding
	 * @return 
	 * 		Byte array after compressed
	 * @throws Exception
	 * 			Throw Exception if can't compress/encode data	
	 */
	public byte[] compress(byte[] data) throws Exception;
	
	/**
	 * Decompress byte array data to original byte array data
	 * @param data
	 * 			Data will be decompress and decoding
	 * @return
	 * 		Byte array after decompressed
	 * @throws Exception
	 * 			Throw Exception if can't decompress/decode data
	 */
	public byte[] decompress(byte[] data) throws Exception;
}
