// Stand-in for the cluster manager's property types.
package com.linkedin.helix;

public enum PropertyType
{
  CONFIGS, LIVEINSTANCES, MESSAGES, CURRENTSTATES, STATUSUPDATES, ERRORS, CONTROLLER
}
