package com.privavik.pulse.common.delivery.model;

import java.io.OutputStream;

/**
 * A stream to stored content: close() keeps what was written, cancel() drops it.
 */
public abstract class CancellableOutputStream extends OutputStream {

	public abstract void cancel();
}
