/*
 * Static entry point for getting microservice proxies and for deciding which appId a call is
 * routed to. Lookups delegate to the MServiceLookup given to setImpl. Until it is set, they throw
 * an Error whose text depends on whether beginStartRpcService was called more recently than
 * endStartRpcService. AppId resolution tries, in order: the comma-separated registedAppIds system
 * property, the cloud tag of the app's deployed cloud, the system appIds, and optionally
 * customAppIds, before falling back to custom. Parsed appId sets are cached in clusterAppIds under
 * the raw property string, so a changed property yields a new entry rather than a stale set.
 */
package kd.bos.service.lookup;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.RuntimeGlobalProperties;
import kd.bos.context.RequestContext;
import kd.bos.instance.Cluster;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.StringUtils;

/**
 * 微服务查找入口，按接口类和appId获取服务实现，并根据已注册的appId解析服务appId
 */
public final class ServiceLookup {
	
	/**
	 * Every lookup method throws an Error while this is null.
	 */
	private static MServiceLookup impl;
	/**
	 * Recorded by beginStartRpcService and shown in the error thrown while the service is
	 * starting.
	 */
	private static long startTimesnap=-1L;
	private static boolean isRpcServiceStarting=false;
	/**
	 * Maps a raw comma-separated appId string to its parsed set; because the key is the whole
	 * string, registedAppIds and customAppIds share this one cache.
	 */
	private static Map<String,Set<String>> clusterAppIds= new ConcurrentHashMap<String,Set<String>>(1);
	/**
	 * Filled by addSystemAppId and consulted after the registered appIds.
	 */
	private static Set<String> systemAppIds =new HashSet<String>();
	
	public static void setImpl(MServiceLookup lookup) {
		impl = lookup;
	}
	
	public static void endStartRpcService(){
		isRpcServiceStarting=false;
	}
	
	/**
	 * Until endStartRpcService clears the flag, a lookup without an impl reports this start time
	 * instead of 'not implemented'.
	 */
	public static void beginStartRpcService(long timesnap){
		startTimesnap=timesnap;
		isRpcServiceStarting=true;
	}
	
	/**
	 * 不支持按id查找服务，请使用lookup(class,appId)
	 * 
	 */
	public static <T> T lookup(String id){
		throw new UnsupportedOperationException("Not supported. use lookup(class,appId) instead.");
	}
	
	/**
	 * 根据需要调用的rpc服务接口类,自动为appId=bos.获取最终的服务实现类
	 * @param clazz MService提供的接口类
	 * @return 动态代理类
	 */
	public static <T> T lookup(Class<T> clazz){
		return lookup(clazz,"bos");
	}
	
	/**
	 *  
	 * 根据需要调用的rpc服务接口类,自动为appId获取最终的服务实现类
	 * @param clazz MService提供的接口类
	 * @param appId MService业务模块标记
	 * @return 动态代理类
	 */
	public static <T> T lookup(Class<T> clazz , String appId){
		if(impl == null){
			if(isRpcServiceStarting){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				throw new Error("RpcService service is starting , start at: "+sdf.format(new Date(startTimesnap)));
			}else{
				throw new Error("ServiceLookup not implemented .");
			}
		}else{
			T t=impl.lookup(clazz, appId);
			if(t==null){
				// A null result from the impl becomes a RuntimeException naming the class and
				// appId, so callers never receive null.
				throw new RuntimeException("Mservice consumer by class '" + clazz +"' and appId '"+appId+"' not found.");
			}
			return t;
		} 
	}
	
	/**
	 * 
	 * 根据需要调用的http服务接口类和appId ,获取最终的服务实现类
	 * @param clazz 接口类型class
	 * @param dataCodecType
	 * @param appId
	 * @return 动态代理类
	 */
	public static <T> T lookupHttp(Class<T> clazz,String appId, String dataCodecType){
		if(impl == null){
			if(isRpcServiceStarting){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				throw new Error("RpcService service is starting , start at: "+sdf.format(new Date(startTimesnap)));
			}else{
				throw new Error("ServiceLookup not implemented .");
			}
		}else{
			// Same guards as lookup, with the data codec type passed through to the impl.
			T t=impl.lookupHttp(clazz, appId, dataCodecType);
			if(t==null){
				throw new RuntimeException("Mservice consumer by class '" + clazz +"' and appId '"+appId+"' not found.");
			}
			return t;
		}
	}
	
