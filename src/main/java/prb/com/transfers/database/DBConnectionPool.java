package prb.com.transfers.database;

import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Subclasses supply newConnection. At most 200 connections count as used at once.
 */
public abstract class DBConnectionPool {
	
	/* Número de maximo de coneciones abiertas */
	private final int miMaxConnections = 200;

	/* Conecciones disponibles */
	private Vector<DBConnection>     moFreeConnections = new Vector<DBConnection>();

	/* Contador del número de coneciones usadas */
	private int miUsedConnections = 0;

	public abstract DBConnection newConnection();

	/* Libera una conexión no usada y la pone en la lista moFreeConnections */
	public synchronized void freeConnection( DBConnection poConnection )
	{
		// The connection is not checked here; a closed one is discarded only when it is next
		// taken. notifyAll wakes threads blocked in getConnection(long).
		moFreeConnections.add( poConnection );  
		miUsedConnections--;
		
		notifyAll();
	}

	/**
	 * Retorna una conexión libre. Si no hay ninguna, se crea una nueva si el número de coneciones usadas es inferior
	 * al máximo, de lo contrario retorna null.
	 */
	public synchronized DBConnection getConnection()
	{
		DBConnection loConnection = null;

		if ( moFreeConnections.size() > 0 )
		{
			// Coge el primer elemento de la lista de libres
			loConnection = moFreeConnections.firstElement();
			moFreeConnections.removeElementAt( 0 );
			
			try
			{
				// A closed connection, or one with a null handler from a failed connect, is
				// dropped without being counted, and the next free one is tried. Recursion depth
				// is at most the size of the free list.
				if ( loConnection.getConnectionHandler().isClosed() )
				{
					return getConnection();
				}
			}
			catch ( SQLException | NullPointerException e )
			{
				return getConnection();
			}
		}
		else if ( miUsedConnections < miMaxConnections )
		{
			// Returns null immediately at the limit; only getConnection(long) waits.
			loConnection = newConnection();
		}

		if ( loConnection != null )
		{
			// A new connection counts as used even if its handler is null.
			miUsedConnections++;
		}

		return loConnection;
	}

	/**
	 * Retorna una conexión en disponible. Si no hay una conexión libre, y el
	 * número de coneciones usadas es inferior al máximo, se crea una nueva conexión. Si se alcanza el número máximo, se espera a
	 * que quede una libre durante tiempo. Pasado el tiempo se retorna null.
	 */
	public synchronized DBConnection getConnection( long plTimeout )
	{
		long llStartTime = (new Date()).getTime();
		DBConnection loConnection = null;

		while ( ( loConnection = getConnection() ) == null )
		{
			try
			{
				// wait releases the monitor so freeConnection can run. Interrupts are ignored.
				// With plTimeout 0, wait(0) blocks until notified and then returns null, because
				// elapsed >= 0 always holds.
				wait( plTimeout );
			}
			catch ( InterruptedException e )
			{
			}
			if ( ( (new Date()).getTime() - llStartTime ) >= plTimeout )
			{
				// Wait has been used up.
				return null;
			}
		}

		return loConnection;
	}

	/**
	 * Cierra todas las conexiones libres.
	 */
	public synchronized void releaseConnections()
	{
		// Obtiene los valores de las conexiones libres
		Enumeration<DBConnection> loAllConnections = moFreeConnections.elements();

		while ( loAllConnections.hasMoreElements() )
		{
			DBConnection loConnection = loAllConnections.nextElement();

			try
			{
				// Only free connections are closed. Connections in use and miUsedConnections are
				// left as they are.
				loConnection.closeConnection();
			}
			catch ( Exception lEx )
			{
			}
		}

		// Can now just clear moFreeConnections
		moFreeConnections.removeAllElements();
	}

	/**
	 * Ideally, you wouldn't need this method. Unfortunately, it is sometimes
	 * necessary to determine the number of connections in use.
	 */
	public int getUsedConnectionsCount()
	{
		return miUsedConnections;
	}
	
	public int getFreeConnectionsCount()
	{
		return moFreeConnections.size();
	}
}
