/*
 * Stand-in for the PLM server's command builder with selects (see README): execList gives the
 * non-empty lines of the answer to `<command> select <s...> dump |`.
 */
package matrix.util;

import matrix.db.Context;

public class MQLExecWithBindParams
{
    private String command;
    private String[] args = new String[0];
    private String[] selects = new String[0];

    public static MQLExecWithBindParams getParams()
    {
        return new MQLExecWithBindParams();
    }

    public MQLExecWithBindParams setCmd(String command)
    {
        this.command = command;
        return this;
    }

    public MQLExecWithBindParams setArgs(String[] args)
    {
        this.args = args;
        return this;
    }

    @SuppressWarnings("unchecked")
    public MQLExecWithBindParams setArgs(StringList args)
    {
        return setArgs((String[]) args.toArray(new String[0]));
    }

    public MQLExecWithBindParams setSelects(String[] selects)
    {
        this.selects = selects;
        return this;
    }

    @SuppressWarnings("unchecked")
    public StringList execList(Context context) throws MatrixException
    {
        StringBuilder cmd = new StringBuilder(command).append(" select");
        String[] params = java.util.Arrays.copyOf(args, args.length + selects.length);
        for (int i = 0; i < selects.length; i++) {
            params[args.length + i] = selects[i];
            cmd.append(" $").append(args.length + i + 1);
        }
        StringList lines = new StringList();
        for (String line : context.run(cmd.append(" dump |").toString(), params).split("\n"))
            if (!line.trim().isEmpty()) lines.add(line);
        return lines;
    }
}