	/**
	 * 根据需要调用的点对点服务接口类,指定ip，获取最终的服务实现类
	 * @param clazz 接口类型class
	 * @param ip 指定的ip地址
	 * @return 动态代理类
	 */
	public static <T> T lookupEndpoint(Class<T> clazz,String ip,String port){
		if(impl == null){
			if(isRpcServiceStarting){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				throw new Error("RpcService service is starting , start at: "+sdf.format(new Date(startTimesnap)));
			}else{
				throw new Error("lookupEndpoint not implemented .");
			}
		}else{
			// An empty ip is rejected only once an impl is known to be set.
			if(StringUtils.isEmpty(ip)){
				throw new RuntimeException("lookupEndpoint ip can not be empty");
			}
			T t=impl.lookupEndpoint(clazz, ip, port);
				if(t==null){
					throw new RuntimeException("Mservice consumer by class '" + clazz +"' and ip '"+ip+"' not found.");
			}
			return t;
		}
	}
	
	/**
	 * 添加系统appId
	 * @param appIds 系统appId
	 */
	public static void addSystemAppId(String...appIds){
		for(String id:appIds)
			systemAppIds.add(id);
	}
	
	/**
	 * 系统appId
	 * @return 只读的系统appId集合
	 */
	public static Set<String> getSystemAppIds(){
		// Read-only view backed by the live set, so appIds added later through addSystemAppId show
		// up in it.
		return Collections.unmodifiableSet(systemAppIds);
	}
	
	
	
	/**
	 * ************************************************************************************************************<br/>
	 * 根据appId直接获取到当前集群能够支持的合理的appId值
	 * ************************************************************************************************************<br/>
	 * 
	 * 这里的链路路由rule是:假设全id:rdm.form.kdasd. 逐个从子id查找是否匹配:kdasd,form,rdm
	 * 都不匹配时以custom兜底
	 * 
	 * @param appId 待解析的appId
	 * @return 解析出的appId
	 * 从注册的appIds注册表中查找，没有的话从customAppIds注册表查找.只有指定了customAppIds.lookup = true才可以特别检查
	 */
	public static String getServiceAppId(String appId) {
		
		// Segments are tried from last to first; for rdm.form.kdasd the order is kdasd, form, rdm,
		// and the first one that resolves wins, possibly as a cloud tag.
		String[] leafAppIds = appId.split("\\.");
		int length = leafAppIds.length;
		String leafAppId ;
		for(int i = length - 1; i >= 0; i--) {
			leafAppId = _getServiceAppId(leafAppIds[i]);
			if(leafAppId !=null) {
				return leafAppId;
			}
		}
		/*
		 * 兜底：custom可解析时返回custom
		 */
		ThreadTruck.put("customForLastestAppid",appId);
		String customAppid=_getServiceAppId("custom");
		return customAppid==null?appId:"custom";
		
		
	}
	
	/**
	 * ************************************************************************************************************<br/>
	 * 根据云id和appId获取到当前集群能够支持的合理的appId值
	 * ************************************************************************************************************<br/>
	 * @param cloudid 云id
	 * @param appId 待解析的appId
	 * @return 解析出的appId
	 */
	public static String getServiceAppId(String cloudid ,String appId) {
		
		// Unlike the one-argument form, the appId is not split. When the app's deployed cloud is
		// unknown, the cloud tag is built from the caller's cloudid; for example cloudid fi-cloud
		// gives cloud--fi-cloud.
		String strAppIds = System.getProperty("registedAppIds");
		
		if(strAppIds != null){
			Set<String> appIds = clusterAppIds.get(strAppIds);
			if(appIds==null){
				String[] arrayAppids = strAppIds.split(",");
				appIds = new HashSet<String>(arrayAppids.length);
				for(String id:arrayAppids)
					appIds.add(id);
				clusterAppIds.put(strAppIds, appIds);
			}
			if(appIds.contains(appId)) {
				return appId;
			}else {
				RequestContext rc= RequestContext.get();
				// The deployed cloud is looked up with the current request's account id, or with
				// null when there is no request context.
				String deployCloud=Cluster.getCloudByApp(appId, (rc==null? null:rc.getAccountId()));
				String cloudtag = "cloud--"+cloudid;
				if(deployCloud != null) {
					cloudtag = "cloud--"+deployCloud;
				}
				if(appIds.contains(cloudtag)) {
					return cloudtag;
				}
					
			}
		}
		// System appIds are consulted even when registedAppIds is unset.
		if(systemAppIds.contains(appId))
			return appId;
		
		ThreadTruck.put("customForLastestAppid",appId);
		String customAppid=_getServiceAppId("custom");
		return customAppid==null?appId:"custom";
	}
	
