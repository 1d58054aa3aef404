/*
 * Decrypts a support dump whose trailing bytes hold an IV and an RSA-encrypted AES key. The main
 * path reads and strips a 4-byte version tag, splits the file into chunk files from the end, and
 * decrypts each chunk with AES/CTR using the IV and key taken from that chunk's own tail. It then
 * merges the decrypted chunks into one "-DECRYPTED.tar.gz" and rebuilds the original dump from the
 * chunks. If a GeneralSecurityException occurs, the dump is rebuilt and the whole file is retried
 * with "AES"/"RSA" and a 256-byte key tail. All state is static: the constructor must run first to
 * set the ciphers, and the path lists fix the merge order.
 */
package com.hp.ci.mgmt.supportdump.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances carry no state; constructing one only replaces the shared static ciphers used by the
 * later static calls.
 */
public class DecryptionUtil {
	private static Cipher pkCipher = null;
	private static Cipher aesCipher = null;
	/**
	 * Overwritten by each loadSymmetricKey call with the IV of the chunk about to be decrypted, so
	 * chunks must be decrypted one at a time.
	 */
	private static byte[] IV_BYTES = new byte[16];
	private static String symmetric384Algorithm = "AES/CTR/NoPadding";
	private static String asymmetric384Algorithm = "RSA/ECB/PKCS1Padding";
	private static String PRIVATE256KEY = "private256.key";
	private static String PRIVATE384KEY = "private384.key";
	private static String AES = "AES";
	private static String RSA = "RSA";
	private static String JCESECURITY = "javax.crypto.JceSecurity";
	private static String ISRESTRICTED = "isRestricted";
	/**
	 * Byte size of each partition; chunk boundaries fall at multiples of it, counted from the
	 * start of the dump.
	 */
	private static int maxSinglePartChunkSize = 83886480;
	/**
	 * Each list is filled last-chunk-first and reversed in main before merging so the output
	 * follows file order.
	 */
	private static ArrayList<String> decryptedchunks_file_list = new ArrayList<String>();
	private static ArrayList<String> crypt_file_list = new ArrayList<String>();
	private static ArrayList<String> files = new ArrayList<String>();
	private static String dump_path = null;
	/**
	 * Stays 0.0 unless the version tag parses to 4.1 or more; this choice decides between unwrap
	 * and plain decryption of the key.
	 */
	private static float applianceVersion= 0.0f;
	
	/**
	 * Failures of the reflective JCE policy change are only reported, so construction continues;
	 * Cipher.getInstance failures propagate as GeneralSecurityException.
	 */
	public DecryptionUtil(String symmetricAlogorithm, String asymmetricAlogorithm) throws GeneralSecurityException {
		Field field = null;
		try {
			field = Class.forName(JCESECURITY).getDeclaredField(ISRESTRICTED);
			field.setAccessible(true);
			field.set(null, false);
		} catch (Exception ex) {
			System.out.println("Looks like you have java 8 installed. Please install JCE policy from here:");
			System.out.println("http://www.oracle.com/technetwork/java/javase/downloads/jce8-download-2133166.html");
		}

		aesCipher = Cipher.getInstance(symmetricAlogorithm);
		pkCipher = Cipher.getInstance(asymmetricAlogorithm);
	}

