/*
 * Value with final fields that a module or processor returns to say what to do next: one of four
 * types, a target identifier that only jumps carry, optional data handed to the target, and an
 * optional page. The private constructor means results come only from the factories, which fill
 * the fields each type needs. createJump is the only factory that checks its input. Consumers
 * switch on getType and read the identifier only for JUMP.
 */
package com.privavik.pulse.installer.module;

import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.model.ISequenceIdentifier;

/**
 * What a module or processor asks the sequence machine to do next.
 */
public class SequenceResult {

	public enum SequenceResultType {
		NEXT, BACK, BREAK, JUMP
	}

	private final SequenceResultType type;
	private final ISequenceIdentifier sequenceIdentifier;
	private final Object extraData;
	private final IContentPage page;

	private SequenceResult(SequenceResultType type, ISequenceIdentifier id, Object extraData, IContentPage page) {
		this.type = type;
		this.sequenceIdentifier = id;
		this.extraData = extraData;
		this.page = page;
	}

	public static SequenceResult createNext() {
		return new SequenceResult(SequenceResultType.NEXT, null, null, null);
	}

	/**
	 * Next, showing the given page of the same module.
	 */
	public static SequenceResult createNext(IContentPage page) {
		return new SequenceResult(SequenceResultType.NEXT, null, null, page);
	}

	public static SequenceResult createBack() {
		return new SequenceResult(SequenceResultType.BACK, null, null, null);
	}

	public static SequenceResult createBack(IContentPage page) {
		return new SequenceResult(SequenceResultType.BACK, null, null, page);
	}

	public static SequenceResult createBreak() {
		return new SequenceResult(SequenceResultType.BREAK, null, null, null);
	}

	public static SequenceResult createJump(ISequenceIdentifier id) {
		return createJump(id, null);
	}

	/**
	 * A jump that hands data to where it goes (e.g. what a branch asked the user).
	 */
	public static SequenceResult createJump(ISequenceIdentifier id, Object extraData) {
		// Only jumps carry an identifier, and a JUMP with a null one would have nowhere to go; the
		// one-argument createJump passes through here, so it is checked too.
		if (id == null) {
			throw new IllegalArgumentException("A jump needs a target");
		}
		return new SequenceResult(SequenceResultType.JUMP, id, extraData, null);
	}

	public SequenceResultType getType() {
		return type;
	}

	public ISequenceIdentifier getSequenceIdentifier() {
		return sequenceIdentifier;
	}

	public Object getExtraData() {
		return extraData;
	}

	public IContentPage getPage() {
		return page;
	}

	@Override
	public String toString() {
		// Prints e.g. "JUMP on[fatal-error]" for a jump to an OnIdentifier, and just "NEXT" when
		// there is no identifier.
		return type + (sequenceIdentifier == null ? "" : " " + sequenceIdentifier);
	}
}
