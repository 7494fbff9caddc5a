package com.ibm.security.pkcs10;

import com.ibm.misc.BASE64Encoder;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PrivateKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A PKCS #10 certification request, signed with the subject's private key through the named provider
 * (BouncyCastle builds it).
 */
public class CertificationRequest
{
	private final CertificationRequestInfo info;
	private final String provider;
	private PKCS10CertificationRequest request;	// null until signed

	public CertificationRequest(CertificationRequestInfo info, String provider)
	{
		this.info = info;
		this.provider = provider;
	}

	/** This request signed under the algorithm with the key. */
	public CertificationRequest sign(String algorithm, PrivateKey key) throws OperatorCreationException
	{
		// The subject is passed through its string form to X500Principal, so that form must be one
		// X500Principal can parse.
		JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(new X500Principal(info.subject.toString()), info.key);
		JcaContentSignerBuilder signer = new JcaContentSignerBuilder(algorithm);
		// With no provider named, the JCA picks a provider that offers the algorithm.
		if (provider != null)
			signer.setProvider(provider);
		// Calling sign again replaces the earlier signed request.
		request = b.build(signer.build(key));
		return this;
	}

	/** Prints the signed request in PEM form. */
	public void print(PrintStream out) throws IOException
	{
		// Needs sign first: the request stays null until sign runs.
		out.println("-----BEGIN NEW CERTIFICATE REQUEST-----");
		new BASE64Encoder().encodeBuffer(request.getEncoded(), out);
		out.println("-----END NEW CERTIFICATE REQUEST-----");
	}
}
