/*
 * Stand-in for the PLM server's schema and environment helper (see README).
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil
{
    /** The text after the first '_' of a symbolic name ("role_VPLMAdmin" gives "VPLMAdmin"). */
    public static String getSchemaProperty(Context context, String symbolicName)
    {
        // No schema lookup here, unlike the server.
        int i = symbolicName.indexOf('_');
        return i < 0 ? "" : symbolicName.substring(i + 1);
    }

    public static String getGlobalRPEValue(Context context, String name)
    {
        return context.getEnv(name);
    }
}
