/*
 * Runs one stored SQL string against a store database reached through StoreEyumDBConnectionPool.
 * Every constructor pushes host, database, user and password into that class's static setters
 * before taking its instance, so the settings live on the class, not on this object. The other
 * helpers turn a query result into a JavaScript array literal.
 */
package prb.com.transfers.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ConectStore
{
    /**
     * These defaults are used only by the one-argument constructor; the longer constructors'
     * parameters of the same names shadow them.
     */
    private final String db = "dbeyum";
    private final String user = "postgres";
    private final String pwd = "";
    private DBConnectionPool moConnectionPool;
    private String query;
    
    public ConectStore(String psHost, String db, String user, String pwd, String psQuery) {
        
        StoreEyumDBConnectionPool.setHost(psHost);
        StoreEyumDBConnectionPool.setDb(db);
        StoreEyumDBConnectionPool.setUser(user);
        StoreEyumDBConnectionPool.setPwd(pwd);
        
        moConnectionPool = StoreEyumDBConnectionPool.getInstance();
        query = psQuery;
    }
    
    public ConectStore(String psHost, String db, String user, String pwd) {
        
        System.out.println("Conectando al host:"+ psHost);
        
        StoreEyumDBConnectionPool.setHost(psHost);
        StoreEyumDBConnectionPool.setDb(db);
        StoreEyumDBConnectionPool.setUser(user);
        StoreEyumDBConnectionPool.setPwd(pwd);
        
        moConnectionPool = StoreEyumDBConnectionPool.getInstance();
    }
    
    public ConectStore(String psHost) {
        
        StoreEyumDBConnectionPool.setHost(psHost);
        StoreEyumDBConnectionPool.setDb(db);
        StoreEyumDBConnectionPool.setUser(user);
        StoreEyumDBConnectionPool.setPwd(pwd);
        
        moConnectionPool = StoreEyumDBConnectionPool.getInstance();
    }
    
    /**
     * Imprime cada registro de la consulta con sus columnas
     * separadas por |.
     */
    public void getResultQuery() {

        DBConnection con = moConnectionPool.getConnection();
        
        ResultSet rs = con.getQueryResult(query);
        
        String result = "";
        
        try {
            
            ResultSetMetaData rsmd = rs.getMetaData();
            int numColumns = rsmd.getColumnCount();
            
            // Each row prints its columns, each followed by '|', so a row (7, 'A') prints "7|A|"
            // and SQL NULL prints "null".
            while(rs.next()) {
                result = "";
                for(int column=1;column<=numColumns;column++) {
                    result += rs.getString(column) +"|";
                }
                
                System.out.println(result);
            }
            
        }catch(SQLException e) {
            
            // Only stack frames whose text starts with "general" are appended to the message.
            String error = e.getMessage() +"\n";
            for (StackTraceElement trace : e.getStackTrace()) {
                if (trace.toString().startsWith("general")) {
                    error += trace +"\n";
                }
            }
            System.err.println(error);
        }finally {
            
            // The connection is closed before it is returned. DBConnectionPool.getConnection then
            // drops it as closed, so later calls open new connections.
            con.closeConnection();
            moConnectionPool.freeConnection( con );
        }
        
        
    }
    
    /**
     * With one column, the result is the last row's value (null for SQL NULL). With several
     * columns, every row's columns are appended with a trailing '|' and no row break, so
     * (a,b),(c,d) gives "a|b|c|d|". No rows, or a null ResultSet from a failed query (its
     * NullPointerException is caught), gives "".
     */
    public String getStringResult() {
        
        String result = "";
        
        DBConnection con = moConnectionPool.getConnection();
        
        ResultSet rs = con.getQueryResult(query);
    
        try {
            
            int numColumns = rs.getMetaData().getColumnCount();
            
            while (rs.next()) {
                
                if(numColumns==1) {
                    result = rs.getString(numColumns);
                 
                }else{
                    
                    for(int column=1;column<=numColumns;column++) {
                        System.out.println("rs.getString("+ column +") "+ rs.getString(column));
                        result += rs.getString(column) +"|";
                    }
                }
            }
            
        }catch(SQLException | NullPointerException e) {
            
            String error = e.getMessage() +"\n";
            for (StackTraceElement trace : e.getStackTrace()) {
                if (trace.toString().startsWith("general")) {
                    error += trace +"\n";
                }
            }
            System.err.println(error);
            
        }finally {
            
            con.closeConnection();
            moConnectionPool.freeConnection( con );
        }
        
        return result;
    }
    
    /**
     * The affected-row count from executeCommand is discarded, and DBConnection only logs
     * failures.
     */
    public void execute() {
        
        DBConnection con = moConnectionPool.getConnection();
        con.executeCommand( query );
        con.closeConnection();
        moConnectionPool.freeConnection( con );
    }
    
    
    /**
     * Funcion para dar el formato en JS
     * 
     */
    public String implodeArray(String psSeparator,String[] paArray) {
        
        // Every element is followed by the separator, and the last one is cut off, so ("','",
        // {"a","b"}) gives a','b. An empty array passes substring a negative end, which throws.
        String lsArrayStr = "";
        
        for(int li=0;li<paArray.length;li++) {
            
            lsArrayStr += paArray[li] + psSeparator;
        }
             
        return lsArrayStr.substring(0,lsArrayStr.length()-psSeparator.length());
    }
    

    /**
     * Each row becomes new Array('v1','v2') inside an outer new Array(...), so {{"1","x"}} gives
     * new Array(new Array('1','x')). The substring drops the trailing comma.
     */
    public String getJSArray2D(String[][] paMatrix) {
        
        if(paMatrix.length>0) {
            String lsString = "new Array(";
            
            for(int li=0;li<paMatrix.length;li++) {
                
                lsString += "new Array('"+ implodeArray("','", paMatrix[li]) +"'),";
            }
            
            return lsString.substring(0, lsString.length()-1) +")";
        
        }else{
            return "new Array()";
        }
    }
    
    
    /**
     * Uses psQuery rather than the stored query. The matrix is formatted after the connection has
     * been returned.
     */
    public String getJSResultSet(String psQuery) {
        
        DBConnection con = moConnectionPool.getConnection();
        String resultMatrix[][] = con.queryToMatrix(psQuery);
        con.closeConnection();
        moConnectionPool.freeConnection( con );
        
        return getJSArray2D(resultMatrix);
    }

    public String getQuery()
    {
        return query;
    }


    public void setQuery( String query )
    {
        this.query = query;
    }
    
    /**
     * Expects a host and a SQL string. The SELECT test is a case-insensitive substring match
     * anywhere, so any statement containing a subselect is read through getStringResult.
     */
    public static void main(String[] args) {
        
        if(args.length!=2) {
            System.out.println("Usage:\n\tjava "+ ConectStore.class.getSimpleName() +" IP QUERY");
            System.exit(0);
        }
        
        ConectStore cs = new ConectStore(args[0],"dbeyum","postgres", "");
        cs.setQuery(args[1]);
        
        if(args[1].toUpperCase().contains("SELECT")) System.out.println(cs.getStringResult());
        else cs.execute();
    }
}
