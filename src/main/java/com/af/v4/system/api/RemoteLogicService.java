package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * 远程 Logic 服务
 */
public interface RemoteLogicService {

    /**
     * 执行远程服务的 Logic
     *
     * @param logicName 逻辑名称
     * @param params    参数
     * @param source    请求来源，inner 为内部调用
     * @return 结果
     */
    @RequestLine("POST /logic/{logicName}")
    @Headers({"Content-Type: application/json", "from-source: {source}"})
    R<Object> run(@Param("logicName") String logicName, String params, @Param("source") String source);
}