	/**
	 * args[0] is the dump path; any GeneralSecurityException from the 384 path drops into the
	 * 256-byte fallback below.
	 */
	public static void main(String[] args) {
		try {
			new DecryptionUtil(symmetric384Algorithm, asymmetric384Algorithm);
			File dump = new File(args[0]);
			// Must precede partitionFile, since it removes the version tag from the end of the
			// file before the last chunk is cut off.
			readApplianceVersionAndSetlength(dump);
			dump_path = dump.getAbsolutePath();
			files = partitionFile(args[0]);
			for (String temp : files) {
				loadSymmetricKey(new File(temp), PRIVATE384KEY, 384);
			}
			Collections.reverse(decryptedchunks_file_list);
			File decryptfile = new File(args[0]);
			// Example: /data/dump.sdmp gives /data/dump-DECRYPTED.tar.gz, because the name is cut
			// at its first dot.
			String path = decryptfile.getAbsolutePath().substring(0, decryptfile.getAbsolutePath().lastIndexOf(File.separator)) + File.separator
					+ decryptfile.getName().substring(0, decryptfile.getName().indexOf(".")) + "-DECRYPTED" + ".tar.gz";
			mergeFiles(path, decryptedchunks_file_list);
			Collections.reverse(crypt_file_list);
			mergeFiles(dump_path + ".CRYPT", crypt_file_list);
			// partitionFile truncated the dump to zero, so reversing and merging the chunk files
			// rebuilds it; mergeFiles deletes each chunk afterwards.
			Collections.reverse(files);
			mergeFiles(dump_path, files);
		} catch (GeneralSecurityException e) {
			// Restores the dump and removes per-chunk .CRYPT copies before retrying the whole file
			// with the 256-byte key layout.
			try {
				Collections.reverse(files);
				mergeFiles(dump_path, files);
				for (String temp : crypt_file_list) {
					File fl = new File(temp);
					if (fl.exists()) {
						fl.delete();
					}
				}
				System.out.println("Decryption started, please wait...");
				// Replaces the static ciphers with the provider defaults for "AES" and "RSA"; the
				// AES cipher then runs without an IV.
				new DecryptionUtil(AES, RSA);
				loadSymmetricKey(new File(args[0]), PRIVATE256KEY, 256);
			} catch (GeneralSecurityException e1) {
				for (String temp : crypt_file_list) {
					File fl = new File(temp);
					if (fl.exists()) {
						fl.delete();
					}

				}
				// Only reached when the fallback also fails, so the file is reported as
				// unencrypted, quoting the first error's message.
				File flcrypt = new File(args[0] + ".CRYPT");
				if (flcrypt.exists()) {
					flcrypt.delete();
				}
				System.out.println(args[0] + " is not encrypted. open the sdmp file directly\n" + e.getLocalizedMessage());
			} catch (IOException e1) {
				System.out.println("Encountered an error during decryption, please try again\n" + e1.getLocalizedMessage());
			}
		} catch (IOException e) {
			System.out.println("Encountered an error during decryption, please try again\n" + e.getLocalizedMessage());
		}
	}

