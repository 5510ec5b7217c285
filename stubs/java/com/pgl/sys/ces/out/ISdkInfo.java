// Stand-in for the Pangle security SDK (stubs/): the device info object.
package com.pgl.sys.ces.out;

public interface ISdkInfo {
    String getConnectionInfo();
}
