/*
 * Stand-in for the PLM server's versioning API (see README): the kind of completion.
 */
package com.dassault_systemes.enovia.versioning.util;

public enum CompletionMode
{
    MODELER, ONCE_INSTANCIABLE
}
