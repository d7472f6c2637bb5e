/*
 * Downloads a new admin console installer described by server metadata, checks it against a CRC32
 * checksum, waits for the user's go-ahead, then launches it and shuts the dashboard down.
 * scheduleIfNeeded skips creating a job while a static flag is set. run delegates to doDownload,
 * which calls downloadInstaller and then runInstaller. runInstaller either unpacks a gzip tar into
 * a work directory and runs the bundled executable, or runs the file directly. A failed download
 * reschedules the same instance, so the attempt counter carries over between runs.
 * ProcessMonitorJob watches each started process, collecting its output for a short window and
 * logging a non-zero exit.
 */
package com.privavik.pulse.tools.delivery.admin.pages.login;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.ping.InstallerMetadata;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.common.http.ecf.NativeCommunicationsLibrary;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.GZIPInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.core.helpers.TarEntry;
import org.eclipse.equinox.internal.p2.core.helpers.TarException;
import org.eclipse.equinox.internal.p2.core.helpers.TarInputStream;

public class DownloadAndRunConsoleInstallerJob extends Job {

	private final InstallerMetadata installerMetadata;
	
	/**
	 * Counts download attempts across reruns of this same instance; doDownload uses it to pick the
	 * retry delay.
	 */
	private int attempt = 1;
	
	private final IUpdateAcceptance updateAcceptance;

	private final LoginPage loginPage;

	private final IAdminDashboard dashboard;
	
	/**
	 * Progress monitor from the dashboard's progress provider. doDownload reports on this one
	 * rather than on the monitor the job framework passes to run.
	 */
	private final ITransProgressMonitor monitor;
	
	private static volatile boolean scheduled = false;

	/**
	 * Returns without acting when the flag is set, so repeated OUT_OF_DATE answers do not start
	 * parallel downloads while one is pending.
	 */
	public static void scheduleIfNeeded( InstallerMetadata installerMetadata, IUpdateAcceptance updateAcceptance, IAdminDashboard dashboard, LoginPage loginPage ) {
		if( scheduled ) {
			return;
		}
		
		scheduled = true;
		new DownloadAndRunConsoleInstallerJob( installerMetadata, updateAcceptance, dashboard, loginPage ).schedule();
	}
	
	private DownloadAndRunConsoleInstallerJob( InstallerMetadata installerMetadata, IUpdateAcceptance updateAcceptance, IAdminDashboard dashboard, LoginPage loginPage ) {
		super( "download admin console" );
		this.installerMetadata = installerMetadata;
		this.updateAcceptance = updateAcceptance;
		this.loginPage = loginPage;
		this.dashboard = dashboard;
		this.monitor = dashboard.getProgressProvider().newProgressMonitor();
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The flag is cleared after every run, whether the run succeeded, failed or rescheduled
		// itself.
		try {
			return doDownload();
		} finally {
			scheduled = false;
		}
	}

	private IStatus doDownload() {
		String progressMessage = dashboard.getConfiguration().get( LoginKeys.DOWNLOAD_PROGRESS_MESSAGE );
		
		// The download gets 95 of the 100 progress units.
		SubMonitor monitor = SubMonitor.convert( this.monitor, progressMessage, 100 );
		File installerFile = downloadInstaller( monitor.newChild( 95 ) );
		// If the download failed, schedule to try again either in a few seconds or in a minute
		if( installerFile == null ) {
			// attempt starts at 1 and is compared before incrementing. Failures with attempt 1
			// through 9 therefore retry after 2 s, and from the tenth failure on every retry waits
			// 60 s.
			if( attempt++ < 10 ) {
				schedule( 2 * 1000 );
			} else {
				schedule( 60 * 1000 );
			}
			
			return Status.OK_STATUS;
		}
		
		if( loginPage != null ) {
			loginPage.setNoLongerWorking();
		}
		
		// If it succeeded, try to run the installer
		this.monitor.done();

		try {
			// Blocks this job's thread until the user picks update. While the user keeps
			// postponing, the thread stays parked here.
			updateAcceptance.waitForAccepdedUpdate();
		} catch (InterruptedException e1) {
			// Don't do anything if this is interrupted
			return Status.OK_STATUS;
		}

		try {
			runInstaller( installerFile );
			DeliveryLog.admin().info(
					"Started new admin console installer at ["
							+ installerFile.getAbsolutePath() + "]");
		} catch (IOException ioe) {
			DeliveryLog.admin().log(
					Level.SEVERE,
					"Could not run the installer at ["
							+ installerFile.getAbsolutePath() + "]", ioe);

			// Don't shut down if something failed.  
			return Status.OK_STATUS;
		}

		// Reached only after the installer process started without an IOException.
		dashboard.shutdown();
		return Status.OK_STATUS;
	}

