/*
 * A HashSet of strings.
 */
package com.glide.collections;

import java.util.HashSet;

public class StringSet extends HashSet<String> {
	private static final long serialVersionUID = 1L;
}
