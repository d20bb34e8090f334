/*
 * Marks the root of a value tree: a SanObject on a shared definition, plus the ID of its data
 * definition.
 */
package com.elbelio.lanvivan.data;

/**
 * SAN data.
 * The top object, with the ID of its data definition file.
 */
public class SanData extends SanObject {

    private static final long serialVersionUID = 1L;

    /** data ID */
    protected final String id;

    /**
     * Constructor.
     *
     * @param id data ID
     * @param sanClass class definition
     */
    public SanData(String id, SanClass sanClass) {
        super(sanClass);
        this.id = id;
    }

    /**
     * Returns the data ID.
     *
     * @return data ID
     */
    public String id() {
        return id;
    }

    @Override
    public SanData clone() {
        // Overridden only to narrow the return type for callers.
        return (SanData) super.clone();
    }
}
