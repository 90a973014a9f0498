/*
 * Keeps the last exception given, printing its stack trace when stored, and returns its message,
 * or null after initException or before any is set.
 */
package prb.com.transfers.database;

public class ExceptionHandler {

  private Exception moException;

  public void initException(){
    moException = null;
  }

  public void setExceptionMessage(Exception poException){
    moException = poException;
    moException.printStackTrace();
  }

  public String getExceptionMessage(){
    if (moException != null){
      return moException.getMessage();
    }
    else { return null; }
  }
}
