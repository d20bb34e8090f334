package java.rmi.activation;

import java.rmi.RemoteException;

/**
 * Stand-in for the JDK's java.rmi.activation.ActivateFailedException, which JDK 17 removed with
 * RMI activation: an RMI call that failed to activate its object. RmiSurveillance names it in its
 * list of RMI exceptions. The build compiles it into target/patch/java.rmi, which
 * {@code java --patch-module java.rmi=target/patch/java.rmi} adds to the java.rmi module.
 */
public class ActivateFailedException extends RemoteException {

    /**
     * This class has only the default no-argument constructor, unlike the JDK class, which takes a
     * message, or a message and a nested exception.
     */
    private static final long serialVersionUID = 1L;
}
