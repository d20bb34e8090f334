/*
 * Holds one part of a pulled enumeration as three values set once: the elements, the context
 * string to hand back for the next pull, and the end flag. The constructor keeps them as given,
 * with no check between the context and the end flag.
 */
package javax.wbem.client;

import javax.wbem.CloseableIterator;

/**
 * One part of a pulled enumeration: its elements, the context from which the
 * next part is pulled, and whether this part is the last.
 * 
 * @param <T>
 *            the class of the elements
 */
public class EnumerateResponse<T> {

	private final String mContext;

	private final CloseableIterator<T> mResponses;

	private final boolean mEnd;

	/**
	 * @param pContext
	 *            the enumeration context, <code>null</code> at the end
	 * @param pResponses
	 *            the elements of this part
	 * @param pEnd
	 *            <code>true</code> if no part follows
	 */
	public EnumerateResponse(final String pContext,
			final CloseableIterator<T> pResponses, final boolean pEnd) {
		mContext = pContext;
		mResponses = pResponses;
		mEnd = pEnd;
	}

	/**
	 * @return the enumeration context
	 */
	public String getContext() {
		return mContext;
	}

	/**
	 * @return the elements of this part
	 */
	public CloseableIterator<T> getResponses() {
		return mResponses;
	}

	/**
	 * @return <code>true</code> if no part follows
	 */
	public boolean isEnd() {
		return mEnd;
	}
}
