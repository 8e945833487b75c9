// Stand-in for the device's TUN, as a Robolectric shadow of VpnService.Builder: establish() gives
// a real descriptor, of a file in the temporary directory, where a device would give the TUN.
package com.drameza.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static volatile ParcelFileDescriptor tun;

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        File file = File.createTempFile("tun", null); file.deleteOnExit();
        return tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
