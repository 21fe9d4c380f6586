/*
 * Builds result maps for service responses. success seeds a new map with data and success=true,
 * put adds further keys and returns the builder for chaining, and get returns the same live map
 * rather than a copy.
 */
package kd.sihc.soefam.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用服务结果构建器
 *
 */
public class ServiceResultBuilder {

    private final Map res;

    public ServiceResultBuilder(final Map res){
        this.res = res;
    }

    /**
     * 默认成功
     */
    public static ServiceResultBuilder success(Object data){
        ServiceResultBuilder builder = new ServiceResultBuilder(new HashMap());
        builder.res.put("data",data);
        builder.res.put("success",true);
        return builder;
    }

    public Map get(){
        return res;
    }

    public ServiceResultBuilder put(String customKey,Object customValue){
        res.put(customKey,customValue);
        return this;
    }

}