	private void runInstaller( final File installerFile ) throws IOException {
		// The installer type is chosen by file suffix alone. A name ending in ".tgz" is unpacked
		// and its bundled executable run; any other file is made executable and run directly.
		if( installerFile.getName().endsWith( ".tgz" ) ) {
			runMacTgzInstaller( installerFile );
		} else {
			runExecutableInstaller( installerFile );
		}
	}

	private void runMacTgzInstaller( File installerFile ) throws IOException {
		// The work directory is deleted and recreated first, so files from an earlier unpack
		// cannot mix with this one.
		File workDir = new File( DataService.getInstance().getBasePath(), "work/console-installer" );
		if( workDir.exists() ) {
			PlatformServices.getInstance().deleteAll( workDir, new NullProgressMonitor() );
		}

		workDir.mkdirs();
		
		// Two leading path pieces are stripped from each entry, so an entry
		// "a/b/Contents/Settings/x" lands at workDir/Contents/Settings/x.
		untarFile( installerFile, workDir, 2 );

		List<String> command = new ArrayList<String>();
		File settingsDirectory = new File( workDir, "Contents/Settings" );
		File installerDirectory = new File( workDir, "Contents/Installer" );
		// Only macosx yields an executable. Other systems throw IllegalArgumentException, which is
		// not an IOException, so it passes doDownload's handler and shutdown is not reached.
		File executable = getInstallerExecutable( installerDirectory );
		executable.setExecutable( true );
		command.add( executable.getAbsolutePath() );
		command.add( "-install" );
		// The installer receives its own directory after -install, and the settings and installer
		// directories as system properties after -vmargs.
		command.add( executable.getParentFile().getAbsolutePath() );
		command.add( "-vmargs" );
		command.add( "-Dpulse.settings.directory=" + settingsDirectory.getAbsolutePath() );
		command.add( "-Dpulse.installer.directory=" + installerDirectory.getAbsolutePath() );
		addAutoUpdateFlag( command );
		
		startProcess( command, executable.getParentFile() );
	}
	
