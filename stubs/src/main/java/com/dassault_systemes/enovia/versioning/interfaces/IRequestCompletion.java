/*
 * Stand-in for the PLM server's versioning API (see README): one completion request and its result.
 */
package com.dassault_systemes.enovia.versioning.interfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IRequestCompletion
{
    Map<String, ArrayList<String>> getResultFromModelerCompletion();

    List<String> getResultFromOnceInstanciableCompletion();
}
