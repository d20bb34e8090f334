/*
 * Builds SJmoException instances whose message carries a three-part error code followed by the
 * class and method that raised it.
 */
package lanvivan.sn2.model;

/**
 * [機能概要] </BR>.
 * <p>
 * Utilities of the model's data classes.
 * </p>
 */
public class SJmoUtility {

    /**
     * Makes the exception for an error code raised in a class and method.
     * 
     * @param part part of the error code
     * @param module module of the error code
     * @param code error number
     * @param className class that raises it
     * @param methodName method that raises it
     * @return the exception
     */
    public static SJmoException getException(int part, int module, int code, String className,
        String methodName) {
        // The message is the three numbers joined by hyphens, then a space, then class.method; for
        // example part 1, module 2, code 3 in Foo.bar gives "1-2-3 Foo.bar".
        return new SJmoException(part + "-" + module + "-" + code + " " + className + "." + methodName);
    }
}
