/*
 * Stand-in for the PLM server's versioning API (see README): the part of a version graph to read.
 */
package com.dassault_systemes.enovia.versioning.util;

public enum GraphSubsetMode
{
    FULL_BRANCH
}
