package org.valrenix.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor

import java.io.File

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Android's part of the tun, which Robolectric leaves out: establish() hands the VPN a descriptor
 * as the platform does once consent is held. Set for every test in robolectric.properties.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
