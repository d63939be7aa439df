package com.amazonaws.cloudhsm.jce.provider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.MessageFormat;

/**
 * Loads the provider's native library, which is shipped as a resource of this jar.
 */
final class NativeLibraryLoader {
    /** Not instantiable. */
    private NativeLibraryLoader() {}

    /**
     * Copies the native library resource into a new owner-only temporary directory and loads it
     * from there. The copy is deleted when the JVM exits.
     *
     * @throws IOException if the resource is missing or cannot be copied, or the directory
     *         permissions cannot be set
     */
    static void loadLibrary() throws IOException {
        // This adds the platform's prefix and suffix, for example "libcloudhsm_jce.so" on Linux.
        // The resource is looked up under that name at the jar root.
        final String name = System.mapLibraryName("cloudhsm_jce");
        try (InputStream in = NativeLibraryLoader.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                throw new FileNotFoundException(
                        MessageFormat.format(ErrorMessages.PROVIDER_RESOURCE_NOT_FOUND.getMessage(), name));
            }
            final Path dir = Files.createTempDirectory("cloudhsm_jce");
            // Registered before the file: deleteOnExit works in reverse order, so the file goes first.
            dir.toFile().deleteOnExit();
            try {
                // Permissions are set before the library is written. Where POSIX permissions are
                // unavailable, loading stops with an IOException instead of going ahead.
                Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"));
            } catch (IOException | UnsupportedOperationException e) {
                throw new IOException(
                        MessageFormat.format(ErrorMessages.UNABLE_TO_SET_PERMISSION.getMessage(), dir), e);
            }
            final Path file = dir.resolve(name);
            file.toFile().deleteOnExit();
            try {
                // Without copy options this fails if the target exists. The directory was just
                // created, so it is empty.
                Files.copy(in, file);
            } catch (IOException e) {
                throw new IOException(
                        MessageFormat.format(ErrorMessages.PROVIDER_ERROR_COPYING_NATIVE_FILE.getMessage(), e), e);
            }
            // System.load requires an absolute path, unlike System.loadLibrary.
            System.load(file.toAbsolutePath().toString());
        }
    }
}
