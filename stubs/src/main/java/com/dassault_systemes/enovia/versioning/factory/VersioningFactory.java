/*
 * Stand-in for the PLM server's versioning API (see README): graphs, revise targets and
 * completions are read from the session's answers to `graph <id>`, `revise targets <ceStamp>`,
 * `completion modeler <id>` and `completion once <id>`, one item a line (a once-instantiable
 * completion with no answer gives one empty entry).
 */
package com.dassault_systemes.enovia.versioning.factory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.dassault_systemes.enovia.versioning.interfaces.IRequestCompletion;
import com.dassault_systemes.enovia.versioning.interfaces.IVersioningServices;
import com.dassault_systemes.enovia.versioning.util.CompletionCmd;
import com.dassault_systemes.enovia.versioning.util.CompletionMode;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningCreatingVersionInTrans;
import com.dassault_systemes.enovia.versioning.util.ENOVersioningVersion;
import com.dassault_systemes.enovia.versioning.util.GraphSubsetMode;

import matrix.db.Context;
import matrix.util.MatrixException;

public class VersioningFactory
{
    public static IVersioningServices getVersioningServices()
    {
        return new Services();
    }

    private static List<String> lines(Context context, String command, String arg) throws MatrixException
    {
        List<String> out = new ArrayList<>();
        for (String line : context.run(command, arg).split("\n")) if (!line.trim().isEmpty()) out.add(line.trim());
        return out;
    }

    private static class Services implements IVersioningServices
    {
        @Override
        public LinkedList<ENOVersioningVersion> getGraph(Context context, String id) throws MatrixException
        {
            LinkedList<ENOVersioningVersion> graph = new LinkedList<>();
            for (String line : lines(context, "graph $1", id)) graph.add(new ENOVersioningVersion(line));
            return graph;
        }

        @Override
        public LinkedList<ENOVersioningVersion> getGraphSubset(Context context, String id, GraphSubsetMode mode, List<String> types) throws MatrixException
        {
            return getGraph(context, id);
        }

        @Override
        public Map<String, ENOVersioningCreatingVersionInTrans> getCloneReviseTargetFromTransaction(String ceStamp) throws MatrixException
        {
            Map<String, ENOVersioningCreatingVersionInTrans> targets = new LinkedHashMap<>();
            for (String line : lines(Context.current(), "revise targets $1", ceStamp))
                targets.put(line.split("\\|")[0], new ENOVersioningCreatingVersionInTrans(line));
            return targets;
        }

        @Override
        public IRequestCompletion newRequestCompletion(ArrayList<String> ids, CompletionCmd command, CompletionMode mode, boolean withLinks)
        {
            return new Request(ids, mode);
        }

        @Override
        public IRequestCompletion newRequestCompletion(String id, CompletionMode mode, boolean withLinks)
        {
            return new Request(List.of(id), mode);
        }

        @Override
        public void getDataCompletion(Context context, List<IRequestCompletion> requests) throws MatrixException
        {
            for (IRequestCompletion r : requests) {
                Request request = (Request) r;
                for (String id : request.ids)
                    request.result.put(id, request.mode == CompletionMode.MODELER ? new ArrayList<>(lines(context, "completion modeler $1", id))
                            : new ArrayList<>(List.of(context.run("completion once $1", id).split("\n"))));
            }
        }
    }

    private static class Request implements IRequestCompletion
    {
        private final List<String> ids;
        private final CompletionMode mode;
        private final Map<String, ArrayList<String>> result = new LinkedHashMap<>();

        Request(List<String> ids, CompletionMode mode)
        {
            this.ids = ids;
            this.mode = mode;
        }

        @Override
        public Map<String, ArrayList<String>> getResultFromModelerCompletion()
        {
            return result;
        }

        @Override
        public List<String> getResultFromOnceInstanciableCompletion()
        {
            List<String> all = new ArrayList<>();
            result.values().forEach(all::addAll);
            return all;
        }
    }
}
