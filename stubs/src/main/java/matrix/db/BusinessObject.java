/*
 * Stand-in for the PLM server's business object (see README): its policy and selects are printed
 * through the session; reserve and update are run as commands.
 */
package matrix.db;

import java.util.Arrays;

import matrix.util.MatrixException;

public class BusinessObject
{
    /** The id, or the type, name and revision. */
    private final String[] ref;

    public BusinessObject(String id)
    {
        this.ref = new String[] { id };
    }

    public BusinessObject(String type, String name, String revision, String vault)
    {
        this.ref = new String[] { type, name, revision };
    }

    public void open(Context context) throws MatrixException
    {
    }

    public void close(Context context) throws MatrixException
    {
    }

    public Policy getPolicy(Context context) throws MatrixException
    {
        return new Policy(select(context, "policy"));
    }

    public String select(Context context, String select) throws MatrixException
    {
        return run(context, "print bus %s select $%d dump", select).trim();
    }

    public void reserve(Context context, String comment) throws MatrixException
    {
        run(context, "modify bus %s reserve comment $%d", comment);
    }

    public void update(Context context) throws MatrixException
    {
        run(context, "update bus %s");
    }

    /** Runs the command with the object's reference as its first parameters, then the others. */
    private String run(Context context, String command, String... more) throws MatrixException
    {
        String bus = ref.length == 1 ? "$1" : "$1 $2 $3";
        String[] params = Arrays.copyOf(ref, ref.length + more.length);
        System.arraycopy(more, 0, params, ref.length, more.length);
        return context.run(String.format(command, bus, ref.length + 1), params);
    }
}