	/**
	 * Reading IV and key first moves the stream to the final 4 bytes, which are parsed as text,
	 * e.g. "4.10" gives 4.1. A parse failure is caught and leaves tempVersion at 0.
	 */
	private static void readApplianceVersionAndSetlength(File encryptedFile) {
		byte[] aesKey = new byte[384];
		byte[] version = new byte[4];
		float tempVersion=0;
		try {
			try (FileInputStream is = new FileInputStream(encryptedFile)) {
				System.out.println("key length is ---384----");
				// Skipping the file length minus 404 lands on the IV.
				is.skip(encryptedFile.length() - aesKey.length - IV_BYTES.length - version.length);
				is.read(IV_BYTES);
				is.read(aesKey);
				is.read(version);
				tempVersion=Float.parseFloat(new String(version));
				System.out.println("Version appended in file : "+tempVersion); 
			}
		} catch (Exception e) {
			System.out.println("Version read done");
			System.out.println(e.getLocalizedMessage());
		}
		if(tempVersion>=4.1f){
			applianceVersion=tempVersion;
			System.out.println("Read file to set length");
			RandomAccessFile raf;
			try {
				raf = new RandomAccessFile(encryptedFile,"rw");
				try {
					System.out.println("Setting length back to normal");
					// Cuts exactly the 4 version bytes so the file ends with the 400-byte
					// IV-and-key tail that loadSymmetricKey expects.
					raf.setLength(encryptedFile.length()-version.length);
				} finally {
					raf.close();
				}
			} catch (FileNotFoundException e) {
				System.out.println("Could not find encryptedFile");
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recreates the target empty, appends each listed file in list order in 8192-byte blocks, and
	 * deletes each source once copied; an empty list gives an empty file.
	 */
	public static void mergeFiles(String filepath, ArrayList<String> list_of_files) throws IOException {
		File mergedFile = new File(filepath);
		if (!mergedFile.createNewFile()) {
			mergedFile.delete();
			mergedFile.createNewFile();
		}
		try (RandomAccessFile output = new RandomAccessFile(mergedFile, "rw")) {
			for (String temp : list_of_files) {
				byte[] buf = new byte[8192];
				File tempfile = new File(temp);
				try (RandomAccessFile input = new RandomAccessFile(tempfile, "rw")) {
					int len = input.read(buf);
					while (len > 0) {
						output.write(buf, 0, len);
						len = input.read(buf);
					}
				}
				tempfile.delete();
			}
		}
	}

	// Splits the dump into chunk files starting from the end, truncating the source as each chunk is copied out.
	public static ArrayList<String> partitionFile(String dumpfile) throws FileNotFoundException, IOException {
		ArrayList<String> fileslist = new ArrayList<String>();
		int iteration = 1;
		try (RandomAccessFile raf = new RandomAccessFile(dumpfile, "rw")) {
			byte[] buf = new byte[8192];
			long totalLength = raf.length();
			long processFrom = 0;
			File cryptedFile = null;
			// Example: a 100,000,000-byte dump gives 83,886,480, so chunk 1 holds the last
			// 16,113,520 bytes and chunk 2 holds the rest from offset 0.
			processFrom = (totalLength - 1) / maxSinglePartChunkSize * maxSinglePartChunkSize;
			// The first chunk written starts at the last offset with bytes behind it; the >= also
			// emits the chunk at offset 0 (an empty dump gives one empty chunk).
			while (processFrom >= 0) {
				// Chunk files are named dump path plus iteration number, e.g. dump.sdmp1 for the
				// tail.
				cryptedFile = getCryptedFile(dumpfile, iteration);
				fileslist.add(cryptedFile.getAbsolutePath());
				try (FileOutputStream cStream = new FileOutputStream(cryptedFile)) {
					raf.seek(processFrom);
					int len = raf.read(buf);
					while (len > 0) {
						cStream.write(buf, 0, len);
						len = raf.read(buf);
					}
					// Truncating after each copy keeps the next chunk's read from running into
					// bytes already copied out.
					raf.setLength(processFrom);
					processFrom -= maxSinglePartChunkSize;
				}
				iteration++;
			}
		}
		return fileslist;
	}

	/**
	 * Loads the bundled RSA private key, reads the wrapped AES key (and IV for 384) from the
	 * file's tail, copies the file to a .CRYPT twin, recovers the AES key and hands both files to
	 * decryptSupportDump.
	 */
	@SuppressWarnings("resource")

	public static void loadSymmetricKey(File encryptedFile, String privateKeyPath, int keyLength)
			throws GeneralSecurityException, IOException, InvalidKeyException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream inputStream = loader.getResourceAsStream(privateKeyPath);
		int index = 0;
		BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);

		byte[] encodedPrivateKey = null;
		// The key buffer size is fixed per keyLength; the resource is copied into it one byte at a
		// time.
		if (keyLength == 384) {
			encodedPrivateKey = new byte[1793];

		} else {
			encodedPrivateKey = new byte[1217];
		}
		int byteRead;
		while ((byteRead = bufferedStream.read()) != -1) {
			encodedPrivateKey[index] = (byte) byteRead;
			index++;
		}
		bufferedStream.close();

		KeyFactory keyFactory = KeyFactory.getInstance(RSA);

		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);

		PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

		byte[] aesKey = new byte[keyLength];
		try (FileInputStream is = new FileInputStream(encryptedFile)) {
			if (keyLength == 384) {
				// Leaves exactly 400 bytes unread: 16 for the IV, then 384 for the encrypted key.
				is.skip(is.available() - keyLength - IV_BYTES.length);
				is.read(IV_BYTES);
				is.read(aesKey);
			} else {
				// The 256 layout has no IV; only the last 256 bytes hold the encrypted key.
				is.skip(encryptedFile.length() - keyLength);
				is.read(aesKey);
			}
			try (FileInputStream tempStream = new FileInputStream(encryptedFile)) {
				// The .CRYPT copy is trimmed and decrypted, leaving encryptedFile untouched; only
				// 384-mode copies are tracked for merging or deletion.
				File aesEncryptedFile = getCryptedFile(encryptedFile.getAbsolutePath());
				if (keyLength == 384) {
					crypt_file_list.add(aesEncryptedFile.getAbsolutePath());
				}
				try (FileOutputStream aesEncryptedFileOS = new FileOutputStream(aesEncryptedFile)) {
					byte[] buf = new byte[8192];
					int len = tempStream.read(buf);
					while (len > 0) {
						aesEncryptedFileOS.write(buf, 0, len);
						len = tempStream.read(buf);
					}
					SecretKey decryptedSymmKey = null;
					if (applianceVersion >= 4.1f) {
						System.out.println("Appliance version : " + applianceVersion);
						System.out.println("Using UNWRAP MODE");
						pkCipher.init(Cipher.UNWRAP_MODE, privateKey);
						// Versions from 4.1 use RSA unwrap to yield an AES SecretKey directly;
						// older ones decrypt the raw key bytes and wrap them in a SecretKeySpec.
						decryptedSymmKey = (SecretKey) pkCipher.unwrap(aesKey, AES, Cipher.SECRET_KEY);
					} else {
						System.out.println("Using DECRYPT MODE");
						pkCipher.init(Cipher.DECRYPT_MODE, privateKey);
						byte[] decryptedSymmetricKey = pkCipher.doFinal(aesKey);
						decryptedSymmKey = new SecretKeySpec(decryptedSymmetricKey, AES);
					}
					if (decryptedSymmKey != null) {
						decryptSupportDump(encryptedFile, aesEncryptedFile, decryptedSymmKey, keyLength);
					}
				}
			}
		}
	}

