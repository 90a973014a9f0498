package prb.com.transfers.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Clase <code> DBConnection </code> genera y mantiene una conexion con un motor
 * de base de datos, registrando mediante la clase <code> ExceptionHandler </code>
 * la informacion de error de los metodos de la clase. Esta clase es abstracta
 * debido a que depende del driver y el tipo de conexion JDBC que se desee
 * establecer. [ODBC, OLE-DB].
 */
public abstract class DBConnection {
	
	// Propiedades principales de una coneccion
	protected String msDriverName;
	protected String msServerName;
	protected String msDataBaseName;
	protected String msPortNumber;
	protected String msSelectMethod;
	protected String msUserName;
	protected String msPassword;
	protected String msURL;
	protected String msDSN;
	protected String msConnectionString;
	protected String msQuery;
	protected String msCommand;
        protected String msIfxServer;
	// Coneccion
	private Connection moConnectionHandler;

	/**
	 * Manejador de exception,la clase acceder atraves de este objeto a todos
	 * los errores ocurridos durante la conexion de la base de datos y
	 * transaccion de datos.
	 * 
	 */
	public ExceptionHandler moExceptionHandler = new ExceptionHandler();
        
        private static final Logger log = Logger.getLogger(DBConnection.class);
        
        
	            
	
	/**
	 * Genera una instancia <code> DBConnection </code>.
	 * 
	 * Este constructor deberá ser usado, si la conexion se realizará via JDBC
	 * - OLEDB.
	 * 
	 * @param psDriverName
	 *            [String] Nombre del driver jdbc para establecer la conexion.
	 * @param psServerName
	 *            [String] Host del servidor de la base de datos.
	 * @param psDataBaseName
	 *            [String] Nombre del motor de datos.
	 * @param psPortNumber
	 *            [String] Numero de puerto del motor de datos.
	 * @param psSelectMethod
	 *            [String] Metodo de transaccion de datos (cursor o default).
	 * @param psUserName
	 *            [String] Username para la entrada al motor de datos.
	 * @param psPassword
	 *            [String] Password para la entrada al motor de datos.
	 */
	public DBConnection( String psDriverName  ,   String psURL, String psServerName    ,
			String psDataBaseName, String psPortNumber,
			String psSelectMethod, String psUserName   , String psPassword )
	{
		
		// Fields are assigned before buildConnectionString because the subclass override builds
		// msConnectionString from them. It runs inside this constructor, before subclass field
		// initializers, so it may rely only on these ms* fields.
		msDriverName	= psDriverName;
		msURL			= psURL;
		msServerName	= psServerName;
		msDataBaseName  = psDataBaseName;
		msPortNumber	= psPortNumber;
		msSelectMethod  = psSelectMethod;
		msUserName	    = psUserName;
		msPassword		= psPassword;
		
		buildConnectionString();
                
                // The connection opens during construction. On failure the handler stays null and
                // the error is recorded in moExceptionHandler; nothing is thrown.
                makeConnectionOLEDB();
	}
	
        /**
	 * Genera una instancia <code> DBConnection </code>.
	 * 
	 * Este constructor deberá ser usado, si la conexion se realizará via JDBC
	 * - ODBC.
	 * 
	 * @param psDSN
	 *            [String] Nombre del origen de datos.
	 * @param psUserName
	 *            [String] Username para la entrada al motor de datos.
	 * @param psPassword
	 *            [String] Password para la entrada al motor de datos.
	 */
	public DBConnection( String psDSN, String psUserName, String psPassword )
	{
		// msConnectionString is set directly here, so buildConnectionString is not used on the
		// ODBC path.
		msDSN			= psDSN;
		msUserName	   	= psUserName;
		msPassword		= psPassword;
		msConnectionString	= "jdbc:odbc:" + psDSN;
                
                makeConnectionODBC();
	}
	
	
        /**
	 * Método <code> makeConnectionOLEDB </code>
	 * 
	 * Este método realiza la coneccion al motor de datos especificado en los
	 * parametros del constructor de la clase.
         * 
         * Conexion OLEDB.
	 * 
	 */
        public void makeConnectionOLEDB()
        {
            try
            {
                    // Loading the driver class lets DriverManager find it for the URL in
                    // msConnectionString.
                    Class.forName( msDriverName ).newInstance();
                    moConnectionHandler = DriverManager.getConnection( msConnectionString , msUserName , msPassword );
                    
                    log.info("Connection string: "+msConnectionString);
            }
            catch( Exception poException )
            {
                    moExceptionHandler.setExceptionMessage( poException );
                    log.error("Error al crear la conexion");
                    log.error(poException);
            }
        }
        
        
        /**
	 * Método <code> makeConnectionODBC </code>
	 * 
	 * Este método realiza la coneccion al motor de datos especificado en los
	 * parametros del constructor de la clase.
         * 
         * Conexion ODBC
	 * 
	 */
        public void makeConnectionODBC()
        {
            try
            {
                    Class.forName( "sun.jdbc.odbc.JdbcOdbcDriver" ).newInstance();
                    moConnectionHandler = DriverManager.getConnection( msConnectionString , msUserName , msPassword );
                    
            }
            catch( Exception poException )
            {
                    moExceptionHandler.setExceptionMessage( poException );
                    log.error("Error al crear la conexion");
                    log.error(poException);
            }
        }
	
