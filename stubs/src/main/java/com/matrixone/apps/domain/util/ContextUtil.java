/*
 * Stand-in for the PLM server's user switch (see README): push and pop the session's user.
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil
{
    public static void pushContext(Context context, String user, String password, String vault) throws MatrixException
    {
        context.pushUser(user);
    }

    public static void popContext(Context context) throws MatrixException
    {
        context.popUser();
    }
}
