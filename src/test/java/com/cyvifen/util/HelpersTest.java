/*
 * Checks standalone utilities: Zipper packing existing files into one zip stream,
 * CappedInputStream limiting how many bytes reach the reader, the debug stream wrappers passing
 * data through while producing hex dumps, and the V_BinHEX and Guid conversions. Each test builds
 * its input in memory or in a JUnit temporary folder, and readAll drains any stream for
 * comparison.
 */
package com.cyvifen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvifen.io.CappedInputStream;
import com.cyvifen.io.DebugInputStream;
import com.cyvifen.io.DebugOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The helpers a caller uses on its own.
 */
public class HelpersTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 7-byte buffer forces many short reads, so wrappers must handle partial chunks. The
		// 2000-byte file arrives as 285 full reads and a final read of 5.
		byte[] buf = new byte[7];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Test
	public void zipperCompressesTheFilesThatExist() throws Exception
	{
		File a = folder.newFile("a.txt");
		Files.write(a.toPath(), "first file".getBytes());
		File b = folder.newFile("b.txt");
		Files.write(b.toPath(), new byte[2000]);
		// The middle file does not exist. The zip must skip it without failing and keep the others
		// in order under their bare names.
		ZipInputStream zip = new ZipInputStream(new Zipper(new File[] { a, new File(folder.getRoot(), "missing"), b }).getCompressedInputStream());
		ZipEntry entry = zip.getNextEntry();
		assertEquals("a.txt", entry.getName());
		assertEquals("first file", new String(readAll(zip)));
		assertEquals("b.txt", zip.getNextEntry().getName());
		assertEquals(2000, readAll(zip).length);
		assertEquals(null, zip.getNextEntry());
	}

	@Test
	public void cappedStreamEndsAtItsCapCountingSkips() throws Exception
	{
		// Cap 6 over ten bytes: skipping 2 and reading 1 use 3 of the cap, so available reports 3
		// and only 345 remains before end of stream.
		CappedInputStream in = new CappedInputStream(new ByteArrayInputStream("0123456789".getBytes()), 6);
		assertEquals(2, in.skip(2));
		assertEquals('2', in.read());
		assertEquals(3, in.available());
		assertEquals("345", new String(readAll(in)));
		assertEquals(-1, in.read());

		in = new CappedInputStream(new BufferedInputStream(new ByteArrayInputStream("0123456789".getBytes())), 6);
		in.mark(10);
		assertEquals('0', in.read());
		in.reset();
		assertEquals("012345", new String(readAll(in)));
	}

	@Test
	public void debugStreamsPassTheBytesThroughAndDump() throws Exception
	{
		byte[] data = "<V_XML><CCNumber>4242424242424242</CCNumber></V_XML>".getBytes();
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		// isDebug is overridden to return true so that the dumping path runs.
		DebugOutputStream out = new DebugOutputStream(sink)
		{
			public boolean isDebug()
			{
				return true;
			}
		};
		for (byte b : data)
			out.write(b);
		out.flush();
		assertArrayEquals(data, sink.toByteArray());
		DebugInputStream in = new DebugInputStream(new ByteArrayInputStream(data))
		{
			public boolean isDebug()
			{
				return true;
			}
		};
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;)
			read.write(c);
		assertArrayEquals(data, read.toByteArray());
		// Hex comes out upper-case with one space between bytes and none trailing.
		assertEquals("3C 56 AB", in.hexify(new byte[] { 0x3C, 0x56, (byte)0xAB }));
		// A dump row has 16 columns. Two bytes leave 14 blank three-character hex slots, then a
		// space, the text <A padded with 14 spaces, and two line separators.
		assertEquals("3C 41 " + "   ".repeat(14) + " <A" + " ".repeat(14) + System.lineSeparator() + System.lineSeparator(),
			out.dump(new byte[] { 0x3C, 0x41 }));
	}

	@Test
	public void binHexAndGuidConversions() throws Exception
	{
		// Dashes are dropped, and the odd-length 123 is padded on the left to 0123.
		assertEquals("0123", V_BinHEX.hexToBinHEX("1-2-3", 2));
		assertEquals("01AB", V_BinHEX.byteArrayToBinHEX(new byte[] { 1, (byte)0xAB }));
		// Lower case and an odd digit count are accepted, so 1ab is read as 01 AB.
		assertArrayEquals(new byte[] { 1, (byte)0xAB }, V_BinHEX.binHEXToByteArray("1ab"));
		String hex = V_BinHEX.guidToBinHEX("{2BB98C0F-5AD4-4B8D-A041-9F425D2E3403}");
		assertEquals("2BB98C0F5AD44B8DA0419F425D2E3403", hex);
		// Converting back inserts the 8-4-4-4-12 dashes but no braces.
		assertEquals("2BB98C0F-5AD4-4B8D-A041-9F425D2E3403", V_BinHEX.BinHEXToGuid(hex));

		// Surrounding spaces, lower case and missing braces are accepted. toString gives upper
		// case in braces.
		Guid g = new Guid(" 2bb98c0f-5ad4-4b8d-a041-9f425d2e3403 ");
		assertEquals("{2BB98C0F-5AD4-4B8D-A041-9F425D2E3403}", g.toString());
		assertTrue(g.equals(new Guid("{2BB98C0F-5AD4-4B8D-A041-9F425D2E3403}")));
		// hashCode agrees with equals across input forms, so a set lookup finds the same GUID
		// written differently.
		assertTrue(new HashSet<Guid>(Arrays.asList(g)).contains(new Guid("2BB98C0F-5AD4-4B8D-A041-9F425D2E3403")));
		assertTrue(new Guid("").isNull());
		assertTrue(new Guid("00000000-0000-0000-0000-000000000000").isEmpty());
		// Thirty-two hex digits without dashes are not recognised as a GUID.
		assertFalse(Guid.isGuid("2BB98C0F5AD44B8DA0419F425D2E3403"));
		try
		{
			// G is not a hex digit, so construction fails with GuidException.
			new Guid("{2BB98C0F-5AD4-4B8D-A041-9F425D2E34G3}");
			fail("not hex");
		}
		catch (GuidException e)
		{
			assertEquals("Malformed guid", e.getMessage());
		}
	}
}
