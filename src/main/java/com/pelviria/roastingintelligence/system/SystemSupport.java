package com.pelviria.roastingintelligence.system;

import java.io.IOException;

/**
 * Platform hook for restarting the system, failing with IOException.
 */
public interface SystemSupport {
  
  /**
   * Restart the system.
   * 
   * @throws IOException
   */
  public void restart() throws IOException;

}
