/*
 * Looks up a SanRemote stub in the registry on the given port under the given bind name, asks the
 * server for a GeneralParameter, then for the request of the named function, and invokes it,
 * printing the response as JSON. The GeneralParameter is completed before newRequest because each
 * remote call receives it.
 */
package com.elbelio.lanvivan.rmi.example;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.rmi.registry.LocateRegistry;

/**
 * Example client of the RMI server's key-value API: calls one function and prints its response.
 * <p>
 * Usage: {@code SanRemoteExample <registry port> <bind name> <function id> [request JSON]
 * [GeneralParameter JSON]}, e.g. {@code SanRemoteExample 50001 rmiserver.8320.400001
 * SANauthenticateStorageUser '{"UserName":"maintenance","Password":"raid-maint"}'
 * '{"StorageInfo":{"Model":8320,"SerialNumber":400001}}'}. The GeneralParameter's
 * ClientInfo.HostName is "127.0.0.1". Exits with 1 and the error code when the server refuses the
 * call.
 */
public class SanRemoteExample {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        SanRemote remote = (SanRemote) LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(args[0])).lookup(args[1]);
        try {
            SanData gp = remote.newData("GeneralParameter");
            gp.newObj("ClientInfo").putString("HostName", "127.0.0.1");
            // args[4] is read only when there are five arguments, so passing a GeneralParameter
            // JSON also needs a request JSON in position 3; it is applied after HostName is set.
            if (args.length > 4) {
                SanDataUtility.readValueFromJSON(mapper.readTree(args[4]), gp);
            }
            SanRequest request = remote.newRequest(gp, args[2]);
            if (args.length > 3) {
                SanDataUtility.readValueFromJSON(mapper.readTree(args[3]), request);
            }
            SanResponse response = remote.invoke(gp, request);
            System.out.println(SanDataUtility.writeValueToJSON(response));
        } catch (SanRmiException e) {
            System.out.println(String.format("SanRmiException : code=%d, %s", e.getCode(), e.getMessage()));
            System.exit(1);
        }
    }
}
