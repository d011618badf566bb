package com.caldalia.image;

import android.content.Context;
import android.os.AsyncTask;

import com.androidquery.util.AQUtility;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.encappsulate.EncappItemTwitter;
import com.caldalia.logging.LogIt;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.storage.Cache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageCacher {

	/** 
	 * IMPORTANT - Whenever this size is changed, the previous cache of images will be wiped
	 * at the next execution of checkImageCache.
	 * 
	 */
	private static final int IMAGE_CLEANUP_VERSION = 4;
	private static final String PREF_LAST_PERFORMED_IMAGE_CACHE_VERSION = "lastPerformedImageCacheVersion";
	
	/**
	 * Set on the first call from whichever Context is passed then; every later call reuses it.
	 */
	private static File mCacheDir;


	/**
	 * Uses regular expressions to extract all images from this HTML page: img sources,
	 * links to image files and CSS url() references. URLs starting with "file" are
	 * excluded from the results, for use with the local device cache.
	 * 
	 * @param html
	 * @return arraylist of all image URLs contained in html, excluding those starting
	 *         with "file". Duplicates are removed.
	 */
	public static ArrayList<String> getImageListFromHtml(Context ctx,
			String html) {
		
		
		ArrayList<String> uncachedImages = new ArrayList<String>();
		
		{
			Pattern myPattern = Pattern
					.compile("<img[^>]*src=[\"'>]([^\"']*)[\"'][^>]*>");
			Matcher myMatcher = myPattern.matcher(html);
			while (myMatcher.find()) {
				String imgUrl = myMatcher.group(1);
				// "file" references already point at local files and are not collected.
				if (!imgUrl.startsWith("file")) {
					if (!uncachedImages.contains(imgUrl))
						uncachedImages.add(imgUrl);
				}
			}
		}

		{
			Pattern myPattern = Pattern
					.compile("<a[^>]*href=[\"'>]([^\"']*(jpeg|jpg|png|gif))[\"'][^>]*>");
			Matcher myMatcher = myPattern.matcher(html);
			while (myMatcher.find()) {
				String imgUrl = myMatcher.group(1);
				if (!imgUrl.startsWith("file")) {
					if (!uncachedImages.contains(imgUrl))
						uncachedImages.add(imgUrl);
				}
			}
		}
		
		{
			Pattern myPattern = Pattern
					.compile("url\\([\"']?([^\\)]*.(jpeg|jpg|png|gif))[\"']?\\)");
			Matcher myMatcher = myPattern.matcher(html);
			while (myMatcher.find()) {
				String imgUrl = myMatcher.group(1);
				if (!imgUrl.startsWith("file")) {
					if (!uncachedImages.contains(imgUrl))
						uncachedImages.add(imgUrl);
				}
			}
		}

		return uncachedImages;
	}

	
	
	
	/**
	 * Uses a regular expression to extract the href/src references of all link and script
	 * tags in this HTML page. URLs starting with "file" are excluded from the results,
	 * for use with the local device cache.
	 * 
	 * @param html
	 * @return arraylist of all link and script URLs contained in html, excluding those
	 *         starting with "file". Duplicates are removed.
	 */
	public static ArrayList<String> getNonImageListFromHtml(Context ctx,
			String html) {
		
		
		ArrayList<String> uncachedItems = new ArrayList<String>();
		
		{
			Pattern myPattern = Pattern
					.compile("<(link|script)[^>]*(href|src)=[\"']([^\"']*)[\"'][^>]*>");
			Matcher myMatcher = myPattern.matcher(html);
			while (myMatcher.find()) {
				String itemUrl = myMatcher.group(3);
				if (!itemUrl.startsWith("file")) {
					if (!uncachedItems.contains(itemUrl))
						uncachedItems.add(itemUrl);
				}
			}
		}
		
		
		return uncachedItems;
	}





	/**
	 * Returns bare file names, not paths; empty when the directory cannot be listed.
	 */
	public static ArrayList<String> getCacheDirContents(Context ctx) {
		ArrayList<String> cache = new ArrayList<String>();

		File cacheDir = getCacheDirectory(ctx);
		String[] cacheFiles = cacheDir.list();
		if( cacheFiles != null ) {
			for (int i = 0; i < cacheFiles.length; i++) {
				cache.add(cacheFiles[i]);
			}
			
		}
		return cache;
	}

	
	public static void asyncCheckImageCache(final Context ctx) {
		AsyncTask<Context, Void, Void> cacheCheck = new AsyncTask<Context, Void, Void>() {

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			};

			protected void onPreExecute() {
				super.onPreExecute();
			};

			
			@Override
			protected Void doInBackground(Context... params) {

				ImageCacher.checkImageCache( params[0] );

				return null;
			}

		};
		
		cacheCheck.execute(ctx);
	}

	/**
	 * Looks up the cached images variant.
	 * 
	 * @param images original image URLs
	 * @param cacheFile "file://" reference to a cached image
	 * @return the original URL whose cache file matches cacheFile, otherwise cacheFile itself
	 */
	public static String getOriginalReference(Context ctx, ArrayList<String> images, String cacheFile) {
		// Hashes every URL until one matches, so the cost grows with the list size.
		for (Iterator<String> imageScan = images.iterator(); imageScan.hasNext();) {
			String imageUrl = imageScan.next();
			File cacheImage = getCacheFilename(ctx, imageUrl);
			String fileName = "file://" + cacheImage.getAbsolutePath();
			if (fileName.equals(cacheFile)) {
				return imageUrl;
			}
		}
		return cacheFile;
	}

	/**
	 * Deletes every cached image that no refreshable section still references. If a section's
	 * database cannot be read, nothing is deleted this time.
	 */
	public static void checkImageCache( Context ctx ) {

		cleanUpOldCrap(ctx);

		ArrayList<String> allReferencedImages = new ArrayList<String>();

		for ( int i = 0 ; i < EncappConfig.getCount() ; i ++ ) {
			EncappItem item = EncappConfig.getEncappItem(i);
			if( item.isRefreshable() ) {
				DatabaseHandler dbh = new DatabaseHandler(ctx, item.getSectionId());
				try {
					dbh.getReferencedImageList( allReferencedImages );
				} catch (Exception e) {
					LogIt.logE("Couldn't clean image cache for " 
							+ item.getSectionId() 
							+ ", locked");
					return;
				} finally {
					dbh.close();
				}
			}
		}

		deleteUnreferencedImages(ctx, allReferencedImages);

	}

	public static void deleteUnreferencedImages(Context ctx,
			ArrayList<String> allReferencedImages) {
		ArrayList<String> cacheContents = getCacheDirContents(ctx);

		for (Iterator<String> imageScan = allReferencedImages.iterator(); imageScan
				.hasNext();) {
			String url = imageScan.next();
			File cacheFile = getCacheFilename(ctx, url);
			if (cacheFile.exists()) {
				// Names still referenced are taken out of the list; every remaining file in the
				// directory is deleted, including files not named by getCacheFilename.
				cacheContents.remove(cacheFile.getName());
			}
		}

		for (Iterator<String> contentScan = cacheContents.iterator(); contentScan
				.hasNext();) {
			String fileName = contentScan.next();
			File deleteMe = new File(getCacheDirectory(ctx), fileName);
			deleteMe.delete();
		}
	}

	

	
	private static void cleanUpOldCrap(Context ctx) {
		// The preference is written before anything is deleted, so a cleanup that stops partway is
		// not run again for the same version.
		if( AppPreferences.getInt( ctx, PREF_LAST_PERFORMED_IMAGE_CACHE_VERSION ) != IMAGE_CLEANUP_VERSION ) {
			LogIt.logI( "Cache Cleanup Version " + IMAGE_CLEANUP_VERSION+"" );
			AppPreferences.setInt( ctx, PREF_LAST_PERFORMED_IMAGE_CACHE_VERSION, IMAGE_CLEANUP_VERSION );
			
			File internalCacheRoot = ctx.getCacheDir();
			File internalCache = new File( internalCacheRoot, "aquery" );
			File internalCachePersistent = new File( internalCache, "persistent" );
			File externalCache = Cache.getCacheLocation(ctx);
			File externalCachePersistent = new File( externalCache, "persistent" );
			
			// trashImageCache deletes direct children only and skips "persistent", which is why
			// each persistent folder is trashed in its own call.
			ImageCacher.trashImageCache(ctx, internalCache );
			ImageCacher.trashImageCache(ctx, internalCachePersistent );
			ImageCacher.trashImageCache(ctx, externalCache );
			ImageCacher.trashImageCache(ctx, externalCachePersistent );

			
			LogIt.logI( "Cache Cleanup Finished" );
		
		}
	
	}

	
	/**
	 * @param data
	 * @return byte[] digest
	 */
	private static byte[] getMD5(byte[] data) {
		// Stays null if MD5 is unavailable, and getCacheFilename then fails on new
		// BigInteger(null).
		byte[] hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(data);
			hash = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			AQUtility.report(e);
		}

		return hash;
	}

	public static File getCacheDirectory(Context context) {

		if (mCacheDir == null) {
			mCacheDir = Cache.getCacheDir(context, "images");
			if (!mCacheDir.exists())
				mCacheDir.mkdirs();
		}

		return mCacheDir;
	}
