/*
 * Device contract that RS232Scanner implements: open, close, and get or set the enabled state.
 */
package com.symbol.jpos;

public interface ScannerDvc
{
  public abstract boolean open();
  public abstract void close();
  public abstract void setEnabled(boolean fEnabled);
  public abstract boolean getEnabled();
}
