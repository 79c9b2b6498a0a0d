/*
 * Writes the bytes from another supplier into a temp file and returns the file's path. Later calls
 * reuse that file for as long as it still exists.
 */
package io.toro.martini.endpoint;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Supplier;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.file.Files.createTempFile;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.write;

final class BytesAsFileSupplier implements Supplier<Path>
    {
    private final String fileName;
    private final Supplier<byte[]> bytesSupplier;
    private Path tempFilePath;

    BytesAsFileSupplier(String fileName, Supplier<byte[]> bytesSupplier)
        {
        // A null or empty name falls back to a fixed default, which then becomes the temp file's
        // name prefix.
        if (fileName == null || fileName.isEmpty())
            fileName = "data.bin";
        this.bytesSupplier = checkNotNull(bytesSupplier, "null bytes supplier");
        this.fileName = fileName;
        }

    @Override
    public Path get()
        {
        // The cached path is reused only while the file is still on disk. Once it is deleted, a
        // new temp file is made and the bytes are fetched again.
        if (tempFilePath != null && exists(tempFilePath))
            return tempFilePath;

        try
            {
            // The name is passed as the prefix with an empty suffix, so the platform appends
            // random characters after it.
            tempFilePath = createTempFile(fileName, "");
            write(tempFilePath, bytesSupplier.get());
            return tempFilePath;
            }
        catch (IOException e)
            {
            // This path can be null, or a path from an earlier call, when creating the file itself
            // failed.
            throw new IllegalStateException("Failed to copy contents to path '" + tempFilePath + "' " +
                    "due to i/o exception.", e);
            }
        }
    }
