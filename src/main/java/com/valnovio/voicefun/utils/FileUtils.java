/*
 * Builds and creates the on-device folder layout the app keeps its media in, and writes files into
 * it. Almost every path hangs off a VFun folder in the app's private files dir, reached through
 * getInternalAppRootDir; getAppRootDir and getNewRecordingName use a VFun folder on external
 * storage instead. Directory getters create missing folders as a side effect, so a returned path
 * can be opened for writing at once. Content arrives three ways: copied from bundled assets,
 * decoded from base64 strings, or fetched over HTTP by DownloadTask, which skips files that
 * already exist.
 */
package com.valnovio.voicefun.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
	/**
	 * Captured once when the class is first loaded; getInternalAppRootDir and every path built on
	 * it go through this context.
	 */
	static Context appContext = VoiceFunApplication.getContext();

	public static String getAppRootDir() {
		// Shared external storage, unlike the private root below; the mkdirs result is ignored, so
		// the returned path may name a folder that could not be made.
		File extSdCard = Environment.getExternalStorageDirectory();
		File appRootDir = new File(extSdCard, "VFun");
		if (!appRootDir.exists()) {
			appRootDir.mkdirs();
		}
		return appRootDir.getAbsolutePath();
	}

	public static String getInternalAppRootDir() {
		File filesDir = appContext.getFilesDir();
		File appRootDir = new File(filesDir, "VFun");
		if (!appRootDir.exists()) {
			appRootDir.mkdirs();
		}
		return appRootDir.getAbsolutePath();
	}

	public static String getCallRecordedAudioDirectory() {// file storage for
															// recorded audios
															// at time of call
		File appRootDir = new File(getInternalAppRootDir(), "callRecordAudio");

		if (!appRootDir.exists()) {
			appRootDir.mkdirs();
		}

		return appRootDir.getAbsolutePath();
	}

	/**
	 * Gives a path under external VFun/recordings named REC_ plus a timestamp to the second, so
	 * two calls in the same second yield the same path. Only the folder is created, not the file.
	 */
	public static String getNewRecordingName() {
		File internalRecDir = new File(getAppRootDir(), "recordings");

		if (!internalRecDir.exists()) {
			internalRecDir.mkdirs();
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String ts = sdf.format(new Date());
		File newRecFile = new File(internalRecDir, "REC_" + ts + ".mp3");

		return newRecFile.getAbsolutePath();
	}

	/**
	 * Temp getters return fixed names, so every caller shares one file and each new write replaces
	 * the previous content.
	 */
	public static String getTempRawFile() {
		return new File(getInternalAppRootDir(), "record_temp.raw")
				.getAbsolutePath();
	}

	public static String getTempMixedFile() {
		return new File(getInternalAppRootDir(),
				"recording_audio_effects.wav").getAbsolutePath();
	}

	/**
	 * The timestamp comes first so names sort by time; a mixed and an original path made in the
	 * same second share the same prefix and differ only in suffix.
	 */
	public static String getNewMixVoiceRecordingFilePath() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String ts = sdf.format(new Date());
		String recfile = getVoiceRecordingsDirectory();
		Log.i("recpath", "recpathFileUti: " + recfile);
		File rec_path = new File(recfile, ts + "_" + "mix_voice_rec_audio"
				+ ".wav");

		return rec_path.getAbsolutePath();
	}

	public static String getOriginalVoiceRecordingFilePath() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String ts = sdf.format(new Date());
		String recfile = getVoiceRecordingsDirectory();
		Log.i("recpath", "recpathFileUti: " + recfile);
		File rec_path = new File(recfile, ts + "_" + "original_voice_rec_audio"
				+ ".wav");

		return rec_path.getAbsolutePath();
	}

	/**
	 * Copies through a 1 KB buffer, overwriting output_file. IOExceptions are printed and not
	 * rethrown, so this returns normally either way.
	 */
	public static void copyFile(String input_file, String output_file) {
		InputStream in = null;
		OutputStream out = null;
		File infile = new File(input_file);
		File outfile = new File(output_file);
		Log.i("recpath", "recpathFileUti: " + input_file);
		Log.i("recpath", "recpathFileUti: " + output_file);
		try {
			in = new FileInputStream(infile);
			out = new FileOutputStream(outfile);
			byte[] buffer = new byte[1024];
			int read;
			// Stopping on a count of 0 as well as -1 ends the loop at end of stream, since a
			// blocking file read into a non-empty buffer does not return 0.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Ensure that the InputStreams are closed even if there's an
			// exception.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/*
	 * ------------------------------------------------------------ Recorded
	 * Media Temp Files
	 */

	public static String getTempRecordingFile() {
		return new File(getInternalAppRootDir(), "temp_recording.wav")
				.getAbsolutePath();

	}

	public static String getOutputTempAudioPath() {
		String dir = getInternalAppRootDir();
		return new File(dir, "recording_audio_effects_temp.wav")
				.getAbsolutePath();

	}

	public static String getTempVideoFile() {
		return new File(getInternalAppRootDir(), "record_temp.mp4")
				.getAbsolutePath();
	}

	public static String getTempImageFile() {
		return new File(getInternalAppRootDir(), "record_temp.jpg")
				.getAbsolutePath();
	}

	/*
	 * Icons
	 */
	public static String getIconsDirectory() {
		File iconsDir = new File(getInternalAppRootDir(), "icons");

		if (!iconsDir.exists()) {
			iconsDir.mkdirs();
		}

		return iconsDir.getAbsolutePath();
	}

	/**
	 * Starts two separate background downloads: baseURL+SELECTED goes to <iconName>_selected.png
	 * and baseURL+NORMAL to <iconName>.png. Neither shows a dialog or has a callback, and each
	 * skips its file if it already exists, so repeated calls fetch only what is missing. Both may
	 * still be running when this returns.
	 */
	public static void downloadIconPair(Context context, String baseURL,
			String iconName) {
		File iconsDir = new File(getIconsDirectory());
		File iconFile = new File(iconsDir, iconName + "_selected.png");
		new FileUtils.DownloadTask(context, false, baseURL + "SELECTED",
				iconFile).execute();

		iconFile = new File(iconsDir, iconName + ".png");
		new FileUtils.DownloadTask(context, false, baseURL + "NORMAL", iconFile)
				.execute();
	}

	/*
	 * Library
	 */

	/* Library Items Thumbnails */
	public static String getLibraryThumbnailsDirectory() {
		File thumbnailsDir = new File(getInternalAppRootDir(),
				"thumbnail_library");

		if (!thumbnailsDir.exists()) {
			thumbnailsDir.mkdirs();
		}

		return thumbnailsDir.getAbsolutePath();
	}

	/* Download Library Images */
	public static String getLibraryImagesDownloadDirectory() {
		File libraryImagesDir = new File(getInternalAppRootDir(),
				"image_download_library");

		if (!libraryImagesDir.exists()) {
			libraryImagesDir.mkdirs();
		}

		return libraryImagesDir.getAbsolutePath();
	}

	/* Installed Library Images */
	public static String getLibraryImagesDirectory() {
		File libraryImagesDir = new File(getInternalAppRootDir(),
				"image_library");

		if (!libraryImagesDir.exists()) {
			libraryImagesDir.mkdirs();
		}

		return libraryImagesDir.getAbsolutePath();
	}

	/**
	 * Files already present in the target are skipped, so running this again only fills gaps and
	 * never refreshes a changed asset. Library images go into image_library first; then, for each
	 * asset folder under categories, its images and songs subfolders are mirrored into the
	 * categories directory under the same folder name.
	 */
	public static void copyAssetsToStorage(Context context) {
		File targetDir;
		AssetManager assetManager = context.getAssets();
		String[] files = null;

		// Library Images
		try {
			files = assetManager.list("image_library");

			for (String filename : files) {
				// Per-file try: one image that fails is logged and the loop moves on to the next.
				try {
					String parentDir = FileUtils.getLibraryImagesDirectory();
					File outFile = new File(parentDir, filename);

					if (!outFile.exists()) {
						InputStream in = assetManager.open("image_library/"
								+ filename);

						OutputStream out = new FileOutputStream(outFile);

						FileUtils.copyStream(in, out);

						in.close();
						out.flush();
						out.close();
					}
				} catch (IOException e) {
					Log.e("tag", "Failed to copy asset file: " + filename, e);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}// -----------------------------Image copied

		// Installing Categories' images and songs
		String contentDir;
		// Unlike the loop above, one try wraps the whole category pass, so the first IOException
		// stops all remaining categories and files.
		try {
			files = assetManager.list("categories");
			contentDir = FileUtils.getCategoriesDirectory();
			for (String category_id : files) {
				// copying images of category
				String[] images = assetManager.list("categories/" + category_id
						+ "/images");
				// Built straight from contentDir rather than through getImagesDirectory, which
				// takes an int; category_id here is the asset folder name as a string.
				targetDir = new File(contentDir, category_id + "/images/");
				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}// installing images inside each category dir
				for (String fileName : images) {
					Log.i(VoiceFunApplication.logTag, "Copying " + fileName);
					if (!new File(targetDir, fileName).exists()) {
						OutputStream out = new FileOutputStream(new File(
								targetDir, fileName));
						InputStream in = assetManager.open("categories/"
								+ category_id + "/images/" + fileName);

						FileUtils.copyStream(in, out);

						in.close();
						out.flush();
						out.close();
					}
				}// ------------------------Images copied

				// copying songs of category-----------------
				String[] songs = assetManager.list("categories/" + category_id
						+ "/songs");
				targetDir = new File(contentDir, category_id + "/songs/");
				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}// installing songs inside each category dir
				for (String fileName : songs) {
					if (!new File(targetDir, fileName).exists()) {
						OutputStream out = new FileOutputStream(new File(
								targetDir, fileName));
						InputStream in = assetManager.open("categories/"
								+ category_id + "/songs/" + fileName);

						FileUtils.copyStream(in, out);

						in.close();
						out.flush();
						out.close();
					}
				}// ------------------------songs copied

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Categories
	 */
	public static String getCategoriesDirectory() {
		File categoriesDir = new File(getInternalAppRootDir(), "categories");

		if (!categoriesDir.exists()) {
			categoriesDir.mkdirs();
		}

		return categoriesDir.getAbsolutePath();
	}

	/* Category Images */
	public static String getCategoryIconPath(int categoryId) {
		// Creates the per-category folder, e.g. categoryId 7 gives .../VFun/categories/7/icon.jpg;
		// only the folder is made, not the file.
		File mDir = new File(getCategoriesDirectory(), String.valueOf(categoryId));

		if (!mDir.exists()) {
			mDir.mkdirs();
		}

		return new File(mDir, "icon.jpg").getAbsolutePath();
	}

	/**
	 * Image 3 in category 7 maps to .../categories/7/thumbnails/3.jpg; getImagePath and
	 * getSongPath follow the same pattern with images/3.jpg and songs/3.wav.
	 */
	public static String getThumbnailPath(int imageNumber, int categoryId) {
		File mDir = new File(getThumbnailsDirectory(categoryId));

		return new File(mDir, imageNumber + ".jpg").getAbsolutePath();
	}

	public static String getImagePath(int imageNumber, int categoryId) {
		File mDir = new File(getImagesDirectory(categoryId));

		return new File(mDir, imageNumber + ".jpg").getAbsolutePath();
	}

	public static String getSongPath(int songNumber, int categoryId) {
		File mDir = new File(getSongsDirectory(categoryId));

		return new File(mDir, songNumber + ".wav").getAbsolutePath();
	}

	/* Category Folder */
	private static String getThumbnailsDirectory(int categoryId) {
		File mDir = new File(getCategoriesDirectory(),
				String.valueOf(categoryId));

		mDir = new File(mDir, "thumbnails");

		if (!mDir.exists()) {
			mDir.mkdirs();
		}

		return mDir.getAbsolutePath();
	}

	private static String getImagesDirectory(int categoryId) {
		File mDir = new File(getCategoriesDirectory(),
				String.valueOf(categoryId));

		mDir = new File(mDir, "images");

		if (!mDir.exists()) {
			mDir.mkdirs();
		}

		return mDir.getAbsolutePath();
	}

	private static String getSongsDirectory(int categoryId) {
		File mDir = new File(getCategoriesDirectory(),
				String.valueOf(categoryId));

		mDir = new File(mDir, "songs");

		if (!mDir.exists()) {
			mDir.mkdirs();
		}

		return mDir.getAbsolutePath();
	}

	/**
	 * Returns false when the icon file cannot be opened or written.
	 */
	public static boolean saveCategoryIcon(int categoryId, String baseData) {
		String iconPath = getCategoryIconPath(categoryId);
		return writeBase64File(iconPath, baseData);
	}

	public static boolean saveThumbnail(int imageNumber, int categoryId,
			String baseData) {
		String thumbnailPath = getThumbnailPath(imageNumber, categoryId);
		return writeBase64File(thumbnailPath, baseData);
	}

	/**
	 * Decodes the whole string in memory, then overwrites outFile; success turns true only after
	 * write, flush and close have all completed.
	 */
	public static boolean writeBase64File(String outFile, String baseData) {
		FileOutputStream f;
		boolean success = false;

		try {
			f = new FileOutputStream(outFile);
			f.write(Base64.decode(baseData, Base64.DEFAULT));
			f.flush();
			f.close();
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Leaves both streams open for the caller to close, and loops until -1, so a short read never
	 * ends the copy early.
	 */
	public static void copyStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;

		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static String getUserPickedImagesDirectory() {
		File userImagesDir = new File(getInternalAppRootDir(),
				"user_image_library");

		if (!userImagesDir.exists()) {
			userImagesDir.mkdirs();
		}

		return userImagesDir.getAbsolutePath();
	}

	/**
	 * Returns only a file name, IMG_ plus a timestamp to the second and .jpg; new File here
	 * touches no disk and the result has no directory part.
	 */
	public static String getNewUserImageName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String ts = sdf.format(new Date());
		File newImageFile = new File("IMG_" + ts + ".jpg");

		return newImageFile.getName();
	}

	/**
	 * Same path that saveUserProfilePic writes to, joined as a string.
	 */
	public static String getUserProfilePicPath() {
		return getInternalAppRootDir() + "/UserProfile.jpg";
	}

	/**
	 * Writes the bytes as given with no decoding, replacing any earlier picture; returns true once
	 * write returns.
	 */
	public static boolean saveUserProfilePic(byte[] array) {
		File profilePicFile = new File(getInternalAppRootDir(), "UserProfile.jpg");
		FileOutputStream f;
		boolean success = false;

		try {
			f = new FileOutputStream(profilePicFile);
			f.write(array);
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return success;
	}

	public static boolean saveContestBanner(int contestId, String baseData) {
		String bannerPath = getContestBannerPath(contestId);
		return writeBase64File(bannerPath, baseData);
	}

	public static String getContestBannerPath(int contestId) {
		File mDir = new File(getContestDirectory(), String.valueOf(contestId));

		if (!mDir.exists()) {
			mDir.mkdirs();
		}

		return new File(mDir, "contestBanner.png").getAbsolutePath();
	}
	
	private static String getContestDirectory() {
		File mDir = new File(getInternalAppRootDir(), "contest");

		if (!mDir.exists()) {
			mDir.mkdirs();
		}

		return mDir.getAbsolutePath();

	}
	
	private static String getVoiceRecordingsDirectory() {
		File mDir = new File(getInternalAppRootDir(), "voice_recordings");

		if (!mDir.exists()) {
			mDir.mkdirs();
		}

		return mDir.getAbsolutePath();

	}

	/**
	 * imageUrl is used as the stored file name and getContestantImagePath appends .jpg, so a value
	 * containing a slash points into a subfolder that is not created, and the write then returns
	 * false.
	 */
	public static boolean saveContestantImage(String imageUrl, String baseData) {
		String profilePicPath = getContestantImagePath(imageUrl);
		return writeBase64File(profilePicPath, baseData);
	}

	public static String getContestantImagePath(String storedName) {
		File mDir = new File(getContestDirectory(), "contestant_images");

		if (!mDir.exists()) {
			mDir.mkdirs();
		}
		return new File(mDir, storedName + ".jpg").getAbsolutePath();
	
	}

	public static String bannerDirName = "banner";

	private static String getBannerDirectory() {
		File mDir = new File(getInternalAppRootDir(), bannerDirName);

		if (!mDir.exists()) {
			mDir.mkdirs();
		}
		return mDir.getAbsolutePath();

	}

	public static boolean saveBannerImage(String storedName, String baseData) {
		String bannerImgPath = getBannerImagePath(storedName);
		return writeBase64File(bannerImgPath, baseData);
	}

	/**
	 * Unlike contestant images, no extension is added; storedName is taken as the full file name.
	 */
	public static String getBannerImagePath(String storedName) {
		File mDir = new File(getBannerDirectory(), "banner_images");
		if (!mDir.exists()) {
			mDir.mkdirs();
		}
		return new File(mDir, storedName).getAbsolutePath();

	}

	/**
	 * Reads the whole file into memory in 1 KB steps; returns null if the file cannot be opened or
	 * read.
	 */
	public static byte[] readFileBytes(String path) {

		FileInputStream fis;
		try {
			fis = new FileInputStream(path);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[1024];

			while ((nRead = fis.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			byte[] fileBytes = buffer.toByteArray();
			try {
				System.out.println("Data written");
				return fileBytes;
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Decodes a bundled drawable and writes it as a JPEG at quality 100 to the same path
	 * getContestRecSharingImagePath returns, replacing the file on every call.
	 */
	public static void saveContestShareThumbnail(Activity activity) {
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.share_rec_thumbnail_for_contest);
		File outputFile = new File(getInternalAppRootDir(),
				"share_rec_thumbnail_for_contest.jpg");

		try {
			OutputStream outStream = new FileOutputStream(outputFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			try {
				outStream.flush();
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	public static String getContestRecSharingImagePath() {
		return getInternalAppRootDir() + "/share_rec_thumbnail_for_contest.jpg";

	}

	/*
	 * Download from External Server
	 */
	public static class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Rewritten in doInBackground with spaces turned into %20, so after execution it holds the
		 * escaped form.
		 */
		String url;
		Context context;
		File outputFile;
		boolean showProgress;
		private ProgressDialog progressDialog;
		JsonFilter callback;
		/**
		 * When true, an existing outputFile is downloaded again; otherwise a file already present
		 * is kept and counted as success.
		 */
		boolean forceDownload = false;

		/**
		 * No callback is set here; the dialog reads Downloading effect..., the user may cancel it,
		 * and cancelling it cancels the task.
		 */
		public DownloadTask(Context context, boolean showProgress,
				String downloadURLPath, File outputFile) {
			super();
			this.url = downloadURLPath;
			this.showProgress = showProgress;
			this.context = context;
			this.progressDialog = new ProgressDialog(this.context);
			this.outputFile = outputFile;
			this.progressDialog.setMessage("Downloading effect...");
			this.progressDialog.setCancelable(true);
			this.progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							DownloadTask.this.cancel(true);
						}
					});
		}

		/**
		 * Like the constructor above but adds a callback, and the dialog ignores back press and
		 * outside touches, so the cancel listener fires only if code cancels the dialog.
		 */
		public DownloadTask(Context context, boolean showProgress,
				String downloadURLPath, File outputFile, JsonFilter callback) {
			super();
			this.url = downloadURLPath;
			this.showProgress = showProgress;
			this.context = context;
			this.progressDialog = new ProgressDialog(this.context);
			this.outputFile = outputFile;
			this.progressDialog.setMessage("Downloading...");
			this.progressDialog.setCancelable(false);
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							DownloadTask.this.cancel(true);
						}
					});
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog exists in both modes but is shown only when showProgress is true;
			// onPostExecute dismisses it only if it is showing.
			if (showProgress) {
				this.progressDialog.setIndeterminate(false);
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.progressDialog.setMax(100);
				this.progressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// Result is true when the file was downloaded or already present, false when there is
			// no content length or an error occurs, and null when url is null.
			if (!this.outputFile.exists() || this.forceDownload) {
				try {
					if (this.url == null) {
						return null;
					}

					// Only spaces are escaped before parsing; other characters pass through as
					// given. The encoded path below is used only for logging.
					this.url = this.url.replaceAll(" ", "%20");
					URL downloadUrl = new URL(this.url);
					String encodedUrl = URLEncoder.encode(
							downloadUrl.getPath(), "UTF-8");
					Log.i("URL_LOG_DOWNLOAD", encodedUrl);

					HttpURLConnection uRLConnection = (HttpURLConnection) downloadUrl
							.openConnection();

					Log.i("URL_LOG_DOWNLOAD", uRLConnection.getURL().toString());
					uRLConnection.setRequestMethod("GET");
					int code = uRLConnection.getResponseCode();
					Log.i("URL_LOG_DOWNLOAD", "Response Code: " + code);
					// The response code is only logged; the branch depends on content length
					// alone, so a length of 0 or -1 (unknown) returns false without reading the
					// body.
					if (uRLConnection.getContentLength() > 0) {
						InputStream in = uRLConnection.getInputStream();

						FileOutputStream fOut = new FileOutputStream(
								this.outputFile);
						int totalBytesRead = 0;
						byte[] buffer = new byte[4096];
						int bytesRead;

						while ((bytesRead = in.read(buffer)) != -1) {
							totalBytesRead += bytesRead;
							fOut.write(buffer, 0, bytesRead);
							// Percent of the declared length, e.g. 2048 of 8192 bytes is published
							// as 25.
							publishProgress((totalBytesRead * 100)
									/ uRLConnection.getContentLength());
						}

						fOut.close();
						in.close();
						uRLConnection.disconnect();
					} else {
						return false;
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					// A part left by a broken download goes, so that the next try fetches the
					// file again instead of finding it there.
					this.outputFile.delete();
					return false;
				}
				Log.i("Downloading Complete: ",
						this.outputFile.toString() + ".wav!");
			} else {
				Log.i("Downloading Jingles: ", this.outputFile.toString()
						+ ".wav exists!");
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.i("URL_LOG_DOWNLOAD", Integer.toString(progress[0]));
			// Runs on the UI thread, so the dialog can be updated here with the value
			// doInBackground published.
			this.progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// A null result is reported to the callback as status true; a Boolean result is passed
			// on as itself.
			if (this.callback != null) {
				try {
					if (result == null) {
						this.callback.matches(new JSONObject().put("status",
								true));
					} else {
						this.callback.matches(new JSONObject().put("status",
								result));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			// The toast appears only for an explicit false; null and true show nothing.
			if (result != null) {
				if (!result) {
					Toast.makeText(this.context, "Could Not Load effect",
							Toast.LENGTH_SHORT).show();
				}
			}

			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		}
	}

}
