/*
 * Stand-in for the PLM server's transaction data and transaction builder (see README): the data
 * is one map of the session; a started transaction runs start, commit and abort through the
 * session, so each is printed.
 */
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

public class TransactionParameters
{
    private final Map<String, String> data = new HashMap<>();
    private boolean update;

    public static TransactionParameters getParams()
    {
        return new TransactionParameters();
    }

    public Map<String, String> getData()
    {
        return data;
    }

    public void setData(Context context, String key, String value)
    {
        data.put(key, value);
    }

    public TransactionParameters update()
    {
        update = true;
        return this;
    }

    public TransactionParameters setCommitSize(int size)
    {
        return this;
    }

    public SelfClosingTransaction start(Context context) throws MatrixException
    {
        context.start(update);
        return new SelfClosingTransaction(context, update);
    }

    /** A piece of work that execForCommit runs and commits. */
    public interface Work
    {
        void run() throws MatrixException;
    }

    /** A transaction that commits what is left when it is closed. */
    public static class SelfClosingTransaction implements AutoCloseable
    {
        private final Context context;
        private final boolean update;

        SelfClosingTransaction(Context context, boolean update)
        {
            this.context = context;
            this.update = update;
        }

        public void execForCommit(Work work) throws MatrixException
        {
            try {
                work.run();
            } catch (MatrixException e) {
                context.abort();
                throw e;
            }
            context.commit();
            context.start(update);
        }

        @Override
        public void close() throws MatrixException
        {
            if (context.isTransactionActive()) context.commit();
        }
    }
}
