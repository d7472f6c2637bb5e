package com.privavik.pulse.client.metavc;

/**
 * A file of the version-controlled meta area, as the console holds it locally.
 */
public interface IVersionedContent extends IContent {
}
