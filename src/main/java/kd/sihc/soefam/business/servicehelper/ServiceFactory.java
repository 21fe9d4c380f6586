/*
 * Hands out singleton service instances from TypesContainer. A caller can ask by interface class,
 * which uses the class name directly, or by a short service name that SERVICE_MAP translates into
 * a class name.
 */
package kd.sihc.soefam.business.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 额外的Service获取工厂
 *
 */
public class ServiceFactory {

    /**
     * 服务名,类全名 映射
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);


    /**
     * 通过接口获取实现单例
     * @param clazz 服务接口类
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) TypesContainer.getOrRegisterSingletonInstance(clazz.getName());
    }

    /**
     * 通过缓存的服务名称获取服务
     * @param serviceName         服务名称
     */
    public static <T> T getService(String serviceName) {
        // A name with no entry in SERVICE_MAP fails at once with a localized RuntimeException
        // naming it, instead of passing null on to TypesContainer.
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "sihc-soefam-business", new Object[0]),serviceName));
        }
        return (T) TypesContainer.getOrRegisterSingletonInstance(className);
    }

    /**
     * Fetches or creates one singleton for each class name held in SERVICE_MAP. The list therefore
     * has one element per map value, in HashMap iteration order.
     */
    public static <T> List<T> getAllService(){
        Collection<String> values = SERVICE_MAP.values();
        return values.stream().map(className -> (T)TypesContainer.getOrRegisterSingletonInstance(className)).collect(Collectors.toList());
    }

}
