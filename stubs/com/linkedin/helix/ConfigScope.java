// Stand-in for the cluster manager's config scopes.
package com.linkedin.helix;

public class ConfigScope
{
  public enum ConfigScopeProperty
  {
    PARTICIPANT
  }
}
