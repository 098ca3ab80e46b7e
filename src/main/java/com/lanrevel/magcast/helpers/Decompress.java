package com.lanrevel.magcast.helpers;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class uses native android classes to decompress zip file.
 * In order to use it, just call constructor and its method unzip, that's it.
 *
 *
 */
public class Decompress
{
	/**
	 * Local path of zip file
	 */
	private String _zipFile;

	/**
	 * Folder where unziped file(s) should be stored
	 */
	private String _location;

	/** Default constructor that stores path of zip file that is requested to get extracted
	 * and location where it should be extracted
	 * @param zipFile local path of zip file that we want to decompress
	 * @param location folder to which zip file should be extracted
	 */
	public Decompress(String zipFile, String location) 
	{
		_zipFile = zipFile;
		_location = location;

		// Creates the target folder up front so that entries can be written into it.
		_dirChecker("");
	}
	/**
	 * This method takes values that was passed as parameters in constructor.
	 * Then opens zip file and reads all maintained files in that zip archive and stores it
	 * in local storage of your app.
	 *
	 * @return true when every entry was extracted
	 */

	public boolean unzip() 
	{
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(_zipFile)))
		{
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) 
			{
				Log.v("Decompress", "Unzipping " + ze.getName());

				File ze_file = new File(_location, ze.getName());

				try 
				{
					// Any entry resolving outside the target folder stops the whole extraction.
					// Entries already written stay on disk.
					ensureZipPathSafety(ze_file, _location);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					return false;
				}

				if(ze.isDirectory()) 
				{
					_dirChecker(ze.getName());
				} 
				else 
				{
					// The output path is built by string concatenation, so location is expected to
					// end with a separator. The directory branch makes the same assumption.
					try (FileOutputStream fout = new FileOutputStream(_location + ze.getName()))
					{
						byte[] buffer = new byte[1024];
						int read = 0;
						// Copies the entry in 1 KB chunks until read signals its end.
						while ((read = zin.read(buffer)) > 0) 
						{
							fout.write(buffer, 0, read);
						}

						zin.closeEntry();
					}
				}
			}
			return true;
		} 
		catch(Exception e)
		{
			// Failures are logged, not thrown, and reported by the result.
			Log.e("Decompress", "unzip", e);
			return false;
		}
	}

	/**
	 * Prevents Zip Path Traversal Vulnerability checking canonical 
	 * path of extracted file and prevent storing that files in unauthorized location
	 * @param z destination file
	 * @param destinationDirectory zip location
	 * @throws Exception if vulnerability detected
	 */
	private void ensureZipPathSafety(final File z, final String destinationDirectory) throws Exception
	{
		// Canonical paths resolve ".." and symbolic links before the comparison. Example: target
		// /data/x with entry ../y resolves to /data/y, which lacks the /data/x/ prefix.
		String destinationDirCanonicalPath = (new File(destinationDirectory)).getCanonicalPath();
		String destinationFileCanonicalPath = z.getCanonicalPath();
		
		// The separator keeps sibling directories sharing the same prefix out
		if(!destinationFileCanonicalPath.startsWith(destinationDirCanonicalPath + File.separator))
		{
			throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", destinationDirCanonicalPath));
		}
		
		
	}
	
	/**
	 * It opens/creates directory.
	 *
	 * @param dir name of directory that should be created
	 */
	private void _dirChecker(String dir) 
	{

		File f = new File(_location + dir);
		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}

}
