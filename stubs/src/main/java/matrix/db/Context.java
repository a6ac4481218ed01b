/*
 * Stand-in for the PLM server's session (see README): a plain replacement that lets the programs
 * run outside the server. It holds one session read from a data text: the user stack, the active
 * role, the transaction data, a table of command answers, the environment variables and the list
 * of the commands run so far.
 */
package matrix.db;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class Context
{
    private static final Pattern PARAM = Pattern.compile("\\$(\\d+)");
    private static Context current;

    private final Deque<String> users = new ArrayDeque<>();
    private String role = "";
    private final TransactionParameters transactionParams = new TransactionParameters();
    private final Map<String, String> answers = new HashMap<>();
    private final Map<String, String> failures = new HashMap<>();
    private final Map<String, String> env = new HashMap<>();
    private final List<String> commands = new ArrayList<>();
    private boolean transactionActive = false;
    private Object lastResult;
    private String ceStamp;

    /** Builds a session from the data text described in the README. */
    public Context(String dataText)
    {
        users.push("");
        for (String line : dataText.split("\\R")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            int arrow = l.indexOf(" => ");
            if (arrow < 0 && l.endsWith(" =>")) arrow = l.length() - 3;
            if (arrow >= 0) {
                String key = fold(l.substring(0, arrow));
                String answer = l.substring(Math.min(l.length(), arrow + 4));
                if (answer.startsWith("!")) failures.put(key, answer.substring(1));
                else answers.merge(key, answer, (a, b) -> a + "\n" + b);
            } else if (l.startsWith("user ")) {
                users.pop();
                users.push(l.substring(5).trim());
            } else if (l.startsWith("role ")) {
                role = l.substring(5).trim();
            } else if (l.startsWith("tx ")) {
                String[] kv = l.substring(3).trim().split("\\s+", 2);
                transactionParams.getData().put(kv[0], kv.length > 1 ? kv[1] : "");
            } else {
                throw new IllegalArgumentException("unreadable data line: " + line);
            }
        }
        current = this;
    }

    public static Context load(Path dataFile) throws IOException
    {
        return new Context(Files.readString(dataFile));
    }

    /** The session that ran a command last, for host services that are given no context. */
    public static Context current()
    {
        return current;
    }

    /** The commands run so far, as their keys. */
    public List<String> getCommands()
    {
        return commands;
    }

    /**
     * Runs one command: its key is the command with each $N replaced by its N-th parameter, a
     * trailing ';' dropped and white space folded. It is printed, listed, then answered.
     */
    public String run(String command, String... params) throws MatrixException
    {
        current = this;
        String key = fold(substitute(command, params));
        System.out.println("mql> " + key);
        commands.add(key);
        if (failures.containsKey(key)) throw new MatrixException(failures.get(key));
        if (key.startsWith("exec prog ")) return execProgram(tokens(command, params));
        String[] w = key.split(" ");
        if (w.length > 1 && "env".equals(w[1]) && List.of("set", "get", "unset").contains(w[0])) {
            int n = w.length > 2 && "global".equals(w[2]) ? 3 : 2;
            String name = n < w.length ? w[n] : "";
            if ("get".equals(w[0])) return env.getOrDefault(name, "");
            if ("unset".equals(w[0])) env.remove(name);
            else env.put(name, String.join(" ", Arrays.copyOfRange(w, Math.min(n + 1, w.length), w.length)));
            return "";
        }
        Matcher m = Pattern.compile("modify expression (\\S+) value ?(.*)").matcher(key);
        if (m.matches()) answers.put("print expression " + m.group(1) + " select value dump", m.group(2));
        m = Pattern.compile("modify policy (\\S+) property (\\S+) value ?(.*)").matcher(key);
        if (m.matches()) answers.put("print policy " + m.group(1) + " select property[" + m.group(2) + "].value dump", m.group(3));
        return answers.getOrDefault(key, "");
    }

    private String execProgram(List<String> t) throws MatrixException
    {
        String name = t.get(2);
        String method = "mxMain";
        int first = 3;
        if (t.size() > 4 && "-method".equals(t.get(3))) {
            method = t.get(4);
            first = 5;
        }
        String[] args = t.subList(first, t.size()).toArray(new String[0]);
        lastResult = null;
        try {
            Class<?> c = Class.forName(name + "_mxJPO");
            Object prog = c.getConstructor(Context.class, String[].class).newInstance(this, args);
            Method m = c.getMethod(method, Context.class, String[].class);
            lastResult = m.invoke(prog, this, args);
            env.put(name, lastResult == null ? "" : String.valueOf(lastResult));
            return env.get(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new MatrixException(cause.getClass().getSimpleName() + ": " + cause.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new MatrixException("exec prog " + name + " " + method + ": " + e);
        }
    }

    /** The value that the last `exec prog` returned, as the method returned it. */
    public Object getLastResult()
    {
        return lastResult;
    }

    private static String substitute(String command, String[] params)
    {
        Matcher m = PARAM.matcher(command);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(n >= 1 && n <= params.length ? params[n - 1] : m.group()));
        }
        return m.appendTail(sb).toString();
    }

    /** Splits a command into words ('...' and "..." quote one word), then fills the $N of each. */
    private static List<String> tokens(String command, String... params)
    {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)").matcher(command);
        while (m.find()) {
            String word = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            out.add(m.group(3) != null ? substitute(word, params) : word);
        }
        return out;
    }

    private static String fold(String command)
    {
        String s = command.trim().replaceAll("\\s+", " ");
        return s.endsWith(";") ? s.substring(0, s.length() - 1).trim() : s;
    }

    /** The environment variable, or "" when it is not set. */
    public String getEnv(String name)
    {
        return env.getOrDefault(name, "");
    }

    public String getUser()
    {
        return users.peek();
    }

    public String getRole()
    {
        return role;
    }

    public void pushUser(String user)
    {
        users.push(user);
    }

    public void popUser() throws MatrixException
    {
        if (users.size() < 2) throw new MatrixException("no context to pop");
        users.pop();
    }

    public TransactionParameters getTransactionParams()
    {
        return transactionParams;
    }

    /**
     * The stamp of the session's transaction: the answer to `print context select cestamp dump`,
     * asked once; a stamp of this session's own when there is none.
     */
    public String getCEStamp() throws MatrixException
    {
        if (ceStamp == null) {
            ceStamp = run("print context select $1 dump", "cestamp").trim();
            if (ceStamp.isEmpty()) ceStamp = "cestamp-" + Integer.toHexString(System.identityHashCode(this));
        }
        return ceStamp;
    }

    public Context getFrameContext()
    {
        return this;
    }

    public String getTenant()
    {
        return "OnPremise";
    }

    public Session getSession()
    {
        return new Session();
    }

    /** The session's language settings. */
    public static class Session
    {
        public Locale getLocale()
        {
            // Always English in this stub; the server's session gives the user's own locale.
            return Locale.ENGLISH;
        }
    }

    public boolean isTransactionActive()
    {
        return transactionActive;
    }

    public void start(boolean update) throws MatrixException
    {
        run("start transaction" + (update ? " update" : ""));
        transactionActive = true;
    }

    public void commit() throws MatrixException
    {
        run("commit transaction");
        transactionActive = false;
    }

    public void abort() throws MatrixException
    {
        run("abort transaction");
        transactionActive = false;
    }

    /**
     * The listener is dropped here and never called, unlike the server, which notifies it on
     * transaction events.
     */
    public void registerTransactionListener(Object listener) throws MatrixException
    {
    }
}
