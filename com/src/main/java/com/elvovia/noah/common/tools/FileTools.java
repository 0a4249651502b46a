package com.elvovia.noah.common.tools;

import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.noah.common.search.DirectorySearcher;
import com.elvovia.noah.common.search.FileSearcher;
import com.elvovia.noah.common.stream.BufferOutputStream;
import com.twmacinta.util.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.rmi.server.UID;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Contains various useful procedures for file utilities.
 * 
 */
public class FileTools
{
	/**
	 * Null stream that drops all writes.
	 */
	public static final OutputStream NULL_STREAM = new OutputStream()
	{
		@Override
		public void write(int b)
		{
		}
	};

	/**
	 * Captured once at class load from the "user.dir" property. setUserDir replaces it for every
	 * later lookup, including getProgramStorage.
	 */
	static File userDir = new File(System.getProperty("user.dir"));

	static File userHome = new File(System.getProperty("user.home"));

	/**
	 * Sets the user's root folder, which is used to construct full path
	 * specifications from relative path specifications.
	 *
	 * @param path the new base path
	 */
	public static void setUserDir(File path)
	{
		userDir = path;
	}

	/**
	 * Returns the user's root folder, which is used to construct full path
	 * specifications from relative path specifications.
	 *
	 * @return base user directory.
	 */
	public static File getUserDir()
	{
		return userDir;
	}

	/**
	 * Returns the user's home folder, which is used to construct full path
	 * specifications from relative path specifications.
	 */
	public static File getUserHome()
	{
		return userHome;
	}

	/**
	 * Sets the user's home folder, which is used to construct full path
	 * specifications from relative path specifications.
	 *
	 * @param path the new user home
	 */
	public static void setUserHome(File path)
	{
		userHome = path;
	}

	/**
	 * Returns a file specification that is prefixed with the user's root folder.
	 *
	 * @param name file name relative to the user's root folder.
	 */
	public static File getUserDirFileSpec(String name)
	{
		File file = new File(userDir, name);
		try
		{
			// Only the parent folders are created, never the file itself. A failure here is
			// ignored, so the returned path may still point into a missing folder.
			ensurePathToFileExists(file);
		}
		catch (Exception ex)
		{
		}

		return file;
	}

	/**
	 * Returns the full file path for a path that is given relative to the user's
	 * root folder.
	 *
	 * @param name folder path relative to user's root folder
	 * @return the full path of the folder
	 */
	public static File getUserDirFolderSpec(String name)
	{
		return getUserDirFolderSpec(name, true);
	}
	
	/**
	 * Returns the full file path for a path that is given relative to the user's
	 * root folder.
	 *
	 * @param name   folder path relative to user's root folder
	 * @param create if true this method creates any missing path parts
	 * @return the full path of the folder
	 */
	public static File getUserDirFolderSpec(String name, boolean create)
	{
		File file = new File(userDir, name);
		if(create)
		{
			try
			{
				// Unlike getUserDirFileSpec, the last name segment is also created, as a folder.
				ensureFolderExists(file);
			}
			catch (Exception ex)
			{
			}
		}

		return file;
	}

	/**
	 * Returns a file specification that is prefixed with the user's home folder.
	 *
	 * @param name file path relative to the user's home folder
	 * @return the full path of the file
	 */
	public static File getUserHomeFileSpec(String name)
	{
		return getUserHomeFileSpec(name, true);
	}

	/**
	 * Returns the user's storage folder in the correct format. It looks in the
	 * user's home directory.
	 */
	public static File getUserStorage()
	{
		// The leading slash does not make this absolute: File(File, String) resolves the child
		// against userHome. Passing false means nothing is created on disk.
		return getUserHomeFileSpec("/Elvovia/" +
				PTSLicense.getBaseEditionDescription(), false);
	}

	/**
	 * Returns the folder where the application is running from.
	 */
	public static File getProgramStorage()
	{
		return userDir;
	}

	/**
	 * Returns a file specification that is prefixed with the user's home folder.
	 *
	 * @param name   file path relative to the user's home folder
	 * @param create if true this method creates any missing path parts
	 * @return the full path of the file
	 */
	public static File getUserHomeFileSpec(String name, boolean create)
	{
		File file = new File(userHome, name);

		if (create)
		{
			try
			{
				ensurePathToFileExists(file);
			}
			catch (Exception ex)
			{
			}
		}

		return file;
	}

