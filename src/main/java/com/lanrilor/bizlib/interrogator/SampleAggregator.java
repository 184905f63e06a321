/*
 * Moves newly recorded sample files into a numbered on-disk cache and uploads that cache to the
 * interrogator server. aggregate concatenates the given files into one body, deletes them, and
 * handles any legacy cache file. It then lists the sampleCache.N files in numeric order and
 * appends the body as the next-numbered file, keeping the cache within 3 MiB. Last, unless paused,
 * it uploads the files oldest first. One static lock serializes aggregate across all instances,
 * and the paused flag is shared by all of them.
 */
package com.lanrilor.bizlib.interrogator;

import android.content.Context;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.executor.priority.PriorityRunnableTask;
import com.lanrilor.util.FileStorage;
import com.lanrilor.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SampleAggregator extends PriorityRunnableTask
{

	private final DeviceConfig settings;

	/**
	 * Static, so setting it affects every instance. It is checked only after the new body has been
	 * cached, and again before each upload.
	 */
	private static boolean paused = false;

	private final File[] files;
	private final Context context;

	/**
	 * Static, so only one aggregate runs at a time across all instances.
	 */
	private static final Lock lock = new ReentrantLock();
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes, the cap on the sampleCache files plus the new body.
	 */
	private final long maxCacheBytes = 3 * 1024 * 1024;

	public SampleAggregator(final Context context, final DeviceConfig settings, final File[] cachedFiles)
	{
		super(PriorityRunnableTask.EnumPriorityRunnable.BACKGROUND_WORKER);
		this.files = cachedFiles;
		this.context = context;
		this.settings = settings;
	}

	public void aggregate()
	{
		Logger.enter("Aggregator.aggregate");

		try {
			lock.lock();

			// Input files are deleted as they are read, so the body is their only copy until
			// appendSample writes it.
			final byte[] body = readCachedSamples().toByteArray();
			final File cachePath = new File(context.getFilesDir().getPath());

			// Get a list of the new style sample cache files
			final SampleCacheFilter filter = new SampleCacheFilter();

			// Delete or rename the legacy cache file if it exists
			removeLegacyCache(cachePath, body.length);

			File[] cachedFiles = cachePath.listFiles(filter);

			// Sorts numerically on the text after the 12-character "sampleCache." prefix, so
			// sampleCache.9 comes before sampleCache.10. A name that fails to parse compares
			// equal. appendSample relies on the last entry having the highest suffix.
			Arrays.sort(cachedFiles, new Comparator<File>() {
				@Override
				public int compare(final File f1, final File f2)
				{
					int comparison = 0;
					try
					{
						final int suffix1 = Integer.parseInt(f1.getName().substring(12));
						final int suffix2 = Integer.parseInt(f2.getName().substring(12));

						if (suffix1 > suffix2)
						{
							return 1;
						}
						else if (suffix1 < suffix2)
						{
							return -1;
						}
					}
					catch (final Exception e)
					{
						Logger.error("Invalid saple cache filename.", e);
					}

					return comparison;
				}
			});


			cachedFiles = appendSample(cachedFiles, body);
			// When paused, the body has already been cached, so it uploads on a later run.
			if (paused) {
				Logger.info("Aggregator is currently paused. Sample not sent.");
				return;
			}

			uploadSamples(cachedFiles);
		} catch (Exception e) {
			Logger.error("Failure getting aggregator lock", e);
		} finally {
			lock.unlock();
		}


		Logger.exit("Aggregator.aggregate");
	}

	/**
	 * Files missing from app storage are skipped. A file whose read fails is logged, contributes
	 * nothing, and stays on disk because the delete is not reached.
	 */
	private ByteArrayOutputStream readCachedSamples()
	{
		Logger.info("Aggregator: Aggregate files in progress...");

		// binary data cached in files
		final ByteArrayOutputStream bBytes = new ByteArrayOutputStream(4400);

		// Iterate all files and stream it into bBytes
		for (final File file : files)
		{
			try
			{
				// avoid the case file is not created
				if (!context.getFileStreamPath(file.getName()).exists())
				{
					Logger.debug("Aggregator aggregate: File not found: " + file.getName());
					continue;
				}

				final byte[] rawData = FileStorage.readFile(context, file);

				// Write data to bBytes
				Logger.debug("Aggregator aggregate: file=" + file.getName() + "; length=" + rawData.length);
				bBytes.write(rawData);
				FileStorage.deleteFile(context, file);
			}
			catch (final FileNotFoundException e)
			{
				Logger.error("Tried to Aggregate a file that does not exist.", e);
			}
			catch (final IOException e)
			{
				Logger.error("Error in reading or writing binary file.", e);
			}
		}

		return bBytes;
	}

	/**
	 * Deletes cachedAgg.dat if it plus the new body would exceed maxCacheBytes. Otherwise it
	 * renames the file to sampleCache.1 and deletes it if the rename fails.
	 */
	void removeLegacyCache(final File cachePath, final int newContentSize)
	{
		final File legacyCacheFile = new File(cachePath, "cachedAgg.dat");
		if (legacyCacheFile.exists())
		{
			if (legacyCacheFile.length() + newContentSize > maxCacheBytes)
			{
				Logger.info("Sample cache overflow, deleting legacy cache file of size " + legacyCacheFile.length());
				legacyCacheFile.delete();
			}
			else if (!legacyCacheFile.renameTo(new File("sampleCache.1")))
			{
				legacyCacheFile.delete();
			}
		}
	}

	/**
	 * Returns the surviving files plus the new one, oldest first. The new suffix is one past the
	 * last entry's, or 1 for an empty cache.
	 */
	File[] appendSample(final File[] cachedFiles, final byte[] newContent)
	{
		final ArrayList<File> newCachedFiles = new ArrayList<File>(Arrays.asList(cachedFiles));

		// Check cache size and delete oldest file if cache is full
		long currentSize = 0;
		for (final File file : cachedFiles)
		{
			currentSize += file.length();
		}

		int lastSuffixNo = cachedFiles.length == 0 ? 0 : Integer.parseInt(cachedFiles[cachedFiles.length - 1].getName().substring(12));
		lastSuffixNo++;

		// Example: files of 2 MiB and 1 MiB plus a 0.5 MiB body total 3.5 MiB. Deleting the oldest
		// leaves 1.5 MiB, which fits, so the loop stops. If deleting every file still does not
		// make room, the body is written anyway.
		if (newContent.length + currentSize > maxCacheBytes)
		{
			Logger.info("Sample cache overflow, deleting oldest sample cache files. Current size = " + currentSize);
			for (int i = 0; i < cachedFiles.length; i++)
			{
				// Delete sample cache file from internal storage and from the list
				currentSize -= cachedFiles[i].length();
				FileStorage.deleteFile(context, cachedFiles[i]);
				newCachedFiles.remove(cachedFiles[i]);
				if (newContent.length + currentSize <= maxCacheBytes)
				{
					break;
				}
			}
		}

		// The suffix is computed before eviction, so numbering keeps rising even as old files are
		// removed.
		final File newCacheFile = new File("sampleCache." + lastSuffixNo);

		try
		{
			FileStorage.writeFile(context, newCacheFile, newContent);
			newCachedFiles.add(newCacheFile);
			// A failed write leaves the new file out of the returned list.
			currentSize += newContent.length;
		}
		catch (final FileNotFoundException e)
		{
			Logger.error("Aggregator cache to be saved not found.", e);
		}
		catch (final IOException e)
		{
			Logger.error("Error in creating/writing binary file.", e);
		}

		Logger.debug("Aggregator aggregate: " + currentSize + " bytes in " + newCachedFiles.size() + " file(s)");
		return newCachedFiles.toArray(new File[newCachedFiles.size()]);

	}

	/**
	 * Each file is deleted only after send returns 200 or sendOverSocket reports success.
	 */
	void uploadSamples(final File[] cachedFiles)
	{
		// Send if possible
		for (final File file : cachedFiles)
		{
			if (paused) {
				Logger.info("Aggregator is currently paused. Sample upload paused.");
				return;
			}

			// Zero-length files are skipped and left on disk.
			if (file.exists() && file.length() == 0)
			{
				Logger.debug("Aggregator", " cachedFile:" + file.getName() + " size is 0");
				continue;
			}

			Logger.info("Aggregator: Uploading samples...");
			// The read uses getFileStreamPath on the name, while the size check above uses the
			// File as passed.
			final File iFile = context.getFileStreamPath(file.getName());

			final InterrogatorClient client = new InterrogatorClient();
			final ByteArrayOutputStream bBytes = new ByteArrayOutputStream();
			try
			{
				if (iFile.exists())
				{
					bBytes.write(FileStorage.readFile(context, iFile));
					int status = client.send(context, settings, bBytes.toByteArray());
					// Fall back to the socket connection if the secure message failed
					if (200 != status) {
						boolean success = client.sendOverSocket(context, settings.getConnectionInfo(), bBytes.toByteArray());
						// Returning here stops the pass, so this file and the later ones wait for
						// the next run in the same order.
						if (!success) {
							// We were not successful. Retry next time
							return;
						}
					}

					// We are successful. Delete the cached file
					FileStorage.deleteFile(context, iFile);
				}
			}
			catch (final FileNotFoundException e)
			{
				Logger.error("Aggregator cache file not found.", e);
			}
			catch (final IOException e)
			{
				Logger.error("Error in reading or writing binary file.", e);
			}
		}

	}

	@Override
	public void run()
	{
		aggregate();
	}

	/**
	 * Inner filename filter Class File Name must start with sampleCache. prefix
	 * followed by consecutive increasing index integer, e.g. sampleCache.1,
	 * sampleCache.2, sampleCache.12, sampleCache.99, sampleCache.991,
	 * sampleCache.992, sampleCache.1238, sampleCache.1239, ...
	 */
	private static class SampleCacheFilter implements FilenameFilter
	{
		/**
		 * Determines whether a file should be included or not based on the file
		 * name
		 * 
		 * @param dir
		 *            The directory to check
		 * @param name
		 *            The file name to check
		 */
		@Override
		public boolean accept(final File dir, final String name)
		{
			// Accepts only "sampleCache." followed by a positive integer: sampleCache.7 passes,
			// sampleCache.0 does not, and sampleCache.tmp logs an error and is rejected.
			boolean fileMatches = false;
			try
			{
				if (name.startsWith("sampleCache."))
				{
					final int suffix = Integer.parseInt(name.substring(12));
					if (suffix > 0)
					{
						fileMatches = true;
					}
				}
			}
			catch (final Exception e)
			{
				Logger.error("Invalid sample cache filename.", e);
			}

			return fileMatches;
		}
	}
}
