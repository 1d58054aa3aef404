package com.hp.ci.mgmt.supportdump.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import appliance.SupportDumpEncryptor;

/**
 * Each dump is written by the appliance stand-in, then decrypted by the program in a new java
 * process, as a user runs it: its lists are static, so it serves one dump per run.
 */
public class DecryptionUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void versionedChunkedDumpDecryptsAndIsRestored() throws Exception {
		decryptsAndRestores(300000, "384", "4.10");
		// No chunk file is left beside the dump.
		assertEquals(new HashSet<String>(Arrays.asList("payload.tar.gz", "dump.sdmp", "dump.sdmp.CRYPT", "dump-DECRYPTED.tar.gz")),
				new HashSet<String>(Arrays.asList(folder.getRoot().list())));
	}

	@Test
	public void chunkedDumpBeforeVersionTailDecrypts() throws Exception {
		decryptsAndRestores(300000, "384");
	}

	@Test
	public void dumpOfExactlyTwoChunksDecryptsInOrder() throws Exception {
		decryptsAndRestores(2 * 83886080, "384", "4.10");
	}

	@Test
	public void singleFormatDumpDecryptsThroughTheFallback() throws Exception {
		decryptsAndRestores(300000, "256");
	}

	@Test
	public void plainFileIsNotEncryptedAndIsLeftAsItWas() throws Exception {
		File dump = folder.newFile("plain.sdmp");
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(dump))) {
			out.write(data);
		}
		byte[] written = Files.readAllBytes(dump.toPath());
		assertTrue(decrypt(dump).contains(dump.getPath() + " is not encrypted"));
		assertArrayEquals(written, Files.readAllBytes(dump.toPath()));
		// No decrypted file is created.
		assertArrayEquals(new String[] { "plain.sdmp" }, folder.getRoot().list());
	}

	/**
	 * The stand-in writes dump.sdmp from a payload of the given size in the given format (and
	 * version). The output of the decryption equals the payload, and the dump is back as it was
	 * written, less its version tail.
	 */
	private void decryptsAndRestores(int size, String... format) throws Exception {
		byte[] payload = new byte[size];
		new Random(size).nextBytes(payload);
		File payloadFile = new File(folder.getRoot(), "payload.tar.gz");
		Files.write(payloadFile.toPath(), payload);
		File dump = new File(folder.getRoot(), "dump.sdmp");
		List<String> args = new ArrayList<String>(Arrays.asList(payloadFile.getPath(), dump.getPath()));
		args.addAll(Arrays.asList(format));
		SupportDumpEncryptor.main(args.toArray(new String[0]));
		byte[] written = Files.readAllBytes(dump.toPath());
		decrypt(dump);
		assertArrayEquals(payload, Files.readAllBytes(new File(folder.getRoot(), "dump-DECRYPTED.tar.gz").toPath()));
		// Decryption drops the version tail from the dump, which here is the 4 ASCII bytes of
		// "4.10"; without a version nothing is dropped.
		assertArrayEquals(Arrays.copyOf(written, written.length - (format.length > 1 ? 4 : 0)), Files.readAllBytes(dump.toPath()));
	}

	private static String decrypt(File dump) throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), DecryptionUtil.class.getName(), dump.getPath()).redirectErrorStream(true).start();
		// The delimiter "\\A" makes the whole output one token; no output gives "".
		try (Scanner scanner = new Scanner(process.getInputStream()).useDelimiter("\\A")) {
			String output = scanner.hasNext() ? scanner.next() : "";
			// The program's output is the failure message, so a nonzero exit shows why.
			assertEquals(output, 0, process.waitFor());
			return output;
		}
	}
}
