/*
 * Checked exception whose single constructor just wraps the given cause.
 */
package jp.co.beltelio.mcopy.exception;

public class FileTooLargeException
  extends Exception
{
  public static final long serialVersionUID = -2725477765862692235L;
  
  public FileTooLargeException(Throwable cause)
  {
    super(cause);
  }
}
