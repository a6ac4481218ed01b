/*
 * Stand-in for the PLM server's string helper (see README).
 */
package com.matrixone.apps.domain.util;

import java.util.StringTokenizer;

import matrix.util.StringList;

public class FrameworkUtil
{
    /** The non-empty pieces of the text between the delimiter's characters. */
    @SuppressWarnings("unchecked")
    public static StringList split(String text, String delimiter)
    {
        StringList list = new StringList();
        for (StringTokenizer t = new StringTokenizer(text, delimiter); t.hasMoreTokens();) list.add(t.nextToken());
        return list;
    }
}
