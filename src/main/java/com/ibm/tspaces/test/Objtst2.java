/*
 * Objtst whose constructor overwrites the inherited "objtst" value with "Objtst2".
 */
package com.ibm.tspaces.test;

class Objtst2 extends Objtst implements java.io.Serializable
{
    public Objtst2()
    {
        this.userdata="Objtst2";
    }
}
