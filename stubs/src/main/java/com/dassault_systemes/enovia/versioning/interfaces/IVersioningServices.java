/*
 * Stand-in for the PLM server's versioning API (see README).
 */
package com.dassault_systemes.enovia.versioning.interfaces;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.dassault_systemes.enovia.versioning.util.CompletionCmd;
import com.dassault_systemes.enovia.versioning.util.CompletionMode;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningCreatingVersionInTrans;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningVersion;
import com.dassault_systemes.enovia.versioning.util.GraphSubsetMode;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IVersioningServices
{
    LinkedList<ENOVersioningVersion> getGraph(Context context, String id) throws MatrixException;

    LinkedList<ENOVersioningVersion> getGraphSubset(Context context, String id, GraphSubsetMode mode, List<String> types) throws MatrixException;

    Map<String, ENOVersioningCreatingVersionInTrans> getCloneReviseTargetFromTransaction(String ceStamp) throws MatrixException;

    IRequestCompletion newRequestCompletion(ArrayList<String> ids, CompletionCmd command, CompletionMode mode, boolean withLinks);

    IRequestCompletion newRequestCompletion(String id, CompletionMode mode, boolean withLinks);

    void getDataCompletion(Context context, List<IRequestCompletion> requests) throws MatrixException;
}
