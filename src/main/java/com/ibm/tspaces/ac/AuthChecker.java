package com.ibm.tspaces.ac;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceCommunicationException;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * This is a utility class containing methods for
 * managing usernames and passwords.
 */
public class AuthChecker {

        public static final String USERS_TUPLE = "UsersTable";

	/** what a login may hold: the user name, then the password or its key */
	public static final ObjectInputFilter LOGIN_FILTER = ObjectInputFilter.Config.createFilter(
		"maxdepth=2;java.lang.String;java.math.BigInteger;java.lang.Number;!*");

	private String       _Seed;
	private Hashtable    _Users;

	private String       _User;	// last user authenticated

	MessageDigest        _MD = null;

        /**
	 * Constructor for AuthChecker
	 */
	public AuthChecker() throws TupleSpaceCommunicationException {
	    try {
			_MD = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			Debug.out(e);
			throw new TupleSpaceCommunicationException(e.getMessage());
		}
	}

    /**
     * A client uses this to log in to the AuthChecker.
     * @param user_ the user identification
     * @param password_ the password
     */
	public void clientLogin(ObjectOutputStream oos_, String user_, String password_) throws IOException {
	    // convert the password, client does not know seed
	    BigInteger pwKey = getKeyFromPassword(password_);

	    // send the userid and password to the server
	    oos_.writeObject(user_);
	    oos_.writeObject(pwKey);
	}

	/**
	 * A server uses this to check login information
	 * @param objectIn_ the stream from which to read the login information
	 * @return true if authentication was successful, false otherwise
	 */
	public boolean authenticate(ObjectInputStream objectIn_) throws TupleSpaceServerException
	{
	    boolean validated = true;
	    try {
		// no other class is made before the login is checked
		objectIn_.setObjectInputFilter(LOGIN_FILTER);
		// read userid from client
		_User = (String) objectIn_.readObject();

		// read password/key from client
		BigInteger pwKey;
		Object obj =  objectIn_.readObject();
		if (obj instanceof String)
		    // convert the password, client does not know seed
		    pwKey = getKeyFromPassword((String)obj);
		else
		    pwKey = (BigInteger)obj;
		Object mypwKey = _Users.get(_User);
		if (mypwKey == null) {
		    validated = false;
		    Debug.out("Invalid userid "+_User);
		} else if (matches(pwKey, mypwKey)) {
		    validated = true;
		    Debug.out("Validated user "+_User);
		} else {
		    validated = false;
		    Debug.out("Invalid password from userid "+_User);
		}
	    } catch (IOException ioe) {
		Debug.out("Client Authentication: "+ioe.getMessage());
		validated = false;
		throw new TupleSpaceServerException("Connection reset during client authentication");
	    } catch (ClassNotFoundException e) {
		Debug.out(e);
		validated = false;
	    }
	    return validated;

	}

/**
     * Checks the given login information.
	 * @param user_ the user identification
	 * @param password_ the password
	 * @return true if authentication was successful, false otherwise
	 */
	public  boolean authenticate(String user_, Object password_) throws TupleSpaceServerException
	{
	    boolean validated = true;
	    try {
			_User = user_;
			Object obj = password_;
			// read password/key from client
			BigInteger pwKey;
			if (obj instanceof String)
			    // convert the password, client does not know seed
			    pwKey = getKeyFromPassword((String)obj);
			else
			    pwKey = (BigInteger)obj;
			Object mypwKey = _Users.get(_User);
			
			if (mypwKey == null) {
			    validated = false;
			    Debug.out("Invalid userid "+_User);
			} else if (matches(pwKey, mypwKey)) {
			    validated = true;
			    Debug.out("Validated user "+_User);
			} else {
			    validated = false;
			    Debug.out("Invalid password from userid "+_User);
			}
		} catch (Exception e) {
		    Debug.out(0,e);
		    validated = false;
		}
	    return validated;

	}

	/**
	 * returns the user id
	 * @return the user id
	 */
	public String getUser() {
		return _User;
	}

	/**
	 * verifies if this is a valid user and password
	 * @param user the username of the user
	 * @param password the password for the user
	 * @return true if the user and password match
	 */
	public boolean verifyUser(String user, String password) {
	    BigInteger pwKey = getKeyFromPassword(password);
	    return matches(pwKey, _Users.get(user));
	}

	/**
	 * sets the random string seed
	 * @param seed the random string seed
	 */
	public void setSeed(String seed) {
		_Seed = seed;
	}

	/**
	 * sets the hashtable containing usernames
	 * @param users the Hashtable containing user and passwords
	 */
	public void setUsers(Hashtable users) {
		_Users = users;
	}

	/**
	 * return the users hashtable
	 * @return the Hashtable containing the Users and Passwords
	 */
	public Hashtable getUsers() {
		return _Users;
	}

	/**
	 * returns an enumeration iterator for hashtable
	 * @return the enumeration of usernames
	 */
	public Enumeration getUserElements() {
		return _Users.keys();
	}

