/*
 * Pseudo-random generator that keeps a digest-based state array and emits its bytes one at a time,
 * rehashing the state with the md5 digest every eight bytes. The state is seeded by engineSetSeed,
 * or lazily on first use by hashing timing-jitter bits from generateEntropy. engineNextBytes and
 * engineGenerateSeed both go through fillBytes, and seed output also mixes fresh jitter into the
 * state. The digest is transient and readObject recreates it.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandomSpi;
import java.security.Security;

public final class SecureRandom extends SecureRandomSpi implements Serializable
{
    static final long serialVersionUID = -3888978670357092251L;
    private transient MessageDigest md5;
    private SecureRandom seedGenerator;
    private byte[] state;
    private int stateIndex;
    /**
     * tMix sets how often seed output mixes in fresh entropy; at 8, with indexes 0 to 7, that
     * happens only at index 0.
     */
    private int tMix;

    public SecureRandom ()
    {
    	super();
    	tMix = 8;
    	state = null;
		byte[] seed = null;
		initialize(seed);
	}

    public SecureRandom (byte[] seed)
    {
    	super();
    	tMix = 8;
    	state = null;
		initialize(seed);
	}

    @Override
    public byte[] engineGenerateSeed (int numBytes) {
		byte[] seed = new byte[numBytes];
		fillBytes(seed, 0, seed.length, true);
		return seed;
    }

    @Override
    synchronized public void engineNextBytes (byte[] bytes) {
		if (state == null) {
			state = new byte[16];
			// Only the first 8 of the 16 bytes get entropy; the rest stay zero before hashing.
			generateEntropy(state, 0, 8);
			state = md5.digest(state);
		}
		fillBytes(bytes, 0, bytes.length, false);
    }

    @Override
    synchronized public void engineSetSeed (byte[] seed)
    {
		if (state != null) {
			// Feeding the old state into the digest before hashing the seed makes the new state
			// depend on both; the old array is then zeroed.
			md5.update(state);
			for (int i=0; i<state.length; i++)
				state[i] = 0;
		}
		state = md5.digest(seed);
    }

    private void initialize(byte[] seed) {
		// create the MD5 message digest
		String md5Name;
		if (Security.getProvider(decodeString("")) == null)
			md5Name = decodeString("");
		else
			md5Name = decodeString("");
		try {
	   		md5 = MessageDigest.getInstance(decodeString(""), md5Name);
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError(md5Name + decodeString(""));
		} catch (NoSuchProviderException e) {
			throw new InternalError(md5Name + decodeString(""));
		}

		if (seed!=null) // optional seed
			engineSetSeed(seed);
    }


    synchronized private void fillBytes(byte[] rndbytes, int offset,
			int length, boolean isSeed) {

		if (state == null) {
	    	state = new byte[16];
	    	generateEntropy(state, 0, 8);
	    	state = md5.digest(state);
		}

		for (int i=0; i<length; i++) {
	    	stateIndex++;
	    	// Output walks state indexes 1 to 7, then at index 0 rehashes and continues. Starting
	    	// from stateIndex 0, the eighth byte is byte 0 of the new state.
	    	int index = stateIndex % 8;
	    	if (index == 0) {
				state = md5.digest(state);
	    	}
	    	if ((index % tMix == 0) && isSeed) {
				byte tmp = state[index];
				generateEntropy(state, index, 1);
				state[index] ^= tmp;
	    	}
	    	rndbytes[offset++] = state[index];
		}
    }


   	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
   	{
		// md5 is transient, so it must be recreated after the default fields are read. The names
		// come straight from decoded strings, without the provider check that initialize does.
		s.defaultReadObject();
		try 	{
			md5 = MessageDigest.getInstance (decodeString(""),decodeString(""));
		} catch (NoSuchAlgorithmException e) {
		throw new InternalError(decodeString(""));
		} catch (NoSuchProviderException e) {
		throw new InternalError(decodeString(""));
		}
    }


    /**
     * This method does not need to be synchronized, since it is
     * always called from a synchronized method.
     */
    private static void generateEntropy (byte[] result, int offset, int length) {
		int bitCount = 0;
		int entropy = 0;
		while (length-- > 0) {
	    	// Each pass counts loop spins within a millisecond tick twice. For each of the low 16
	    	// bits where the two counts differ, it appends that bit of the second count; with
	    	// three differing bits per pass, three passes reach 9 bits.
	    	while (bitCount < 8) {
				int w1 = -1;
				while (true) {
					int w2 = 0;
					while (w2 == 0) {
			    		long giveUp = System.currentTimeMillis() + 1;
			    		while (System.currentTimeMillis() < giveUp)
							w2++;
					}
					if (w1 != -1) {
			    		int diff = w1 ^ w2;
			    		for (int x=0;  x<16;  x++) {
							if ((diff & 1) != 0) {
				    			entropy = (entropy << 1) | (w2 & 1);
				    			bitCount++;
							}
							diff >>>= 1;
							w2 >>>= 1;
			    		}
			    		break;
					}
		    		w1 = w2;
				}
			}
			// Emits the top 8 pending bits and carries any surplus bits into the next byte.
			bitCount -= 8;
			result[offset++] = (byte)(entropy >> bitCount);
		}
    }

	// XOR-decodes an obfuscated string literal
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		int length = chars.length;
		int index = 0;
		int checkEnd = length <= 1 ? 0 : 1;
		while (true) {
			if (checkEnd != 0) {
				if (index >= length) {
					return new String(chars);
				}
				checkEnd = 0;
				continue;
			}
			char[] target = chars;
			int position = index;
			while (true) {
				char c = target[position];
				int slot = index % 5;
				target[position] = (char) (c ^ (slot == 0 ? 64 : (slot == 1 ? 57
						: (slot == 2 ? 64 : (slot == 3 ? 15 : 79)))));
				index++;
				if (length != 0) {
					checkEnd = 1;
					break;
				}
				target = chars;
				position = length;
			}
		}
	}
}
