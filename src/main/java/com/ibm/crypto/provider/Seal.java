/*
 * Implements a CipherSpi stream cipher that XORs data with a keystream produced in 1024-byte
 * blocks. engineInit reads five little-endian key words and fills three lookup tables, T, S and R,
 * by running the SHA-1 compression function over counter values under those words. generateBlock
 * then derives each block from a block counter and the tables. The counter in state and the read
 * position in ptr are shared by engineUpdate and engineDoFinal: updates continue the keystream
 * where the last call stopped, while engineDoFinal resets both so the next message starts again at
 * the first block. Encryption and decryption are the same operation, and opmode is never read.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class Seal
extends CipherSpi {
    /**
     * Counter for the next keystream block; it starts at 0 and rises by 4 per block, as returned
     * by generateBlock.
     */
    private int state = 0;
    /**
     * Read position in keystream. The value 1024 means the buffer is used up, so the next byte
     * triggers generation of a new block.
     */
    private int ptr = 1024;
    private byte[] keystream = null;
    /**
     * These four constants are the SHA-1 round constants for rounds 0-19, 20-39, 40-59 and 60-79,
     * used by fillTable.
     */
    private static final int SHA_K_20 = 1518500249;
    private static final int SHA_K_40 = 1859775393;
    private static final int SHA_K_60 = -1894007588;
    private static final int SHA_K_80 = -899497514;
    /**
     * Masking with 2044 keeps bits 2 to 10, giving a multiple of 4 from 0 to 2044, and dividing by
     * 4 gives an index from 0 to 511 into R. For example, 0x12345 & 2044 = 836, and 836 / 4 = 209.
     */
    private static final int WORD_MASK = 2044;
    /**
     * The first five key words, used as the chaining value for every table compression.
     */
    private int[] H = null;
    /**
     * 256 words; the four consecutive entries chosen by the counter's low byte seed the registers
     * of each block.
     */
    private int[] T = null;
    /**
     * 256 words mixed into the output, four per half round, which uses up all 256 in each block.
     */
    private int[] S = null;
    /**
     * 512 words, indexed by register bits through WORD_MASK.
     */
    private int[] R = null;

    /**
     * IBMJCE.checkProvider must accept this class, otherwise construction fails with
     * SecurityException.
     */
    public Seal() {
        IBMJCE.initialize();
        if (!IBMJCE.checkProvider(this.getClass())) {
            throw new SecurityException(Seal.unscramble(""));
        }
    }

    /**
     * The argument order is (count, value), the reverse of rotateRight; swapping them silently
     * produces wrong tables.
     */
    private static int rotateLeft(int count, int value) {
        return value << count | value >>> 32 - count;
    }

    private static int rotateRight(int value, int count) {
        return value >>> count | value << 32 - count;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        byte[] output = null;
        try {
            // The output array is exactly inputLen long, so the buffer check in the five-argument
            // form cannot fail here.
            output = new byte[inputLen];
            this.engineDoFinal(input, inputOffset, inputLen, output, 0);
        }
        catch (ShortBufferException shortBufferException) {
            // the output buffer is sized to fit
        }
        return output;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        int outPos = outputOffset;
        int inPos = inputOffset;
        // A null input returns 0 before the buffer check and without resetting the keystream
        // position.
        if (null == input) return 0;
        if (output.length - outputOffset < inputLen) {
            throw new ShortBufferException(Seal.unscramble(""));
        }
        int remaining = inputLen;
        while (remaining > 0) {
            if (this.ptr >= 1024) {
                this.ptr = 0;
                this.state = this.generateBlock(this.keystream, this.state);
            }
            // Takes as many bytes as this block still holds. For example, with ptr at 1000 and 100
            // bytes left, 24 bytes come from this block and the other 76 from a fresh one.
            int count = Math.min(remaining, 1024 - this.ptr);
            remaining -= count;
            while (count-- > 0) {
                output[outPos++] = (byte)(this.keystream[this.ptr++] ^ input[inPos++]);
            }
        }
        // After this reset, the next message, like the first, is XORed with the keystream from
        // counter 0.
        this.state = 0;
        this.ptr = 1024;
        return outPos - outputOffset;
    }

    protected int engineGetBlockSize() {
        // 0 marks a stream cipher without blocks; the output length always equals the input
        // length.
        return 0;
    }

    protected byte[] engineGetIV() {
        // There is no IV, because the keystream depends only on the key.
        return null;
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // A 20-byte key reports 160 bits. Longer encodings are counted in full, although only
        // their first 20 bytes are used.
        return key.getEncoded().length * 8;
    }

    protected int engineGetOutputSize(int inputLen) {
        return inputLen;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // The buffer and position are reset before validation, so even a failed init discards the
        // earlier keystream position.
        this.state = 0;
        this.ptr = 1024;
        this.keystream = new byte[1024];
        if (null == key) {
            throw new InvalidKeyException(Seal.unscramble(""));
        }
        if (!key.getAlgorithm().equals(Seal.unscramble(""))) {
            throw new InvalidKeyException(Seal.unscramble(""));
        }
        byte[] encoded = key.getEncoded();
        // Only the first 20 bytes are read, as five little-endian words, so extra bytes have no
        // effect.
        if (encoded.length < 20) {
            throw new InvalidKeyException(Seal.unscramble(""));
        }
        this.H = new int[5];
        for (int word = 0; word < 5; ++word) {
            this.H[word] = Seal.getIntLE(encoded, word * 4);
        }
        this.T = new int[256];
        this.S = new int[256];
        this.R = new int[512];
        // Each table has its own starting counter, and with five words per compression the ranges
        // used are 1638-1689 for T, 819-870 for S and 0-102 for R, so they never overlap.
        this.fillTable(this.T, 1638);
        this.fillTable(this.S, 819);
        this.fillTable(this.R, 0);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.engineInit(opmode, key, random);
    }

    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Only a null mode is accepted; any named mode is rejected.
        if (null != mode) {
            throw new NoSuchAlgorithmException(Seal.unscramble(""));
        }
    }

    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Every padding request is rejected, whatever its value.
        throw new NoSuchPaddingException(Seal.unscramble(""));
    }

    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded = null;
        Key key = null;
        try {
            // Decrypting through engineDoFinal also resets the keystream position. The key is then
            // rebuilt according to keyType (1 public, 2 private, 3 secret, matching the Cipher
            // constants), and any other keyType returns null.
            encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException badPaddingException) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException illegalBlockSizeException) {
            throw new InvalidKeyException();
        }
        switch (keyType) {
            case 1: {
                key = ConstructKeys.constructPublicKey(encoded, algorithm);
                break;
            }
            case 2: {
                key = ConstructKeys.constructPrivateKey(encoded, algorithm);
                break;
            }
            case 3: {
                key = ConstructKeys.constructSecretKey(encoded, algorithm);
                break;
            }
        }
        return key;
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Neither this method nor the five-argument form resets state or ptr, so successive calls
        // continue one keystream until engineDoFinal.
        byte[] output = new byte[inputLen];
        try {
            this.engineUpdate(input, inputOffset, inputLen, output, 0);
        }
        catch (ShortBufferException shortBufferException) {
            // the output buffer is sized to fit
        }
        return output;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        int outPos = outputOffset;
        int inPos = inputOffset;
        // Checked before any byte is written, so a short buffer leaves the output untouched and
        // the keystream position unchanged.
        if (inputLen > output.length - outputOffset) {
            throw new ShortBufferException(Seal.unscramble(""));
        }
        int remaining = inputLen;
        while (remaining > 0) {
            if (this.ptr >= 1024) {
                this.ptr = 0;
                this.state = this.generateBlock(this.keystream, this.state);
            }
            int count = Math.min(remaining, 1024 - this.ptr);
            remaining -= count;
            while (count-- > 0) {
                output[outPos++] = (byte)(this.keystream[this.ptr++] ^ input[inPos++]);
            }
        }
        return outPos - outputOffset;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encoded;
        byte[] wrapped = null;
        try {
            encoded = key.getEncoded();
            // A null or empty encoding is refused. Because wrapping goes through engineDoFinal,
            // each wrap starts the keystream again from block 0.
            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(Seal.unscramble(""));
            }
            wrapped = this.engineDoFinal(encoded, 0, encoded.length);
        }
        catch (BadPaddingException badPaddingException) {
            // a stream cipher uses no padding
        }
        return wrapped;
    }

    /**
     * SHA-1 choice function for rounds 0-19: each result bit comes from y where x is 1 and from z
     * where x is 0.
     */
    private static int choose(int x, int y, int z) {
        return x & y | ~ x & z;
    }

    /**
     * SHA-1 parity function, used for rounds 20-39 and 60-79.
     */
    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    /**
     * SHA-1 majority function for rounds 40-59: each bit is set when at least two of the inputs
     * have it.
     */
    private static int majority(int x, int y, int z) {
        return x & y | x & z | y & z;
    }

    // Fills the table with SHA-1 compression outputs of consecutive counter values under the key words in H.
    private void fillTable(int[] table, int counter) {
        // Each compression yields five words, and the table lengths are not multiples of five. For
        // T (256 words), 51 compressions fill 255 words, and the 52nd writes table[255] before its
        // next store throws and the loop ends. For R (512 words), the 103rd compression writes two
        // words.
        int pos = 0;
        int[] words = new int[80];
        while (pos < table.length) {
            // The message block is the counter in word 0 and zeros in words 1-15, expanded to 80
            // words by the SHA-1 message schedule.
            words[0] = counter++;
            for (int w = 1; w < 16; ++w) {
                words[w] = 0;
            }
            for (int w = 16; w < 80; ++w) {
                words[w] = Seal.rotateLeft(1, words[w - 3] ^ words[w - 8] ^ words[w - 14] ^ words[w - 16]);
            }
            // The working variables start from H, and H is added back after the 80 rounds, as in
            // the SHA-1 compression step.
            int hashA = this.H[0];
            int hashB = this.H[1];
            int hashC = this.H[2];
            int hashD = this.H[3];
            int hashE = this.H[4];
            int round = 0;
            while (round < 20) {
                int temp = Seal.rotateLeft(5, hashA) + Seal.choose(hashB, hashC, hashD) + hashE + words[round] + SHA_K_20;
                hashE = hashD;
                hashD = hashC;
                hashC = Seal.rotateLeft(30, hashB);
                hashB = hashA;
                hashA = temp;
                ++round;
            }
            round = 20;
            while (round < 40) {
                int temp = Seal.rotateLeft(5, hashA) + Seal.parity(hashB, hashC, hashD) + hashE + words[round] + SHA_K_40;
                hashE = hashD;
                hashD = hashC;
                hashC = Seal.rotateLeft(30, hashB);
                hashB = hashA;
                hashA = temp;
                ++round;
            }
            round = 40;
            while (round < 60) {
                int temp = Seal.rotateLeft(5, hashA) + Seal.majority(hashB, hashC, hashD) + hashE + words[round] + SHA_K_60;
                hashE = hashD;
                hashD = hashC;
                hashC = Seal.rotateLeft(30, hashB);
                hashB = hashA;
                hashA = temp;
                ++round;
            }
            round = 60;
            while (round < 80) {
                int temp = Seal.rotateLeft(5, hashA) + Seal.parity(hashB, hashC, hashD) + hashE + words[round] + SHA_K_80;
                hashE = hashD;
                hashD = hashC;
                hashC = Seal.rotateLeft(30, hashB);
                hashB = hashA;
                hashA = temp;
                ++round;
            }
            try {
                table[pos++] = this.H[0] + hashA;
                table[pos++] = this.H[1] + hashB;
                table[pos++] = this.H[2] + hashC;
                table[pos++] = this.H[3] + hashD;
                table[pos++] = this.H[4] + hashE;
                continue;
            }
            catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                // the last block only partly fits into the table
            }
            break;
        }
    }

    private static void putIntLE(int value, byte[] out, int offset) {
        out[offset] = (byte)value;
        out[offset + 1] = (byte)(value >> 8);
        out[offset + 2] = (byte)(value >> 16);
        out[offset + 3] = (byte)(value >> 24);
    }

    private static int getIntLE(byte[] data, int offset) {
        // The top byte needs no mask because the shift by 24 pushes its sign-extended bits out of
        // the int.
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + (data[offset + 3] << 24);
    }

    // Fills one 1024-byte keystream block for the given counter and returns the next counter.
    protected int generateBlock(byte[] out, int counter) {
        int saved1 = 0;
        int saved2 = 0;
        int saved3 = 0;
        int saved4 = 0;
        // The counter splits into a table offset and a high part; for example, counter 260 gives
        // high 1 and low 4, so the registers start from T[4..7]. Because counters begin at 0 and
        // rise by 4, low is a multiple of 4 no greater than 252, which keeps low + 3 inside T.
        int high = counter / 256;
        int low = counter % 256;
        int regA = this.T[low] ^ high;
        int regB = this.T[low + 1] ^ Seal.rotateRight(high, 8);
        int regC = this.T[low + 2] ^ Seal.rotateRight(high, 16);
        int regD = this.T[low + 3] ^ Seal.rotateRight(high, 24);
        // Steps 0, 1 and 3 mix the registers through R, while step 2 only saves them; the saved
        // values are folded back in after each half round below.
        int step = 0;
        while (step < 4) {
            if (step == 2) {
                saved1 = regD;
                saved2 = regB;
                saved3 = regA;
                saved4 = regC;
            } else {
                int sumB = regB + this.R[(regA & WORD_MASK) / 4];
                int rotA = Seal.rotateRight(regA, 9);
                int sumC = regC + this.R[(sumB & WORD_MASK) / 4];
                regB = Seal.rotateRight(sumB, 9);
                int sumD = regD + this.R[(sumC & WORD_MASK) / 4];
                regC = Seal.rotateRight(sumC, 9);
                regA = rotA + this.R[(sumD & WORD_MASK) / 4];
                regD = Seal.rotateRight(sumD, 9);
            }
            ++step;
        }
        int outPos = 0;
        int sIndex = 0;
        // Each of the 32 rounds has two halves, and each half writes 16 bytes, so 32 * 2 * 16 =
        // 1024 bytes fill out. Each half also uses 4 S words, 256 in total, which matches the size
        // of S.
        for (int round = 0; round < 32; ++round) {
            int half = 0;
            while (half < 2) {
                int p = regA & WORD_MASK;
                regB += this.R[p / 4];
                regA = Seal.rotateRight(regA, 9);
                regB ^= regA;
                int q = regB & WORD_MASK;
                regC ^= this.R[q / 4];
                regB = Seal.rotateRight(regB, 9);
                regC += regB;
                // p and q carry the previous index forward, so each lookup depends on the one
                // before it as well as on the register just changed.
                p = (p + regC) & WORD_MASK;
                regD += this.R[p / 4];
                regC = Seal.rotateRight(regC, 9);
                regD ^= regC;
                q = (q + regD) & WORD_MASK;
                regA ^= this.R[q / 4];
                regD = Seal.rotateRight(regD, 9);
                regA += regD;
                p = (p + regA) & WORD_MASK;
                regB ^= this.R[p / 4];
                regA = Seal.rotateRight(regA, 9);
                q = (q + regB) & WORD_MASK;
                regC += this.R[q / 4];
                regB = Seal.rotateRight(regB, 9);
                p = (p + regC) & WORD_MASK;
                regD ^= this.R[p / 4];
                regC = Seal.rotateRight(regC, 9);
                q = (q + regD) & WORD_MASK;
                regA += this.R[q / 4];
                regD = Seal.rotateRight(regD, 9);
                // Output words alternate between addition and XOR with S, and each word is stored
                // least significant byte first.
                Seal.putIntLE(regB + this.S[sIndex++], out, outPos);
                outPos += 4;
                Seal.putIntLE(regC ^ this.S[sIndex++], out, outPos);
                outPos += 4;
                Seal.putIntLE(regD + this.S[sIndex++], out, outPos);
                outPos += 4;
                Seal.putIntLE(regA ^ this.S[sIndex++], out, outPos);
                outPos += 4;
                // The first half folds in the values saved from regD and regB, and the second half
                // those from regA and regC, so every round uses both pairs.
                if (half == 0) {
                    regA += saved1;
                    regB += saved2;
                    regC ^= saved1;
                    regD ^= saved2;
                } else {
                    regA += saved3;
                    regB += saved4;
                    regC ^= saved3;
                    regD ^= saved4;
                }
                ++half;
            }
        }
        // Four counters per block match the four consecutive T entries used to seed it.
        return 4 + counter;
    }

    private static String unscramble(String text) {
        // XORs each character with the key character at its index modulo 5, cycling through the
        // five-character key, so applying it twice gives back the input.
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            chars[index] = (char)(chars[index] ^ "\"saab".charAt(index % 5));
            ++index;
        } while (index < length);
        return new String(chars);
    }
}