	/**
	 * Creates the folders that are missing to access the file specification
	 * {@param file}.
	 *
	 * @param file the file to check for path to its location.
	 */
	public static void ensurePathToFileExists(File file) throws IOException
	{
		// Walk from the immediate parent up to the root, then pop so the root comes first. mkdir
		// creates one level only, so each parent must exist before its child. A name with no
		// parent leaves the stack empty, and mkdir failures are not reported.
		Stack<File> missing = new Stack<File>();
		for (File sub = file.getParentFile(); sub != null;
		     sub = sub.getParentFile())
		{
			missing.push(sub);
		}

		while (!missing.isEmpty())
		{
			File next = missing.pop();
			if (!next.exists())
				next.mkdir();
		}
	}

	/**
	 * Creates the folders that are missing to access the folder file
	 * specification {@param file}.
	 *
	 * @param file the folder to ensure exists.
	 */
	public static void ensureFolderExists(File file) throws IOException
	{
		Stack<File> missing = new Stack<File>();
		// Same as ensurePathToFileExists, but the walk starts at the file itself, so the final
		// segment becomes a folder too.
		for (File sub = file; sub != null; sub = sub.getParentFile())
		{
			missing.push(sub);
		}

		while (!missing.isEmpty())
		{
			File next = missing.pop();
			if (!next.exists())
				next.mkdir();
		}
	}

	/**
	 * Copies a directory and all of its contents.
	 *
	 * @param src  source folder
	 * @param dest target folder
	 */
	public static void copyTree(File src, File dest) throws IOException
	{
		// A missing or non-folder source copies nothing and reports nothing.
		if (!src.exists())
			return;

		if (!src.isDirectory())
			return;

		copyTreeImpl(src, dest);
	}

	/**
	 * Actual implementation of copyTree. Recursive.
	 *
	 * @param src  source folder
	 * @param dest target folder
	 */
	protected static void copyTreeImpl(File src, File dest) throws IOException
	{
		// Existing destination folders are merged into and existing files are overwritten by
		// copyFile. mkdir creates one level, so the parent of dest must already exist.
		if (src.isDirectory())
		{
			if (!dest.exists())
				dest.mkdir();

			String[] list = src.list();
			for (int i = 0; i < list.length; i++)
			{
				File dest1 = new File(dest, list[i]);
				File src1 = new File(src, list[i]);
				copyTreeImpl(src1, dest1);
			}
		}
		else
		{
			copyFile(src, dest);
		}
	}

	/**
	 * Removes a directory and all of its contents.
	 *
	 * @param dir the folder to delete
	 */
	public static boolean deleteTree(File dir)
	{
		if (!dir.exists())
			return false;

		if (!dir.isDirectory())
			return false;

		return deleteTreeImpl(dir);
	}

	/**
	 * Actual implementation of deleteTree. Recursive.
	 *
	 * @param dir the folder to delete
	 */
	protected static boolean deleteTreeImpl(File dir)
	{
		// Failures are counted rather than stopping, so as much as possible is removed. The final
		// dir.delete only succeeds if every child went, so one failed child makes the whole call
		// return false.
		int errors = 0;
		File[] files = dir.listFiles();
		for (int i = 0, n = files.length; i < n; i++)
		{
			if (files[i].isDirectory())
				errors += deleteTreeImpl(files[i]) ? 0 : 1;
			else
				errors += files[i].delete() ? 0 : 1;
		}

		errors += dir.delete() ? 0 : 1;

		return errors == 0;
	}

	/**
	 * Returns a list of all subfolders to the given folder.
	 *
	 * @param folder the folder to look at
	 * @return an array list of all subfolder
	 */
	public static ArrayList<File> getAllSubfolders(File folder)
	{

		// A null folder yields an empty list instead of a search.
		if (folder == null)
			return new ArrayList<File>();

		DirectorySearcher dirFinder = new DirectorySearcher(folder, null, true);
		return dirFinder.getDirectoryList();
	}

