package com.privavik.pulse.common.delivery.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to the files stored beside a model object, by path relative to the object.
 */
public interface IContentProvider {

	InputStream getStream(String path) throws IOException;

	String[] getAllChildPaths();

	File getFileFor(String path);
}
