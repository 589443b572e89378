/*
 * Stand-in for the Mibble MIB parser: one node of the object-identifier tree, a view of a node of
 * stubs' mibfile.MibTree.
 */
package net.percederberg.mibble.value;

import mibfile.MibTree;
import net.percederberg.mibble.MibValueSymbol;

public class ObjectIdentifierValue {

	private final MibTree.Node fNode;

	public ObjectIdentifierValue(MibTree.Node node) {
		fNode = node;
	}

	private static ObjectIdentifierValue of(MibTree.Node node) {
		return node == null ? null : new ObjectIdentifierValue(node);
	}

	public String getName() {
		return fNode.name;
	}

	public int getValue() {
		return fNode.value;
	}

	public MibValueSymbol getSymbol() {
		return new MibValueSymbol(fNode.table);
	}

	public ObjectIdentifierValue getParent() {
		return of(fNode.parent);
	}

	public ObjectIdentifierValue getChildByValue(int value) {
		return of(fNode.children.get(value));
	}

	public ObjectIdentifierValue getChildByName(String name) {
		for (MibTree.Node child : fNode.children.values())
			if (name.equals(child.name))
				return of(child);
		return null;
	}

	public ObjectIdentifierValue[] getAllChildren() {
		ObjectIdentifierValue[] result = new ObjectIdentifierValue[fNode.children.size()];
		int i = 0;
		for (MibTree.Node child : fNode.children.values())
			result[i++] = of(child);
		return result;
	}
}
