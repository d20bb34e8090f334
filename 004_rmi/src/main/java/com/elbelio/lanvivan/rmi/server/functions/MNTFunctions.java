/*
 * Both public entry points follow one pattern. They prefill the response from a preset JSON file
 * named after the request id, then run an interface registered under a fixed name through the
 * server's remote object. The outcome is mapped to a short status.
 */
package com.elbelio.lanvivan.rmi.server.functions;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.server.SanRemoteObject;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;

import java.io.File;

public class MNTFunctions {

	public static short MNTreadDkcStatus(SanData internalParameter, SanRequest request, SanResponse response) throws SanDataException {
		return InternalInvoke(internalParameter, request, response, "MNTreadDkcStatus_Internal");
	}

	public static short MNTreadDbStatus(SanData internalParameter, SanRequest request, SanResponse response) throws SanDataException {
		return InternalInvoke(internalParameter, request, response, "MNTreadDbStatus_Internal");
	}

	public static short InternalInvoke(SanData internalParameter, SanRequest request, SanResponse response, String funcname) throws SanDataException {

		// Set the default information of response object of this mount function.
		try {
			// The path is preset_response/<id>.json, relative to the working directory; for
			// example, id "abc" reads preset_response/abc.json. These values are written first, so
			// anything the invoked interface later sets on the response replaces them.
			SanDataUtility.readValueFromJSON(new File(String.format("%s%s%s.json", "preset_response", File.separator, request.id())), response);
		} catch (SanDataException e) {
			throw e;
		}

		SanRemoteObject robj = SanRmiServer.getRemoteObject();
		SanInterface sint = robj.getInterface(funcname);

		try {
			robj.privateinvoke(sint, internalParameter, request, response);
			// Success returns 0, and a SanRmiException becomes -1 with its trace printed to
			// stderr. A SanDataException from reading the preset file propagates to the caller
			// instead.
			return 0;
		} catch (SanRmiException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
