/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.tspaces.test;

class ExampleCPU$1 {}
