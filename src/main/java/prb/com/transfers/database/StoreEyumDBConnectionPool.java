/*
 * Provides one shared pool that creates PostgreSQL connections for the DBConnectionPool base
 * class. Host, user, database and password are static; newConnection loads them from the DByum
 * resource bundle the first time host is null, and the setters can preset them so the bundle is
 * skipped.
 */
package prb.com.transfers.database;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class StoreEyumDBConnectionPool extends DBConnectionPool{
  private static StoreEyumDBConnectionPool moInstance = null;
  private static String host = null; 
  private static String user = null;
  private static String db = null;
  private static String pwd = null;
  
  public static synchronized StoreEyumDBConnectionPool getInstance(){
    if (moInstance == null) {
      moInstance = new StoreEyumDBConnectionPool();
    }
    return moInstance;
  }
  @Override
  public DBConnection newConnection(){
	
	  // Only host is tested, so once host is set the other three are never reloaded, even if still
	  // null.
	  if (host == null){
	  	try{
	  	  ResourceBundle DB = ResourceBundle.getBundle("DByum");
	  	  host = DB.getString("HOST");
	  	  user = DB.getString("USER");
	  	  db = DB.getString("DB");
	  	  pwd = DB.getString("PASSWORD");
	  	} 
	  	catch (MissingResourceException mre) { mre.printStackTrace(); }
	  }
	  return new PostgreSqlConnection(host,db,user, pwd);
  }
public static String getHost() {
	return host;
}
public static void setHost(String host) {
  StoreEyumDBConnectionPool.host = host;
}
public static String getUser() {
	return user;
}
public static void setUser(String user) {
  StoreEyumDBConnectionPool.user = user;
}
public static String getDb() {
	return db;
}
public static void setDb(String db) {
  StoreEyumDBConnectionPool.db = db;
}
public static String getPwd() {
	return pwd;
}
public static void setPwd(String pwd) {
  StoreEyumDBConnectionPool.pwd = pwd;
}
  
  
  
}
