/*
 * Stand-in for the PLM server's versioning API (see README): the kind of link between two versions.
 */
package com.dassault_systemes.enovia.versioning.util;

public enum ENOVersioningSemanticRelationType
{
    EVOLUTION
}
