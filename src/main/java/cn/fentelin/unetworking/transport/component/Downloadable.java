package cn.fentelin.unetworking.transport.component;

/**
 * 这是下载相关的接口
 */

public interface Downloadable {
}
