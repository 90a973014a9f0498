/*
 * Sustituto (stand-in) del cliente del POS del centro vecino (puerto 3751),
 * programa del host que no se tiene aqui. Solo los miembros que usa
 * ValidateTransfer: la semana sale de la propiedad del sistema pos.week
 * y el registro de la transferencia solo se imprime y responde OK.
 */
package com.prb.transfer.client;

public class POSCommand
{
    private String host;
    private int port;

    public POSCommand(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getWeek()
    {
        return System.getProperty("pos.week", "");
    }

    public String registerTransfer(String psText)
    {
        System.out.println("POS "+ host +":"+ port +" registra ["+ psText +"]");
        return "OK";
    }
}
