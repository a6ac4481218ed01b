/*
 * Stand-in for the PLM server's knowledge service (see README): invalidating the cache fails only
 * when `invalidate BL cache` answers false.
 */
package com.dassault_systemes.knowledge_itfs;

import matrix.db.Context;
import matrix.util.MatrixException;

public class KweInterfacesServices
{
    public static boolean invalidateBLcache(Context context) throws MatrixException
    {
        return !"false".equalsIgnoreCase(context.run("invalidate BL cache").trim());
    }
}