	/**
	 * Returns a list of all files and folders directly inside the given
	 * directory.
	 *
	 * @param directory the {@link File} object that represents the directory
	 * @return an array list of all entries in the given directory
	 */
	public static ArrayList<File> getAllFiles(File directory)
	{
		// Passes digDown=true, so direct subfolders are listed as entries, but their contents are
		// not.
		ArrayList<File> files = new ArrayList<File>();
		files.add(directory);
		return getAllFiles(files, true);
	}

	/**
	 * Returns a list of all files in the given list of directories. It does not
	 * dig down into the folders themselves.
	 *
	 * @param directories a list of directories to retrieve all files from
	 * @return an array list of all files in the given list of directories
	 */
	public static ArrayList<File> getAllFiles(ArrayList<File> directories)
	{
		return getAllFiles(directories, false);
	}

	/**
	 * Returns a list of all files in the given list of directories. It does not
	 * dig down into the folders themselves.
	 *
	 * @param directories a list of directories to retrieve all files from
	 * @param digDown     if true, subfolders are included in the result too
	 * @return an array list of all files in the given list of directories
	 */
	public static ArrayList<File> getAllFiles(ArrayList<File> directories,
	                                          boolean digDown)
	{
		ArrayList<File> files = new ArrayList<File>();
		ImportFileFilter filter = new ImportFileFilter(digDown);

		// An entry that is not a directory, including a path that does not exist, is added as-is
		// without going through the filter.
		for (File dir : directories)
		{
			File[] selected;
			if (dir.isDirectory())
				selected = dir.listFiles(filter);
			else
				selected = new File[] { dir };

			for (File file : selected)
				files.add(file);
		}

		return files;
	}

	/**
	 * Returns the size in bytes of a token describing a file size
	 *
	 * @param size   the size part of the token
	 * @param unit 'K', 'M' or 'G'
	 * @return the file size in bytes
	 */
	public static long sizeInBytes(int size, String unit)
			throws IllegalArgumentException
	{
		// The unit is matched case-insensitively against K/KB, M/MB and G/GB; anything else
		// throws. The long literal widens before multiplying, so sizeInBytes(4, "g") gives
		// 4,294,967,296 instead of overflowing an int.
		if (unit.toUpperCase().equals("K") || unit.toUpperCase().equals("KB"))
			return size * 1024L;
		else if (unit.toUpperCase().equals("M") || unit.toUpperCase().equals("MB"))
			return size * 1024L * 1024L;
		else if (unit.toUpperCase().equals("G") || unit.toUpperCase().equals("GB"))
			return size * 1024L * 1024L * 1024L;
		
		throw new IllegalArgumentException("Unknown size unit");
	}

	/**
	 * Returns a human readable version of the given size in bytes.
	 *
	 * @param bytes the size to represent
	 */
	public static String sizeToBytes(long bytes)
	{
		// Examples: 500 gives "500", 2,560 gives "2 K" (truncated), and 1,572,864 gives "1.5 MB".
		// 1024 * 1024 * 1024 is 2^30 and still fits in an int.
		if (bytes < 1024)
			return String.valueOf(bytes);

		if (bytes < 1024 * 1024)
			return String.valueOf(bytes / 1024) + " K";

		if (bytes < 1024 * 1024 * 1024)
		{
			DecimalFormat df = new DecimalFormat("##0.0");
			return String.valueOf(df.format((double) bytes / (1024 * 1024)))
			       + " MB";
		}

		DecimalFormat df = new DecimalFormat("##0.0");
		return String.valueOf(df.format((double) bytes / (1024 * 1024
		                                                  * 1024))) + " GB";
	}

	/**
	 * Saves an object to a file.
	 *
	 * @param obj      the object to save
	 * @param dest     the destination file
	 * @param compress whether to compress the affiliate stream.
	 * @param bufSize  size of buffer used in affiliate buffered stream.
	 * @throws IOException
	 */
	public static void saveObject(Object obj, File dest, boolean compress,
	                              int bufSize) throws IOException
	{
		// Parent folders are created before the file is opened.
		FileTools.ensurePathToFileExists(dest);
		FileOutputStream RFS = new FileOutputStream(dest);
		GZIPOutputStream gzipStream = null;
		BufferedOutputStream buffRFS;
		if (compress)
		{
			gzipStream = new GZIPOutputStream(RFS);
			buffRFS = new BufferedOutputStream(gzipStream, bufSize);
		}
		else
			buffRFS = new BufferedOutputStream(RFS, bufSize);

		// The chain is Object over Buffered over optional GZIP over File. Closing buffRFS closes
		// everything beneath it, and the GZIP close writes the trailer. The later close calls act
		// on streams that are already closed.
		try
		{
			ObjectOutputStream transportStream = new ObjectOutputStream(buffRFS);
			transportStream.writeObject(obj);

			buffRFS.close();
			if (compress)
				gzipStream.close();
		}
		finally
		{
			RFS.close();
		}
	}

