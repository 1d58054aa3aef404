/*
 * Stand-in for the management appliance, which can't be had here: it writes support dumps (.sdmp)
 * in the two formats that DecryptionUtil reads, with the public halves (public384.key,
 * public256.key) of the project's generated stand-in key pairs. Run it from the project root:
 *   java stubs/appliance/SupportDumpEncryptor.java <payload> <dump> 384 [version]
 *   java stubs/appliance/SupportDumpEncryptor.java <payload> <dump> 256
 */
package appliance;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class SupportDumpEncryptor {
	/**
	 * Payload bytes in one chunk; with its 16-byte IV and 384-byte wrapped key a chunk is the
	 * 83886480 bytes that DecryptionUtil splits at.
	 */
	private static final int CHUNK_SIZE = 83886080;

	public static void main(String[] args) throws Exception {
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/appliance/public" + args[2] + ".key"))));
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(256);
		SecretKey aesKey = keyGenerator.generateKey();
		try (OutputStream out = new FileOutputStream(args[1])) {
			if ("384".equals(args[2])) {
				writeChunks(args[0], out, aesKey, publicKey);
				if (args.length > 3) {
					out.write(args[3].getBytes(StandardCharsets.US_ASCII));
				}
			} else {
				// Older single format: the whole payload under Java's AES, then the AES key's bytes
				// under RSA.
				Cipher aesCipher = Cipher.getInstance("AES");
				aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);
				out.write(aesCipher.doFinal(Files.readAllBytes(Paths.get(args[0]))));
				Cipher pkCipher = Cipher.getInstance("RSA");
				pkCipher.init(Cipher.ENCRYPT_MODE, publicKey);
				out.write(pkCipher.doFinal(aesKey.getEncoded()));
			}
		}
	}

	/**
	 * Each piece of the payload, read one at a time, is written AES/CTR-encrypted under a fresh IV,
	 * then that IV, then the dump's AES key wrapped with RSA.
	 */
	private static void writeChunks(String payload, OutputStream out, SecretKey aesKey, PublicKey publicKey) throws Exception {
		SecureRandom random = new SecureRandom();
		byte[] piece = new byte[CHUNK_SIZE];
		Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
		Cipher pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		pkCipher.init(Cipher.WRAP_MODE, publicKey);
		try (InputStream in = new FileInputStream(payload)) {
			int len;
			while ((len = readPiece(in, piece)) > 0) {
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
				out.write(aesCipher.doFinal(piece, 0, len));
				out.write(iv);
				out.write(pkCipher.wrap(aesKey));
			}
		}
	}

	/**
	 * Fills the piece as far as the payload goes and returns how many bytes it holds.
	 */
	private static int readPiece(InputStream in, byte[] piece) throws Exception {
		int len = 0;
		int n;
		while (len < piece.length && (n = in.read(piece, len, piece.length - len)) > 0) {
			len += n;
		}
		return len;
	}
}
