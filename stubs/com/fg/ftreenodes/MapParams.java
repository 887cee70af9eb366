/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapParams extends HashMap implements Params {

    public Map getMap() {
        return this;
    }

    /**
     * The list stored under the null key, or null.
     */
    public List getList() {
        return (List)get(null);
    }
}
