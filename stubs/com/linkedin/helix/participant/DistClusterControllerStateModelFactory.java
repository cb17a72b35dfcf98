// Stand-in for the distributed controller's state model factory; it makes no transitions.
package com.linkedin.helix.participant;

public class DistClusterControllerStateModelFactory
{
  public DistClusterControllerStateModelFactory(String zkAddress)
  {
  }
}