	/**
	 * loads an object previously saved to a file
	 *
	 * @param srcFile    the file to load from
	 * @param compressed is file compressed
	 * @param bufSize    size of buffer for buffered filestream
	 * @throws IOException
	 */
	public static Object loadObject(File srcFile, boolean compressed,
	                                int bufSize)
			throws IOException, ClassNotFoundException
	{
		// compressed must match how the file was saved. GZIPInputStream reads the header in its
		// constructor and throws IOException if it is missing. readObject throws
		// ClassNotFoundException if the saved class is not on the class path.
		FileInputStream RFS = new FileInputStream(srcFile);
		try
		{
			GZIPInputStream gzipStream = null;
			BufferedInputStream buffRFS;	// Used to access file
			if (compressed)
			{
				gzipStream = new GZIPInputStream(RFS);
				buffRFS = new BufferedInputStream(gzipStream, bufSize);
			}
			else
				buffRFS = new BufferedInputStream(RFS, bufSize);

			Object obj;
			ObjectInputStream transportStream = new ObjectInputStream(buffRFS);
			obj = transportStream.readObject();

			buffRFS.close();
			if (compressed)
				gzipStream.close();

			return obj;
		}
		finally
		{
			RFS.close();
		}
	}

	/**
	 * Loads a file into memory.
	 *
	 * @param f the file
	 * @return a byte array that contains the file's contents
	 */
	public static byte[] loadFile(File f) throws IOException
	{
		// The array is sized from the length at call time. Once it is full, read is asked for 0
		// bytes and returns 0, which ends the loop. If the file shrank meanwhile, the tail stays
		// zero.
		int size = (int) f.length();
		byte data[] = new byte[size];
		FileInputStream in = new FileInputStream(f);

		int read = 0;
		int offset = 0;
		try
		{
			while (true)
			{
				read = in.read(data, offset, size - offset);
				if (read <= 0)
					break;
				offset += read;
			}
		}
		finally
		{
			in.close();
		}

		return data;
	}

	/**
	 * Loads a file into memory.
	 *
	 * @param in     the input stream
	 * @param capacity initial buffer size
	 * @return a byte array that contains the file's contents
	 */
	public static byte[] loadFile(InputStream in, int capacity)
			throws IOException
	{
		// The stream is read until read returns 0 or -1 and is left open for the caller to close.
		BufferOutputStream out = new BufferOutputStream(capacity);
		byte data[] = new byte[8192];
		int read;
		while ((read = in.read(data)) > 0)
			out.write(data, 0, read);

		return out.toByteArrayCopy();
	}

	/**
	 * Loads a plain text file from disk and returns the contents as a single
	 * string.
	 *
	 * @param file file to load
	 * @return contents of text file as a string.
	 */
	public static String loadPlainTextFile(File file) throws Exception
	{
		// Lines are rejoined with the platform separator, so line endings are normalised and a
		// separator is always added after the last line. An IOException is printed and whatever
		// was read so far is returned.
		StringBuilder builder = new StringBuilder();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try
			{
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					builder.append(line);
					builder.append(System.getProperty("line.separator"));
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return builder.toString();
	}

	public static String loadTextFile(File file)
			throws Exception
	{
		// Uses the platform default encoding taken from "file.encoding".
		return loadTextFile(file, System.getProperty("file.encoding"));
	}

	/**
	 * Loads a plain text file from disk and returns the contents as a single
	 * string.
	 *
	 * @param file    file to load
	 * @param charset character set (encoding) to use
	 * @return contents of text file as a string.
	 */
	public static String loadTextFile(File file, String charset)
			throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		FileChannel channel = in.getChannel();
		// The whole file is mapped. A decoder from newDecoder reports malformed input as a
		// CharacterCodingException instead of replacing it. An unknown charset name throws
		// UnsupportedCharsetException.
		try
		{
			MappedByteBuffer bbuf = channel.map(FileChannel.MapMode.READ_ONLY, 0,
					channel.size());
			CharBuffer cbuf = Charset.forName(charset).newDecoder().decode(bbuf);
			return cbuf.toString();
		}
		finally
		{
			channel.close();
		}
	}

