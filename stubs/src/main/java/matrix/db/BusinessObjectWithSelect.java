/*
 * Stand-in for the PLM server's object with selected values (see README).
 */
package matrix.db;

import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect
{
    private final Map<String, String> values;

    BusinessObjectWithSelect(Map<String, String> values)
    {
        this.values = values;
    }

    public String getSelectData(String select)
    {
        return values.getOrDefault(select, "");
    }

    public StringList getSelectDataList(String select)
    {
        String value = getSelectData(select);
        return value.isEmpty() ? new StringList() : StringList.create(value.split("\n"));
    }
}
