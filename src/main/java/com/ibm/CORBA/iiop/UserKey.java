package com.ibm.CORBA.iiop;

/**
 * The user part of an object key: the bytes by which a server finds its servant.
 */
public interface UserKey
{
    /**
     * The key bytes by which the server looks up its servant.
     */
    byte[] getBytes();

    int length();
}
