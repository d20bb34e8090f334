package lanvivan.serverux.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lanvivan.common.Robj_interface_CloneMaker;

/**
 * Stand-in for the array's management server: its clone maker, passed by value, which copies a
 * data object deeply on the caller's side.
 */
public class CloneMaker implements Robj_interface_CloneMaker {

	private static final long serialVersionUID = 1L;

	@Override
	public Object createClone(final Object obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(obj);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("cannot copy " + obj, e);
		}
	}
}
