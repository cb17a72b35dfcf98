// Stand-in for the cluster manager's instance types.
package com.linkedin.helix;

public enum InstanceType
{
  CONTROLLER, CONTROLLER_PARTICIPANT
}
