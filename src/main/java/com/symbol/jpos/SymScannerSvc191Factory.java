/*
 * Creates scanner service objects for the JavaPOS loader by loading SymScannerSvc191 by name and
 * reporting any reflection failure as JPOS_E_NOSERVICE.
 */
package com.symbol.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 *<pre>
 * Creates SymScannerSvc191 instances for the JavaPOS service loader.
 *</pre>
 */

public class SymScannerSvc191Factory implements JposServiceInstanceFactory {
    
    /**
     * Each call returns a new instance in the closed state; the device's settings are read later,
     * when open looks up its entry by logical name.
     */
    public jpos.loader.JposServiceInstance createInstance(String name, JposEntry entry) throws JposException {
        JposServiceInstance jsi = null;
        try{
            // newInstance runs the public no-argument constructor, which allocates the event queue
            // and default serial settings.
            jsi = (JposServiceInstance)Class.forName("com.symbol.jpos.SymScannerSvc191").newInstance();
        }
        catch(ClassNotFoundException e){
            // All three reflection failures map to JPOS_E_NOSERVICE, keeping the cause attached.
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "SymScannerSvc191 does not exist!", e);
        }
        catch(InstantiationException e){
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "SymScannerSvc191 could not be instantiated!", e);
        }
        catch(IllegalAccessException e){
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "SymScannerSvc191 creation failed!", e);
        }
        
        return jsi;
    }
}
