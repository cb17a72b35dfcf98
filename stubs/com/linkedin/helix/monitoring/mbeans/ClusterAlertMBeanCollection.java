// Stand-in for the cluster manager's alert MBeans; it raises no alerts.
package com.linkedin.helix.monitoring.mbeans;

public class ClusterAlertMBeanCollection
{
  public static final String DOMAIN_ALERT = "ClusterAlerts";
}
