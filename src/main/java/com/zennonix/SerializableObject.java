/*
 * A Serializable box that wraps one arbitrary Object in a public field.
 */
package com.zennonix;

import java.io.Serializable;

public class SerializableObject implements Serializable {
	public Object object;
}
