/*
 * Stand-in for the PLM server's query result (see README).
 */
package matrix.db;

import java.util.Iterator;
import java.util.List;

import matrix.util.MatrixException;

public class QueryIterator implements Iterable<BusinessObjectWithSelect>, Iterator<BusinessObjectWithSelect>, AutoCloseable
{
    private final Iterator<BusinessObjectWithSelect> rows;

    QueryIterator(List<BusinessObjectWithSelect> rows)
    {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<BusinessObjectWithSelect> iterator()
    {
        return this;
    }

    @Override
    public boolean hasNext()
    {
        return rows.hasNext();
    }

    @Override
    public BusinessObjectWithSelect next()
    {
        return rows.next();
    }

    @Override
    public void close() throws MatrixException
    {
    }
}
