// Stand-in for the container's lifecycle type.
package org.xeril.util;

public interface Startable
{
  void start();
}
