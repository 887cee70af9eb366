/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ListParams extends ArrayList implements Params {

    public ListParams(int initialCapacity) {
        super(initialCapacity);
    }

    public Map getMap() {
        return Collections.EMPTY_MAP;
    }

    public List getList() {
        return this;
    }
}
