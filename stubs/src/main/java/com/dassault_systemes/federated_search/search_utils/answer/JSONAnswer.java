/*
 * Stand-in for the PLM server's search answer (see README).
 */
package com.dassault_systemes.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONAnswer
{
    public Infos infos = new Infos();
    public List<JSONHit> results = new ArrayList<>();

    /** The answer's counts. */
    public static class Infos
    {
        public int nresults;
    }
}
