/*
 * Reconciles locally confirmed transfers with each neighbor store's own copy. Pending rows of
 * op_grl_confirm_transfer inside a weekday-based window are read, and each neighbor's IP is looked
 * up. The neighbor's confirm flag is then read over a direct database connection, and the outcome
 * is stored in confirm_ntransfer. If the neighbor has not confirmed, the local week from an
 * external command is compared with the week POSCommand reports, and the neighbor is asked to
 * register the transfer.
 */
package prb.com.transfers;

import com.prb.transfer.client.POSCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

import prb.com.transfers.database.ConectStore;
import prb.com.transfers.database.DBPostgres;

/**
 * Crea tareas para confirmar las transferencias verificadas
 * por el vecino.
 */
public class ValidateTransfer implements Runnable
{

    
    /**
     * Validador de Transferencias Globales
     */
    public void validateTransfers()
    {
        System.out.println( new Date() + " Inicia Validador de Transferencias" );
        
        // The look-back window in days comes from the PostgreSQL day of week (0 = Sunday). Sunday
        // gives 5, Monday 6, and any other day gives DOW - 2, so Wednesday (3) gives 1 and Tuesday
        // (2) gives 0.
        String lsQryNDays = "SELECT CASE "+
                                "\tWHEN extract (DOW FROM CURRENT_DATE) = 0 "+
                                "\tTHEN 5 "+
                                "\tWHEN extract (DOW FROM CURRENT_DATE) = 1 "+
                                "\tTHEN 6 "+
                                "\tELSE "+
                                "\textract (DOW FROM CURRENT_DATE) - 2 "+
                            "\tEND";
        
        String lsNDays = DBPostgres.queryToString( lsQryNDays );
        
        System.out.println("Se procederá a buscar transferencias confirmadas de los últimos "+ lsNDays +" días");
        
        // Only rows with confirm = 1, transfer_type = 0 and confirm_ntransfer = 0 are picked. A
        // row left at 0 below is retried on a later run while it stays inside the window.
        String lsQuery = "SELECT transfer_id,neighbor_transfer_id,neighbor_store_id FROM op_grl_confirm_transfer WHERE date_id > (SELECT CURRENT_DATE - interval '"+ lsNDays +" days') "+
                                "AND confirm = 1 AND transfer_type=0 AND confirm_ntransfer = 0";
         
        String lsResult = DBPostgres.queryToString( lsQuery , ">" , "|" );
        
        // System.exit ends the whole JVM, not just this method.
        if( lsResult.equals("") ) {
            System.out.println("No hay transferencias pendientes por confirmar");
            System.exit(0);
        }
        
        System.out.println("Resultado de la busqueda: ["+ lsResult +"]");
        
        String laData[] = lsResult.split(">");
        
        String lsIdTrans = "";
        String lsIdNTrans = "";
        String lsIdNStore = "";
        String lsNConfirm = "0";
        // Each record is split on '|' into transfer_id, neighbor_transfer_id and
        // neighbor_store_id, the separators passed to queryToString above.
        for(String lsData : laData)
        {
            lsIdTrans = lsData.split("\\|")[0];
            lsIdNTrans = lsData.split("\\|")[1];
            lsIdNStore = lsData.split("\\|")[2];
            
            String lsQryIp = "SELECT ip_addr FROM ss_cat_neighbor_store WHERE store_id="+ lsIdNStore ;
            
            String lsIP = DBPostgres.queryToString( lsQryIp );
            
            // An IP of "NA" is handled as a special transfer: it is marked confirm_ntransfer=1
            // without contacting any store.
            if(lsIP.equals("NA")) {
                System.out.println("Es una transferencia especial");
                
                String lsQryUpd = "UPDATE op_grl_confirm_transfer set confirm_ntransfer=1 WHERE transfer_id="+ lsIdTrans;
                DBPostgres.update( lsQryUpd );
                
            }else{
                // getStringResult returns the single column of the last matching row, or "" when
                // the remote query fails.
                ConectStore cs = new ConectStore(lsIP,"dbeyum","postgres", "", "SELECT confirm FROM op_grl_confirm_transfer where transfer_id="+ lsIdNTrans);
                
                lsNConfirm = cs.getStringResult();
                System.out.println("Resultado: ["+ lsNConfirm +"]");
                
                
                if(lsNConfirm.equals("1")) {
                    String lsQryUpd = "UPDATE op_grl_confirm_transfer set confirm_ntransfer=1 WHERE transfer_id="+ lsIdTrans;
                    DBPostgres.update( lsQryUpd );
                    // Guardamos el estado de la transferencia en 1
                }else
                if(lsNConfirm.equals("2")) {
                    System.out.println("La transferencia "+ lsIdNTrans +" del CC "+ lsIdNStore +" se encuentra rechazada");
                    String lsQryUpd = "UPDATE op_grl_confirm_transfer set confirm_ntransfer=2 WHERE transfer_id="+ lsIdTrans;
                    DBPostgres.update( lsQryUpd );
                    
                }else
                if(lsNConfirm.equals("")) {
                    System.err.println( "No se pudo obtener el confirm del CC "+ lsIdNStore +
                                        " para la transferencia "+ lsIdNTrans);
                }else{
                    // Any other value, for example "0", means the neighbor has not confirmed, so
                    // the transfer is pushed to its POS service on port 3751.
                    System.out.println("Se intentara confirmar la transferencia en el CC "+ lsIdNStore);
                    
                    try{
                        POSCommand pos = new POSCommand(lsIP, 3751);
                    
                        String lsNWeek = pos.getWeek();
                        System.out.println("Semana Vecino: ["+ lsNWeek +"]");
                    
                        String lsLWeek = getLocalWeek();
                        System.out.println("Semana Local: ["+ lsLWeek +"]");
                        
                        String lsReg = "";
                        String lsQryUpd = "UPDATE op_grl_confirm_transfer set confirm_ntransfer=1 WHERE transfer_id="+ lsIdTrans;
                        // In the same week, "1 <neighborId>|<localId>" is sent and the row is
                        // marked whatever the reply. Across weeks, only the neighbor id is sent,
                        // and the row is marked only on "OK".
                        if(lsLWeek.equals(lsNWeek)) {
                            
                            String lsResultT = pos.registerTransfer("1 "+ lsIdNTrans +"|"+ lsIdTrans);
                            System.out.println("Resultado de Trans: ["+ lsResultT +"]");
                            DBPostgres.update( lsQryUpd ); // Guardamos el estado de la transferencia en 1
                        }else{
                            lsReg = pos.registerTransfer( lsIdNTrans );
                            if(lsReg.equals("OK")) DBPostgres.update( lsQryUpd ); // Guardamos el estado de la transferencia en 1
                        }
                        
                    }catch(Exception e) {
                        // Failures in POSCommand or in the week command leave the row pending, and
                        // the loop moves on to the next record.
                        e.printStackTrace();
                    }
                }
            }
            
        }
    }
    
    
    /**
     * Returns the last stdout line of the calendar command, trimmed, or "" if it printed nothing.
     * Stderr is echoed only after stdout reaches its end.
     */
    private static String getLocalWeek() throws Exception
    {
        String lsWeekL = "";
        
        System.out.println("Obteniendo la semana actual...");
        
        String cmdL = "/usr/fms/bin/syscalgt -p /usr/fms/data/invcaldr.txt";
        
        Process procesWeekL = Runtime.getRuntime().exec(cmdL);
        System.out.println("Se ejecutará el comando:\n\n"+ cmdL);
        
        String linea;
        BufferedReader br1 = new BufferedReader(new InputStreamReader(procesWeekL.getInputStream()));
        while((linea = br1.readLine())!= null) {
            lsWeekL = linea.trim();
            System.out.println(linea);
        }
        
        BufferedReader bre1 = new BufferedReader(new InputStreamReader(procesWeekL.getErrorStream()));
        while((linea = bre1.readLine())!= null) {
            System.out.println(linea);
        }
        
        return lsWeekL;
    }

    @Override
    public void run()
    {
        validateTransfers();
    }
}
