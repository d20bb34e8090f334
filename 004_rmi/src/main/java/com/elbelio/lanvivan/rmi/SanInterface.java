/*
 * Groups a function ID with its attribute map and the request and response templates for that
 * function. The fields are set once in the constructor, but the map and the templates are the
 * objects passed in and stay mutable.
 */
package com.elbelio.lanvivan.rmi;

import java.util.HashMap;

/**
 * A function definition.
 * A function ID, attributes (class and method, or lib and function; authentication, resourcelock) and
 * the request and response templates.
 */
public class SanInterface {

    /** function ID */
    protected final String id;
    /** attributes */
    protected final HashMap<String, Object> attrs;
    /** request template */
    protected final SanRequest request;
    /** response template */
    protected final SanResponse response;

    /**
     * Constructor.
     *
     * @param id function ID
     * @param attrs attributes
     * @param request request template
     * @param response response template
     */
    public SanInterface(String id, HashMap<String, Object> attrs, SanRequest request, SanResponse response) {
        this.id = id;
        // The caller's map is kept, not copied, so putAttr changes show up in it and changes made
        // through it show up here.
        this.attrs = attrs;
        this.request = request;
        this.response = response;
    }

    /** @return function ID */
    public String id() {
        return id;
    }

    /**
     * Returns an attribute.
     *
     * @param name attribute name
     * @return attribute value, or null
     */
    public Object getAttr(String name) {
        // Absent names give null, as HashMap.get does.
        return attrs.get(name);
    }

    /**
     * Sets an attribute.
     *
     * @param name attribute name
     * @param value attribute value
     */
    public void putAttr(String name, Object value) {
        attrs.put(name, value);
    }

    /**
     * Returns the request template; callers use a copy.
     *
     * @return request template
     */
    public SanRequest getRequest() {
        // Returns the shared template itself; a caller that changes it without clone() changes it
        // for every later use.
        return request;
    }

    /**
     * Returns the response template; callers use a copy.
     *
     * @return response template
     */
    public SanResponse getResponse() {
        return response;
    }
}
