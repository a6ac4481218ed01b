/*
 * Stand-in for the PLM server's command builder (see README): exec answers the command.
 */
package matrix.util;

import matrix.db.Context;

public class MQLExecParams
{
    private String command;
    private String[] args = new String[0];

    public static MQLExecParams getParams()
    {
        return new MQLExecParams();
    }

    public MQLExecParams setCmd(String command)
    {
        this.command = command;
        return this;
    }

    @SuppressWarnings("unchecked")
    public MQLExecParams setArgs(StringList args)
    {
        this.args = (String[]) args.toArray(new String[0]);
        return this;
    }

    public String exec(Context context) throws MatrixException
    {
        return context.run(command, args);
    }
}
