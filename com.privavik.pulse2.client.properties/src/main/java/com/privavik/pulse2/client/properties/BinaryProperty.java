package com.privavik.pulse2.client.properties;

import java.util.Date;

/**
 * A binary property; its value is the name of the file that holds the bytes in the binary folder
 * of the properties folder ({@link BinaryCache}).
 */
public class BinaryProperty extends Property<String> {

	public BinaryProperty(String name, String fileName, Date modifiedOn) {
		super(name, fileName, modifiedOn);
	}
}
