// Stand-in for the cluster manager's ZooKeeper client: zkclient, with UTF-8 text data.
package com.linkedin.helix.manager.zk;

import java.nio.charset.StandardCharsets;

import org.I0Itec.zkclient.serialize.ZkSerializer;

public class ZkClient extends org.I0Itec.zkclient.ZkClient
{
  private static final ZkSerializer TEXT = new ZkSerializer()
  {
    @Override
    public byte[] serialize(Object data)
    {
      return data.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Object deserialize(byte[] bytes)
    {
      return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
  };

  public ZkClient(String zkAddress)
  {
    super(zkAddress, 30000, 30000, TEXT);
  }
}
