package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

/**
 * An X.509 AlgorithmIdentifier: the algorithm's OID and its parameters, if any.
 */
public class AlgorithmId
{
	// standard names and their OIDs (PKCS #1, #3, RFC 1321/1319, X9.57, OIW)
	private static final String[] NAMES = { "RSA", "DSA", "DH", "MD2", "MD5", "SHA" };
	/**
	 * OIDS[i] is the OID of NAMES[i]; the two arrays must stay in step, and RSA_oid and DSA_oid
	 * rely on indexes 0 and 1.
	 */
	private static final int[][] OIDS = {
		{ 1, 2, 840, 113549, 1, 1, 1 },
		{ 1, 2, 840, 10040, 4, 1 },
		{ 1, 2, 840, 113549, 1, 3, 1 },
		{ 1, 2, 840, 113549, 2, 2 },
		{ 1, 2, 840, 113549, 2, 5 },
		{ 1, 3, 14, 3, 2, 26 },
	};

	static final ObjectIdentifier RSA_oid = new ObjectIdentifier(OIDS[0]);
	static final ObjectIdentifier DSA_oid = new ObjectIdentifier(OIDS[1]);

	private final ObjectIdentifier algid;

	/** The encoded parameters, or null where there are none. */
	protected DerValue params;

	public AlgorithmId(ObjectIdentifier oid)
	{
		this(oid, null);
	}

	public AlgorithmId(ObjectIdentifier oid, DerValue params)
	{
		algid = oid;
		this.params = params;
	}

	/** The identifier of a named algorithm (SHA-1 also answers to SHA and SHA1). */
	public static AlgorithmId getAlgorithmId(String name) throws NoSuchAlgorithmException
	{
		// SHA-1 and SHA1 map to SHA, the name in the table.
		String n = name.equalsIgnoreCase("SHA-1") || name.equalsIgnoreCase("SHA1") ? "SHA" : name;
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(n))
				return new AlgorithmId(new ObjectIdentifier(OIDS[i]));
		throw new NoSuchAlgorithmException("no OID known for " + name);
	}

	public static AlgorithmId parse(DerValue val) throws IOException
	{
		if (val.getTag() != DerValue.tag_Sequence)
			throw new IOException("AlgorithmIdentifier is no SEQUENCE");
		DerInputStream in = val.toDerInputStream();
		ObjectIdentifier oid = in.getOID();
		DerValue params = null;
		if (in.available() != 0) {
			params = in.getDerValue();
			// Explicit NULL parameters are kept as none.
			if (params.getTag() == DerValue.tag_Null)
				params = null;
		}
		if (in.available() != 0)
			throw new IOException("AlgorithmIdentifier has extra data");
		// DSA with parameters becomes an AlgIdDSA; DSA without them stays a plain AlgorithmId.
		if (params != null && oid.equals(DSA_oid)) {
			// DSA: the identifier itself carries p, q and g
			DerInputStream pqg = params.toDerInputStream();
			// Reads p, q and g in that order; anything after g is not read.
			return new AlgIdDSA(pqg.getInteger(), pqg.getInteger(), pqg.getInteger());
		}
		return new AlgorithmId(oid, params);
	}

	public void encode(DerOutputStream out) throws IOException
	{
		DerOutputStream bytes = new DerOutputStream();
		bytes.putOID(algid);
		// An identifier read without parameters is written back with an explicit NULL.
		if (params == null)
			bytes.putNull();
		else
			bytes.putDerValue(params);
		out.write(DerValue.tag_Sequence, bytes);
	}

	public ObjectIdentifier getOID()
	{
		return algid;
	}

	/** The standard name of the algorithm, or its OID where the name is not known. */
	public String getName()
	{
		for (int i = 0; i < NAMES.length; i++)
			if (algid.equals(new ObjectIdentifier(OIDS[i])))
				return NAMES[i];
		return algid.toString();
	}

	/** The encoded parameters, or null where there are none. */
	public byte[] getEncodedParams() throws IOException
	{
		return params == null ? null : params.toByteArray();
	}

	/** The parameters read through the installed providers, or null where there are none or none can read them. */
	public AlgorithmParameters getAlgParameters()
	{
		if (params == null)
			return null;
		try {
			AlgorithmParameters ap = AlgorithmParameters.getInstance(getName());
			ap.init(params.toByteArray());
			return ap;
		} catch (NoSuchAlgorithmException | IOException e) {
			// A parse failure also gives null, so callers cannot tell it apart from no parameters.
			return null;
		}
	}

	public String toString()
	{
		return getName();
	}
}
