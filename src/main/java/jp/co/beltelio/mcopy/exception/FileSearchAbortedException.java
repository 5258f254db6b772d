/*
 * Checked exception that carries only the underlying cause passed to its constructor.
 */
package jp.co.beltelio.mcopy.exception;

public class FileSearchAbortedException
  extends Exception
{
  public static final long serialVersionUID = -5487306803141794782L;
  
  public FileSearchAbortedException(Throwable cause)
  {
    super(cause);
  }
}
