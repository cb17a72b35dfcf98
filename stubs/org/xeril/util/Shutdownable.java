// Stand-in for the container's lifecycle type.
package org.xeril.util;

public interface Shutdownable
{
  void shutdown();

  void waitForShutdown() throws InterruptedException, IllegalStateException;

  void waitForShutdown(long timeout) throws InterruptedException,
      IllegalStateException,
      TimeOutException;
}
