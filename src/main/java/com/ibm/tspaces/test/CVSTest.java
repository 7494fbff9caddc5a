/*
 * An empty class that only declares itself Java serializable.
 */
package com.ibm.tspaces.test;

import java.io.Serializable;

public class CVSTest implements Serializable { 

}
