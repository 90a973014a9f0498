/*
 * Runs SQL text against a PostgreSQL database over JDBC, opening a fresh connection at the start
 * of each public call and closing it at the end. The connection settings, the connection itself
 * and the logger are all static, so a constructor call changes them for every later call anywhere
 * in the program. Every public method is synchronized on the class, so only one call at a time
 * uses the shared connection field. Database failures are caught and logged with this program's
 * own stack frames, and the caller gets an empty, partial, null or false result instead of an
 * exception.
 */
package prb.com.transfers.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import prb.com.transfers.commons.Log;

public class DBPostgres {
  private final static String driver = "org.postgresql.Driver";
  private static String base = "jdbc:postgresql://localhost:5432/dbeyum";
  private static String user = "postgres";
  private static String password = "";
  /**
   * Holds the connection made by the latest crearConexion; if connecting fails the field keeps its
   * earlier value, so the next createStatement fails and lands in the calling method's catch.
   */
  private static Connection conexion = null;
  /**
   * Replaced by each constructor call, so messages from all static methods go to whichever logger
   * was created last.
   */
  private static Log logger = new Log("ValidateTrans");

  /**
   * Overwrites the class-wide settings rather than per-instance ones, so it affects every later
   * static call; a null argument puts that setting back to its default.
   */
  public DBPostgres (String base, String user, String password){
    DBPostgres.base =     base != null ?      base : "jdbc:postgresql://localhost:5432/dbeyum";
    DBPostgres.user =     user != null ?      user : "postgres";
    DBPostgres.password = password != null ?  password : "";
    logger = new Log("ServerTrans");
  }
  //Creo la conexion con la BBDD
  private static void crearConexion() {
    try {
      // Loads the JDBC driver class before DriverManager is asked for a connection; on either
      // failure nothing is thrown and the error is only logged.
      Class.forName(driver);
      conexion = DriverManager.getConnection (base, user, password);
    } catch (ClassNotFoundException e) {
        String error = "Error al conectarse a la base de datos: "+e.getMessage()+"\n\t";
        for (StackTraceElement stack : e.getStackTrace()){
          // Keeps only frames whose text starts with prb, so the log shows this program's own call
          // sites without library frames.
          if (stack.toString().startsWith("prb"))
            error += stack + "\n\t";
        }
        logger.severe(error);
    } catch (SQLException e) {
         String error = "Error al conectarse a la base de datos: "+e.getMessage()+"\n\t";
        for (StackTraceElement stack : e.getStackTrace()){
          if (stack.toString().startsWith("prb"))
            error += stack + "\n\t";
        }
        logger.severe(error);
    }
  }

  //*******************cerrar conexion*******************//
  private static void closeConexion(){
    try{
      // Guards the case where no connection was ever opened.
      if (conexion != null)
        conexion.close();
    }
    catch(SQLException e){
      String error="Error: "+e.getMessage()+"\n\t";
      for (StackTraceElement stack : e.getStackTrace())
        if (stack.toString().startsWith("prb"))
          error += stack + "\n\t";
      logger.severe(error);
    }
  }

  //*******************Realiza una query y devuelve un String*****//

  public static synchronized String queryToString(String psQuery){
    // Returns only the first column of the first row: the empty string when there are no rows or
    // the query fails, and null when that cell is SQL NULL.
    crearConexion();
    String lsString ="";

    try{
      Statement st = conexion.createStatement();
      ResultSet loResult = st.executeQuery(psQuery);
      if(loResult.next()) lsString = loResult.getString(1);
    }
    catch(Exception poException){
      String error = "Error: "+poException.getMessage()+"\n\t";
      for (StackTraceElement stack : poException.getStackTrace())
        if (stack.toString().contains("prb"))
          error += stack + "\n\t";
      logger.severe(error);
    }

    closeConexion();
    return lsString;
  }

  //*******************Realiza una query y devuelve un String*****//

  public static synchronized String queryToString(String psQuery,String psRowSeparator,String psColSeparator){
    // Joins every cell with psColSeparator and every row with psRowSeparator; a SQL NULL cell is
    // written as the text null by string concatenation.
    crearConexion();
    String lsString ="";
    try{
      Statement st = conexion.createStatement();
      ResultSet loResult = st.executeQuery(psQuery);
      ResultSetMetaData loMetaResult = loResult.getMetaData();
      while (loResult.next()) {
        for(int li=1;li<=loMetaResult.getColumnCount();li++)
           lsString += loResult.getString(li)+psColSeparator;

        // Drops the last column separator of the row just built; e.g. with , and ; the rows (a,b)
        // and (c,d) give a,b; after the first row and a,b;c,d; after the second.
        lsString = lsString.substring(0, lsString.length() - psColSeparator.length());
        lsString +=psRowSeparator;
      }
      // Drops the final row separator, so the example ends as a,b;c,d; with no rows the string
      // stays empty and is returned untouched, which avoids a negative substring end.
      lsString = !lsString.equals("")? lsString.substring(0, lsString.length() - psRowSeparator.length()): lsString;

    }
    catch(Exception poException){

      // On failure the text built before the error is still returned after logging.
      String error= "Error en la consulta "+ psQuery + "\n\t" + poException.getMessage() + "\n\t";
      for (int i=0; i < poException.getStackTrace().length; i++) {
        StackTraceElement stack = poException.getStackTrace()[i];
        if (stack.toString().startsWith("prb"))
          error += stack + "\n\t";
      }
      logger.severe(error);
    }
    closeConexion();
    return lsString;
  }

