/*
 * Stand-in for the PLM server's command helper (see README): each form runs the command through
 * the session.
 */
package com.matrixone.apps.domain.util;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MqlUtil
{
    public static String mqlCommand(Context context, String command, String... args) throws MatrixException
    {
        return context.run(command, args);
    }

    public static String mqlCommand(Context context, String command, boolean bindArgs, String[] args) throws MatrixException
    {
        return context.run(command, args);
    }

    public static String mqlCommand(Context context, String command, boolean bindArgs, List<String> args) throws MatrixException
    {
        return context.run(command, args.toArray(new String[0]));
    }

    public static String mqlCommand(Context context, boolean history, boolean trim, String command, boolean bindArgs, String[] args) throws MatrixException
    {
        return context.run(command, args);
    }
}
