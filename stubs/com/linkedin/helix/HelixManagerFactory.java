// Stand-in for the cluster manager's factory.
package com.linkedin.helix;

public class HelixManagerFactory
{
  public static HelixManager getZKHelixManager(String clusterName,
                                               String instanceName,
                                               InstanceType type,
                                               String zkAddress)
  {
    return new HelixManager(clusterName, instanceName, type, zkAddress);
  }
}
