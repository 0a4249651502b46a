/*
 * Keeps the local client files in step with a server and prepares the files that the server
 * publishes. updateFiles fetches the server's published MD5, downloads the client archive when the
 * local copy is missing or differs, and unzips it into the client folder. createClientZipMD5
 * writes that checksum next to the served archive. updateUpdatesFile rewrites addresses in the
 * release update lists to point at the given host and port.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.tools.FileTools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class StartupTools
{
	/**
	 * The archive is cached per host and port, so a different server never reuses another server's
	 * zip. Malformed URL and IO errors are caught here instead of being passed to the caller.
	 */
	public static void updateFiles( String host, int port )
	{
		try
		{
			URL url;
			File archiveFile;

			boolean result = true;

			url = new URL( "http", host, port, "/client.md5" );
			File clientFolder = new File( EntitiesSetup.HOME_FOLDER, "/client" );
			File clientArchive = new File( EntitiesSetup.HOME_FOLDER, "/clientArchive" );

			FileTools.ensureFolderExists( clientFolder );
			FileTools.ensureFolderExists( clientArchive );

			ArrayList<String> lines = FileTools.downloadTextFile( url, 10000 );

			if ( lines != null && lines.size() > 0 )
			{
				// Only the first line of the downloaded checksum file is used.
				String md5Result = lines.get( 0 );

				archiveFile = new File( clientArchive, "client_" + host + "_" + port + ".zip" );

				// download the archive unless the local copy matches the published checksum
				if ( !archiveFile.exists() || md5Result == null || !FileTools.calcMD5( archiveFile ).equals( md5Result ) )
				{
					url = new URL( "http", host, port, "/client.zip" );
					result = FileTools.downloadFile( url, archiveFile, 10000, null, 3 );
				}

				// result stays true when no download was needed, so a matching cached archive is
				// still unzipped on each call.
				if ( result )
				{
					FileTools.unzipArchive( archiveFile, clientFolder );
				}
			}
			// a failed update keeps the client files already here
		}
		catch ( MalformedURLException e )
		{
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}

	public static void createClientZipMD5()
	{
		File clientZip = FileTools.getUserDirFileSpec( "www/client.zip" );
		File clientMd5 = FileTools.getUserDirFileSpec( "www/client.md5" );

		String resultMd5 = FileTools.calcMD5( clientZip );

		try
		{
			// When calcMD5 returns the text NULL, the checksum file is deleted instead of being
			// written, so no old value stays published.
			if ( !resultMd5.equals( "NULL" ) )
			{
				FileTools.ensurePathToFileExists( clientMd5 );
				BufferedWriter writer = new BufferedWriter( new FileWriter( clientMd5 ) );

				writer.write( resultMd5 );
				writer.close();
			}
			else
			{
				clientMd5.delete();
			}
		}
		catch ( Exception e )
		{
		}
	}

	public static void updateUpdatesFile( String host, int port )
	{
		// Each name maps to a file under www/files/releases relative to the working directory; for
		// example, workstation64 gives workstation64_updates.txt. Missing or empty files are
		// skipped.
		final String releases[] = { "workstation", "workstation64", "server", "server64" };

		try
		{
			Pattern pattern = Pattern.compile( "http://www.vendor.example" );
			String newSource = "http://" + host + ":" + port;

			for ( int i = 0; i < releases.length; i++ )
			{
				File updatesFile = new File( "www/files/releases", releases[i] + "_updates.txt" );

				if ( updatesFile.exists() )
				{
					String updatesContent = FileTools.loadPlainTextFile( updatesFile );
					if ( updatesContent != null && !updatesContent.isEmpty() )
					{
						// Every match of the fixed pattern is replaced by a scheme, host and port
						// string built from the arguments, and the file is saved over itself.
						updatesContent = pattern.matcher( updatesContent ).replaceAll( newSource );
						FileTools.savePlainTextFile( updatesFile, updatesContent, false );
					}
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
