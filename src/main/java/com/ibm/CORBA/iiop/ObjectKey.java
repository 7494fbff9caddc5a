package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.util.Utility;

import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;

/**
 * This class provides useful methods for manipulating and extracting
 * information from various fields of an IBM system generated object key.
 */

public final class ObjectKey
{
    /**
     * This class assumes one of three formats for the object key,
     * depending on the version byte of the magic.
     *
     * JMBI "Java format":
     * magic     (4 bytes, MSB = 0x4a, lower 3 bytes "MBI")
     * scid      (4 bytes, used to locate correct scm)
     * serverID  (4 bytes)
     * serverUUID (16 bytes)
     * user key offset (4 bytes, offset of the user key bytes from the object key start)
     * user key length (4 bytes, length of user key bytes)
     * user key  (byte[], variable length)
     *
     * KMBI "Kernel Java format":
     * magic     (4 bytes, MSB = 0x4b, lower 3 bytes "MBI")
     * scid      (4 bytes, used to locate correct scm)
     * serverID  (4 bytes)
     * user key offset (2 bytes, offset of the user key length field)
     * user key length (2 bytes, length of user key bytes)
     * user key  (byte[], variable length)
     *
     * IBM "legacy" format:
     * magic     (4 bytes)
     * scid      (4 bytes, used to locate correct scm)
     * serverID  (4 bytes)
     * user key offset (2 bytes, offset of the user key length field)
     * poa name length (2 bytes)
     * poa name  (byte[], variable length)
     * user key length (2 bytes, length of user key)
     * user key  (byte[], variable length)
     */
    private byte[] objectKey;
    private UserKey userKey;

    //returned by getServerId when the key is too short to hold a server id
    public static final int INVALID_SERVER_ID = -1;

    private static final int JMBI_VERSION = 0x4A;
    private static final int KMBI_VERSION = 0x4B;
    private static final int LMBI_VERSION = 0x4C;
    private static final int XMBI_MAGIC =   0x4d4249;
    private static final String MBI_MAGIC_SUFFIX = "MBI";

    private static final int IBM_MAGIC_OFFSET = 0;
    private static final int IBM_SCID_OFFSET = 4;
    private static final int IBM_SERVERID_OFFSET = 8;
    private static final int IBM_USERKEYOFFSET_OFFSET = 12;

    private static final int IBM_USERKEYLEN_SIZE = 2;
    private static final int IBM_POANAMELEN_SIZE = 2;

    private static final int JMBI_SERVERUUID_SIZE = 16;
    private static final int JMBI_SERVERUUID_OFFSET = 12;
    private static final int JMBI_USERKEYOFFSET_OFFSET = 28;
    private static final int JMBI_USERKEYLEN_OFFSET = 32;

    private static final int IBM_OBJECTKEY_SIZE = 14;
    private static final int JMBI_OBJECTKEY_SIZE = 36;
    private static final int JMBI_USERKEY_OFFSET = JMBI_OBJECTKEY_SIZE;


