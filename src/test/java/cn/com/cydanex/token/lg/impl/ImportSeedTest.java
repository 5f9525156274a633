/*
 * Builds small seed XML files in a temporary folder and checks how ImportSeed reads them: the
 * record count, the record order, the fields of each record and the layout of its hex private
 * data. Seeds are written plain, or AES-CBC encrypted under a key derived from a key file's text.
 * An import built from a properties resource also protects the private data under a PIN. One test
 * checks BUtil's HOTP digits directly.
 */
package cn.com.cydanex.token.lg.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportSeedTest {
    /**
     * Hex text of the PBE salt written into the encrypted seed file; the test turns it into bytes
     * to derive the same key the import has to derive.
     */
    private static final String SALT = "0A0B0C0D0E0F101112131415161718191A1B1C1D";
    private static final byte[] SEED1 = seed(1);
    private static final byte[] SEED2 = seed(2);

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Gives 32 distinct bytes per seed: for n = 1, byte 0 is 1 and bytes 1 to 31 are 0x31, so
     * SEED1 and SEED2 differ at every position and a swapped record shows in the byte comparison.
     */
    private static byte[] seed(int n) {
        byte[] seed = new byte[32];
        Arrays.fill(seed, (byte) (0x30 + n));
        seed[0] = (byte) n;
        return seed;
    }

    /**
     * Splits the seed hex after its first 32 characters into two Value elements; a plain 32-byte
     * seed gives 64 characters, so two halves of 32. DATE holds two epoch-second values that
     * become the record's start and end dates.
     */
    private static String secret(String serial, String hex) {
        return "<Secret SecretId=\"" + serial + "\"><Data Name=\"SECRET\"><Value>" + hex.substring(0, 32)
                + "</Value><Value>" + hex.substring(32) + "</Value></Data>"
                + "<Data Name=\"DATE\"><Value>1700000000</Value><Value>1900000000</Value></Data></Secret>";
    }

    private String seedFile(String salt, byte[] key) throws Exception {
        // With a key, each seed is encrypted AES-CBC under a 16-byte zero IV before hex encoding;
        // without one it is written as is.
        String hex1 = BUtil.bytes2hex(key == null ? SEED1 : BUtil.aes_cbc(key, new byte[16], SEED1, Cipher.ENCRYPT_MODE));
        String hex2 = BUtil.bytes2hex(key == null ? SEED2 : BUtil.aes_cbc(key, new byte[16], SEED2, Cipher.ENCRYPT_MODE));
        File file = dir.newFile();
        Files.write(file.toPath(), ("<SeedFile><XmlInformation><StartID>1</StartID><TotalCount>2</TotalCount></XmlInformation>"
                + "<EncryptionMethod><PBESalt>" + salt + "</PBESalt></EncryptionMethod>"
                + secret("SN00000000000001", hex1) + secret("SN00000000000002", hex2) + "</SeedFile>").getBytes());
        return file.getPath();
    }

    /**
     * Formats epoch seconds as yyyy-MM-dd in the default time zone; the multiplication is done on
     * a long, so 1900000000 seconds does not overflow.
     */
    private static String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
    }

    @Test
    public void importsEachSeedAsItsPrivateDataThenNoMore() throws Exception {
        ImportSeed importSeed = new ImportSeed();
        importSeed.open(seedFile(LgTokenDriverTSM3Impl.DEFAULT_SALT, null), "sm3_time", null);
        assertEquals(2, importSeed.getSeedNum());
        // A record is six strings: its index counted from 0, the serial, the hex private data, the
        // serial again, the start date and the end date.
        String[] first = importSeed.getNextSeed();
        assertEquals("0", first[0]);
        assertEquals("SN00000000000001", first[1]);
        assertEquals("SN00000000000001", first[3]);
        assertEquals(date(1700000000), first[4]);
        assertEquals(date(1900000000), first[5]);
        // The private data layout checked here is the serial as ASCII in bytes 0 to 15, the seed
        // in bytes 20 to 51, and a flag at byte 60 that is 0 when no PIN protection is on.
        byte[] pdata = BUtil.hex2bytes(first[2]);
        assertEquals("SN00000000000001", new String(pdata, 0, 16));
        assertArrayEquals(SEED1, Arrays.copyOfRange(pdata, 20, 52));
        assertEquals(0, pdata[60]);
        assertEquals("SN00000000000002", importSeed.getNextSeed()[1]);
        // After TotalCount records the next call returns null rather than throwing.
        assertNull(importSeed.getNextSeed());
        importSeed.close();
    }

    @Test
    public void hotpGivesSixToNineDigits() {
        byte[] key = "12345678901234567890".getBytes();
        // The 9-digit result ends in the 6-digit one, 94287082 against 287082, because the same
        // truncated value is taken modulo a different power of ten.
        assertEquals(287082, BUtil.hotp_sha1(key, BUtil.long2bytes(1), 6));
        assertEquals(94287082, BUtil.hotp_sha1(key, BUtil.long2bytes(1), 9));
    }

    @Test
    public void importEnableKeepsThePrivateDataUnderThePin() throws Exception {
        String file = seedFile(LgTokenDriverTSM3Impl.DEFAULT_SALT, null);
        ImportSeed plain = new ImportSeed();
        plain.open(file, "sm3_time", null);
        // Built from a properties resource on the class path; with it the private data comes out
        // encrypted, so its hex differs from the plain import of the same file.
        ImportSeed enabled = new ImportSeed("/import_enable.properties");
        enabled.open(file, "sm3_time", null);
        String protectedData = enabled.getNextSeed()[2];
        assertNotEquals(plain.getNextSeed()[2], protectedData);

        byte[] key = new byte[16];
        // Rebuilds the expected key by SM3 derivation from the PIN digits 246810, with the serial
        // as salt and the driver's round count, into 16 bytes; decryption is then AES-CBC with a
        // zero IV.
        BUtil.derive_key_sm3("246810".getBytes(), "SN00000000000001".getBytes(), LgTokenDriverTSM3Impl.ROUNDS, key);
        byte[] pdata = BUtil.aes_cbc(key, new byte[16], BUtil.hex2bytes(protectedData), Cipher.DECRYPT_MODE);
        assertArrayEquals(SEED1, Arrays.copyOfRange(pdata, 20, 52));
        // Protected data carries flag 1 at byte 60, where the plain import carries 0.
        assertEquals(1, pdata[60]);
    }

    @Test
    public void encryptedSeedsWithAKeyFileGiveThePlainPrivateData() throws Exception {
        ImportSeed plain = new ImportSeed();
        plain.open(seedFile(LgTokenDriverTSM3Impl.DEFAULT_SALT, null), "sm3_time", null);

        // The key file holds only the secret text and sits in the same temporary folder as the
        // seed files.
        Files.write(new File(dir.getRoot(), "mk.key").toPath(), "master key".getBytes());
        byte[] key = new byte[16];
        BUtil.derive_key_sha1("master key".getBytes(), BUtil.hex2bytes(SALT), LgTokenDriverTSM3Impl.ROUNDS, key);
        ImportSeed encrypted = new ImportSeed();
        // Seeds are encrypted under a SHA-1-derived key from the key file's text and the salt, and
        // the key file is passed by name alone, without a directory.
        encrypted.open(seedFile(SALT, key), "sm3_time", "mk.key");
        // Two calls on each import, so both records must decrypt to the plain private data, in the
        // same order.
        assertEquals(plain.getNextSeed()[2], encrypted.getNextSeed()[2]);
        assertEquals(plain.getNextSeed()[2], encrypted.getNextSeed()[2]);
    }
}
