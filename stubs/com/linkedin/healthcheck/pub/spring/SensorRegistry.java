// Stand-in for the container's metrics registry: named sensors.
package com.linkedin.healthcheck.pub.spring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class SensorRegistry
{
  private static final Logger _LOG = Logger.getLogger(SensorRegistry.class);

  private final Map<String, Supplier<Map<String, Object>>> _sensors = new ConcurrentHashMap<>();

  public void registerSensor(String name, Supplier<Map<String, Object>> sensor)
  {
    _sensors.put(name, sensor);
    _LOG.info("Sensor added: " + name);
  }

  public void unregisterSensor(String name)
  {
    if (_sensors.remove(name) != null)
    {
      _LOG.info("Sensor removed: " + name);
    }
  }

  public Map<String, Object> readSensor(String name)
  {
    Supplier<Map<String, Object>> sensor = _sensors.get(name);
    return sensor == null ? null : sensor.get();
  }
}
