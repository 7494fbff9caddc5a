/*
 * Implements the GSSContext contract by checking credentials and names, then handing token
 * exchange and per-message work to a mechanism-specific GSSContextSpi obtained from
 * GSSManagerImpl. An initiator resolves its credential element, lifetime and peer mechanism name
 * in the constructor and creates the mechanism context there. An acceptor waits for its first
 * token, takes the mechanism OID from that token's TokenHeader and creates the mechanism context
 * at that point. Context-establishment tokens pass through TokenHeader in both directions: the
 * header is parsed from input and added to output, while wrap, unwrap and MIC calls go straight to
 * the mechanism. Most public calls first pass checkContext. Negotiation mechanism lists, with
 * SPNEGO removed, are built from credentials and the manager and handed to the mechanism context.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.ErrorReporter;
import com.ibm.security.jgss.i18n.MessageCatalog;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class GSSContextImpl implements GSSContext {

	/**
	 * The context's own credential, either supplied by the caller or created through the manager
	 * in initContext; credentialSpi and the default negotiation lists are derived from it.
	 */
	private GSSCredentialImpl	credentialImpl	= null;
	/**
	 * Mechanism-level element of credentialImpl for mech; an initiator picks it during
	 * construction, an acceptor when the first token arrives.
	 */
	private GSSCredentialSpi	credentialSpi	= null;
	/**
	 * Peer name in mechanism form; only the initiator path fills it.
	 */
	private GSSNameSpi		mechName		= null;
	private GSSManagerImpl		manager			= null;

	/**
	 * Stays null until the mechanism context is created and again after dispose; checkContext
	 * reports UNAVAILABLE while it is null.
	 */
	private GSSContextSpi		contextSpi		= null;

	/**
	 * Context lifetime in seconds; Integer.MAX_VALUE is treated by computeLifetime as not counting
	 * down.
	 */
	private int					lifetime		= -1;
	/**
	 * Seconds since the epoch at the end of initContext; computeLifetime subtracts elapsed time
	 * from lifetime using this base.
	 */
	private long				startTime		= 0;
	private Oid					mech			= null;
	private final Oid			defaultMech	= GSSManagerImpl.getDefaultMechType();
	private boolean				initiator		= true;
	private boolean				disposed		= false;
	private final int			roleInit		= 0;
	private final int			roleAccept	= 1;
	/**
	 * Holds roleInit (0) until setup for the role is done, then 1: the initiator sets it in
	 * initContext, the acceptor on its first token. acceptSecContext uses the roleInit value to
	 * spot the first token.
	 */
	private int					established	= 0;

	private static Debug		debug			= new Debug();

	// negotiation state
	private GSSCredential		credential;
	/**
	 * Set by setNegMechs; when non-null it replaces the default list given to contextSpi on the
	 * first initSecContext or first acceptSecContext call.
	 */
	private Oid					negMechs[];
	/**
	 * Guarded by synchronized (this), so only one initSecContext call sees it at 0 and takes the
	 * first-token path.
	 */
	private int					negotiationStarted	= 0;

	// initiator context
	GSSContextImpl(GSSManagerImpl manager, GSSName peerName, Oid mech,
			GSSCredential myInitCred, int lifetime) throws GSSException {
		// Setup runs only while Debug.flag is zero; a null mech is replaced by the manager's
		// default mechanism type first. When KrbException.flag is set, the incremented value is
		// written back to Debug.flag, and every later check guarded by Debug.flag == 0 is then
		// skipped.
		int flag = Debug.flag;
		if (flag == 0) {
			if (mech == null) {
				mech = defaultMech;
			}
			initContext(manager, true, peerName, mech, myInitCred, lifetime);
		}
		if (KrbException.flag) {
			flag++;
			Debug.flag = flag;
		}
	}

	//for default acceptor context
	GSSContextImpl(GSSManagerImpl manager, GSSCredential myAcceptCred)
			throws GSSException {

		// The acceptor gets no peer name and no mechanism; both come from the first token in
		// acceptSecContext.
		initContext(manager, false, null, null, myAcceptCred, 0);
	}

	GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken)
			throws GSSException {

		// Building a context from an inter-process token is reported as UNAVAILABLE, matching
		// export.
		ErrorReporter.report(GSSException.UNAVAILABLE, 0, decodeLiteral(""));
	}

	private void initContext(GSSManagerImpl manager, boolean initn,
			GSSName peerName, Oid mech, GSSCredential myCred, int lifetime)
			throws GSSException {

		// Must be stored before negotiableMechs is called below, because that method reads the
		// manager field rather than the parameter.
		this.manager = manager;

		// This is used to debug initialization path
		StringBuffer tmp = new StringBuffer();
		// Assembles a level-4 debug line describing the role and whether a credential was passed
		// in.
		tmp.append(decodeLiteral("")).append(
				initn ? decodeLiteral("") : decodeLiteral(""));

		if (Debug.flag == 0) {

			tmp.append(decodeLiteral("")).
					append(myCred != null ?
					decodeLiteral("") : decodeLiteral(""));
		}
		debug.out(4, tmp.toString());

		if (Debug.flag == 0) {

			// check credential ...

			if ((myCred == null)) {

				// With no credential supplied, the manager creates a default one: for an initiator
				// with a null name, the requested lifetime and mech, usage INITIATE_ONLY; for an
				// acceptor with usage ACCEPT_ONLY.
				if (initn) {

					debug.out(4, decodeLiteral(""));
					myCred = manager.createCredential(null, lifetime, mech,
							GSSCredential.INITIATE_ONLY);
				} else {
					debug.out(4, decodeLiteral(""));
					myCred = manager
							.createCredential(GSSCredential.ACCEPT_ONLY);
				}
				credentialImpl = (GSSCredentialImpl) myCred;
			} else {

				// Verify the type of credential
				if ((myCred instanceof GSSCredentialImpl) == false) {
					// A caller credential has to be this package's GSSCredentialImpl, since
					// getCred, getUsage and getMechs of that class are used from here on.
					ErrorReporter.report(GSSException.DEFECTIVE_CREDENTIAL, 0,
							decodeLiteral(""));
				}
				credentialImpl = (GSSCredentialImpl) myCred;

				// verify principal name
				if (credentialImpl.getName() == null) {
					ErrorReporter.report(GSSException.DEFECTIVE_CREDENTIAL, 0,
							decodeLiteral(""));

				}

				// Verify usage of credential
				int usage = credentialImpl.getUsage();
				// Usage has to fit the role: an initiator rejects ACCEPT_ONLY, an acceptor rejects
				// INITIATE_ONLY, and INITIATE_AND_ACCEPT passes for both.
				if (initn && usage == GSSCredential.ACCEPT_ONLY) {
					ErrorReporter.report(GSSException.DEFECTIVE_CREDENTIAL, 0,
							decodeLiteral(""));
				}
				if (!initn && usage == GSSCredential.INITIATE_ONLY) {
					ErrorReporter.report(GSSException.DEFECTIVE_CREDENTIAL, 0,
							decodeLiteral(""));
				}
			}
			debug.out(4, decodeLiteral("")
					+ credentialImpl.getUsage());
		}

		if (initn) {
			// If acting as a initiator

			credentialSpi = credentialImpl.getCred(mech, GSSCredential.INITIATE_ONLY);

			if (credentialSpi == null) {
				credentialSpi = credentialImpl.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
			}
			if (credentialSpi == null)
				ErrorReporter.report(GSSException.NO_CRED, 0,
						decodeLiteral(""), new String[] {});

			int credLifetime = credentialSpi.getInitLifetime();

			if (Debug.flag == 0) {
				if (credLifetime <= 0)
					ErrorReporter.report(GSSException.CREDENTIALS_EXPIRED, 0,
							decodeLiteral(""));

				// minLifetime treats a requested 0 as no request. For example, a request of 3600
				// with a credential lifetime of 600 gives 600, and a request of 0 also gives 600.
				this.lifetime = minLifetime(lifetime, credLifetime);
			}

			if (Debug.flag == 0)
				if (peerName == null)
					ErrorReporter.report(GSSException.BAD_NAME, 0,
							decodeLiteral(""));

			// use the mechanism specific name when the peer name provides one

			if (peerName instanceof GSSNameImpl)
				mechName = ((GSSNameImpl) peerName).getMechName(mech);

			if (Debug.flag == 0) {
				if (mechName == null) {
					// Rebuilds the name through the manager: exported names are re-imported from
					// their export() bytes, other names from their string form and name type, then
					// the mech form is taken.
					String name = peerName.toString();

					// get the name type of the peer
					Oid peerNameType = peerName.getStringNameType();
					debug.out(4, decodeLiteral("") + name
							+ decodeLiteral("") + peerNameType
							+ decodeLiteral("") + mech);

					GSSNameImpl mechName2;

					// check if the peername was an exported names

					if (peerNameType.equals(GSSName.NT_EXPORT_NAME))
						mechName2 = (GSSNameImpl) manager.createName(
								peerName.export(), peerNameType, mech);
					else
						// no, we are not processing exported names ...
						mechName2 = (GSSNameImpl) manager.createName(name,
								peerNameType, mech);

					// get the mech nm
					mechName = mechName2.getMechName(mech);
				}

				// Creates the mechanism context from the resolved name, credential element,
				// combined lifetime and mech; a null result is reported as NO_CONTEXT.
				contextSpi = manager.createMechContext(mechName, credentialSpi,
						this.lifetime, mech);

				if (contextSpi == null)
					ErrorReporter.report(GSSException.NO_CONTEXT, 0,
							decodeLiteral(""), new String[] {});

				// A GSSException from setNegMechs is caught and dropped, so construction goes on
				// with whatever list the mechanism kept.
				try {
					contextSpi.setNegMechs(negotiableMechs(credentialImpl),
							credentialImpl);
				} catch (GSSException e) {
				}
			}

			established = 1;

		}

		// everything has been set, so copy over the relevant
		// fields onto the context object

		this.mech = mech;
		// startTime is taken after all checks; computeLifetime counts the lifetime from this point
		// for both roles.
		this.startTime = System.currentTimeMillis() / 1000;
		this.initiator = initn;

	}

	/**
	 * Byte-array form of initSecContext. A null buffer or a len of zero or less passes a null
	 * stream on. Bounds example: with a buffer of 100 bytes, offset 90 and len 20, pend is 10 and
	 * DEFECTIVE_TOKEN is reported. Returns null when the mechanism produced no token.
	 */
	public byte[] initSecContext(byte[] inputBuf, int offset, int len)
			throws GSSException {

		ByteArrayOutputStream outToken = new ByteArrayOutputStream();

		ByteArrayInputStream inStream = null;

		if (inputBuf != null) {

			if (Debug.flag == 0) {

				if (len <= 0) {
					// ignore the zero length token and
					// continue
				} else {

					int pend = inputBuf.length - offset;
					if (pend < len)
						ErrorReporter.report(GSSException.DEFECTIVE_TOKEN, 0,
								decodeLiteral(""), new Integer[] {});
					debug.out(4, decodeLiteral("") + len
							+ decodeLiteral("") + offset + "");
					debug.out(4, inputBuf);
					inStream = new ByteArrayInputStream(inputBuf, offset, len);
				}

			}

		}

		// The stream version writes the header-framed token into outToken.
		initSecContext(inStream, outToken);

		if (Debug.flag == 0) {

			if (outToken.size() > 0) {
				byte[] outBytes = outToken.toByteArray();
				debug.out(4, decodeLiteral("") + outBytes.length);
				return outBytes;
			} else {
				debug.out(4, decodeLiteral(""));
			}
		}
		return null;
	}

	public int initSecContext(InputStream inStream, OutputStream outStream)
			throws GSSException {

		// checkContext(false) also rejects an expired context.
		checkContext(false);

		// Only an initiator may call this; an acceptor context is reported as UNAVAILABLE.
		if (initiator == false) {
			ErrorReporter.report(GSSException.UNAVAILABLE, 0, decodeLiteral(""));
		}

		byte[] outBytes = null;

		boolean st = false;

		synchronized (this) {
			// Only the first call moves negotiationStarted from 0 to 1 and gets st true; every
			// later call has st false and must supply the peer's token.
			if (Debug.flag == 0) {
				if (negotiationStarted == 0) {
					negotiationStarted++;
					st = true;
				}
			}
		}
		debug.out(4, decodeLiteral("") + st);
		if (st) {
			if (Debug.flag == 0) {
				// A list from setNegMechs overrides the default list set in initContext; errors
				// are dropped as in initContext.
				if (negMechs != null) {
					try {
						contextSpi.setNegMechs(negMechs, credential);
					} catch (GSSException e) {
					}
				}
			}
			// The first token is produced with no input, so inStream is not read on this call.
			outBytes = contextSpi.initSecContext((InputStream) null, 0);
		} else {

			// Later rounds parse the framing header, which leaves the stream positioned at the
			// mechanism token whose length the header reports.
			TokenHeader tokenHeader = new TokenHeader(inStream);
			Oid inputMech = tokenHeader.getMechanism();

			if (Debug.flag == 0) {

				// The peer's token has to name this context's mechanism, otherwise BAD_MECH is
				// reported.
				if (inputMech.equals(mech) == false) {
					// the token must carry the mechanism of this context
					ErrorReporter.report(GSSException.BAD_MECH, 0,
							decodeLiteral(""), new String[] {});
				}
			}

			outBytes = contextSpi.initSecContext(inStream,
					tokenHeader.getMechTokenLen());
		}

		if (outBytes != null) {
			debug.out(4, decodeLiteral("") + outBytes.length);
			// The mechanism token is framed with a header carrying mech; the encoded length is
			// returned, or 0 when the mechanism produced nothing.
			TokenHeader outputToken = new TokenHeader(mech, outBytes);
			outputToken.asn1Encode(outStream);
			return outputToken.getEncodedLength();
		} else
			debug.out(4, decodeLiteral(""));

		return 0;
	}

	/**
	 * Byte-array form of acceptSecContext. A null buffer is reported as DEFECTIVE_TOKEN, and the
	 * bounds check matches initSecContext. Unlike the initiator form, a zero len still builds a
	 * stream, so a header is parsed from it.
	 */
	public byte[] acceptSecContext(byte[] inputBuf, int offset, int len)
			throws GSSException {

		if (Debug.flag == 0) {
			if (inputBuf == null)
				ErrorReporter.report(GSSException.DEFECTIVE_TOKEN, 0,
						decodeLiteral(""));
		}

		int pend = inputBuf.length - offset;
		if (pend < len)
			ErrorReporter.report(GSSException.DEFECTIVE_TOKEN, 0,
					decodeLiteral(""), new Integer[] {});

		debug.out(4, decodeLiteral("") + len
				+ decodeLiteral("") + offset);

		debug.out(4, inputBuf);

		InputStream inStream = new ByteArrayInputStream(inputBuf, offset, len);

		// for asn1 encoding
		ByteArrayOutputStream outToken = new ByteArrayOutputStream();

		// call lower version accepting streams
		acceptSecContext(inStream, outToken);

		// if the optional token exists return it
		if (Debug.flag == 0) {
			// An empty output stream is turned into null, meaning there is no reply token.
			if (outToken.size() <= 0) {
				return null;
			}
		}
		return outToken.toByteArray();
	}

	public void acceptSecContext(InputStream inToken, OutputStream outStream)
			throws GSSException {

		byte[] outToken = null;

		TokenHeader inTokenHeader = null;

		if (Debug.flag == 0) {
			// Only an acceptor may call this.
			if (initiator == true) {
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
			}
		}

		Oid inputMech = null;

		inTokenHeader = new TokenHeader(inToken);

		inputMech = inTokenHeader.getMechanism();

		if (Debug.flag == 0) {

			// First token: the mechanism is adopted from the header, and the credential element,
			// lifetime and mechanism context are set up for it; later tokens skip this block and
			// go through checkContext instead.
			if (established == roleInit) {

				// this is the first input token, mech name will be adopted from
				// the token.

				// mech has not been established yet at this time. this is the
				// only
				// time it can be set!
				mech = inputMech;
				// Prefers an ACCEPT_ONLY element, then INITIATE_AND_ACCEPT, mirroring the
				// initiator lookup.
				credentialSpi = credentialImpl.getCred(mech, GSSCredential.ACCEPT_ONLY);

				if (credentialSpi == null) {
					credentialSpi = credentialImpl.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
				}

				if (credentialSpi == null) {
					ErrorReporter.report(GSSException.NO_CRED, 0,
							decodeLiteral(""), new String[] {});
				}

				int credLifetime = credentialSpi.getAcceptLifetime();

				if (credLifetime <= 0) {
					ErrorReporter.report(GSSException.CREDENTIALS_EXPIRED, 0,
							decodeLiteral(""));
				}

				// minLifetime(0, x) returns x, so the acceptor's lifetime is the credential's
				// accept lifetime, counted from startTime set at construction.
				lifetime = minLifetime(0, credLifetime);
				contextSpi = manager.createMechContext(credentialSpi, mech);
				if (contextSpi == null) {
					ErrorReporter.report(GSSException.NO_CRED, 0,
							decodeLiteral(""), new String[] {});
				}
				try {
					// Uses the list from setNegMechs when one was set, otherwise the default list
					// built from credentialImpl and the manager; errors are dropped.
					if (negMechs != null) {
						contextSpi.setNegMechs(negMechs, credential);
					} else {
						contextSpi.setNegMechs(negotiableMechs(credentialImpl),
								credentialImpl);
					}
				} catch (GSSException e) {
				}

				established = roleAccept;
			} else
				// this is not the first input token
				checkContext(false);

			boolean mechMatch = false;
			// On the first token this matches by construction, because mech was just copied from
			// the token; later tokens must carry the same mechanism.
			mechMatch = inputMech.equals(mech);
			if (mechMatch == false)
				ErrorReporter.report(GSSException.BAD_MECH, 0,
						decodeLiteral(""), new String[] {});
		}

		// The mechanism reads its token from the stream, which TokenHeader left just past the
		// header, using the length from the header.
		outToken = contextSpi.acceptSecContext(inToken,
				inTokenHeader.getMechTokenLen());

		if (Debug.flag == 0) {

			if (outToken == null) {
				// no output token to send
				return;
			}

			// A reply token gets a header with the input mechanism, which equals mech after the
			// check above.
			TokenHeader outTokenHeader = new TokenHeader(inputMech, outToken);
			outTokenHeader.asn1Encode(outStream);
		}
	}

	public boolean isEstablished() {
		try {
			// Any failure, including disposal, a missing mechanism context or expiry, makes this
			// return false instead of throwing.
			checkContext(false);
		} catch (Exception e) {

			return false;

		}
		return contextSpi.isEstablished();
	}

	public void dispose() throws GSSException {
		// Once disposed is set and contextSpi is cleared, checkContext reports UNAVAILABLE on
		// later calls; negMechs is cleared unconditionally.
		disposed = true;

		if (Debug.flag == 0) {

			if (contextSpi != null) {
				contextSpi.dispose();
				contextSpi = null;
			}
			manager = null;
			mech = null;
			credentialImpl = null;
			credentialSpi = null;
			mechName = null;
			// for negotiation
			credential = null;
		}
		negMechs = null;
	}

	public int getWrapSizeLimit(int qop, boolean confReq, int inputSize)
			throws GSSException {
		checkContext(false);

		// Asks the mechanism for its limit, then reports FAILURE when inputSize cannot even hold a
		// header sized for that limit; mechMax is returned unchanged.
		int mechMax = contextSpi.getWrapSizeLimit(qop, confReq, inputSize);

		int headerSize = TokenHeader.computeHeaderLength(mech, mechMax);

		if (Debug.flag == 0) {

			if (inputSize < headerSize)
				ErrorReporter.report(GSSException.FAILURE, 0,
						decodeLiteral(""), new Object[] {});
		}

		return mechMax;

	}

	/**
	 * The wrap, unwrap, getMIC and verifyMIC methods use checkContext(false), so expired contexts
	 * are refused, and pass data straight to the mechanism with no TokenHeader added here.
	 */
	public byte[] wrap(byte[] inputBuf, int offset, int len, MessageProp msgProp)
			throws GSSException {

		checkContext(false);
		return contextSpi.wrap(inputBuf, offset, len, msgProp);

	}

	public void wrap(InputStream inStream, OutputStream outStream,
			MessageProp msgProp) throws GSSException {
		checkContext(false);
		contextSpi.wrap(inStream, outStream, msgProp);
		return;
	}

	public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
			throws GSSException {

		checkContext(false);
		// Per-message tracing uses debug level 9, above the level 4 used for context setup.
		debug.out(9, decodeLiteral("") + len
				+ decodeLiteral("") + offset + decodeLiteral(""));
		debug.out(9, inBuf);
		return contextSpi.unwrap(inBuf, offset, len, msgProp);
	}

	public void unwrap(InputStream inStream, OutputStream outStream,
			MessageProp msgProp) throws GSSException {
		checkContext(false);
		contextSpi.unwrap(inStream, outStream, msgProp);
	}

	public byte[] getMIC(byte[] inMsg, int offSet, int length,
			MessageProp msgProp) throws GSSException {
		checkContext(false);
		return contextSpi.getMIC(inMsg, offSet, length, msgProp);
	}

	public void getMIC(InputStream inStream, OutputStream outStream,
			MessageProp msgProp) throws GSSException {
		checkContext(false);
		contextSpi.getMIC(inStream, outStream, msgProp);
	}

	public void verifyMIC(byte[] inToken, int tokOffset, int tokLen,
			byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp)
			throws GSSException {
		checkContext(false);
		contextSpi.verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset,
				msgLen, msgProp);
	}

	public void verifyMIC(InputStream inToken, InputStream inStream,
			MessageProp msgProp) throws GSSException {
		checkContext(false);
		contextSpi.verifyMIC(inToken, inStream, msgProp);
	}

	public byte[] export() throws GSSException {
		// Exporting is reported as UNAVAILABLE, matching the inter-process constructor.
		ErrorReporter.report(GSSException.UNAVAILABLE, 0, decodeLiteral(""));
		return null;
	}

	/**
	 * This request method and the ones after it, through setChannelBinding, follow one pattern: a
	 * live, unexpired context is required, only an initiator forwards the setting to the
	 * mechanism, and an acceptor gets UNAVAILABLE.
	 */
	public void requestMutualAuth(boolean state) throws GSSException {
		checkContext(false);

		if (Debug.flag == 0) {
			if (initiator)
				contextSpi.requestMutualAuth(state);
			else
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}
	}

	public void requestReplayDet(boolean state) throws GSSException {
		checkContext(false);

		if (Debug.flag == 0) {

			if (initiator)
				contextSpi.requestReplayDet(state);
			else
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}
	}

	public void requestSequenceDet(boolean state) throws GSSException {
		checkContext(false);

		if (Debug.flag == 0) {

			if (initiator)
				contextSpi.requestSequenceDet(state);
			else
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}
	}

	public void requestCredDeleg(boolean state) throws GSSException {
		checkContext(false);

		if (Debug.flag == 0) {

			if (initiator) {
				contextSpi.requestCredDeleg(state);
			} else
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}
	}

	public void requestAnonymity(boolean state) throws GSSException {
		checkContext(false);

		if (Debug.flag == 0) {

			if (initiator)
				contextSpi.requestAnonymity(state);
			else
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}
	}

	public void requestConf(boolean state) throws GSSException {
		checkContext(false);

		if (Debug.flag == 0) {

			if (initiator)
				contextSpi.requestConf(state);
			else
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}
	}

	public void requestInteg(boolean state) throws GSSException {
		checkContext(false);

		if (Debug.flag == 0) {

			if (initiator)
				contextSpi.requestInteg(state);
			else
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}
	}

	public void requestLifetime(int lifetime) throws GSSException {
		checkContext(false);

		if (Debug.flag == 0) {

			if (initiator)
				contextSpi.requestLifetime(lifetime);
			else
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}

	}

	public void setChannelBinding(ChannelBinding cb) throws GSSException {
		checkContext(false);

		if (Debug.flag == 0) {
			if (initiator)
				contextSpi.setChannelBinding(cb);
			else
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}

	}

	/**
	 * Validates a caller's negotiation list against the credential's mechanisms. A null or empty
	 * list gives FAILURE, and a list holding only SPNEGO leaves the state unchanged. Otherwise
	 * every entry must be offered by cred, or by the context credential when cred is null. SPNEGO
	 * entries are dropped and duplicates kept once in caller order: for mechs {A, SPNEGO, A} with
	 * available {A, SPNEGO}, negMechs becomes {A}.
	 */
	public void setNegMechs(Oid[] mechs, GSSCredential cred)
			throws GSSException {
		if (Debug.flag == 0) {
			if (mechs == null || mechs.length == 0) {
				ErrorReporter.report(GSSException.FAILURE, 0, decodeLiteral(""));
			}
		}

		if (Debug.flag == 0) {
			if (mechs.length == 1
					&& mechs[0].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
				return;
		}

		LinkedList accepted = new LinkedList();
		List available = null;

		if (Debug.flag == 0) {

			if (cred == null) {
				available = Arrays.asList(credentialImpl.getMechs());
			} else {
				available = Arrays.asList(cred.getMechs());
			}
		} else
			available = Arrays.asList(cred.getMechs());

		for (int i = 0; i < mechs.length && Debug.flag == 0; i++) {
			if (available.contains(mechs[i])) {
				if (Debug.flag == 0) {
					if (mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
						continue;
				}
				if (!accepted.contains(mechs[i]))
					accepted.addLast(mechs[i]);
			} else {
				ErrorReporter.report(GSSException.FAILURE, 0, decodeLiteral(""));
			}
		}

		negMechs = new Oid[accepted.size()];

		accepted.toArray(negMechs);

		// The credential stored here goes to contextSpi together with negMechs on the first init
		// or accept call.
		if (cred != null) credential = cred;
		else credential = credentialImpl;
	}

	/**
	 * These state getters use checkContext(true), so they still answer after expiry, and any
	 * failure is turned into false.
	 */
	public boolean getCredDelegState() {
		try {
			checkContext(true);
			return contextSpi.getCredDelegState();
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean getMutualAuthState() {
		try {
			checkContext(true);
			return contextSpi.getMutualAuthState();
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean getReplayDetState() {
		try {
			checkContext(true);
			return contextSpi.getReplayDetState();
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean getSequenceDetState() {
		try {
			checkContext(true);
			return contextSpi.getSequenceDetState();
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean getAnonymityState() {
		try {
			checkContext(true);
			return contextSpi.getAnonymityState();
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Unlike the other state getters, failures here reach the caller as exceptions.
	 */
	public boolean isTransferable() throws GSSException {
		checkContext(true);
		return contextSpi.isTransferable();
	}

	public boolean isProtReady() {
		try {
			checkContext(true);
			return contextSpi.isProtReady();
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean getConfState() {
		try {
			checkContext(true);
			return contextSpi.getConfState();
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean getIntegState() {
		try {
			checkContext(true);
			return contextSpi.getIntegState();
		} catch (Exception ex) {
			return false;
		}
	}

	public int getLifetime() {
		try {
			checkContext(true);
			// The lifetime comes from the mechanism context, not from computeLifetime; any failure
			// gives 0.
			return contextSpi.getLifetime();
		} catch (Exception ex) {
			return 0;
		}
	}

	public GSSName getSrcName() throws GSSException {
		checkContext(true);
		// The mechanism's name is wrapped through the manager; a missing name is reported as
		// BAD_NAME.
		GSSNameSpi tmpName = contextSpi.getSrcName();

		if (Debug.flag == 0) {
			if (tmpName == null)
				ErrorReporter.report(GSSException.BAD_NAME, 0, decodeLiteral(""));
		}

		return manager.createName(tmpName);
	}

	public GSSName getTargName() throws GSSException {
		checkContext(true);
		GSSNameSpi tmpName = contextSpi.getTargName();

		if (Debug.flag == 0) {
			if (tmpName == null)
				ErrorReporter.report(GSSException.BAD_NAME, 0, decodeLiteral(""));
		}

		return manager.createName(tmpName);
	}

	public Oid getMech() throws GSSException {
		checkContext(true);
		return contextSpi.getMech();
	}

	/**
	 * Returns the mechanisms of the given credential, or of the context's
	 * credential when none is given, without SPNEGO. This method does not
	 * change the context.
	 * 
	 * @param cred
	 *            the credential whose negotiation mechanisms are wanted
	 * @return an array of negotiation mechanisms without spnego
	 * @throws GSSException
	 */
	public Oid[] getNegMechs(GSSCredential cred) throws GSSException {
		LinkedList list = null;
		if (cred == null)
			list = mechListOf(credentialImpl);
		else
			list = mechListOf(cred);
		// The array is sized to the filtered list, so a credential offering only SPNEGO yields a
		// zero-length array.
		Oid[] answer = new Oid[list.size()];
		list.toArray(answer);
		return answer;
	}

	public GSSCredential getDelegCred() throws GSSException {
		if (Debug.flag == 0) {
			// Delegated credentials exist only on the acceptor side, so an initiator gets
			// UNAVAILABLE; expiry is ignored.
			if (initiator) {
				ErrorReporter.report(GSSException.UNAVAILABLE, 0, decodeLiteral(""));
			}

			checkContext(true);
		}

		GSSCredentialSpi tmpCred = contextSpi.getDelegCred();
		// The mechanism returns null when nothing was delegated, and that null is passed to the
		// caller unwrapped.
		if (tmpCred == null) {
			return null;
		}

		GSSCredential mechCred = manager.wrapCredentialSpi(tmpCred);

		return mechCred;
	}

	public boolean isInitiator() throws GSSException {
		// Needs no mechanism context, so it answers before the first accept token; only a disposed
		// context is refused.
		if (Debug.flag == 0) {
			if (disposed)
				ErrorReporter.report(GSSException.UNAVAILABLE, 0, decodeLiteral(""));
		}

		return initiator;

	}

	////////////////////////////////////////// PRIVATE
	////////////////////////////////////////// METHODS
	////////////////////////////////////////// //////////////////////////////////////////

	private boolean isExpired() {
		// Expired when no whole seconds remain. When Debug.flag is non-zero this always reports
		// expired, but checkContext skips the expiry check in that case.
		return ((Debug.flag == 0) ? (computeLifetime() <= 0) : true);
	}

	/**
	 * Checks run in this order: disposed, missing mechanism context, then expiry unless
	 * ignoreExpired is true.
	 */
	private void checkContext(boolean ignoreExpired) throws GSSException {

		if (Debug.flag == 0) {
			if (disposed)
				ErrorReporter.report(GSSException.UNAVAILABLE, 0,
						decodeLiteral(""));
		}

		if (contextSpi == null)
			ErrorReporter.report(GSSException.UNAVAILABLE, 0, decodeLiteral(""));

		if (Debug.flag == 0) {

			if (ignoreExpired)
				return;

			if (isExpired())
				ErrorReporter.report(GSSException.CONTEXT_EXPIRED, 0,
						decodeLiteral(""));
		}
	}

	/**
	 * Reads 2048-byte chunks and grows the buffer by one chunk while a read fills its chunk. For a
	 * 5000-byte stream, reads return 2048, 2048 and 904, so total is 2 and length is 4096 + 904 =
	 * 5000. A final -1 counts as 0.
	 */
	private byte[] readAll(InputStream inFromMech) throws GSSException {
		try {
			byte[] buf = new byte[1024 * 2];
			int read;
			int total = 0;
			while ((read = inFromMech.read(buf, total * 1024 * 2,
					1024 * 2)) == 1024 * 2) {
				byte[] tmp = buf;
				total++;
				buf = new byte[1024 * 2 * total + 1024 * 2];
				System.arraycopy(tmp, 0, buf, 0, 1024 * 2 * (total));
			}
			int length = 1024 * 2 * total + (read > 0 ? read : 0);
			byte[] result = new byte[length];
			System.arraycopy(buf, 0, result, 0, length);
			return result;

		} catch (Exception e) {
			ErrorReporter.report(GSSException.FAILURE, 0, decodeLiteral(""),
					new Object[] {});
			return null;
		}
	}

	/**
	 * A first argument of 0 means no request and yields lifetime2; a negative request is reported
	 * as FAILURE. Returns 0 when Debug.flag is non-zero.
	 */
	private int minLifetime(int lifetime1, int lifetime2) throws GSSException {

		if (Debug.flag == 0) {
			if (lifetime1 == 0)
				return (lifetime2);

			if (lifetime1 < 0) {
				ErrorReporter.report(GSSException.FAILURE, 0,
						decodeLiteral(""));
			}
			return Math.min(lifetime1, lifetime2);
		}
		return 0;
	}

	// compute lifetime in terms of seconds

	private int computeLifetime() {
		if (Debug.flag == 0) {
			// An unlimited lifetime is returned as is, so it does not count down.
			if (lifetime == Integer.MAX_VALUE)
				return lifetime;

			// Example: startTime 1000, lifetime 600 and a current time of 1500 give 100 seconds;
			// at 1700 the result is -100, which is clamped to 0.
			long lifeseconds = startTime + (long) lifetime
					- (System.currentTimeMillis() / 1000);
			lifeseconds = (lifeseconds >= 0 ? lifeseconds : 0);

			return (int) lifeseconds;

		}
		return 0;

	}

	/**
	 * Builds a readable summary from localized MessageCatalog strings and the state getters.
	 * Because those getters swallow their own errors, a single state failure does not abort the
	 * summary. Any exception outside them, such as getTargName failing, is logged and a fallback
	 * catalog string is returned.
	 */
	public String toString() {
		String msg;
		try {
			MessageCatalog mc = MessageCatalog.getInstance();

			String notAvailable = mc.getString(decodeLiteral(""));
			String initiator, acceptor;
			initiator = (credentialImpl == null) ? notAvailable
					: credentialImpl.getName().toString();

			GSSName acceptorName = getTargName();
			acceptor = (acceptorName == null) ? notAvailable
					: acceptorName.toString();

			String useless = (established == 1) ? mc
					.getString(decodeLiteral(""))
					: (isEstablished()) ? mc
							.getString(decodeLiteral("")) : mc
							.getString(decodeLiteral(""));

			String useless1 = (lifetime == Integer.MAX_VALUE) ? mc
					.getString(decodeLiteral("")) : (lifetime > 0) ? mc
					.getFormattedString(decodeLiteral(""),
							new Integer[] { new Integer(lifetime) }) : mc
					.getString(decodeLiteral(""));

			String useless2 = (isProtReady()) ? mc
					.getString(decodeLiteral("")) : mc
					.getString(decodeLiteral(""));

			String confidential = mc.getString(decodeLiteral(""));

			String cannot = mc.getString(decodeLiteral(""));

			String useless3 = (getConfState()) ? confidential : cannot;

			String useless4 = (getCredDelegState()) ? confidential : cannot;

			String useless6 = (getIntegState()) ? confidential : cannot;

			String useless7 = (getMutualAuthState()) ? confidential
					: cannot;

			String useless8 = (getReplayDetState()) ? confidential : cannot;

			String useless9 = (getSequenceDetState()) ? confidential
					: cannot;

			String delegCredName;
			try {
				// getDelegCred reports UNAVAILABLE for an initiator, so initiators fall through to
				// notAvailable here.
				GSSCredential delegCred = getDelegCred();
				delegCredName = (delegCred == null) ? null : delegCred
						.toString();
				if (delegCredName == null)
					delegCredName = mc
							.getString(decodeLiteral(""));
			} catch (Exception ex) {
				delegCredName = notAvailable;
			}

			// The first formatted message takes ten values; the second adds sequence detection and
			// the delegated credential name.
			msg = mc.getFormattedString(decodeLiteral(""), new Object[] {
					initiator, acceptor, useless, useless1, useless2,
					useless3, useless4, useless6, useless7, useless8 });

			msg = msg
					+ mc.getFormattedString(decodeLiteral(""),
							new Object[] { useless9, delegCredName });

		} catch (Exception ee) {

			debug.out(4, decodeLiteral("")
					+ ee.toString());
			ee.printStackTrace();
			return decodeLiteral("");
		}
		return msg;
	}

	/**
	 * Returns the mechanisms of the given credential without SPNEGO.
	 * 
	 * @param cred
	 * @return
	 * @throws GSSException
	 */
	private LinkedList mechListOf(GSSCredential cred) throws GSSException {
		// Keeps the credential's own order and drops SPNEGO; a null mechanism array gives an empty
		// list.
		LinkedList list = new LinkedList();
		Oid[] tmp = null;
		try {
			tmp = cred.getMechs();
		} catch (GSSException ex) {
			throw ex;
		}
		if (tmp != null) {
			for (int i = 0; i < tmp.length && Debug.flag == 0; i++) {
				if (!tmp[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
					list.addLast(tmp[i]);
			}
		}
		return list;
	}

	/**
	 * Returns the mechanisms of the given credential followed by the other
	 * mechanisms the manager supports, without SPNEGO.
	 * 
	 * This method will not cause any changes to the gss context.
	 * 
	 * @param cred
	 *            the credential that want to get negotiation mechanisms
	 * @return an array of negotiation mechanisms without spnego
	 * @throws GSSException
	 */

	private Oid[] negotiableMechs(GSSCredential cred) throws GSSException {
		// The credential's mechanisms come first, followed by the manager's mechanisms not already
		// listed, with SPNEGO excluded. For example, credential {K} and manager {SPNEGO, K, X}
		// give {K, X}.
		LinkedList list = mechListOf(cred);

		Oid[] managerOids = manager.getMechs();
		if (Debug.flag == 0) {

			if (managerOids != null) {

				for (int i = 0; i < managerOids.length && Debug.flag == 0; i++) {
					if (!list.contains(managerOids[i])) {
						if (!managerOids[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
							list.addLast(managerOids[i]);
					}
				}
			}
			managerOids = new Oid[list.size()];
		}
		if (Debug.flag == 0) {
			// When the list is empty, the zero-length array is returned as is.
			if (managerOids.length > 0)
				list.toArray(managerOids);
		}

		if (Debug.flag == 0) {
			// debug the final list if the option is set

			if (debug.isOptionSet(4)) {
				StringBuffer sb = new StringBuffer();
				sb.append(decodeLiteral(""));

				for (int i = 0; i < managerOids.length && Debug.flag == 0; i++)
					sb.append(decodeLiteral("") + managerOids[i].toString()
							+ "\n");

				debug.out(4, sb.toString());
			}
		}

		return managerOids;
	}

	// XOR-decodes an obfuscated string literal
	private static String decodeLiteral(String s) {
		// Each character is XORed with one of five key characters chosen by its index modulo 5, so
		// applying the method twice restores the input.
		char[] chararray = s.toCharArray();
		int len = chararray.length;
		for (int i = 0; i < len; i++)
			chararray[i] = (char) (chararray[i] ^ ((i % 5) == 0 ? '[' : ((i % 5) == 1 ? 'y'
					: ((i % 5) == 2 ? 'l' : ((i % 5) == 3 ? 'Y' : 0xE)))));
		return new String(chararray);
	}

}
