/*
 * Stand-in for the PLM server's relationship (see README): its ends are read with
 * `print connection <id> select from.id|to.id dump`; reserve and update are run as commands.
 */
package matrix.db;

import matrix.util.MatrixException;

public class Relationship
{
    private final String id;
    private Context context;

    public Relationship(String id)
    {
        this.id = id;
    }

    public void open(Context context) throws MatrixException
    {
        this.context = context;
    }

    public void close(Context context) throws MatrixException
    {
    }

    public BusinessObject getFrom() throws MatrixException
    {
        return new BusinessObject(context.run("print connection $1 select $2 dump", id, "from.id").trim());
    }

    public BusinessObject getTo() throws MatrixException
    {
        return new BusinessObject(context.run("print connection $1 select $2 dump", id, "to.id").trim());
    }

    public void reserve(Context context, String comment) throws MatrixException
    {
        context.run("modify connection $1 reserve comment $2", id, comment);
    }

    public void update(Context context) throws MatrixException
    {
        context.run("update connection $1", id);
    }
}
