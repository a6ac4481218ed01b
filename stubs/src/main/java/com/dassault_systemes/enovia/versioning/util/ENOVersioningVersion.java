/*
 * Stand-in for the PLM server's versioning API (see README): one version of a graph, read from a
 * line `physicalid|familyid|maturity|policy|bestsofar|evolution parent family ids`.
 */
package com.dassault_systemes.enovia.versioning.util;

import java.util.ArrayList;
import java.util.List;

public class ENOVersioningVersion
{
    private final String[] f;

    public ENOVersioningVersion(String line)
    {
        f = (line + "|||||").split("\\|", -1);
    }

    public String getPhysicalId()
    {
        return f[0];
    }

    public String getFamilyId()
    {
        return f[1];
    }

    public String getMaturity()
    {
        return f[2];
    }

    public String getPolicy()
    {
        return f[3];
    }

    public Boolean isBestSoFar()
    {
        return "TRUE".equalsIgnoreCase(f[4]);
    }

    public List<ENOVersioningAncestor> getPrimaryVersionGraph()
    {
        List<ENOVersioningAncestor> parents = new ArrayList<>();
        for (String family : f[5].split(",")) if (!family.trim().isEmpty()) parents.add(new ENOVersioningAncestor(family.trim()));
        return parents;
    }
}
