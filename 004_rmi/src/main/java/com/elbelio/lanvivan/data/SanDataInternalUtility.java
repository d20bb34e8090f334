/*
 * Works only on the GeneralParameter members whose definition has the attribute hidden set to
 * Boolean true. One method clears their values and the other copies them over from another
 * GeneralParameter, so these values can be dropped from one object and put back from another.
 */
package com.elbelio.lanvivan.data;

/**
 * GeneralParameter handling inside the RMI server.
 * Hidden members are the GeneralParameter members whose definition has "hidden": true.
 * They pass from the client to the functions, but have no value in the server's template.
 */
public class SanDataInternalUtility {

    private SanDataInternalUtility() {
    }

    /**
     * Clears the values of the hidden members.
     *
     * @param gp GeneralParameter
     * @throws SanDataException on a data access error
     */
    public static void clearHiddenMembersOfGeneralParameter(SanData gp) throws SanDataException {
        for (SanClass c : gp.memberClassList()) {
            // Boolean.TRUE.equals skips members that lack the attribute or hold a non-boolean
            // value.
            if (Boolean.TRUE.equals(c.attrs().get("hidden"))) {
                gp.putMember(c.key(), null);
            }
        }
    }

    /**
     * Copies the values of the hidden members.
     *
     * @param target GeneralParameter to copy to
     * @param source GeneralParameter to copy from
     * @return the target GeneralParameter
     * @throws SanDataException on a data access error
     */
    public static SanData copyHiddenMembersOfGeneralParameter(SanData target, SanData source) throws SanDataException {
        for (SanClass c : target.memberClassList()) {
            if (Boolean.TRUE.equals(c.attrs().get("hidden"))) {
                // Walks the target's definitions, so the source must define the same hidden keys;
                // the value is copied rather than shared.
                target.putMember(c.key(), SanObject.copyValue(source.getMember(c.key())));
            }
        }
        return target;
    }
}
