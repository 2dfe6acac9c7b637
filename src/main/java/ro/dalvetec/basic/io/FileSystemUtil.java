package ro.dalvetec.basic.io;

import java.io.File;

/**
 * Utility methods for the file system.
 */
public final class FileSystemUtil {

  /**
   * Gets the temporary directory of the library: a folder of its own inside <code>java.io.tmpdir</code>.
   * The folder is not created here.
   * 
   * @return The temporary directory of the library.
   */
  public static File getOxygenTempDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "ro.dalvetec.security"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Constructor.
   */
  private FileSystemUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
