/*
 * Stand-in for the PLM server's versioning API (see README): an evolution parent of a version.
 */
package com.dassault_systemes.enovia.versioning.util;

public class ENOVersioningAncestor
{
    private final String familyId;

    public ENOVersioningAncestor(String familyId)
    {
        this.familyId = familyId;
    }

    public ENOVersioningSemanticRelationType getType()
    {
        return ENOVersioningSemanticRelationType.EVOLUTION;
    }

    public String getAncestorFamilyId()
    {
        return familyId;
    }
}