  //******************Devuelve una NTuplas************************//
  public static synchronized String[][] queryToMatrix(String psQuery){
    // Runs the query three times on the same connection: one result set counts rows, one supplies
    // cells, and one is used only for column metadata.
    int liRowCounter=0;
    String[][] laMatrix;
    int liColumnCount=0;
    try{
      crearConexion();
      Statement st                    = conexion.createStatement();
      Statement stR                   = conexion.createStatement();
      Statement stMT                  = conexion.createStatement();
      ResultSet loResult              = st.executeQuery(psQuery);
      ResultSet loResultR             = stR.executeQuery(psQuery);
      ResultSetMetaData loMetaResult  = stMT.executeQuery(psQuery).getMetaData();
      liColumnCount                   = loMetaResult.getColumnCount();

      // Counts rows first because the array needs its size up front; a query with no rows yields a
      // zero-row matrix rather than null.
      int li=0;
      while (loResultR.next()) li++;
      laMatrix = new String[li][liColumnCount];

      while (loResult.next()) {
        for(short i=1;i<=liColumnCount;i++) {
          // JDBC columns are numbered from 1 while the array starts at 0, hence i-1.
          laMatrix[liRowCounter][i-1] = loResult.getString(i);
        }
       liRowCounter++;
      }
    }
    catch(Exception poException){
      String error = poException.getMessage()+"\n";
      for (int i=0; i < poException.getStackTrace().length; i++) {
        StackTraceElement stack = poException.getStackTrace()[i];
        if (stack.toString().startsWith("prb"))
          error += stack + "\n";
      }
      logger.severe(error);
      // Null signals failure, distinct from the zero-row matrix of an empty result, so callers
      // must check for it.
      laMatrix = null;
    }
    closeConexion();
    return laMatrix;
  }

  //Realizar consulta de inserción (insert)

  public static synchronized boolean insert(String sqryIns){

    // Returns true unless executing throws SQLException or NullPointerException; the latter arises
    // when conexion is still null because no connection was ever opened.
    crearConexion();
    boolean inserted = true;
    try {
      // The statement text is logged before it runs, so the log shows it even when it then fails.
      logger.info("Query de insert:\n" + sqryIns);
      Statement comando = conexion.createStatement();
      comando.executeUpdate(sqryIns);
    } catch (SQLException | NullPointerException sqle) {
      String error = "Ocurrio un error al insertar los datos: "+sqle.getMessage()+"\n\t";
      for (StackTraceElement stack : sqle.getStackTrace())
        if (stack.toString().startsWith("prb"))
          error += stack + "\n\t";
      logger.severe(error);
      inserted = false;
    }
    finally {
      // The finally block closes the connection on success and on the caught failures alike.
      closeConexion();
    }
    return inserted;
  }

  /**
   * Same flow as insert, but the caller gets no success flag, so a failed delete is visible only
   * in the log.
   */
  public static synchronized void delete(String qryDel){
    crearConexion();
    try {
      logger.info("Query de Delete:\n" + qryDel);
      Statement comando = conexion.createStatement();
      comando.executeUpdate(qryDel);
    } catch (SQLException | NullPointerException sqle) {
      String error = "Ocurrio un error al eliminar los datos: "+sqle.getMessage()+"\n\t";
      for (StackTraceElement stack : sqle.getStackTrace())
        if (stack.toString().startsWith("prb"))
          error += stack + "\n\t";
      logger.severe(error);
    }
    finally {
      closeConexion();
    }
  }

  //Realizar consulta de actualización (update)

  public static synchronized boolean update(String sqryUpd){

    // Same flow and return rule as insert; true means executeUpdate ran without those exceptions,
    // not that any row changed.
    crearConexion();
    boolean updated = true;
    try {
      logger.info("Query de update:\n" + sqryUpd);
      Statement comando = conexion.createStatement();
      comando.executeUpdate(sqryUpd);
    } catch (SQLException | NullPointerException sqle) {
      String error = "Ocurrio un error al insertar los datos: "+sqle.getMessage()+"\n\t";
      for (StackTraceElement stack : sqle.getStackTrace())
        if (stack.toString().startsWith("prb"))
          error += stack + "\n\t";
      logger.severe(error);
      updated = false;
    }
    finally {
      closeConexion();
    }
    return updated;
  }
}