	/**
	 * Checks if this username is in the associated hashtable
	 * @param user the username to check for containment
	 * @return true if the hashtable contains the username
	 */
	public boolean contains(String user) {
		return _Users.containsKey(user);
	}

	/**
	 * Stores this username with this password into the associated hashtable
	 * @param user the username to store
	 * @param password the password for the user
	 */
	public void storePassword(String user, String password) {
	    if (_Users == null)
		_Users = new Hashtable(100,.75f);
	    BigInteger pwkey = getKeyFromPassword(password);
	    _Users.put(user, storedKey(pwkey, null));
	}

	/**
	 * the stored form of a password key: a salt (new and random
	 * when none is given), then the key hashed with it in many
	 * rounds, so that a stored value is no key to log in with
	 */
	private byte[] storedKey(BigInteger pwKey, byte[] salt) {
	    if (salt == null)
		new SecureRandom().nextBytes(salt = new byte[16]);
	    try {
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
			new PBEKeySpec(pwKey.toString(16).toCharArray(), salt, 100000, 256)).getEncoded();
		byte[] stored = Arrays.copyOf(salt, salt.length + hash.length);
		System.arraycopy(hash, 0, stored, salt.length, hash.length);
		return stored;
	    } catch (GeneralSecurityException e) {
		throw new IllegalStateException(e);
	    }
	}

	/**
	 * true if the key is the one of the stored value; a bare key,
	 * as the user files of older servers hold, is compared as it is
	 */
	private boolean matches(BigInteger pwKey, Object stored) {
	    if (stored instanceof BigInteger)
		return pwKey.equals(stored);
	    return stored != null
		&& MessageDigest.isEqual(storedKey(pwKey, Arrays.copyOf((byte[])stored, 16)), (byte[])stored);
	}

	/**
	 * reads a hashtable containing user name and digested
	 * password values from the specified file 
	 *
	 * @param filename the name of the file to load
	 * @return the hashtable that was loaded from the file
	 */
	public static Hashtable readUserFile(String filename) {
	    Hashtable users = null;
	    try {
		ObjectInputStream ois = new ObjectInputStream(
			new FileInputStream(filename));
		users = (Hashtable) ois.readObject();
	    } catch (IOException ioe) {
		if (Debug.ON)
		    Debug.out(ioe);
	    } catch (ClassNotFoundException cnf) {
		Debug.out(cnf);
		cnf.printStackTrace();
	    };
	    return users;
	}

	/**
	 * writes a hashtable containing user name and digested
	 * password values to the specified file 
	 * @param filename of the name of the file to store
	 * @param hashtable the hashtable containing the user names and passwords
	 */
	public static void writeUserFile(String filename, Hashtable hashtable) {
	    try {
		ObjectOutputStream oos = new ObjectOutputStream(
			new FileOutputStream(filename));
		oos.writeObject(hashtable);
		oos.close();
	    } catch (IOException ioe) {
		Debug.out(ioe);
	    }
	}

	/**
	 * reads a hashtable containing user name and digested
	 * password values from the user file tuple
	 * @param ts the tuplespace containing the user file tuple
	 * @return the deserialized hashtable from the user file tuple
	 */
	public static Hashtable readUserFileTuple(TupleSpace ts) {
	    Hashtable userTable = null;
	    try {
		Tuple template = new Tuple(USERS_TUPLE, 
			new Field(Hashtable.class));
		Tuple result = ts.read(template);
		if (result != null)
		    userTable = (Hashtable) result.getField(1).getValue();
	    } catch (TupleSpaceException ioe) {
		Debug.out(ioe);
	    }
	    return userTable;
	}

	/**
	 * writes a hashtable containing user name and digested
	 * password values to the user file tuple 
	 * @param ts the tuplespace containing the user file tuple
	 * @param userTable the hashtable containing the users and passwords.
	 */
	public static void writeUserFileTuple(TupleSpace ts, Hashtable userTable) {
	    try {
		Tuple template = new Tuple(USERS_TUPLE, 
			new Field(Hashtable.class));
		ts.delete(template);
		Tuple userTuple = new Tuple(USERS_TUPLE,userTable); 
		ts.write(userTuple);
	    } catch (TupleSpaceException ioe) {
		Debug.out(ioe);
	    }
	}

	/**
	 * converts the clear text password into a digested password 
	 * @param password the password to be converted
	 * @return the digested password
	 */
	public BigInteger getKeyFromPassword(String password) {
	    if (password == null)
		password = "";
	    int len = password.length();
	    byte []pwBytes = new byte[len*2];
	    for (int i = 0; i < len; i++) {
		char c = password.charAt(i);
		pwBytes[i*2] = (byte) (c >> 8);
		pwBytes[i*2+1] = (byte) c;
	    }
	    byte []hash = _MD.digest(pwBytes);
	    return new BigInteger(hash);
	}

}