	 /**
	 * Construye el string de coneccion necesario para crear un objeto de
	 * coneccion JDBC.
	 * 
	 */
	public abstract void buildConnectionString();
	
	/**
	 * Método <code> getConnectionHandler </code>
	 * 
	 * @return Objeto de coneccion de la clase Connection del paquete
	 *         java.sql.Connection.
	 */
	public Connection getConnectionHandler()
	{
		return moConnectionHandler;
	}
	
	/**
	 * Método <code> getConnectionString </code>
	 * 
	 * @return Cadena de coneccion generada a partir de los parametros de
	 *         conexion.
	 */
	public String getConnectionString()
	{
		return msConnectionString;
	}
	
	/**
	 * Cierra una coneccion previamente establecida.
	 */
	public void closeConnection()
	{
		try
		{
			// A null handler from a failed connect throws here and is recorded by the catch.
			moConnectionHandler.close();
		}
		catch( Exception poException )
		{
			moExceptionHandler.setExceptionMessage( poException );
                        log.error("Error al cerrar la conexion");
                        log.error(poException);
		}
	}
	
	
	/**
	 * Método <code> getQueryResult </code>
	 * 
	 * Establece la transaccion solicitada en la base de datos a la que esta
	 * conectada.
	 * 
	 * @param psQuery
	 *            [String] Consulta SQL que será ejecutada.
	 * @return Resultados de la consulta en un objeto de la clase <code>
	 *         ResultSet </code> del paquer java.sql.ResultSet
	 */
	public ResultSet getQueryResult( String psQuery )
	{
		// setQuery may rewrite the query (see setQuery) before it runs.
		setQuery( psQuery );
		return getQueryResult();
	}

