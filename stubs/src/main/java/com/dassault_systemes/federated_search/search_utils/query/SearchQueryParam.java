/*
 * Stand-in for the PLM server's search query (see README): only the query and the number of
 * results are used.
 */
package com.dassault_systemes.federated_search.search_utils.query;

import java.util.List;

public class SearchQueryParam
{
    private String query = "";
    private int nresults;

    public void setQuery(String query)
    {
        this.query = query;
    }

    public String getQuery()
    {
        return query;
    }

    public void setNresults(int nresults)
    {
        this.nresults = nresults;
    }

    public int getNresults()
    {
        return nresults;
    }

    public void setLabel(String label)
    {
    }

    public void setTenant(String tenant)
    {
    }

    public void setSelectPredicate(List<String> selects)
    {
    }

    public void setSource(List<String> sources)
    {
    }
}
