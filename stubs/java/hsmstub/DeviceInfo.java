package hsmstub;

/** Stand-in for the native side of jni.DeviceInfo (see {@link Hsm}). */
final class DeviceInfo {
    private DeviceInfo() {
    }

    static String do_toString(long deviceInfo) {
        final Hsm.ConnectionState connection = Hsm.get(deviceInfo, Hsm.ConnectionState.class);
        // Fixed device fields, with only the cluster name taken from the connection, unlike the
        // real device report.
        return "Label: hsmstub, Manufacturer: software stand-in, Model: in-process HSM, Hardware version: 1.0, "
                + "Firmware version: 1.0, FIPS state: not FIPS (stand-in), Cluster: "
                + (connection.clusterName != null ? connection.clusterName : "unnamed");
    }

    static void do_delete(long deviceInfo) {
        Hsm.free(deviceInfo);
    }
}
