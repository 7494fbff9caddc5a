/*
 * Builds a DSA AlgorithmId whose parameters are the DER SEQUENCE of p, q and g, and also keeps the
 * three numbers to answer the DSAParams getters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/**
 * The algorithm identifier of DSA keys, carrying the parameters p, q and g.
 */
public class AlgIdDSA extends AlgorithmId implements DSAParams
{
	private final BigInteger p;
	private final BigInteger q;
	private final BigInteger g;

	public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g)
	{
		super(DSA_oid, pqg(p, q, g));
		this.p = p;
		this.q = q;
		this.g = g;
	}

	/**
	 * It must be static because it runs inside the super call. The constructor declares no
	 * IOException, so any such exception is rethrown as InternalError.
	 */
	private static DerValue pqg(BigInteger p, BigInteger q, BigInteger g)
	{
		try {
			DerOutputStream seq = new DerOutputStream();
			seq.putInteger(p);
			seq.putInteger(q);
			seq.putInteger(g);
			return new DerValue(DerValue.tag_Sequence, seq.toByteArray());
		} catch (IOException e) {
			throw new InternalError(e);
		}
	}

	public BigInteger getP()
	{
		return p;
	}

	public BigInteger getQ()
	{
		return q;
	}

	public BigInteger getG()
	{
		return g;
	}
}
