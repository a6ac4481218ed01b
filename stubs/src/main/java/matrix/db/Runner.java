/*
 * Stand-in for the PLM server's command line (see README):
 *   java -jar target/jpo.jar <data file> <command> [<command>...]
 * runs the commands in order in one session read from the data file, and prints each result.
 */
package matrix.db;

import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import matrix.util.MatrixException;

public class Runner
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.out.println("usage: java -jar target/jpo.jar <data file> <command> [<command>...]");
            System.exit(2);
        }
        Context context = Context.load(Path.of(args[0]));
        int rc = 0;
        for (int i = 1; i < args.length; i++) {
            try {
                String answer = context.run(args[i]);
                if (!args[i].trim().startsWith("exec prog ")) {
                    if (!answer.isEmpty()) System.out.println(answer);
                } else if (context.getLastResult() != null) {
                    System.out.println(format(context.getLastResult()));
                }
            } catch (MatrixException e) {
                System.out.println("Error: " + e.getMessage());
                rc = 1;
            }
        }
        System.exit(rc);
    }

    /** Text and numbers as they are, a list one line an item, a map one line an entry. */
    static String format(Object value)
    {
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                sb.append(sb.length() > 0 ? "\n" : "").append(e.getKey()).append(" = ").append(format(e.getValue()));
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) sb.append(sb.length() > 0 ? "\n" : "").append(format(item));
        } else if (value != null && value.getClass().isArray()) {
            sb.append('[');
            for (int i = 0; i < Array.getLength(value); i++) sb.append(i > 0 ? ", " : "").append(Array.get(value, i));
            sb.append(']');
        } else {
            sb.append(value);
        }
        return sb.toString();
    }
}
