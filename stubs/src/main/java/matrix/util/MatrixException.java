/*
 * Stand-in for the PLM server's error (see README).
 */
package matrix.util;

public class MatrixException extends Exception
{
    public MatrixException(String message)
    {
        super(message);
    }
}
