package com.ibm.crypto.provider;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters extends AlgorithmParametersSpi {
    private byte[] salt;
    private AlgorithmId owf;
    private int iterationCount;
    private AlgorithmId mac;


    /**
     * Validates all the PBM parameters
     */
    private void validate() throws InvalidParameterSpecException {
        if ((salt == null) || (salt.length == 0)) {
           throw new InvalidParameterSpecException(decodeString(""));
        }
        if (owf == null) {
           throw new InvalidParameterSpecException(decodeString(""));
        }
        String owfName = owf.getName();
        if (!owfName.equalsIgnoreCase(decodeString(""))) {
           throw new InvalidParameterSpecException(new StringBuffer(decodeString("")).append(owfName).append(decodeString("")).toString());
        }
        if (iterationCount < 1) {
           throw new InvalidParameterSpecException(new StringBuffer(decodeString("")).append(iterationCount).append("").toString());
        }
        if (mac == null) {
           throw new InvalidParameterSpecException(decodeString(""));
        }
        String macName = mac.getName();
        if (!macName.equalsIgnoreCase(decodeString(""))) {
           throw new InvalidParameterSpecException(new StringBuffer(decodeString("")).append(macName).append(decodeString("")).toString());
        }
    }

    /**
     * Returns the parameters in their encoded format.
     */
    protected byte[] engineGetEncoded() throws IOException {

        // create a sequence 
        //
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream tmp = new DerOutputStream();

        // store the salt
        tmp.putOctetString(salt);

        // put the owf
        owf.encode(tmp);

        // put the iterations
        tmp.putInteger(BigInteger.valueOf(iterationCount));

        // put the mac
        mac.encode(tmp);

         // wrap everything into DER SEQ
        bytes.write(DerValue.tag_Sequence, tmp);
        return bytes.toByteArray();
        
    }

    /**
     * Returns the parameters in their encoded format; the format argument is
     * ignored.
     */
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    /**
     * Returns a (transparent) parameter specification for the PBM algorithm.
     * For now, only the PBMParameterSpec is supported.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException {
	 try {
        if (Class.forName(decodeString(""))
          .isAssignableFrom(paramSpec))
        	return new PBMParameterSpec(salt, owf, iterationCount, mac);
        else
            throw new InvalidParameterSpecException(decodeString(""));
	 } catch (ClassNotFoundException e) {
	 	throw new InvalidParameterSpecException(new StringBuffer(decodeString("")).append(e.getMessage()).toString());
	 }
    }

    /**
     * Initializes this parameters object using a transparent specification. For
     * now, only the PBMParameterSpec is supported.
     */

    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        // Only supports PBMParameterSpec now. Need to clone.
        //
        if (!(paramSpec instanceof PBMParameterSpec)) {
            throw new InvalidParameterSpecException(decodeString(""));
        }
        salt = (byte[])((PBMParameterSpec) paramSpec).getSalt().clone();
        owf = ((PBMParameterSpec) paramSpec).getOwf();
        iterationCount = ((PBMParameterSpec) paramSpec).getIterationCount();
        mac = ((PBMParameterSpec) paramSpec).getMac();
        // do some validation
        validate();
    }

    /**
     * Imports the specified parameters and decodes them according to the ASN.1
     * standard. IOException is thrown if import fails or if parameters are not
     * from a PBM scheme.
     */
    protected void engineInit(byte[] in) throws IOException {
        // decode according to the ASN.1 standard
        try {
            DerValue asn1 = new DerValue(in);
            if (asn1.getTag() != DerValue.tag_Sequence) {
                throw new IOException(decodeString(""));
            }
            asn1.getData().reset();

            if (asn1.getData().available() == 0)
                throw new IOException(decodeString(""));
            salt = asn1.getData().getOctetString();

            if (asn1.getData().available() == 0)
                throw new IOException(decodeString(""));
            owf = AlgorithmId.parse(asn1.getData().getDerValue());

            if (asn1.getData().available() == 0)
                throw new IOException(decodeString(""));
            iterationCount = (asn1.getData().getInteger()).intValue();

            if (asn1.getData().available() == 0)
                throw new IOException(decodeString(""));
            mac = AlgorithmId.parse(asn1.getData().getDerValue());

            if (asn1.getData().available() != 0)
                throw new IOException(decodeString(""));

            // do some validation
            try {
                validate();
            } catch (InvalidParameterSpecException spece) {
                throw new IOException(new StringBuffer(decodeString("")).append(spece).toString());
            }

        } catch (NumberFormatException nfe) {
            throw (new IOException(decodeString("")));
        }
    }

    /**
     * Imports the parameters from params; the decoding format is ignored and
     * the ASN.1 decoding is used.
     * 
     * @exception IOException
     *                on decoding error.
     */
    protected void engineInit(byte[] in, String decodingFormat)
            throws IOException {
        engineInit(in);
    }

    /**
     * Returns a formatted string describing the params.
     */
    protected String engineToString() {
        String result = decodeString("");
        CharacterEncoder enc = new HexDumpEncoder();
        result = result + enc.encodeBuffer(salt) + "";
        String owfLine = decodeString("") + owf.toString() + "";
        String iterationLine = decodeString("") + iterationCount + "\n";
        String macLine = decodeString("") + mac.toString() + "";
        return result + owfLine + iterationLine + macLine;
    }
	
	// XOR-decodes an obfuscated string constant with a 5-character rolling key
	private static String decodeString (String s) {
		char ac[] = s.toCharArray();
		int i = ac.length;
		int j = 0;
		do {
			char c1;
			switch(j % 5) {
			case 0:
				c1 = 'X';
				break;
			case 1:
				c1 = 'n';
				break;
			case 2:
				c1 = '\025';
				break;
			case 3:
				c1 = '\013';
				break;
			default:
				c1 = '\033';
				break;
			}
			ac[j] = (char)(ac[j] ^ c1);
			j++;
		} while(j < i);
		return new String(ac);
	}
}
