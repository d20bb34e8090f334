package javax.wbem;

import java.util.Iterator;

/**
 * An iterator over the results of a WBEM operation that must be closed when
 * the caller is done with it.
 * 
 * @param <E>
 *            the class of the elements
 */
public interface CloseableIterator<E> extends Iterator<E> {

	/**
	 * Releases the resources of the iterator.
	 */
	void close();
}
