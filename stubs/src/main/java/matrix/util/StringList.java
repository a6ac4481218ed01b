/*
 * Stand-in for the PLM server's list of strings (see README). Like the server's, it is a raw list,
 * so the programs may cast it to a list of other objects.
 */
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class StringList extends ArrayList
{
    public StringList()
    {
    }

    public StringList(String item)
    {
        add(item);
    }

    public static StringList create(String... items)
    {
        return create(Arrays.asList(items));
    }

    public static StringList create(Collection items)
    {
        StringList list = new StringList();
        list.addAll(items);
        return list;
    }

    /** The items from the index on. */
    public java.util.List subList(int from)
    {
        return subList(from, size());
    }

    public String join(String separator)
    {
        return String.join(separator, this);
    }
}
