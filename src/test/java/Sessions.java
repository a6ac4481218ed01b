import matrix.db.Context;

/** Builds a stand-in session from data lines, as the runner does from a data file. */
final class Sessions
{
    static Context of(String... lines)
    {
        // Lines are joined with newlines, so no line may contain one.
        return new Context(String.join("\n", lines));
    }

    /** Runs `exec prog <program> -method <method> <args>` and answers what the method returned. */
    static Object call(Context context, String program, String method, String... args) throws Exception
    {
        StringBuilder cmd = new StringBuilder("exec prog " + program + " -method " + method);
        // Single quotes keep an empty argument in place. No argument may contain a single quote.
        for (String a : args) cmd.append(" '").append(a).append("'");
        context.run(cmd.toString());
        return context.getLastResult();
    }
}
