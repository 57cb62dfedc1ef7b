package soldebex.Filters;

import soldebex.Common.PDFNetException;

/**
 * This class allows access to STDIO files via SDF I/O streams.
 */
public class StdFile extends Filter {
	/**
     * Buffer access modes
     */
    public static final int e_read_mode = 0;
    public static final int e_write_mode = 1;
    public static final int e_append_mode = 2;

	/**
    * StdFile specifies file to use in read, write or append mode
    *
    * @param path specifies a path to a platform-dependent file
    * @param access access mode {e_read_mode, e_write_mode, e_append_mode} (integer)
    */
    public StdFile(String path, int access) throws PDFNetException {
        // The two-argument form fixes the buffer size at 1024; the native handle is created before
        // the Filter constructor runs.
        super(StdFileCreate(path, access, 1024L), null);

    }

	/**
    * StdFile specifies file to use in read, write or append mode
    *
    * @param path specifies a path to a platform-dependent file.
    * @param bufferSize specifies what is a size of the buffer used in {read, write, append}
    * @param access access mode {e_read_mode, e_write_mode, e_append_mode} (integer)
    */
    public StdFile(String path, int access, long bufferSize) throws PDFNetException {
        // access and bufferSize go straight to native code; only the three mode constants above
        // are documented access values.
        super(StdFileCreate(path, access, bufferSize), null);

    }

    /**
     * Size comes from native code using the handle in impl.
     */
    public long fileSize() throws PDFNetException
    {
        return FileSize(impl);
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Implemented in native
     */

    private static native long StdFileCreate(String path, int access, long bufferSize);
    
    private static native long FileSize(long impl);
    
}