	/**
	 * Reads a gzip-compressed tar. Regular files ('0') and directories ('5') are written, other
	 * entry types are passed over, and entries that getTargetName maps to null are skipped. Tar
	 * errors are rethrown as IOException with the cause attached, so callers handle one exception
	 * type.
	 */
	private void untarFile( File archive, File destDir, int skipPieces ) throws IOException {
		try {
			TarInputStream is = new TarInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(archive))));
			try {
				while (true) {
					TarEntry entry = is.getNextEntry();
					if (entry == null)
						break;

					String targetName = getTargetName(entry, skipPieces);
					if (targetName == null)
						continue;
					
					File dest = new File(destDir, targetName);
					switch (entry.getFileType()) {
					case '0': // regular file
						copyFile( is, entry, dest);
						break;
					case '5': // directory
						copyDirectory(entry, dest);
						break;
					}
				}
			} finally {
				is.close();
			}
		} catch (TarException e) {
			IOException ioe = new IOException( e.getMessage() );
			ioe.initCause(e);
			throw ioe;
		}
	}
	
	/**
	 * Removes the first skipPieces slash-separated pieces of the entry name. For skipPieces 2 and
	 * "a/b/c", the first slash is at 1 and the second at 3; step then reaches 2 and substring(4)
	 * gives "c". A name with fewer than skipPieces slashes returns null. So does a name like
	 * "a/b/", whose last slash is its final character, since nothing is left. With skipPieces zero
	 * or less, the name is kept whole.
	 */
	private String getTargetName( TarEntry entry, int skipPieces ) {
		String name = entry.getName();
		if (skipPieces > 0) {
		    int pos0 = -1, step = 0;
		    do {
		        if (step++ >= skipPieces)
		            return name.substring(pos0+1);
		        pos0 = name.indexOf('/', pos0+1);
		        if (pos0 < 0)
		            return null;
		    } while (pos0 + 1 != name.length());
		} else {
		    return name;
		}
		
		return null;
	}
	
	/**
	 * An existing file is deleted first; otherwise its parent directories are created. The data is
	 * read from the archive stream at the current entry, and then the entry's timestamp and mode
	 * are applied.
	 */
	private void copyFile( TarInputStream is, TarEntry entry, File dest ) throws IOException {
		if( dest.exists() ) {
			dest.delete();
		} else {
			dest.getParentFile().mkdirs();
		}

		OutputStream output = new BufferedOutputStream( new FileOutputStream( dest ) );
		try {
			StreamServices.copy( is, output );
		} finally {
			output.close();
		}
		
		dest.setLastModified( entry.getTime() );
		chmod( dest, entry.getMode() );
	}
	
	/**
	 * Skipped on win32. Only the permission bits are kept, written in octal, so a mode of 0100755
	 * becomes "chmod 755". The output is drained before waitFor so the child cannot block on a
	 * full pipe. A non-zero exit is only logged, while an interrupt restores the flag and becomes
	 * an IOException.
	 */
	private void chmod( File dest, long mode ) throws IOException {
		if( "win32".equals( Platform.getOS() ) ) {
			// no need on win32
			return;
		}
		
		List<String> command = new ArrayList<String>();
		command.add( "chmod" );
		command.add( Long.toString( mode & 07777, 8 ) );
		command.add( dest.getAbsolutePath() );
		ProcessBuilder builder = new ProcessBuilder( command );
		builder.directory( dest.getParentFile() );
		builder.redirectErrorStream( true );
		Process process = builder.start();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			StreamServices.copy( process.getInputStream(), os );
			if( process.waitFor() != 0 ) {
				DeliveryLog.admin().log( Level.WARNING, "Could not process failed: " + command + "\n" + new String( os.toByteArray() ) );
			}
		} catch( InterruptedException e ) {
			Thread.currentThread().interrupt();
			throw new IOException( "Interrupted while running " + command );
		}
	}
	
	private void copyDirectory( TarEntry entry, File destination ) throws IOException {
		destination.mkdirs();
		destination.setLastModified( entry.getTime() );
	}
	
	private File getInstallerExecutable(File directory) {
		// The installer directory's parent is workDir/Contents, so this resolves to
		// Contents/MacOS/standard-install.
		if( "macosx".equals( Platform.getOS() ) ) {
			return new File( directory.getParentFile(), "MacOS/standard-install" );
		} else {
			throw new IllegalArgumentException( "Support for tgz installers for " + Platform.getOS() + " has not been implemented" );
		}
	}

	private void runExecutableInstaller( File installerFile )
			throws IOException {
		// Mode 755 lets the downloaded file be run on systems that need the execute bit; chmod
		// itself returns at once on win32.
		chmod( installerFile, 0755 );
		List<String> command = new ArrayList<String>();
		command.add(installerFile.getAbsolutePath());
		addAutoUpdateFlag( command );
		
		startProcess( command, installerFile.getParentFile() );
	}
	
	private void addAutoUpdateFlag( List<String> command ) {
	}
	
	/**
	 * Starts the process without waiting for it. Output and error share one stream, which
	 * ProcessMonitorJob reads for up to 3000 ms.
	 */
	private void startProcess( List<String> command, File directory ) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(directory);
		builder.redirectErrorStream( true );
		Process process = builder.start();
		new ProcessMonitorJob( process, command, 3000 ).schedule();
	}

	/**
	 * Reuses an existing local file when its CRC32 equals the expected checksum; otherwise it
	 * deletes the file and downloads again, computing the CRC while writing. Any download
	 * exception is logged and left to the checksum test, which deletes a mismatching file and
	 * returns null so doDownload retries. Null is also returned when the URL cannot be parsed.
	 */
	private File downloadInstaller( IProgressMonitor monitor ) {
		// The expected size is the total work, so the copy can report progress in bytes.
		monitor.beginTask( "Downloading installer", (int) installerMetadata.getSize() );
		
		File local = getLocalInstallerName();
		if( local == null ) {
			return null;
		}
	
		if( local.exists() ) {
			try {
				if( installerMetadata.getCrcChecksum() == calculateChecksum( local )) {
					monitor.done();
					return local;
				} 
				
			} catch (IOException e) {
				DeliveryLog.admin().log( Level.SEVERE, "Could not calculate checksum for [" + local.getAbsolutePath() + "]", e );
			}

			local.delete();
		} else {
			local.getParentFile().mkdirs();
		}
		
		CRC32 crc = new CRC32();
		try {
			HttpURLConnection connection = (HttpURLConnection) NativeCommunicationsLibrary.openConnection(new URL(installerMetadata.getUrl()), null, null, false);
			InputStream input = new BufferedInputStream( connection.getInputStream() );
			try {
				OutputStream output = new CheckedOutputStream( new BufferedOutputStream( new FileOutputStream( local ) ), crc );
				try {
					// Copies through an 8 MiB buffer, reporting progress to the monitor.
					StreamServices.copy( input, output, new byte[8 * 1024 * 1024], monitor );
				} finally {
					output.close();
				}
			} finally {
				input.close();
				connection.disconnect();
			}
		}
		catch( Exception e ) {
			DeliveryLog.admin().log( Level.SEVERE, "Could not download [" + installerMetadata.getUrl() + "]", e );
		}
		
		
		if( installerMetadata.getCrcChecksum() != crc.getValue() ) {
			DeliveryLog.admin().severe( "Checksum of [" + local.getAbsolutePath() + "] does not match [" + installerMetadata.getCrcChecksum() + "]" );
			local.delete();
			return null;
		}
	
		DeliveryLog.admin().info( "New admin console installer downloaded to [" + local.getAbsolutePath() + "]" );
		return local;
	}

	/**
	 * The path combines the expected checksum and the last URL path segment. For checksum 12345
	 * and URL path /dl/setup.exe, the file is work/incoming/admin-console/12345/setup.exe under
	 * the data base path, so installers with different checksums never share a file.
	 */
	private File getLocalInstallerName() {
		try {
			String path = URIUtil.fromString( installerMetadata.getUrl() ).getPath();
			String installerName = path.substring( path.lastIndexOf( '/' ) + 1 );
			return new File( DataService.getInstance().getBasePath(), "work/incoming/admin-console/" + installerMetadata.getCrcChecksum() + "/" + installerName );
		} catch( URISyntaxException e ) {
			DeliveryLog.admin().log( Level.SEVERE, "Received bad admin console download URI from the server [" + installerMetadata.getUrl() + "]", e );
			return null;
		}
	}

	/**
	 * Reads the whole file through a CRC32-checking stream into a discarding sink; only the
	 * checksum is kept.
	 */
	private long calculateChecksum( File file ) throws IOException {
		CRC32 crc = new CRC32();
		InputStream input = new CheckedInputStream( new BufferedInputStream( new FileInputStream( file ), 8 * 1024 * 1024 ), crc );
		try {
			StreamServices.copy(input, StreamServices.DEV_NULL_OUTPUTSTREAM);
		} finally {
			input.close();
		}

		return crc.getValue();
	}
	
	/**
	 * Drains a started process's merged output until the process exits, the stream ends or the
	 * timeout passes, polling every 50 ms when no bytes are ready. Afterwards a non-zero exit is
	 * logged with the collected output. A process still running at the deadline is left alone and
	 * not logged.
	 */
	public class ProcessMonitorJob extends Job {

		private final Process process;

		private final long end;
		
		private final List<String> command;
		
		public ProcessMonitorJob( final Process process, List<String> command, long timoutMillis ) {
			super( "process monitor" );
			this.process = process;
			this.command = command;
			// The deadline is fixed at construction, so time spent waiting in the job queue counts
			// against the timeout.
			this.end = System.currentTimeMillis() + timoutMillis;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			
			InputStream inputStream = process.getInputStream();
			try {
				int b = -1;
				while( System.currentTimeMillis() < end ) {
					// Available bytes are read before the exit check, so buffered output is
					// collected before the loop stops for a finished process.
					if( inputStream.available() > 0 ) {
						if( (b = inputStream.read()) < 0 ) {
							break;
						}
						os.write( b );
					} else if( hasExited() ) {
						break;
					} else {
						Thread.sleep( 50 );
					}
				}
			} catch( IOException ioe ) {
				// ignore
			} catch( InterruptedException ie ) {
				Thread.currentThread().interrupt();
			}
			
			try {
				if( process.exitValue() != 0 ) {
					DeliveryLog.admin().log(Level.WARNING, "Could not process failed: " + command + "\n" + new String( os.toByteArray() ) );
				}
			} catch( IllegalThreadStateException e ) {
				// process has not yet terminated, just continue
			}
			
			return Status.OK_STATUS;
		}

		/**
		 * exitValue throws IllegalThreadStateException while the process is running, which serves
		 * here as a non-blocking test.
		 */
		private boolean hasExited() {
			try {
				process.exitValue();
				return true;
			} catch( IllegalThreadStateException e ) {
				return false;
			}
		}
	}
}
