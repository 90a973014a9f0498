/*
 * Integration tests that run the transfer validator, the store console and the database helpers
 * against a local PostgreSQL base that also plays each neighbour store. Every test starts from the
 * rows that seed writes. Most tests run the code under test through out, which captures what it
 * prints so the assertions can search it. The week that validate hands over is read back through
 * the pos.week system property.
 */
package prb.com.transfers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import prb.com.transfers.database.ConectStore;
import prb.com.transfers.database.DBPostgres;
import prb.com.transfers.database.PostgreSqlConnection;

/**
 * Corre los trabajos contra la base dbeyum local, que hace tambien de
 * base del vecino (ip_addr 127.0.0.1). Requiere setup.sh.
 */
public class TransfersTest
{
    private static final String INS = "INSERT INTO op_grl_confirm_transfer VALUES ";

    @Before
    public void seed()
    {
        // Transfers are cleared before the neighbour stores, so each test sees only the rows it
        // inserts. Store 10 has a non-address, store 20 points at this same base and store 30
        // points at an address that is not expected to answer.
        DBPostgres.update("DELETE FROM op_grl_confirm_transfer");
        DBPostgres.update("DELETE FROM ss_cat_neighbor_store");
        DBPostgres.update("INSERT INTO ss_cat_neighbor_store VALUES (10,'NA'),(20,'127.0.0.1'),(30,'127.0.0.9')");
    }

    /** Corre la tarea y regresa lo que imprimio. */
    private String out(Runnable poJob)
    {
        PrintStream loOut = System.out;
        ByteArrayOutputStream loBuffer = new ByteArrayOutputStream();
        // Autoflush is on so that every println reaches the buffer before it is read.
        System.setOut(new PrintStream(loBuffer, true));
        try {
            poJob.run();
        } finally {
            // The real stream comes back even if the job throws, so later tests still print
            // normally.
            System.setOut(loOut);
        }
        // Echoes the captured text so it still shows in the test log.
        System.out.print(loBuffer);
        return loBuffer.toString();
    }

    private String validate(String psWeek)
    {
        // The property must be set before the job runs, since the week is read from it during the
        // run.
        System.setProperty("pos.week", psWeek);
        return out(new ValidateTransfer());
    }

    private String confirm(int piId)
    {
        return DBPostgres.queryToString("SELECT confirm_ntransfer FROM op_grl_confirm_transfer WHERE transfer_id="+ piId);
    }

    @Test
    public void validatorMarksEachTransferByItsNeighbour()
    {
        // The fifth value is the confirm column. Each row for stores 10 and 20 points through its
        // second value at a row that holds that confirm: 502 holds 1, 503 holds 2, 505 holds 0 and
        // 504 does not exist.
        DBPostgres.update(INS +"(101,501,10,now(),1,0,0),(102,502,20,now(),1,0,0),(103,503,20,now(),1,0,0),"+
                "(104,504,20,now(),1,0,0),(105,505,20,now(),1,0,0),"+
                "(502,null,null,now(),1,1,0),(503,null,null,now(),2,0,0),(505,null,null,now(),0,0,0)");
        // Zero-padded ISO week, for example week 7 gives "07".
        String lsWeek = String.format("%02d", LocalDate.now().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));

        // Only 105, whose target still has confirm 0, is expected to be registered, together with
        // the current week.
        assertTrue(validate(lsWeek).contains("registra [1 505|105]"));
        assertEquals("1", confirm(101));
        assertEquals("1", confirm(102));
        assertEquals("2", confirm(103));
        assertEquals("0", confirm(104));
        assertEquals("1", confirm(105));

        DBPostgres.update("UPDATE op_grl_confirm_transfer SET confirm_ntransfer=0 WHERE transfer_id=105");
        // With the week "00" the registration text is expected to carry only the target id.
        assertTrue(validate("00").contains("registra [505]"));
        assertEquals("1", confirm(105));
    }

    @Test
    public void validatorGoesOnPastAnUnreachableNeighbour()
    {
        DBPostgres.update(INS +"(201,601,30,now(),1,0,0),(202,602,20,now(),1,0,0),(602,null,null,now(),1,1,0)");
        // mas transferencias que las 200 conexiones del pool; cada una se confirma a si misma
        DBPostgres.update("INSERT INTO op_grl_confirm_transfer SELECT g,g,20,now(),1,0,0 FROM generate_series(1000,1200) g");

        validate("");
        assertEquals("0", confirm(201));
        assertEquals("1", confirm(202));
        // generate_series includes both ends, so this counts 201 rows and expects none of them
        // left unconfirmed.
        assertEquals("0", DBPostgres.queryToString("SELECT count(*) FROM op_grl_confirm_transfer WHERE transfer_id>=1000 AND confirm_ntransfer=0"));
    }

    @Test
    public void conectStoreMainQueriesAndCommandsAStore()
    {
        DBPostgres.update(INS +"(301,null,null,now(),1,1,0),(302,null,null,now(),2,1,0)");

        assertTrue(out(() -> ConectStore.main(new String[]{ "127.0.0.1",
                "SELECT transfer_id,confirm FROM op_grl_confirm_transfer ORDER BY 1" })).contains("301|1|302|2|"));
        ConectStore.main(new String[]{ "127.0.0.1", "UPDATE op_grl_confirm_transfer SET confirm=3 WHERE transfer_id=302" });
        // The two rows come back joined by ">" in transfer_id order, so "1>3" shows that only 302
        // changed.
        assertEquals("1>3", DBPostgres.queryToString("SELECT confirm FROM op_grl_confirm_transfer ORDER BY 1", ">", "|"));
    }

    @Test
    public void dbConnectionReportsCommandsAndQueries()
    {
        PostgreSqlConnection loCon = new PostgreSqlConnection("localhost", "dbeyum", "postgres", "");
        // A single parameter set is passed as an array. The next call passes a list of rows
        // instead.
        assertTrue(loCon.executeCommand("UPDATE ss_cat_neighbor_store SET ip_addr=? WHERE store_id=10", new String[]{ "1.1.1.1" }));
        ArrayList<String[]> laRows = new ArrayList<>();
        laRows.add(new String[]{ "2.2.2.2" });
        assertTrue(loCon.executeCommand("UPDATE ss_cat_neighbor_store SET ip_addr=? WHERE store_id=20", laRows));
        loCon.closeConnection();
        // Ordered by address. Store 30 is left out by the filter.
        assertEquals("1.1.1.1>2.2.2.2", DBPostgres.queryToString("SELECT ip_addr FROM ss_cat_neighbor_store WHERE store_id<30 ORDER BY 1", ">", "|"));
        // A query on a connection built from the three-argument constructor is expected to give
        // null instead of throwing.
        assertNull(new PostgreSqlConnection("dsn", "postgres", "").getQueryResult("SELECT 1"));
    }

    @Test
    public void databaseHelpersInsertReadAndDelete()
    {
        assertTrue(DBPostgres.insert(INS +"(401,null,null,now(),1,1,0)"));
        assertArrayEquals(new String[][]{{ "401", "1" }},
                DBPostgres.queryToMatrix("SELECT transfer_id,confirm FROM op_grl_confirm_transfer"));
        assertEquals("new Array(new Array('401','1'))", new ConectStore("127.0.0.1")
                .getJSResultSet("SELECT transfer_id,confirm FROM op_grl_confirm_transfer"));
        DBPostgres.delete("DELETE FROM op_grl_confirm_transfer");
        // An empty result is expected to read as an empty string.
        assertEquals("", DBPostgres.queryToString("SELECT transfer_id FROM op_grl_confirm_transfer"));
    }
}
