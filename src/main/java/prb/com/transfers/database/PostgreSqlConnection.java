/*
 * Adapts the DBConnection base class to PostgreSQL: one constructor supplies the driver class, URL
 * prefix and port 5432 as fixed values, the other passes a DSN through, and buildConnectionString
 * joins the URL parts.
 */
package prb.com.transfers.database;

public class PostgreSqlConnection extends DBConnection
{
	public PostgreSqlConnection (String psServerName, String psDataBaseName, String psUserName, String psPassword){
		super(	"org.postgresql.Driver",
				"jdbc:postgresql://",
				psServerName,
				psDataBaseName,
				"5432",
				"",
				psUserName,
				psPassword);
	}

	public PostgreSqlConnection (String psDSN, String psUserName, String psPassword){
		super(psDSN, psUserName, psPassword);
	}

	@Override
	public void buildConnectionString()
	{
	    msConnectionString = msURL+msServerName+":"+msPortNumber+"/"+msDataBaseName;
	}
}
