package kd.bos.mservice.spi.rpc;

/**
 * RPC层提供的服务查找实现，通过ServiceLookup.setImpl注入
 */
public interface MServiceLookup {

	<T> T lookup(Class<T> clazz, String appId);

	<T> T lookupHttp(Class<T> clazz, String appId, String dataCodecType);

	<T> T lookupEndpoint(Class<T> clazz, String ip, String port);
}
