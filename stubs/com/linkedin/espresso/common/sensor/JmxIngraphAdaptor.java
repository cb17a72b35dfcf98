// Stand-in: mirrors one JMX domain into a SensorRegistry, MBeans registered later included.
package com.linkedin.espresso.common.sensor;

import com.linkedin.healthcheck.pub.spring.SensorRegistry;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class JmxIngraphAdaptor
{
  private static final Logger _LOG = Logger.getLogger(JmxIngraphAdaptor.class);

  private final MBeanServer _server = ManagementFactory.getPlatformMBeanServer();
  private final SensorRegistry _registry;

  public JmxIngraphAdaptor(String domain, SensorRegistry registry) throws InstanceNotFoundException,
      MalformedObjectNameException,
      IOException
  {
    _registry = Objects.requireNonNull(registry, "No SensorRegistry for JMX domain " + domain);
    ObjectName pattern = new ObjectName(domain + ":*");
    _server.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, (notification, handback) ->
    {
      ObjectName name = ((MBeanServerNotification) notification).getMBeanName();
      if (!pattern.apply(name))
      {
        return;
      }
      if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType()))
      {
        add(name);
      }
      else
      {
        _registry.unregisterSensor(name.toString());
      }
    }, null, null);
    for (ObjectName name : _server.queryNames(pattern, null))
    {
      add(name);
    }
  }

  private void add(ObjectName name)
  {
    _registry.registerSensor(name.toString(), () ->
    {
      Map<String, Object> values = new TreeMap<>();
      try
      {
        for (MBeanAttributeInfo attribute : _server.getMBeanInfo(name).getAttributes())
        {
          values.put(attribute.getName(), _server.getAttribute(name, attribute.getName()));
        }
      }
      catch (Exception e)
      {
        _LOG.warn("Cannot read " + name, e);
      }
      return values;
    });
  }
}
