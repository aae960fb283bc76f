/*
 * Checks the compression codec through round trips: ordinary text, and a highly repetitive input
 * whose decompression needs an explicit size or ratio. It also checks the inputs the codec
 * rejects, each with its set message.
 */
package com.quadeno.jcore.compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class FastLZImplementTest {
	private final FastLZImplement codec = new FastLZImplement();

	@Test
	public void compressesAndRestoresText() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			// The hex of i * 7919 + 31 differs on each line while the prefixes repeat, so the text
			// is partly but not wholly redundant.
			text.append("line ").append(i).append(": ").append(Integer.toHexString(i * 7919 + 31)).append('\n');
		}
		byte[] data = text.toString().getBytes("UTF-8");
		CompressionInteface compression = codec;
		byte[] packed = compression.compress(data);
		assertArrayEquals(data, compression.decompress(packed));
	}

	@Test
	public void dataThatExpandsMoreThanSixTimesNeedsALargerBuffer() throws Exception {
		byte[] data = new byte[1000];
		Arrays.fill(data, (byte) 'a');
		byte[] packed = codec.compress(data);
		assertFails(() -> codec.decompress(packed), "Error in decode data");
		// The ratio is the original size over the packed size, plus one, so it times packed.length
		// always exceeds 1000. For example, a 30-byte result gives 1000 / 30 + 1 = 34, and 34 * 30
		// = 1020.
		assertArrayEquals(data, codec.decompress(packed, 1000 / packed.length + 1));
		assertArrayEquals(data, codec.decompressWithSizeBuffer(packed, data.length));
	}

	@Test
	public void badInputThrows() {
		assertFails(() -> codec.compress(new byte[0]), "Error in encode data");
		assertFails(() -> codec.decompress("not compressed data".getBytes()), "Error in decode data");
	}

	private interface Call {
		Object run() throws Exception;
	}

	private static void assertFails(Call call, String message) {
		try {
			call.run();
			// fail throws an AssertionError, which is not an Exception, so it escapes the catch
			// below and fails the test.
			fail("expected: " + message);
		} catch (Exception ex) {
			assertEquals(message, ex.getMessage());
		}
	}
}
