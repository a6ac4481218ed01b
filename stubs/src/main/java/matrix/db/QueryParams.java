/*
 * Stand-in for the PLM server's object query (see README). With ids it gives one object per id,
 * whose selects are each printed; with a where expression it runs one temp query.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class QueryParams
{
    private List<String> ids;
    private String where;
    private String types = "*";
    private String names = "*";
    private String revisions = "*";
    private String vaults;
    private int limit;
    private List<String> selects = new ArrayList<>();

    public static QueryParams getParams()
    {
        return new QueryParams();
    }

    public QueryParams setIds(String[] ids)
    {
        this.ids = Arrays.asList(ids);
        return this;
    }

    @SuppressWarnings("unchecked")
    public QueryParams setIds(StringList ids)
    {
        this.ids = new ArrayList<String>(ids);
        return this;
    }

    @SuppressWarnings("unchecked")
    public QueryParams setSelectStatements(StringList selects)
    {
        this.selects = new ArrayList<String>(selects);
        return this;
    }

    public QueryParams setWhereExpression(String where)
    {
        this.where = where;
        return this;
    }

    public QueryParams setTypePattern(String types)
    {
        this.types = types;
        return this;
    }

    public QueryParams setNamePattern(String names)
    {
        this.names = names;
        return this;
    }

    public QueryParams setRevisionPattern(String revisions)
    {
        this.revisions = revisions;
        return this;
    }

    public QueryParams setVaultPattern(String vaults)
    {
        this.vaults = vaults;
        return this;
    }

    public QueryParams setFindLimit(short limit)
    {
        this.limit = limit;
        return this;
    }

    public QueryIterator exec(Context context) throws MatrixException
    {
        List<BusinessObjectWithSelect> rows = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                Map<String, String> values = new LinkedHashMap<>();
                for (String s : selects) values.put(s, context.run("print bus $1 select $2 dump", id, s));
                rows.add(new BusinessObjectWithSelect(values));
            }
            return new QueryIterator(rows);
        }
        String cmd = "temp query bus " + types + " " + names + " " + revisions
                + (vaults != null ? " vault " + vaults : "") + (limit != 0 ? " limit " + limit : "")
                + " where " + where + " select " + String.join(" ", selects) + " dump |";
        for (String line : context.run(cmd).split("\n")) {
            if (line.isEmpty()) continue;
            String[] f = line.split("\\|", -1);
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < selects.size(); i++) values.put(selects.get(i), i + 3 < f.length ? f[i + 3] : "");
            rows.add(new BusinessObjectWithSelect(values));
        }
        return new QueryIterator(rows);
    }
}