	/**
	 * ************************************************************************************************************<br/>
	 * 根据appId判定是否属于当前已部署的集群中 , 
	 * ************************************************************************************************************<br/>
	 * @param appId 待判定的appId
	 * @return 判定结果
	 */
	public static boolean hasDeployedAppId(String appId) {
		
		// Only registered appIds or the deployed cloud's tag count here; system and custom appIds
		// do not.
		String strAppIds = System.getProperty("registedAppIds");
		
		if(strAppIds != null){
			Set<String> appIds = clusterAppIds.get(strAppIds);
			if(appIds==null){
				String[] arrayAppids = strAppIds.split(",");
				appIds = new HashSet<String>(arrayAppids.length);
				for(String id:arrayAppids)
					appIds.add(id);
				clusterAppIds.put(strAppIds, appIds);
			}
			if(appIds.contains(appId)) {
				return true;
			}else {
				RequestContext rc= RequestContext.get();
				String deployCloud=Cluster.getCloudByApp(appId, (rc==null? null:rc.getAccountId()));
				if(deployCloud != null) {
					String cloudtag = "cloud--"+deployCloud;
					if(appIds.contains(cloudtag)) {
						return true;
					}
				};
					
			}
		}
		return false;
	}
	
	// ~ private methods
	// --------------------------------------------------------------------------
	
	// 根据注册表解析单个appId，未找到时返回null
	private static String _getServiceAppId(String appId) {
		// Returns the appId itself, its matching cloud tag, or null; null lets getServiceAppId
		// move on to the next segment or the custom fallback.
		String strAppIds = System.getProperty("registedAppIds");
		
		if(strAppIds != null){
			Set<String> appIds = clusterAppIds.get(strAppIds);
			if(appIds==null){
				String[] arrayAppids = strAppIds.split(",");
				appIds = new HashSet<String>(arrayAppids.length);
				for(String id:arrayAppids)
					appIds.add(id);
				clusterAppIds.put(strAppIds, appIds);
			}
			if(appIds.contains(appId)) {
				return appId;
			}else {
				RequestContext rc= RequestContext.get();
				String deployCloud=Cluster.getCloudByApp(appId, (rc==null? null:rc.getAccountId()));
				if(deployCloud != null) {
					String cloudtag = "cloud--"+deployCloud;
					if(appIds.contains(cloudtag)) {
						return cloudtag;
					}
				};
					
			}
		}
		if(systemAppIds.contains(appId))
			return appId;
		
		/*
		 * 启用customAppIds.lookup时，再从customAppIds中查找
		 */
		if(Boolean.getBoolean("customAppIds.lookup")) {
			strAppIds =System.getProperty("customAppIds");
			if(strAppIds==null) {
				strAppIds = RuntimeGlobalProperties.get("customAppIds");
			}
			if(strAppIds != null) {
				// Parsed with the same cache as the registered appIds, keyed by the raw string.
				Set<String> appIds = clusterAppIds.get(strAppIds);
				if(appIds==null){
					String[] arrayAppids = strAppIds.split(",");
					appIds = new HashSet<String>(arrayAppids.length);
					for(String id:arrayAppids)
						appIds.add(id);
					clusterAppIds.put(strAppIds, appIds);
				}
				if(appIds.contains(appId)) {
					return appId;
				}
			}
		}
		
		return null;
	}
	

}
