/*
 * Plain holder grouping a service name, host address and port number.
 */
package cn.fentelin.udrive.transmit.data;

public class NSDServerBean {
    String name;
    String address;
    int port;
}