/**
 * 
 * @param context
 * @param url
 * @return File path to cached filename, NOT TESTED TO SEE WHETHER IT EXISTS
 */
	public static File getCacheFilename(Context context, String url) {
		// The platform default charset is used. Hashing other bytes would rename every cache file
		// and orphan the existing ones.
		byte[] data = getMD5(url.getBytes());

		// abs() maps a hash and its negation to the same name. The magnitude is at most 2^127, so
		// names have at most 25 base-36 characters.
		String result = new BigInteger(data).abs().toString(36);

		return new File(getCacheDirectory(context), result);
	}




	
	public static void trashImageCache(Context ctx, File path ) {

		LogIt.logI("Trashing image cache " + path.getAbsolutePath());
		
		String[] files = path.list();
		if( files != null ) {
			for (int i = 0; i < files.length; i++) {
				String name = files[i];
				if (!name.equals("persistent")) {
					File f = new File(path,name);
					f.delete();
					LogIt.logI("Deleted cache file "
							+ path.getAbsolutePath() + "/" + name);
				}
				
			}
		}
	}	
	
	
	
	public static void cachePrimaryAndSecondaryImages( Context ctx, EncappItem item, Object networkResult, ImageCacheCallback callback ) {
		
		ArrayList<String> pImages;
		ArrayList<String> sImages;
		
		// Item types: 1 = RSS, 4 = Twitter
		switch( item.getType() ) {
			case EncappItem.ITEM_TYPE_FEED:
				pImages = ((EncappItemRSS)(item)).getPrimaryImageList( networkResult );
				sImages = ((EncappItemRSS)(item)).getOtherImageList( networkResult );
				break;
				
			case EncappItem.ITEM_TYPE_TWITTER:
				pImages = ((EncappItemTwitter)(item)).getPrimaryImageList( networkResult );
				sImages = ((EncappItemTwitter)(item)).getOtherImageList( networkResult );
				break;

			default:
				pImages = item.getPrimaryImageList( networkResult );
				sImages = item.getOtherImageList( networkResult );
				break;
		}

		int totalImages = ( pImages == null ? 0 : pImages.size() ) + ( sImages == null ? 0 : sImages.size() );
		
		// With no primary list, job 4 reports 20.
		int progress = 20;
		
		if( pImages != null ) {
			progress = cacheAndWaitFor( ctx, item.getSectionId(), 
					pImages,
					0, totalImages, callback );

		}
		if( callback != null ) callback.respond( item.getSectionId(), 
				4, 0, progress  );
		
		
		if( sImages != null ) {
			cacheAndWaitFor( ctx, item.getSectionId(), 
					sImages,
					pImages == null ? 0 : pImages.size(), totalImages, callback );
		}

		
	}

	
	private static int cacheAndWaitFor( Context ctx, String sectionId, ArrayList<String> images, int imagesAlreadyLoaded, int imagesToLoad, ImageCacheCallback callback ) {
		// Each call makes its own pool of 4 threads and shuts it down after all queued tasks are
		// taken.
		ExecutorService threadPool = Executors.newFixedThreadPool(4);
		
		CompletionService<Void> pool = new ExecutorCompletionService<Void>(threadPool);  
		
		int queued = 0;
		
		for (Iterator<String> iterator = images.iterator(); iterator.hasNext();) {
			String url = iterator.next();
			File cacheFile = ImageCacher.getCacheFilename(ctx, url);
			// Images already cached are not queued, yet they still count in imagesToLoad. With 5
			// uncached primaries and 5 uncached secondaries, the reports are 28 ... 60, then
			// 68 ... 100.
			if (!cacheFile.exists()) {
				pool.submit( new ImageCacheTask(ctx, url ) );
				queued++;
			}
		}
		
		// with nothing queued, these images are done (100 when there are no images at all)
		int progress = imagesToLoad == 0 ? 100
				: (int) ( 80 * ((double)imagesAlreadyLoaded + images.size()) / imagesToLoad ) + 20;
		
		for( int i = 0; i<queued; i++ ) {
			try {
				// Blocks until any one task finishes; a failed or interrupted wait is printed and
				// still counted as done.
				pool.take().get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			
			// progress = 80%( (images loaded/images to load) ) + 20% for the progress bar
			double pcntOfImagesLoaded = ((double)imagesAlreadyLoaded + i + 1) / (double)imagesToLoad;
			
			progress = ( int ) ( 80 * pcntOfImagesLoaded ) + 20;
			if( callback != null ) {
				callback.respond( sectionId, 5, progress );
			}
		}
		threadPool.shutdown();
		return progress;
	}


	/**
	 * This checks the cache directory for any images corresponding to any of the image URLs in the 
	 * html. If so, the relative images in the html are replaced by references to the files in the 
	 * local file cache.
	 * @param html
	 * @return html with cached images referenced as local files
	 */
	public static String substituteImagesForCache(Context ctx, String html) {
		ArrayList<String> images = ImageCacher.getImageListFromHtml( ctx, html );
		
		for (Iterator<String> iterator = images.iterator(); iterator.hasNext();) {
			String imageUrl = iterator.next();
			File cacheImage = ImageCacher.getCacheFilename(ctx, imageUrl);
			if( cacheImage.exists() ) {
				String fileName = "file:" + cacheImage.getAbsolutePath();
				html = replaceReference( html, imageUrl, fileName );
			}
		}
		return html;
	}

	/**
	 * Swaps only whole quoted or url() references to url, not the URL text inside longer URLs.
	 */
	public static String replaceReference(String html, String url, String replacement) {
		return html.replaceAll( "(?<=[\"'(>])" + Pattern.quote(url) + "(?=[\"')])", Matcher.quoteReplacement(replacement) );
	}
	
}
