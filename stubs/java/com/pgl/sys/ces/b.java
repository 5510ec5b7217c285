// Stand-in for the Pangle security SDK's entry point (stubs/), under the shrunk name its caller
// uses: no device info object is available.
package com.pgl.sys.ces;

import com.pgl.sys.ces.out.ISdkInfo;

public class b {
    public static ISdkInfo e() {
        return null;
    }
}
