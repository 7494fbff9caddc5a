/*
 * Tree node labelled with a principal's name that keeps the principal itself for later retrieval.
 */
package com.ibm.tspaces.ac.adminapp;

import java.security.Principal;

import javax.swing.tree.DefaultMutableTreeNode;

class AclFolder extends DefaultMutableTreeNode {
	Principal _Principal = null;

	public AclFolder(Principal node) {
		super(node.getName());
		_Principal = node;
	}

	public Principal getPrincipal() {
		return _Principal;
	}
}
