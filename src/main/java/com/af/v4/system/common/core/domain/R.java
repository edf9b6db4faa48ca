package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;
import org.json.JSONObject;

/**
 * 服务响应
 */
public class R<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * 成功时返回 data，否则抛出带 msg 和 code 的业务异常
     */
    public JSONObject parseResponseJson() {
        if (code != 200) {
            throw new ServiceException(msg, code);
        }
        return (JSONObject) data;
    }
}
