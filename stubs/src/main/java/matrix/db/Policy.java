/*
 * Stand-in for the PLM server's policy (see README): only its name.
 */
package matrix.db;

public class Policy
{
    private final String name;

    public Policy(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