	/**
	 * Chunk outputs are named after the chunk path plus "-DECRYPTED.tar.gz" and queued for
	 * merging; the 256 path writes the final name directly.
	 */
	private static void decryptSupportDump(File encryptedFile, File aesEncryptedFile, SecretKey decryptedSymmKey,
			int keyLength) throws IOException, GeneralSecurityException {
		File decryptedFile = null;
		String path = null;
		if (keyLength == 384) {
			path = encryptedFile.getAbsolutePath() + "-DECRYPTED" + ".tar.gz";
			decryptedFile = new File(path);
			decryptedFile.createNewFile();
			decryptedchunks_file_list.add(decryptedFile.getAbsolutePath());
		} else {
			path = encryptedFile.getAbsolutePath().substring(0, encryptedFile.getAbsolutePath().lastIndexOf(File.separator)) + File.separator
					+ encryptedFile.getName().substring(0, encryptedFile.getName().indexOf(".")) + "-DECRYPTED" + ".tar.gz";
			decryptedFile = new File(path);
			decryptedFile.createNewFile();
		}
		try (RandomAccessFile raf = new RandomAccessFile(aesEncryptedFile, "rw")) {
			// Removes the trailer (the 400-byte IV and key, or the 256-byte key) so it is not fed
			// through AES as ciphertext.
			raf.setLength(aesEncryptedFile.length() - keyLength - (keyLength == 384 ? IV_BYTES.length : 0));
		}
		try (FileOutputStream outStream = new FileOutputStream(decryptedFile)) {
			if (keyLength == 384) {
				// CTR mode needs the IV read for this chunk; a wrong key or IV makes no exception
				// here and only yields wrong plaintext.
				aesCipher.init(Cipher.DECRYPT_MODE, decryptedSymmKey, new IvParameterSpec(IV_BYTES));
			} else {
				aesCipher.init(Cipher.DECRYPT_MODE, decryptedSymmKey);
			}
			try (CipherInputStream cis = new CipherInputStream(new FileInputStream(aesEncryptedFile), aesCipher)) {
				byte buf[] = new byte[512];
				int len = 0;
				while ((len = cis.read(buf)) > 0) {
					outStream.write(buf, 0, len);
				}
			}
		}
	}

	/**
	 * Deletes and recreates an existing file, so the caller always gets an empty file at name plus
	 * ".CRYPT".
	 */
	private static File getCryptedFile(String backupArchiveFullName) throws IOException {
		String cryptFileName = backupArchiveFullName + ".CRYPT";
		File cryptedFile = new File(cryptFileName);
		if (!cryptedFile.createNewFile()) {
			cryptedFile.delete();
			cryptedFile.createNewFile();
		}
		return cryptedFile;
	}

	/**
	 * Same delete-and-recreate rule as above, for numbered chunk files.
	 */
	private static File getCryptedFile(String supportDumpFullName, int iteration) throws IOException {
		String cryptFileName = supportDumpFullName + iteration;
		File cryptedFile = new File(cryptFileName);
		if (!cryptedFile.createNewFile()) {
			cryptedFile.delete();
			cryptedFile.createNewFile();
		}
		return cryptedFile;
	}
}
