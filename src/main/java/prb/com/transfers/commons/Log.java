/*
 * Wraps a java.util.logging Logger looked up by name and appends a newline to each message. The
 * second constructor attaches the given FileHandler with a SimpleFormatter.
 */
package prb.com.transfers.commons;

import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Procesa el log del sistema
 */
public class Log
{
    private Logger logger;

    public  Log(String simpleName)
    {
        this.logger = Logger.getLogger(simpleName);
    }
    
    /**
     * Logger.getLogger returns the same logger for a name, so each such construction adds one more
     * handler to it.
     */
    public  Log(String simpleName,FileHandler fh)
    {
        this.logger = Logger.getLogger(simpleName);
        
        fh.setFormatter(new SimpleFormatter());
        
        this.logger.addHandler(fh);
    }

    public void info( String text )
    {
        logger.info( text +"\n");
    }

    public void info( ArrayList<?> text )
    {
        for(int i=0;i<text.size();i++) {
            // Each element is cast to String, so any other element type throws ClassCastException.
            info((String)text.get( i ));
        }
    }

    public void warning( String text )
    {
        logger.warning(text +"\n");
    }

    public void severe( String text )
    {
        logger.severe(text +"\n");
    }
    public void severe( Exception e )
    {
        // Builds printStackTrace-style text: toString() followed by one "\tat" line per frame of
        // this exception only.
        String tmp = e.toString() +"\n";
        StackTraceElement ste[] = e.getStackTrace();
        
        for(int i=0;i<ste.length;i++){
            tmp += "\tat "+ ste[i].toString() +"\n";
        }
        logger.severe(tmp);
    }
}