	/**
	 * Saves text to a file encoded as plain text.
	 *
	 * @param file   file to save to
	 * @param text   text to save out to file
	 * @param append whether or not text is to be appended to file. If file does not
	 *               exist, the value of append is ignored
	 */
	public static void savePlainTextFile(File file, String text, boolean append)
			throws IOException
	{
		// FileWriter encodes with the platform default charset.
		Writer writer = new BufferedWriter(new FileWriter(file, append));
		try
		{
			writer.write(text);
		}
		finally
		{
			writer.close();
		}
	}

	/**
	 * Saves a string of text to a local file.
	 *
	 * @param file   file to save out to
	 * @param text   text to be saved out to the file
	 * @param append whether or not text is to be appended to file. If file does not
	 *               exist, the value of append is ignored
	 */
	public static void saveTextFile(File file, String text, boolean append)
			throws IOException
	{
		saveTextFile(file, text, System.getProperty("file.encoding"), append);
	}

	/**
	 * Saves a string of text to a local file.
	 *
	 * @param file    file to save to
	 * @param text    text to save
	 * @param charset chartset to encode text in
	 * @param append  whether or not text is to be appended to file. If file does not
	 *                exist, the value of append is ignored
	 */
	public static void saveTextFile(File file, String text, String charset,
	                                boolean append)
			throws IOException
	{
		CharBuffer cbuf = CharBuffer.wrap(text.toCharArray());
		// Encoding happens before the file is opened, so unmappable characters throw without
		// touching the file.
		ByteBuffer bbuf = Charset.forName(charset).newEncoder().encode(cbuf);

		FileChannel channel = new FileOutputStream(file, append).getChannel();
		channel.write(bbuf);
		channel.close();
	}

	/**
	 * Copies a file to another.
	 *
	 * @param src  source filename
	 * @param dest destination filename
	 */
	public static void copyFile(String src, String dest)
			throws IOException
	{
		copyFile(new File(src), new File(dest));
	}

	/**
	 * Copies a file to another location.
	 *
	 * @param src  source file
	 * @param dest destination file
	 */
	public static void copyFile(File src, File dest) throws IOException
	{
		// dest is truncated or created; its parent folder must already exist.
		FileInputStream fis = new FileInputStream(src);
		try
		{
			FileChannel srcChannel = fis.getChannel();
			FileOutputStream fos = new FileOutputStream(dest);
			try
			{
				FileChannel dstChannel = fos.getChannel();

				// Copy file contents from source to destination
				srcChannel.transferTo(0, srcChannel.size(), dstChannel);
			}
			finally
			{
				fos.close();
			}
		}
		finally
		{
			fis.close();
		}
	}

	/**
	 * Copies a file to another location. Creates (path) the destination if
	 * necessary.
	 *
	 * @param src  source file
	 * @param dest destination file
	 */
	public static void copyFile(File src, File dest, boolean createPath)
			throws IOException
	{
		// Only the destination's parent folders are created.
		if (createPath)
			ensurePathToFileExists(dest);

		copyFile(src, dest);
	}

	/**
	 * A {@link File} that always reports itself as a directory.
	 */
	static class FileSystemRoot extends File
	{
		private static final long serialVersionUID = 2415341567217542468L;

		public FileSystemRoot(String path)
		{
			super(path);
		}

		@Override
		public boolean isDirectory()
		{
			return true;
		}
	}

	/**
	 * Adds all of the existing drive roots to the given list. It normally
	 * would add A:\, C:\, D:\, ...
	 *
	 * @param list the list that receives the roots
	 */
	protected static void getFileSystemRoots(ArrayList<File> list)
	{
		// Drives are probed with exists(); B: is never checked.
		FileSystemRoot floppy = new FileSystemRoot(
				"A:" + File.separator);
		if (floppy.exists())
			list.add(floppy);

		char[] roots = { 'C', ':', File.separatorChar };
		for (char let = 'C'; let <= 'Z'; ++let)
		{
			roots[0] = let;
			File f = new FileSystemRoot(new String(roots));
			if (f != null && f.exists())
			{
				list.add(f);
			}
		}
	}

