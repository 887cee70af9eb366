/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

import java.util.List;
import java.util.Map;

/**
 * Editor parameters of a node: a list of values, or named values with the list under the null key.
 */
public interface Params {

    Params empty = new ListParams(0);

    Map getMap();

    List getList();
}
