package prb.com.transfers;

/**
 * Valida el estatus de las transferencias en la base de datos local
 * y remota del vecino. Las transferencias especiales que se envíen
 * por todos los centros de atención, solo se actualiza.
 */
public class MainValidateTransfers
{
    public static void main(String[] args)
    {
        ValidateTransfer t = new ValidateTransfer();
        
        // run() is called directly, so validation happens on the main thread and no new Thread
        // starts.
        t.run();
    }
}