	/**
	 * Returns a list of top level directories
	 */
	public static File[] getFileSystemRoots()
	{
		ArrayList<File> listing = new ArrayList<File>(10);
		// Order in the result is home folder, program folder, then drives. The create flag makes
		// both lookups create missing parent folders.
		listing.add(getUserHomeFileSpec("/"));
		listing.add(getUserDirFileSpec("/"));
		getFileSystemRoots(listing);

		return listing.toArray(new File[listing.size()]);
	}

	static File TEMP_FOLDER;

	/**
	 * Returns java temp folder.
	 */
	public static File getJavaTempFolder()
	{
		// Found once by creating a temp file and keeping its parent; that file is deleted only at
		// exit. If creation fails, this stays null and is retried on the next call.
		if (TEMP_FOLDER == null)
		{
			File temp = null;
			try
			{
				temp = File.createTempFile("test", "");
				temp.deleteOnExit();
				TEMP_FOLDER = temp.getParentFile();
			}
			catch (Exception e)
			{
			}
		}

		return TEMP_FOLDER;
	}

	/**
	 * Returns an automatically unique temp file name if one is required but
	 * is not important.
	 */
	public static String getTempFileName()
	{
		UID uid = new UID();
		// Every character other than letters, digits and space in the UID text becomes "_", so the
		// name can be used as a file name. No file is created. If the temp folder is null, the
		// name resolves against the working directory.
		String tid = uid.toString().replaceAll("[^A-Za-z0-9 ]", "_")
		                .toUpperCase();
		String tfn = tid + ".tmp";
		File temp = new File(getJavaTempFolder(), tfn);
		return temp.getAbsolutePath();
	}

	/**
	 * Returns an automatically unique temp file name if one is required. You
	 * can specify a prefix for the file.
	 */
	public static String getTempFileName(String prefix)
	{
		return prefix + getTempFileName();
	}

	/**
	 * Converts the output of a process into a string list.
	 *
	 * @param process the output of a process
	 * @return an array list with each line being one entry in the list.
	 */
	public static ArrayList<String> getProcessOutput(Process process)
			throws IOException
	{
		ArrayList<String> outLines = new ArrayList<String>();
		// Blocks until the process closes its standard output; the error stream is not read here.
		// Bytes are decoded with the platform default charset.
		InputStreamReader outIsr = new InputStreamReader(
				process.getInputStream());

		LineNumberReader outLnr = new LineNumberReader(outIsr);
		String line;
		while ((line = outLnr.readLine()) != null)
			outLines.add(line);

		return outLines;
	}