	/**
	 * Método <code> getQueryResult </code>
	 * 
	 * Establece la transaccion solicitada en la base de datos actualmente
	 * conectada.
	 * 
	 * @return Resultados de la consulta en un objeto de la clase <code>
	 *         ResultSet </code> del paquer java.sql.ResultSet
	 */
	public ResultSet getQueryResult( )
	{
		try
		{
			moExceptionHandler.initException();
			// The result set is scrollable so that rowCount can call last() and beforeFirst() on
			// it. The statement stays open because the returned result set depends on it.
			Statement loStatement = moConnectionHandler.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE , ResultSet.CONCUR_READ_ONLY );
			ResultSet loResult = loStatement.executeQuery( msQuery );

			if (log.isDebugEnabled()) {
                            log.debug("Ejecutando consulta ... \n" + msQuery);
                        }
                        
			return loResult;
		}
		catch( Exception poException )
		{
			moExceptionHandler.setExceptionMessage( poException );
                        log.error("Error al ejecutar consulta ... \n");
                        log.error(msQuery);
			// Returns null on any failure; callers must check before using the result.
			return null;
		}
	}

	
	/**
	 * Método <code> executeCommand </code>
	 * 
	 * Ejecuta los comandos SQL solicitados por la aplicacion. Estos comandos
	 * pueden ser del tipo [ UPDATE , INSERT , DELETE , SELECT ]. Los valores
	 * de la sentencia por ejecutar SQL deberan ser de tipo String.
	 * 
	 * @param psSqlCommand
	 *            [String] Sentencia SQL a ser ejecutada en el motor de datos
	 *            (con marcadores de parametros).
	 * @param paParameters
	 *            [String[]] Valores que serán asignados a los paramentros de la
	 *            sentencia SQL, para ser ejecutados en el motor de datos.
	 * @return True si se ejecuto correctamente, False si ocurrio algun error
	 *         durante la operacion.
	 */
	public boolean executeCommand( String psSqlCommand , String[] paParameters )
	{
		boolean lbStatus = false;
		
		try
		{
			moExceptionHandler.initException();
			PreparedStatement loStatement = moConnectionHandler.prepareStatement( psSqlCommand );

			// Values are bound as strings to 1-based placeholders, in array order.
			for ( int liCounter = 0; liCounter < paParameters.length; liCounter++ )
				loStatement.setString( liCounter + 1 , paParameters[ liCounter ] );

			
			if (log.isDebugEnabled()) {
                            log.debug("Ejecutando comando ... \n" + loStatement.toString());
                        }
			
			// The statement is closed only when execute succeeds.
			loStatement.execute();
			lbStatus = true;
			loStatement.close();
			
			
			return lbStatus;
		}
		catch( Exception poException )
		{
                    log.error("Error al ejecutar la sentencia SQL");
                    log.error("Commando"+psSqlCommand );
                    log.error("Params: "+paParameters.toString() );
                    moExceptionHandler.setExceptionMessage( poException );
                    return lbStatus;
		}
	}
	
	/**
	 * Método <code> executeCommand </code>
	 * 
	 * Ejecuta los comandos SQL solicitados por la aplicacion. Estos comandos
	 * pueden ser del tipo [ UPDATE , INSERT , DELETE , SELECT ]. Los valores
	 * de la sentencia por ejecutar SQL deberan ser de tipo String.
	 * 
	 * @param psSqlCommand
	 *            [String] Sentencia SQL a ser ejecutada en el motor de datos
	 *            (con marcadores de parametros).
	 * @param poParameters
	 *            [ArrayList] Valores que serán asignados a los paramentros de la
	 *            sentencia SQL, un arreglo por ejecucion, para ser ejecutados
	 *            en el motor de datos.
	 * @return True si se ejecuto correctamente, False si ocurrio algun error
	 *         durante la operacion.
	 */
	public boolean executeCommand( String psSqlCommand , ArrayList poParameters )
	{
		boolean lbStatus = false;
		
		try
		{
			moExceptionHandler.initException();
			PreparedStatement loStatement = moConnectionHandler.prepareStatement( psSqlCommand );
                        if (log.isDebugEnabled()) {
                            log.debug("Preparando  comando ... \n" + loStatement.toString());
                        }
			
			if( loStatement != null ) {
				
				// Each element must be a String[] holding one execution's values. Bound values
				// stay in force between executions, so a shorter array reuses the previous row's
				// trailing values.
				for( int liNumRow=0;liNumRow<poParameters.size();liNumRow++ ) {
		
					String paValues[] = (String[])poParameters.get( liNumRow );
					
					for( int liNumCol=0;liNumCol<paValues.length;liNumCol++ ) {
						
						loStatement.setString(liNumCol+1, paValues[liNumCol]);
					}
					
					loStatement.execute();
					// True once at least one execution succeeded. An empty list returns false, and
					// a failure partway returns false even though earlier rows ran.
					lbStatus = true;
				}
				
				loStatement.close();	
				
			}else{
                            return false;
                        }
			
			
			return lbStatus;
			
		}
		catch( Exception poException )
		{
                    log.error("Error al ejecutar sentencia preparada sentencia SQL");
                    log.error("Commando"+psSqlCommand );
                    moExceptionHandler.setExceptionMessage( poException );
                    return false;
		}
	}
	
	
	/**
	 * Método <code> executeCommand </code>
	 * 
	 * Ejecuta los comandos SQL solicitados por la aplicacion. Estos comandos
	 * pueden ser del tipo [ UPDATE , INSERT , DELETE , SELECT ].
	 * 
	 * @param psSqlCommand
	 *            [String] Sentencia SQL a ser ejecutada en el motor de datos.
	 * @return Cantidad de registros afectados en la transaccion, se regresa un
	 *         valor negativo cuando ocurre un error en el proceso.
	 */
	public int executeCommand( String psSqlCommand )
	{
		// -1 means an error. 0 is a valid count, for example an UPDATE that matched nothing.
		int liStatus = -1;
		
		try
		{
			moExceptionHandler.initException();
			Statement loStatement = moConnectionHandler.createStatement();
			liStatus = loStatement.executeUpdate( psSqlCommand );
			
                        if (log.isDebugEnabled()) {
                            log.debug("Ejecutando comando ... \n" + loStatement.toString());
                        }
			
			loStatement.close();
			return liStatus;
		}
		catch( Exception poException )
		{
                    log.error("Error al ejecutar el comando SQL");
                    log.error("Commando "+psSqlCommand);
                    moExceptionHandler.setExceptionMessage( poException );
                    return liStatus;
		}
	}
	
	/**
	 * Método <code> rowCount </code>
	 * 
	 * Define la cantidad de registros obtenidos en la consulta relacionada al
	 * objeto <code> ResultSet </code>.
	 * 
	 * @param poResult
	 *            [ResultSet] Tipo de datos obtenido de una consulta solicitada
	 *            a la base de datos.
	 * @return Cantidad de detalles en la consulta cliente relacionada con el
	 *         objeto [ResultSet]
	 */
	public int rowCount( ResultSet poResult )
	{
		try
		{
			// Needs a scrollable result set. The cursor is left before the first row, so the
			// caller can iterate from the start; a forward-only set throws and returns -1.
			poResult.last();
			int liRowCount = poResult.getRow();

			poResult.beforeFirst();
			return liRowCount;
		}
		catch( Exception poException )
		{
			moExceptionHandler.setExceptionMessage( poException );
			return -1;
		}
	}
	
	
	/**
	 * Método <code> queryToMatrix </code>
	 * 
	 * Ejecuta la consulta y devuelve un arreglo bidimensional de tamaño del
	 * numero de registros de la consulta por el numero de campos.
	 * 
	 * @param psQuery
	 *            [String] Consulta a ser ejecutada.
	 * @return Matriz de String de dos dimensiones con las dimensiones necesarias
	 *         para poder obtener los registros especificados por la consulta
	 *         SQL. String[][] [liRowCount][liColumnCount].
	 */
	public String[][] queryToMatrix( String psQuery )
	{
		String laMatrix[][];
		int liRowCount 	   = 0;
		int liRowCounter   = 0;
		int liColumnCount  = 0;
		
		// The query runs three times: once to count rows, once to read data and once for metadata.
		// If the data run returns more rows than the count, the index overflows and the method
		// returns null.
		try( Statement st = moConnectionHandler.createStatement();
			Statement stR = moConnectionHandler.createStatement();
                        Statement stMT = moConnectionHandler.createStatement() )
		{
			moExceptionHandler.initException();
			
			ResultSet loResult = st.executeQuery( psQuery );
			ResultSet loResultR = stR.executeQuery( psQuery );
                        ResultSet loMetaResult = stMT.executeQuery( psQuery );
			
                        ResultSetMetaData lorMeta = loMetaResult.getMetaData();
			liColumnCount = lorMeta.getColumnCount();
                        
			while( loResultR.next() )
				liRowCount ++;

			laMatrix = new String[ liRowCount ][ liColumnCount ];

			while( loResult.next() )
			{
				for ( short i = 1; i <= liColumnCount; i++ ) 
					laMatrix[ liRowCounter][i - 1 ] = loResult.getString( i );
				liRowCounter++;
			}
 
		}
		catch( Exception poException )
		{
			String error = poException.getMessage() +"\n";
                        for(int i=0;i<poException.getStackTrace().length;i++) {
                            StackTraceElement stack = poException.getStackTrace()[i];
                            // Only frames whose text starts with "prb" are printed.
                            if(stack.toString().startsWith("prb"))
                                error += stack +"\n"; 
                        }
                        
                        System.out.println(error);
                        
                        // Callers get null, not an empty matrix, when anything fails.
                        laMatrix = null;
		}
		
		return laMatrix;
	}
	
	
	/**
	 * Método <code> setQuery </code>
	 * 
	 * @param psQuery
	 *            Asigna la cadena SQL como sentencia SQL para el motor de
	 *            datos.
	 */
	public void setQuery( String psQuery )
	{
		// Outside SQL Server every "dbo." is removed, including inside string literals: "SELECT *
		// FROM dbo.t" becomes "SELECT * FROM t". msConnectionString must already be set.
		msQuery = (msConnectionString.toLowerCase().indexOf("sqlserver") != -1) ? psQuery : psQuery.replaceAll( "dbo\\." , "" );// Si la conexion es SQL Server no se hacen reemplazos a la query
	}
	
	/**
	 * Método <code> getQuery </code>
	 * 
	 * @return Se regresa la consulta asignada a la clase.
	 */
	public String getQuery()
	{
		return msQuery;
	}
}
