/*
 * IOException subtype that wraps a cause, so any IOException handler also catches it.
 */
package jp.co.beltelio.mcopy.exception;

import java.io.IOException;

public class IOTimeoutException
  extends IOException
{
  public static final long serialVersionUID = 1684878549551330578L;
  
  public IOTimeoutException(Throwable cause)
  {
    super(cause);
  }
}
