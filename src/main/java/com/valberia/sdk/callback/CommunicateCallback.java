package com.valberia.sdk.callback;

/**
 * Reports the connection outcome. Failure codes come from CommunicateErrorCode.
 */
public interface CommunicateCallback
{
    /**
     * 通信成功返回成功提示
     *
     * @param json
     */
    void onCommunicateSussess(String json);

    /**
     * 通信失败返回错误提示
     *
     * @param errorCode
     */
    void onCommunicateFailed(int errorCode);
}
