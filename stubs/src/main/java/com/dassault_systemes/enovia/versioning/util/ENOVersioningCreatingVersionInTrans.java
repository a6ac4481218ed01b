/*
 * Stand-in for the PLM server's versioning API (see README): a clone or revise target of the
 * transaction, read from a line `pid|forRevise|minorRevision|ancestor physicalid|ancestor maturity`.
 */
package com.dassault_systemes.enovia.versioning.util;

public class ENOVersioningCreatingVersionInTrans
{
    private final String[] f;

    public ENOVersioningCreatingVersionInTrans(String line)
    {
        f = (line + "||||").split("\\|", -1);
    }

    public boolean isForRevise()
    {
        return "TRUE".equalsIgnoreCase(f[1]);
    }

    public boolean isMinorRevision()
    {
        return "TRUE".equalsIgnoreCase(f[2]);
    }

    public ENOVersioningVersion getFuturAncestorObject()
    {
        return f[3].isEmpty() ? null : new ENOVersioningVersion(f[3] + "||" + f[4]);
    }
}
