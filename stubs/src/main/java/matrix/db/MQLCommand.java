/*
 * Stand-in for the PLM server's command object (see README): runs a command through the session
 * and keeps its result.
 */
package matrix.db;

import matrix.util.MatrixException;

public class MQLCommand
{
    private String result = "";

    public static String exec(Context context, String command, String[] args) throws MatrixException
    {
        return context.run(command, args);
    }

    public boolean executeCommand(Context context, String command, String... args) throws MatrixException
    {
        result = "";
        result = context.run(command, args);
        // Never false here; the server returns false on failure.
        return true;
    }

    public boolean executeCommand(Context context, boolean silent, boolean exception, String command, String[] args) throws MatrixException
    {
        return executeCommand(context, command, args);
    }

    public String getResult()
    {
        return result;
    }

    /** Empty after a command that succeeded; a failing command throws instead. */
    public String getError()
    {
        return "";
    }
}
