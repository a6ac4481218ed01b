/*
 * Stand-in for the PLM server's versioning API (see README): the command a completion is asked for.
 */
package com.dassault_systemes.enovia.versioning.util;

public enum CompletionCmd
{
    REVISE
}