    /**
     * Constructor used to create an ObjectKey from a byte[]
     *
     * @param b a byte[] of encoded key information
     */
    public ObjectKey(byte[] b)
    {
        if (b == null)
        {
            throw new BAD_PARAM("null parameter passed to ObjectKey(byte[])",
                    1229124141,
                    CompletionStatus.COMPLETED_NO);
        }

        objectKey = b;
        userKey = null;

        // Only MBI keys are parsed for a user key; other byte arrays are kept as they are, with
        // userKey null.
        if( isMBI() ){
            byte[] userKeyBytes = getUserKeyBytes();
            if (userKeyBytes != null)
            {
                userKey = new UserKeyImpl(userKeyBytes);
            }
        }

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "<init>:317", this.toString());
        }

    }

    /**
     * Constructor used to create an ObjectKey from discrete
     * fields.
     *
     * @param magic       the magic bytes of the key
     * @param scid        the scid associated with the key
     * @param serverID    the serverID associated with the key
     * @param userKeyBytes the user key bytes associated with the key
     */
    public ObjectKey(final int magic, final int scid, final int serverID,
                       final byte[] userKeyBytes)
    {
        this(magic, scid, serverID, userKeyBytes, null);
    }

    /**
     * Constructor used to create an ObjectKey from discrete
     * fields.
     *
     * @param magic       the magic bytes of the key
     * @param scid        the scid associated with the key
     * @param serverID    the serverID associated with the key
     * @param userKey     the user key associated with the key
     */
    public ObjectKey(final int magic, final int scid, final int serverID,
                       final UserKey userKey)
    {
        this(magic, scid, serverID, userKey, null);
    }

    /**
     * Constructor used to create an ObjectKey from discrete
     * fields.
     *
     * @param magic       the magic bytes of the key
     * @param scid        the scid associated with the key
     * @param serverID    the serverID associated with the key
     * @param userKeyBytes the user key bytes associated with the key
     * @param poaName     the poaName associated with the key
     */
    public ObjectKey(final int magic, final int scid, final int serverID,
                       final byte[] userKeyBytes, final byte[] poaName)
    {

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4132L, this, "<init>:376",
                    "magic=0x"+ Integer.toHexString(magic) +
                            ",subcontractId=0x"+ Integer.toHexString(scid) +
                            ",serverId=0x"+ Integer.toHexString(serverID) +
                            ",userKey=0x"+ Utility.bytesToHexString(userKeyBytes),
                            ",poaName=0x"+ Utility.bytesToHexString(poaName));
        }
        createObjectKey(magic, scid, serverID, userKeyBytes, poaName);
        // The byte[] constructors wrap the bytes given here, not bytes read back from the built
        // key.
        userKey = new UserKeyImpl(userKeyBytes);

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4132L, this, "<init>:391", this.toString());
        }
    }

    /**
     * Constructor used to create an ObjectKey from discrete
     * fields.
     *
     * @param magic       the magic bytes of the key
     * @param scid        the scid associated with the key
     * @param serverID    the serverID associated with the key
     * @param userKey     the user key associated with the key
     * @param poaName     the poaName associated with the key
     */
    public ObjectKey(final int magic, final int scid, final int serverID,
                     final UserKey userKey, final byte[] poaName)
    {

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4132L, this, "<init>:415",
                    "magic=0x"+ Integer.toHexString(magic) +
                            ",subcontractId=0x"+ Integer.toHexString(scid) +
                            ",serverId=0x"+ Integer.toHexString(serverID) +
                            ",userKey=" + userKey,
                            ",poaName=0x"+ Utility.bytesToHexString(poaName));
        }
        // Checked before any use so that a null key fails with a clear message and before any
        // bytes are built.
        if (userKey == null)
        {
            throw new NullPointerException("null UserKey");
        }
        byte[] userKeyBytes = userKey.getBytes();
        createObjectKey(magic, scid, serverID, userKeyBytes, poaName);
        this.userKey = userKey;

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4132L, this, "<init>:434", this.toString());
        }
    }

    private void createObjectKey(final int magic, final int scid,
        final int serverID, final byte[] userKeyBytes, final byte[] poaName)
    {

        // The version is the top byte of the magic, taken with an unsigned shift so that a high
        // byte such as 0xFF gives 255 rather than a negative number.
        int vers = magic>>>24;    //version bits are upper 8
        int poaNameBytes = 0;
        int poaNameLen = 0;

        switch( vers )
        {
            case JMBI_VERSION:
            {
                // JMBI keys have a fixed 36-byte header before the user key, and this format never
                // stores a POA name.
                objectKey = new byte[JMBI_OBJECTKEY_SIZE  +
                                   userKeyBytes.length];
                break;
            }
            case KMBI_VERSION:
            {
                // KMBI puts a 2-byte length at offset 14 and the key right after it, so a 5-byte
                // key gives 14 + 2 + 5 = 21 bytes.
                objectKey = new byte[IBM_OBJECTKEY_SIZE +
                                   IBM_USERKEYLEN_SIZE + userKeyBytes.length];
                break;
            }
            default:
            {
                poaNameLen = (poaName == null)? 0 : poaName.length;
                // Sizes for legacy and every other unknown version: a 14-byte header, a 2-byte POA
                // name length, the name, a 2-byte user key length, then the key. With a 3-byte
                // name and a 5-byte key that is 14 + 2 + 3 + 2 + 5 = 26 bytes.
                objectKey = new byte[IBM_OBJECTKEY_SIZE + IBM_POANAMELEN_SIZE
                + poaNameLen
                + IBM_USERKEYLEN_SIZE + userKeyBytes.length];
                // The bytes taken by the POA name section, used later to move the offset past it.
                poaNameBytes = IBM_POANAMELEN_SIZE + poaNameLen;
                break;
            }
        }

        //write magic, scid, serverID
        Utility.intToBytes(magic, objectKey, IBM_MAGIC_OFFSET);
        Utility.intToBytes(scid, objectKey, IBM_SCID_OFFSET);
        Utility.intToBytes(serverID, objectKey, IBM_SERVERID_OFFSET);

        //write user key offset, length and bytes depending on format
        switch( vers )
        {
            case JMBI_VERSION:
            {
                // The JMBI offset is stored as the real start of the key bytes (36), unlike the
                // other formats, where it names the length field.
                Utility.intToBytes(JMBI_USERKEY_OFFSET, objectKey,
                    JMBI_USERKEYOFFSET_OFFSET);
                Utility.intToBytes(userKeyBytes.length, objectKey,
                    JMBI_USERKEYLEN_OFFSET);
                System.arraycopy(userKeyBytes, 0, objectKey,
                    JMBI_USERKEY_OFFSET, userKeyBytes.length);

                break;
            }
            case KMBI_VERSION:
            {
                // For KMBI the stored offset is 14, the position of the length field, which
                // getUserKeyBytes and setUserKey both rely on.
                Utility.shortToBytes((short)IBM_OBJECTKEY_SIZE, objectKey,
                    IBM_USERKEYOFFSET_OFFSET);
                // Lengths over 32767 do not fit a signed short and are written truncated.
                Utility.shortToBytes((short)userKeyBytes.length, objectKey,
                    IBM_OBJECTKEY_SIZE);
                System.arraycopy(userKeyBytes, 0, objectKey, IBM_OBJECTKEY_SIZE
                                                           + IBM_USERKEYLEN_SIZE, userKeyBytes.length);
                break;
            }
            default:
            {
                //write poaname, then the user key after it
                int offset = IBM_OBJECTKEY_SIZE;

                if (poaName != null)
                {
                    Utility.shortToBytes((short)poaName.length, objectKey, offset);
                    System.arraycopy(poaName, 0, objectKey,offset + IBM_POANAMELEN_SIZE, poaName.length);
                }
                else
                {
                    Utility.shortToBytes((short)0, objectKey, offset);
                }

                offset +=  poaNameBytes;

                //write userkeyoffset and skip past
                Utility.shortToBytes((short)offset, objectKey, IBM_USERKEYOFFSET_OFFSET);
                Utility.shortToBytes((short)userKeyBytes.length, objectKey, offset);
                offset += IBM_USERKEYLEN_SIZE;

                System.arraycopy(userKeyBytes, 0, objectKey, offset, userKeyBytes.length);
                break;
            }
        }
    }

    /**
     * Return the magic bytes of the ObjectKey.
     *
     * @return int the magic bytes
     */
    public int getMagic()
    {
        int magic = _getMagic();
        // A real magic of 0 cannot be told apart from a key that is too short, so it is reported
        // as malformed too.
        if( magic != 0 )
        {
            return magic;
        }

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "getMagic:530", "Malformed objectKey - error extracting magic.",  this.toString());
        }

        throw new INV_OBJREF("Malformed objectKey - error extracting magic.",
            1229125523, CompletionStatus.COMPLETED_MAYBE);
    }

    private int _getMagic()
    {
        int magic=0;
        // Keys shorter than 4 bytes give magic 0, which isMBI rejects and getMagic turns into
        // INV_OBJREF.
        if (objectKey.length >= IBM_SCID_OFFSET)
        {
            magic = Utility.bytesToInt(objectKey, IBM_MAGIC_OFFSET);
        }
        return magic;
    }

    /**
     * Is this an MBI ObjectKey ?
     *
     * @return boolean true if the ObjectKey is MBI, false otherwise
     */
    public boolean isMBI()
    {
        return isMBI( _getMagic() );
    }

    /**
     * Is this magic MBI ?
     *
     * @param magic the magic value as an int
     *
     * @return boolean true if the magic value is MBI, false otherwise
     */
    public static boolean isMBI( int magic )
    {

        // Only the lower 3 bytes are compared, so any version byte with the "MBI" suffix counts as
        // MBI, including unknown versions.
        if( (magic &=  0xffffff ) == XMBI_MAGIC  )
        {
            return true;
        }
        return false;
    }

    /**
     * Is this magic MBI ?
     *
     * @param magic the magic value as a String
     *
     * @return boolean true if the magic value is MBI, false otherwise
     */
    public static boolean isMBI( String magic )
    {
        // Character 0 is the version; characters 1..3 must be "MBI", which is why at least 4
        // characters are required.
        if( magic != null && magic.length() >= 4 && magic.regionMatches(1, MBI_MAGIC_SUFFIX, 0, 3) )
        {
            return true;
        }
        return false;
    }


    /**
     * Return the version of this ObjectKey - "vers" is the upper 8
     * bits of the magic field.
     *
     * @return int the version of this ObjectKey
     */
    public int getVersion()
    {
        return ( _getMagic()>>>24 );
    }

    /**
     * Return the SCID associated with this ObjectKey
     *
     * @return int the scid associated with this ObjectKey
     */
    public int getSCID()
    {
        // The check only covers the 8 bytes up to the SCID end; isMBI alone already guarantees the
        // first 4.
        if (isMBI() && objectKey.length >= IBM_SERVERID_OFFSET)
        {
            return Utility.bytesToInt(objectKey, IBM_SCID_OFFSET);
        }

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "getSCID:609", "Malformed objectKey - error getting SCID.",  this.toString());
        }

        throw new INV_OBJREF("Malformed objectKey - error getting SCID.",
            1229125524, CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Set the SCID associated with this ObjectKey
     *
     * @param scid the encoded scid for the key
     */
    public void setSCID(final int scid)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "setSCID:631",
                    "subcontractId=0x"+ Integer.toHexString(scid));
        }

        if(isMBI() && objectKey.length >= IBM_SERVERID_OFFSET)
        {
            Utility.intToBytes(scid, objectKey, IBM_SCID_OFFSET );
            // The cached string and hash depend on the bytes, so every setter that changes the
            // array must clear both.
            stringOfKey = null;
            hash = 0;   //since key has changed, reset hash code and re-calculate when hashCode called

            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L, this, "setSCID:653", this.toString());
            }
            return;
        }
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "setSCID:642", "Malformed objectKey - error setting SCID.",  this.toString());
        }
        throw new INV_OBJREF("Malformed objectKey - error setting SCID.",
            1229125529, CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Return the ServerId associated with this ObjectKey
     *
     * @return int the ServerId associated with this ObjectKey
     */
    public int getServerId()
    {
		int id = INVALID_SERVER_ID;

        // This needs 12 bytes, enough for the 4-byte server id at offset 8. Shorter keys return
        // INVALID_SERVER_ID, and the MBI check is not applied.
        if (objectKey.length >= IBM_USERKEYOFFSET_OFFSET)
        {
            id = Utility.bytesToInt(objectKey, IBM_SERVERID_OFFSET);
            return id;
        }
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "getServerId:674", "Malformed objectKey - error getting ServerId.", this.toString());
        }
        return id;
    }

    /**
     * Set the ServerId associated with this ObjectKey
     *
     * @param serverId the ServerId for the key
     */
    public void setServerId(final int serverId)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "setServerId:694",
                "serverId=0x"+ Integer.toHexString(serverId));
        }
        
        if(isMBI() && objectKey.length >= IBM_USERKEYOFFSET_OFFSET)
        {
            Utility.intToBytes(serverId, objectKey, IBM_SERVERID_OFFSET );
            stringOfKey = null;
            hash = 0;   //since key has changed, reset hash code and re-calculate when hashCode called

            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L, this, "setServerId:717", this.toString());
            }
            
            return;
        }
        
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "setServerId:705", "Malformed objectKey - error setting ServerId.",  this.toString());
        }
        
        throw new INV_OBJREF("Malformed objectKey - error setting ServerId.",
            1229125530, CompletionStatus.COMPLETED_MAYBE);
    }

    /*
     * return the serverUUID associated with this objectkey, or null if
     * this is not a JMBI objectkey
     */
    public byte[] getServerUUID()
    {
        // The UUID exists only in JMBI keys. Other versions return null, while a JMBI key too
        // short to hold it is rejected.
        if( getVersion() == JMBI_VERSION )
        {
            if (objectKey.length >= JMBI_SERVERUUID_OFFSET + JMBI_SERVERUUID_SIZE)
            {
                byte[] uuidBytes = new byte[JMBI_SERVERUUID_SIZE];
                System.arraycopy( objectKey, JMBI_SERVERUUID_OFFSET, uuidBytes,
                    0, JMBI_SERVERUUID_SIZE );
                return uuidBytes;
            }
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L, this, "getServerUUID:745", "Malformed objectKey - error getting ServerUUID.",  this.toString());
            }
            throw new INV_OBJREF("Malformed objectKey - error getting ServerUUID.",
                1229125526, CompletionStatus.COMPLETED_MAYBE);
        }
        return null;
    }

    /*
     * set the serverUUID to the supplied value
     *
     * @param serverUUID containing the server UUID to be inserted
     */
    public void setServerUUID(byte[] serverUUID)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "setServerUUID:776");
        }

        switch( getVersion() )
        {
            case JMBI_VERSION:
            {
                if( serverUUID != null )
                {
                    // Exactly 16 bytes are accepted, because the UUID is copied into place and the
                    // key does not grow or shrink.
                    if( serverUUID.length == JMBI_SERVERUUID_SIZE )
                    {
                        //right length, copy it into the key
                        System.arraycopy( serverUUID, 0, objectKey,
                            JMBI_SERVERUUID_OFFSET, JMBI_SERVERUUID_SIZE );

                        stringOfKey = null;
                        hash = 0;   //since key has changed, reset hash code and re-calculate when hashCode called

                        if (ORBRas.isTrcLogging)
                        {
                            ORBRas.orbTrcLogger.exit(4100L, this, "setServerUUID:833", this.toString());
                        }

                        return;
                    }

                    //Invalid length ServerUUID specified.
                    if (ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L, this, "setServerUUID:793", "Malformed ServerUUID - invalid length = "+serverUUID.length, this.toString());
                    }
                    throw new BAD_PARAM("Invalid length ServerUUID specified",
                        1229124135, CompletionStatus.COMPLETED_MAYBE);
                }

                //error NULL ServerUUID specified
                if (ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L, this, "setServerUUID:807", "Malformed ServerUUID - serverUUID of null specified ",  this.toString());
                }
                throw new BAD_PARAM("NULL ServerUUID specified",
                    1229124136, CompletionStatus.COMPLETED_MAYBE);
            }
            default:
            {
                if (ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L, this, "setServerUUID:822", "Malformed objectkey - Attempt to set a ServerUUID on a key type of "+ getVersion(), this.toString());
                }
                throw new INV_OBJREF("ServerUUID specified for non-JMBI ObjectKey",
                    1229125527, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    /**
     * Return the UserKey associated with this ObjectKey, as a UserKey
     *
     * @return UserKey associated with this ObjectKey
     */
    public UserKey getUserKeyObject()
    {
        if( isMBI() )
        {
            // May be null when built from bytes whose user key could not be read.
            return userKey;
        }
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "getUserKeyObject:850", "Malformed objectkey - Attempt to get a UserKey from a key type of "+ getVersion(), this.toString());
        }
        throw new INV_OBJREF("Attempt to get user key from non-IBM objectKey",
                1229125531, CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Return the UserKey associated with this ObjectKey, as a byte[]
     *
     * @return byte[] the encoded UserKey associated with this
     *                ObjectKey
     */
    public byte[] getUserKey()
    {
        UserKey key = getUserKeyObject();
        if (key == null)
        {
            throw new INV_OBJREF("Malformed objectKey - error extracting user key.",
                0, CompletionStatus.COMPLETED_MAYBE);
        }
        return key.getBytes();
    }

    private byte[] getUserKeyBytes()
    {
        byte[] userKeyBytes = null;

        if( isMBI() )
        {
            int userKeyLen;
            int userKeyOffset;
            try
            {
                if( getVersion() == JMBI_VERSION )
                {
                    userKeyLen = Utility.bytesToInt(objectKey,
                            JMBI_USERKEYLEN_OFFSET);
                    // A zero or negative length yields no user key, so the byte[] constructor
                    // leaves userKey null rather than wrapping an empty array.
                    if (userKeyLen > 0)
                    {
                        userKeyOffset = Utility.bytesToInt(objectKey,
                                JMBI_USERKEYOFFSET_OFFSET);
                        // This compares the length against the remaining bytes instead of adding
                        // offset and length, so a large offset or length from a malformed key
                        // cannot overflow past the check.
                        if (userKeyOffset >= 0 &&
                                userKeyLen <= objectKey.length - userKeyOffset)
                        {
                            userKeyBytes = new byte[userKeyLen];
                            System.arraycopy(objectKey, userKeyOffset, userKeyBytes, 0, userKeyLen);
                        }
                    }
                }
                else
                {
                    //older style ObjectKey
                    userKeyOffset = Utility.bytesToShort(objectKey,
                            IBM_USERKEYOFFSET_OFFSET);

                    userKeyLen = Utility.bytesToShort(objectKey, userKeyOffset);
                    // The length is read from the offset itself, so a legacy or KMBI offset points
                    // at the 2-byte length field and the key bytes start 2 bytes later. For
                    // example, a legacy key with a 3-byte POA name has its offset at 14 + 2 + 3 =
                    // 19, its length at 19..20 and its key from 21.
                    if (userKeyLen > 0 && userKeyOffset >= 0 &&
                            userKeyLen <= objectKey.length - userKeyOffset - IBM_USERKEYLEN_SIZE)
                    {
                        userKeyBytes = new byte[userKeyLen];
                        System.arraycopy(objectKey, userKeyOffset + IBM_USERKEYLEN_SIZE,
                                userKeyBytes, 0, userKeyLen);
                    }
                }
            }
            catch (Exception e)
            {
                if (ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L, this, "getUserKey:922", e.toString());
                }
                userKeyBytes = null;
            }
            return userKeyBytes;
        }
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "getUserKey:888", "Malformed objectkey - Attempt to get a UserKey from a key type of "+ getVersion(), this.toString());
        }
        throw new INV_OBJREF("Attempt to get user key from non-IBM objectKey",
                1229125531, CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Set the UserKey associated with this ObjectKey, from a byte[]
     *
     * @param userKeyBytes the encoded UserKey to be associated with this
     *               ObjectKey instance
     */
    public void setUserKey( byte[] userKeyBytes )
    {
        setUserKey( new UserKeyImpl(userKeyBytes) );
    }

    /**
     * Set the UserKey associated with this ObjectKey
     *
     * @param newUserKey the UserKey to be associated with this
     *                ObjectKey instance
     */
    public void setUserKey( UserKey newUserKey )
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "setUserKey:952", newUserKey);
        }
        if (newUserKey == null)
            throw new NullPointerException("null UserKey");
        userKey = newUserKey;

        if (isMBI())
        {
            int userKeyOffset;
            byte headerBytes[];

            if( getVersion() == JMBI_VERSION )
            {
                userKeyOffset = Utility.bytesToInt(objectKey,
                    JMBI_USERKEYOFFSET_OFFSET);

                headerBytes = new byte[userKeyOffset];

                System.arraycopy(objectKey, 0, headerBytes, 0, userKeyOffset);

                // The key is rebuilt at its new size. Everything before the offset is kept and
                // everything after it is replaced, so any trailing bytes past the old user key are
                // dropped.
                objectKey = new byte[userKeyOffset +  newUserKey.length()];

                System.arraycopy(headerBytes, 0, objectKey, 0, userKeyOffset);

                // This writes the length into the 4 bytes just before the stored offset, which is
                // only the JMBI length field when the offset is 36, as createObjectKey writes it.
                Utility.intToBytes(newUserKey.length(), objectKey,
                    userKeyOffset - 4);

                // The new length is read from newUserKey.length() and the bytes from getBytes();
                // the copy is correct only while the two agree.
                System.arraycopy(newUserKey.getBytes(), 0, objectKey,
                    userKeyOffset, newUserKey.length());
            }
            else
            {
                //older style ObjectKey
                userKeyOffset = Utility.bytesToShort(objectKey,
                    IBM_USERKEYOFFSET_OFFSET);

                headerBytes = new byte[userKeyOffset];

                System.arraycopy(objectKey, 0, headerBytes, 0, userKeyOffset);

                // The 2 extra bytes hold the new length in front of the key bytes.
                objectKey = new byte[userKeyOffset +  IBM_USERKEYLEN_SIZE
                                  + newUserKey.length()];

                System.arraycopy(headerBytes, 0, objectKey, 0, userKeyOffset);

                // For legacy and KMBI keys the offset names the length field itself, so the header
                // copied above ends just before it and the POA name is kept.
                Utility.shortToBytes((short)newUserKey.length(), objectKey, userKeyOffset);

                System.arraycopy(newUserKey.getBytes(), 0, objectKey,
                    userKeyOffset + IBM_USERKEYLEN_SIZE, newUserKey.length());
            }
            
            stringOfKey = null;
            hash = 0;   //since key has changed, reset hash code and re-calculate when hashCode called
            
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L, this, "setUserKey:1006", this.toString());
            }
            return;
        }
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "setUserKey:969", "Malformed objectkey - Attempt to set a UserKey in a key type of "+ getVersion(), this.toString());
        }
        throw new INV_OBJREF("Attempt to set user key in non-IBM objectKey",
                1229125532, CompletionStatus.COMPLETED_MAYBE);
    }


    /**
     *
     * Return a byte[] that represents this ObjectKey.
     *
     * @return byte[] that represents this ObjectKey.
     */
    public byte[] getBytes()
    {
        // The internal array is returned without copying, so callers that change it bypass the
        // cached string and hash.
        return objectKey;
    }

    /**
     *
     * Return a byte[] that represents this ObjectKey.
     *
     * equivalent to getBytes()
     *
     * @return byte[] that represents this ObjectKey.
     */
    public byte[] getObjectKey()
    {
        return objectKey;
    }

    private String stringOfKey = null;

    /**
     * Return a String representation of this ObjectKey
     *
     * @return String representation of this ObjectKey
     */
    public String toString(){
        if(stringOfKey == null){
            stringOfKey = "0x"+ Utility.bytesToHexString(objectKey);
        }
        return stringOfKey;
    }

    /**
     * Return a byte[] which represents the POAName embedded within the
     * objectkey.
     *
     * @return byte[]
     */
    public byte[] getPOAName()
    {
        byte[] polName = null;
        // Only legacy-style keys carry a POA name; JMBI and KMBI return null.
        if(isMBI() && getVersion() != JMBI_VERSION &&
                      getVersion() != KMBI_VERSION)
        {
            try
            {
                short poaNameLen = Utility.bytesToShort(objectKey, IBM_OBJECTKEY_SIZE);
                // A negative stored length makes this throw, and the error is reported as
                // INV_OBJREF.
                polName = new byte[poaNameLen];
                System.arraycopy(objectKey, IBM_OBJECTKEY_SIZE+IBM_POANAMELEN_SIZE, polName, 0, poaNameLen);
                return polName;
            }
            catch (Exception e)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "getPOAName:1087", e);
                throw new INV_OBJREF("Malformed objectKey - error extracting POA name.",
                    1229125528, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L, this, "getPOAName:1068", "Malformed objectkey - Attempt to get a POAName from a key type of "+
                                      getVersion(), objectKey);
        }
        return polName;
    }

    private int hash = 0;

    public int hashCode()
    {
        int h = hash;
        // 0 means "not yet computed", so a key whose hash really is 0 is recomputed on each call,
        // with the same result.
        if( h == 0 )
        {
            for( int i=0; i<objectKey.length; i++ )
            {
                // The same formula as Arrays.hashCode without its initial 1, which keeps it
                // consistent with equals on the array contents.
                h = 31*h + objectKey[i];
            }
            hash = h;
        }
        return h;
    }

    /**
     * Throws NullPointerException when ok is null; the Object overload avoids that through
     * instanceof.
     */
    public boolean equals( ObjectKey ok )
    {
        return java.util.Arrays.equals( objectKey, ok.getBytes() );
    }

    public boolean equals( Object obj )
    {
      if( obj instanceof ObjectKey )
        return equals((ObjectKey)obj);
      return false;
    }

    /**
     * "INIT" has no MBI suffix, so these keys have no user key and the accessors that need MBI
     * throw for them.
     */
    static private final ObjectKey SINOObjectKey = new ObjectKey(new byte[] {'I','N','I','T'});
    static private final ObjectKey SINOObjectKeyReversed = new ObjectKey(new byte[] { 'T', 'I', 'N','I'});

    /**
     * The value of the Special Initial NameService Object Key
     *
     * The Special Initial NameService Objectkey is "INIT".
     *
     * @return a ObjectKey for the special Object Key for the
     * NameService for SERVER_INITIAL_REFERENCES.
     */
    static public ObjectKey getSINOKey()
    {
        return SINOObjectKey;
    }

    /**
     * Is this the special NameService ObjectKey? The Special Initial NameService Objectkey is
     * "INIT", also recognised in its reversed form "TINI".
     *
     * @return true if the ObjectKey is the special objectkey for the nameservice
     * for SERVER_INITIAL_REFERENCES.
     */
    public boolean isSINO()
    {
        // Both byte orders of "INIT" are accepted.
        return equals( getSINOKey()) || equals( SINOObjectKeyReversed );
    }

    /**
     * Return the length of the ObjectKey
     *
     * @return int the length of the ObjectKey
     */
    public int length(){
        return objectKey.length;
    }

}
