/*
 * Stand-in for the PLM server's search (see README): the hits are the lines of the answer to
 * `search <query>`, each `name|firstname|lastname`, at most the requested number.
 */
package com.dassault_systemes.cv.query.search;

import com.dassault_systemes.federated_search.search_utils.answer.JSONAnswer;
import com.dassault_systemes.federated_search.search_utils.answer.JSONHit;
import com.dassault_systemes.federated_search.search_utils.query.SearchQueryParam;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CVSearch
{
    private static final String[] FIELDS = { "name", "firstname", "lastname" };
    private final Context context;

    public CVSearch(Context context)
    {
        this.context = context;
    }

    public JSONAnswer run(SearchQueryParam query) throws MatrixException
    {
        JSONAnswer answer = new JSONAnswer();
        for (String line : context.run("search $1", query.getQuery()).split("\n")) {
            if (line.trim().isEmpty() || answer.results.size() >= query.getNresults()) continue;
            String[] f = line.split("\\|", -1);
            JSONHit hit = new JSONHit();
            for (int i = 0; i < FIELDS.length; i++) hit.attributes.add(new JSONHit.HitAttribute(FIELDS[i], i < f.length ? f[i] : ""));
            answer.results.add(hit);
        }
        answer.infos.nresults = answer.results.size();
        return answer;
    }
}
