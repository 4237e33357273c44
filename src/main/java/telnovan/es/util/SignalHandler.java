package telnovan.es.util;

import sun.misc.Signal;

import netcharts.util.NFDebug;

/**
 * Keeps the server running when the console it was started from closes or logs off,
 * which Windows sends as TERM. Main sets it on Windows only.
 */
public class SignalHandler
{
   public void set()
   {
      Signal.handle(new Signal("TERM"), 
                    signal -> NFDebug.print(4L, "SignalHandler: ignored signal " + signal.getName()));
   }
}