	/**
	 * Returns byte array representing contents of a file.
	 *
	 * @param file    the file being requested
	 * @param numeric unused
	 */
	public static byte[] getBytesFromFile(File file, boolean numeric)
			throws IOException
	{
		// The loop stops when the array is full or read returns -1. A file shorter than its
		// reported length then throws.
		InputStream is = new FileInputStream(file);
		try
		{
			// Get the size of the file
			long length = file.length();

			// You cannot create an array using a long type.
			// It needs to be an int type.
			// Before converting to an int type, check
			// to ensure that file is not larger than Integer.MAX_VALUE.
			if (length > Integer.MAX_VALUE)
			{

				throw new IOException("Too large file");
			}

			// Create the byte array to hold the data
			byte[] bytes = new byte[(int) length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			while (offset < bytes.length
			       && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
			{

				offset += numRead;
			}

			// Ensure all the bytes have been read in
			if (offset < bytes.length)
			{
				throw new IOException("Could not completely read file "
				                      + file.getName());
			}

			return bytes;
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * Decompresses a gzipped file.
	 *
	 * @param src  gzipped file to uncompress
	 * @param dest output file
	 */
	public static void uncompressFile(File src, File dest)
			throws IOException
	{
		InputStream inFile = new GZIPInputStream(new FileInputStream(src));
		OutputStream outFile = new FileOutputStream(dest);

		// Transfer bytes from the compressed file to the output file
		byte[] buf = new byte[16384];
		int len;
		while ((len = inFile.read(buf)) > 0)
		{
			outFile.write(buf, 0, len);
		}

		// Close the file and stream
		inFile.close();
		outFile.close();
	}

	/**
	 * Finds the first file matching namePattern inside a folder matching
	 * dirDesignat below the start point.
	 *
	 * @param startPoint  the folder to start searching in
	 * @param dirDesignat dir name for folder it needs to be in
	 * @param namePattern pattern to match to app
	 */
	public static File findApplication(File startPoint, String dirDesignat,
	                                   String namePattern)
	{
		// a start point that is no folder (another system's program folder) holds no application
		if (!startPoint.isDirectory())
			return null;
		String path = startPoint.getAbsolutePath();
		DirectorySearcher dirs = new DirectorySearcher(path, dirDesignat, false);
		ArrayList<File> list1 = dirs.getDirectoryList();
		for (File file : list1)
		{
			FileSearcher exes = new FileSearcher(file.getAbsolutePath(),
					namePattern, true);
			ArrayList<File> list2 = exes.getFileList();
			if (list2.size() > 0)
				return list2.get(0);
		}

		return null;
	}

	/**
	 * Opens a resource file (from deploy folder or code).
	 *
	 * @param ref object whose class loader is used to find the resource file
	 * @param n   name of file
	 * @return an input stream that reads from the file
	 */
	public static InputStream openResourceFile(Object ref, String n)
			throws IOException
	{
		// Lookup order is the system class loader, then the class loader of ref, then a file under
		// userDir. The last step creates missing parent folders and throws FileNotFoundException
		// if the file is absent. The caller closes the stream.
		InputStream is = ClassLoader.getSystemResourceAsStream(n);
		if (is == null)
			is = ref.getClass().getClassLoader().getResourceAsStream(n);
		if (is == null)
			is = new FileInputStream(FileTools.getUserDirFileSpec(n));

		return is;
	}

	/**
	 * Unzips an archive and puts the contents into the destination folder.
	 * @param src source archive
	 * @param dest destination folder
	 * @return true if successful or false otherwise
	 */
	public static boolean unzipArchive(File src, File dest)
	{
		try
		{
			// Entries are handled in archive order. mkdir creates one level and file entries get
			// no parent folders here, so each folder must already exist or appear as an earlier
			// directory entry. Any IOException returns false and leaves the entries extracted so
			// far.
			ZipFile zipfile = new ZipFile(src);
			try
			{
				// Enumerate and list all the ZipEntries (files and directories)
				Enumeration<? extends ZipEntry> e = zipfile.entries();
				while(e.hasMoreElements())
				{
					ZipEntry entry = e.nextElement();
					if (entry.isDirectory())
						resolveZipEntry(dest, entry.getName()).mkdir();
					else
					{
						File outFile = resolveZipEntry(dest, entry.getName());
						copyInputStream(zipfile.getInputStream(entry),
							new BufferedOutputStream(new FileOutputStream(outFile)));
					}
				}
			}
			finally
			{
				zipfile.close();
			}
			
		}
		catch(IOException ioe)
		{
			System.err.println("Unhandled exception:");
			ioe.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the file for a zip entry name below the destination folder.
	 * @param dest destination folder
	 * @param name entry name inside the archive
	 * @return the file the entry maps to
	 * @throws IOException if the entry would lie outside the destination folder
	 */
	private static File resolveZipEntry(File dest, String name) throws IOException
	{
		// Canonical paths resolve "..", so an entry such as "../x" is rejected. The separator is
		// appended so that dest "/out" does not accept "/outside/x". An entry resolving to dest
		// itself is allowed.
		File outFile = new File(dest, name);
		String destPath = dest.getCanonicalPath();
		String outPath = outFile.getCanonicalPath();
		String prefix = destPath.endsWith(File.separator) ?
				destPath : destPath + File.separator;
		if (!outPath.equals(destPath) && !outPath.startsWith(prefix))
			throw new IOException("Zip entry outside of destination folder: " + name);
		return outFile;
	}

	   /**
	    * Both streams are closed here, so the caller hands over ownership. A read of 0 bytes does
	    * not end the loop; only -1 does.
	    */
	   public final static void copyInputStream(InputStream in, OutputStream out)
	      throws IOException
	   {
	      byte[] buffer = new byte[1024];
	      int len;

	      try
	      {
	         try
	         {
	            while((len = in.read(buffer)) >= 0)
	               out.write(buffer, 0, len);
	         }
	         finally
	         {
	            in.close();
	         }
	      }
	      finally
	      {
	         out.close();
	      }
	   }

	   /**
	    * Calculates the MD5 hash from a file.
	    * @param file file to hash
	    * @return the md5 hash as a hex string
	    */
	   public static String calcMD5(File file)
	   {
		   try
		   {
			   // On an IOException the literal string "NULL" is returned rather than null, so
			   // comparing it with an expected hash gives false instead of throwing.
			   return MD5.asHex(MD5.getHash(file));
		   }
		   catch (IOException e)
		   {
			   e.printStackTrace();
		   }
		   
		   return "NULL";
	   }

	   /**
	    * Downloads a URL into a file, retrying up to maxAttempts times until the
	    * download succeeds and, if md5 is given, the file's hash matches it.
	    */
	   public static boolean downloadFile(URL url, File toFile, int timeout, String md5, int maxAttempts)
	   {
		   boolean ok = false;
		   int attempt = 0;
		   
		   // Each attempt reopens toFile and truncates it; exceptions are printed and swallowed.
		   // When md5 is given, a hash mismatch starts another attempt. If maxAttempts is 0 or
		   // less, nothing is downloaded and false is returned.
		   while (!ok && attempt < maxAttempts)
		   {
			   BufferedOutputStream os = null;
			   InputStream bis = null;
			   boolean failed = false;
			   try
			   {
				   os = new BufferedOutputStream(new FileOutputStream(toFile));
				   URLConnection connection = url.openConnection();
				   // timeout is in milliseconds; 0 or less keeps the URLConnection defaults.
				   if (timeout > 0)
				   {
					   connection.setConnectTimeout(timeout);
					   connection.setReadTimeout(timeout);
				   }
				   bis = connection.getInputStream();
				   byte[] data = new byte[1024];
				   long total = 0;
				   int numRead = -1;
				   
				   while((numRead = bis.read(data)) != -1)
				   {
					   os.write(data, 0, numRead);
					   total += numRead;
				   }
			   }
			   catch (Exception e)
			   {
				   e.printStackTrace();
				   failed = true;
			   }
			   finally
			   {
				   try
				   {
					   if (bis != null)
						   bis.close();
					   if(os != null)
						   os.close();
				   }
				   catch (IOException e)
				   {
				   }
			   }
			   
			   attempt++;
			   if (failed)
				   continue;
			   if (md5 != null)
			   {
				   String current = FileTools.calcMD5(toFile);
				   if (!md5.equals(current))
					   continue;
			   }
			   
			   ok = true;
		   }
		   
		   return ok;
	   }
	   
	   /**
	    * Downloads a text file and returns its lines, or null on failure.
	    */
	   public static ArrayList<String> downloadTextFile(URL url, int timeout)
	   {
		   // Any failure returns null, never a partial list. A negative timeout makes
		   // setConnectTimeout throw, which also returns null, while 0 means no timeout. Each line
		   // is echoed to standard output.
		   if (url == null)
			   return null;
		   
		   ArrayList<String> lines = new ArrayList<String>();
		   try
		   {
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
		        BufferedInputStream bis = new BufferedInputStream(connection.getInputStream(), 16 * 1024);
		        LineNumberReader reader = new LineNumberReader(new InputStreamReader(bis));
		        try
		        {
		        
			    String line = "";
		        while((line = reader.readLine()) != null)
				{
		        	System.out.println(line);
					lines.add(line);
				}
		        }
		        finally
		        {
		        	reader.close();
		        }
		   }
		   catch (Exception e4)
		   {
			   return null;
		   } 
		   
		   return lines;
	   }
	   
	   /**
	    * Accepts visible, readable files, and also folders when countFolders is true. Paths that
	    * are neither a file nor a folder are rejected.
	    */
	   public static class ImportFileFilter implements FileFilter
	   {

			boolean countFolders;
			public ImportFileFilter(boolean folders)
			{
				countFolders = folders;
			}

			@Override
			public boolean accept(File f)
			{
				return (countFolders ?
						(f.isFile() || f.isDirectory()) :
						f.isFile()) &&
						!f.isHidden() &&
						f.canRead();
			}
	   }
	   
}
